// Stands in for the app's chat server (XMPP.md): Apache Vysper 0.7 embedded (STARTTLS, SASL PLAIN, bind, session,
// roster, disco, ping), with accounts from the backend stand-in, offline delivery with a delay stamp, the im.example
// alias and the stream close that Vysper leaves out; the app's own IQs and message rewriting are in ChatModule.
package standin.xmpp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.Stanza;

public class ChatServer {
    public static final String DOMAIN = "im.host.example";
    /** made with: keytool -genkeypair -alias im.host.example -keyalg RSA -keysize 2048 -validity 36500
     *  -dname CN=im.host.example -ext SAN=dns:im.host.example -storetype JKS -keystore im.host.example.jks
     *  -storepass changeit -keypass changeit; its certificate is in truststore.jks beside it */
    static final String KEYSTORE = "stubs/xmpp/im.host.example.jks", KEYSTORE_PASSWORD = "changeit";

    private final Directory directory;
    private final ChatModule chat;
    private XMPPServer server;
    private NioSocketAcceptor acceptor;
    private List<ExecutorService> pools;

    public ChatServer(Directory directory) {
        this.directory = directory;
        this.chat = new ChatModule(directory);
    }

    /** Listens on 127.0.0.1:port (0: a free port). */
    public ChatServer start(int port) throws Exception {
        OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
        storage.add(new Store(directory));
        storage.add(new MemoryRosterManager());
        server = new XMPPServer(DOMAIN);
        server.setStorageProviderRegistry(storage);
        server.setTLSCertificateInfo(new File(KEYSTORE), KEYSTORE_PASSWORD);
        server.addEndpoint(new Endpoint() {
            ServerRuntimeContext context;

            public void setServerRuntimeContext(ServerRuntimeContext context) {
                this.context = context;
            }

            public void start() throws IOException {
                acceptor = new NioSocketAcceptor();
                acceptor.getFilterChain().addLast("streamEnd", new StreamEnd());
                acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new OneCodecAtATime()));
                XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                    @Override
                    public void messageReceived(IoSession session, Object message) throws Exception {
                        super.messageReceived(session, message instanceof Stanza ? alias((Stanza) message) : message);
                    }
                };
                handler.setServerRuntimeContext(context);
                acceptor.setHandler(handler);
                acceptor.setReuseAddress(true);
                acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            }

            public void stop() {
                acceptor.unbind();
                acceptor.dispose();
            }
        });
        server.start();
        DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) server.getServerRuntimeContext();
        context.setTlsContextFactory(ChatServer::sslContext);
        Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
        Field relay = StanzaRelayBroker.class.getDeclaredField("internalRelay");
        processor.setAccessible(true);
        relay.setAccessible(true);
        pools = List.of(serial(processor.get(context), QueuedStanzaProcessor.class),
                serial(relay.get(context.getStanzaRelay()), DeliveringInternalInboundStanzaRelay.class));
        server.addModule(new XmppPingModule());
        server.addModule(chat);
        return this;
    }

    /**
     * SunJSSE by name, as MINA 2.0's SslFilter spins on Conscrypt's engine, and TLS 1.2, as it leaves undecrypted what
     * comes in with the end of a TLS 1.3 handshake (the new stream header). Robolectric puts Conscrypt first, and
     * SunJSSE's first engine in the JVM would take its EC parameters from it and fail: that one is made without it.
     */
    static SSLContext sslContext() throws GeneralSecurityException, IOException {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        Provider first = Security.getProviders()[0];
        if (first.getName().equals("Conscrypt")) {
            Security.removeProvider(first.getName());
            try {
                tls.createSSLEngine();
            } finally {
                Security.insertProviderAt(first, 1);
            }
        }
        return new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] keys, TrustManager[] trust, SecureRandom random) {
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return tls.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                return engineCreateSSLEngine(null, -1);
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                SSLEngine engine = tls.createSSLEngine(host, port);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return engine;
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return tls.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return tls.getClientSessionContext();
            }
        }, tls.getProvider(), "TLSv1.2") {
        };
    }

    public int port() {
        return acceptor.getLocalAddress().getPort();
    }

    public void stop() {
        server.stop();
        pools.forEach(ExecutorService::shutdown);
    }

    /**
     * Vysper 0.7 handles stanzas and deliveries on pools of 10 threads and leaves them running after stop; the pools
     * reorder one connection's replies (a STARTTLS proceed before the stream features): one thread each keeps order.
     */
    private static ExecutorService serial(Object owner, Class<?> type) throws ReflectiveOperationException {
        Field pool = type.getDeclaredField("executor");
        pool.setAccessible(true);
        ((ExecutorService) pool.get(owner)).shutdown();
        ExecutorService thread = Executors.newSingleThreadExecutor();
        pool.set(owner, thread);
        return thread;
    }

    /** Bodies of the messages between two users, oldest first, that the viewer has not cleared (history IQ). */
    public List<String> history(String viewer, String peer) {
        return chat.bodies(viewer, peer);
    }

    /** Cuts the user's connections as a network failure would, without closing the stream. */
    public void drop(String uid) {
        for (IoSession s : acceptor.getManagedSessions().values()) {
            SessionContext c = (SessionContext) s.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSION);
            if (c != null && c.getInitiatingEntity() != null && uid.equals(c.getInitiatingEntity().getNode())) s.close(true);
        }
    }

    /** Bodies of the messages from one user to another that the receiver has not marked read (unread IQ). */
    public List<String> unread(String from, String to) {
        return chat.unread(from, to);
    }

    /** JIDs at the im.example domain (ChatIqHelper.stickTop/unstickTop) mean the same users here. */
    static Stanza alias(Stanza stanza) {
        List<Attribute> attributes = new ArrayList<>();
        for (Attribute a : stanza.getAttributes()) {
            boolean address = a.getName().equals("to") || a.getName().equals("from");
            attributes.add(address ? new Attribute(a.getNamespaceUri(), a.getName(),
                    a.getValue().replaceFirst("@im\\.example(?=/|$)", "@" + DOMAIN)) : a);
        }
        return new Stanza(stanza.getNamespaceURI(), stanza.getName(), stanza.getNamespacePrefix(), attributes,
                stanza.getInnerFragments(), stanza.getDeclaredNamespaces());
    }

    /**
     * Vysper 0.7 decodes and encodes every session with one static CharsetDecoder and CharsetEncoder (CharsetUtil),
     * which break when two threads use them at once: sessions take turns. The lock covers only the decoding and
     * encoding, not the filters that the results are handed on to, so it is never held while waiting for SslFilter.
     */
    static final class OneCodecAtATime implements ProtocolCodecFactory {
        private static final Object LOCK = new Object();
        private final XMPPProtocolCodecFactory codec = new XMPPProtocolCodecFactory();

        public ProtocolEncoder getEncoder(IoSession session) throws Exception {
            ProtocolEncoder encoder = codec.getEncoder(session);
            return new ProtocolEncoder() {
                public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
                    synchronized (LOCK) {
                        encoder.encode(session, message, out);
                    }
                }

                public void dispose(IoSession session) throws Exception {
                    encoder.dispose(session);
                }
            };
        }

        public ProtocolDecoder getDecoder(IoSession session) throws Exception {
            ProtocolDecoder decoder = codec.getDecoder(session);
            return new ProtocolDecoder() {
                public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
                    synchronized (LOCK) {
                        decoder.decode(session, in, out);
                    }
                }

                public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
                    synchronized (LOCK) {
                        decoder.finishDecode(session, out);
                    }
                }

                public void dispose(IoSession session) throws Exception {
                    decoder.dispose(session);
                }
            };
        }
    }

    /** Answers the client's closing stream tag, which Smack waits for on disconnect. */
    static final class StreamEnd extends IoFilterAdapter {
        @Override
        public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
            boolean end = false;
            if (message instanceof IoBuffer) {
                IoBuffer copy = ((IoBuffer) message).duplicate();
                byte[] bytes = new byte[copy.remaining()];
                copy.get(bytes);
                end = new String(bytes, StandardCharsets.UTF_8).contains("</stream:stream>");
            }
            next.messageReceived(session, message);
            if (end) {
                session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /** Accounts as the backend has them; messages to an offline user kept until that user's next presence. */
    static final class Store implements UserAuthorization, AccountManagement, OfflineStorageProvider {
        private final Directory directory;
        private final Map<String, List<Stanza>> offline = new HashMap<>();

        Store(Directory directory) {
            this.directory = directory;
        }

        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return directory.checkPassword(jid.getNode(), password);
        }

        public boolean verifyCredentials(String username, String password, Object credentials) {
            return verifyCredentials(EntityImpl.parseUnchecked(username), password, credentials);
        }

        public boolean verifyAccountExists(Entity jid) {
            return jid.getNode() != null && directory.profile(jid.getNode()) != null;
        }

        public void addUser(Entity jid, String password) {
            throw new UnsupportedOperationException("accounts are made by the backend stand-in");
        }

        public void changePassword(Entity jid, String password) {
            throw new UnsupportedOperationException("accounts are made by the backend stand-in");
        }

        public synchronized void receive(Stanza stanza) {
            String type = stanza.getAttributeValue("type");
            if (MessageStanza.isOfType(stanza) && (type == null || type.equals("chat") || type.equals("normal"))) {
                List<XMLFragment> inner = new ArrayList<>(stanza.getInnerFragments());
                inner.add(new XMLElement("urn:xmpp:delay", "delay", null,
                        List.of(new Attribute("from", DOMAIN),
                                new Attribute("stamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())),
                        List.of()));
                offline.computeIfAbsent(stanza.getTo().getBareJID().getFullQualifiedName(), k -> new ArrayList<>())
                        .add(new Stanza(stanza.getNamespaceURI(), stanza.getName(), stanza.getNamespacePrefix(),
                                stanza.getAttributes(), inner, stanza.getDeclaredNamespaces()));
            }
        }

        public synchronized Collection<Stanza> getStanzasForBareJID(String bareJid) {
            List<Stanza> stanzas = offline.remove(bareJid);
            return stanzas == null ? List.of() : stanzas;
        }
    }
}

// Stands in for the app's chat server (XMPP.md §4, §5): the Vysper module for what no XMPP server does on its own:
// chat messages get ext-info out of the empty namespace, a numeric messageid and an ack, and go to the archive that the
// contact, history, unread and friend IQs read and change.
package standin.xmpp;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.IQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.MessageHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

class ChatModule extends DefaultModule {
    static final String FRIENDSHIP = "urn:xmpp:friendship", ARCHIVE = "urn:xmpp:archive", PROPERTY = "urn:xmpp:property";
    static final String CLIENT = NamespaceURIs.JABBER_CLIENT;
    /** contact <date> as the app's own time strings; history <time> is epoch ms (DateUtils.parseTime) */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    static final class Message {
        final long id, time = System.currentTimeMillis();
        final String from, to, type, body, voice;
        boolean read;

        Message(long id, String from, String to, String type, String body, String voice) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.type = type;
            this.body = body;
            this.voice = voice;
        }

        boolean between(String a, String b) {
            return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
        }
    }

    /** One side's view of a conversation: lock status, pin time, what it cleared or deleted. */
    static final class Conversation {
        final long created = System.currentTimeMillis();
        int status = 1;
        long top, clearedUpTo;
        boolean deleted;
    }

    private final Directory directory;
    private final List<Message> archive = new ArrayList<>();
    private final Map<String, Map<String, Conversation>> conversations = new HashMap<>();
    private long lastId;

    ChatModule(Directory directory) {
        this.directory = directory;
    }

    public String getName() {
        return "bbwink chat";
    }

    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
        dictionaries.add(new DefaultHandlerDictionary(List.of(new Messages(), new Iqs())));
    }

    synchronized List<String> bodies(String viewer, String peer) {
        long clearedUpTo = conversations.getOrDefault(viewer, Map.of()).getOrDefault(peer, new Conversation()).clearedUpTo;
        return archive.stream().filter(m -> m.id > clearedUpTo && m.between(viewer, peer)).map(m -> m.body)
                .collect(Collectors.toList());
    }

    synchronized List<String> unread(String from, String to) {
        return archive.stream().filter(m -> m.from.equals(from) && m.to.equals(to) && !m.read).map(m -> m.body)
                .collect(Collectors.toList());
    }

    private Conversation conversation(String viewer, String peer) {
        return conversations.computeIfAbsent(viewer, k -> new HashMap<>()).computeIfAbsent(peer, k -> new Conversation());
    }

    private Message last(String viewer, String peer, long clearedUpTo) {
        for (int i = archive.size() - 1; i >= 0; i--) {
            Message m = archive.get(i);
            if (m.id <= clearedUpTo) return null;
            if (m.between(viewer, peer)) return m;
        }
        return null;
    }

    private static String text(XMLElement element) {
        StringBuilder text = new StringBuilder();
        for (XMLText t : element.getInnerTexts()) text.append(t.getText());
        return text.toString();
    }

    private static void leaf(StanzaBuilder b, String ns, String name, Object value) {
        if (value != null && !value.toString().isEmpty()) b.startInnerElement(name, ns).addText(value.toString()).endInnerElement();
    }

    private static Entity user(String uid) {
        return new EntityImpl(uid, ChatServer.DOMAIN, null);
    }

    /** Chat messages: rewritten, numbered, archived, relayed and acknowledged (§5.1); top/untop relayed (§5.2). */
    final class Messages extends MessageHandler {
        @Override
        protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext context, boolean outbound, SessionContext session) {
            Entity to = stanza.getTo();
            if (!outbound || session == null || to == null || !to.isNodeSet())
                return super.executeCore(stanza, context, outbound, session);
            String me = session.getInitiatingEntity().getNode(), peer = to.getNode();
            if (directory.isBlocked(me, peer)) return null;
            if (!"chat".equals(stanza.getType())) {
                for (XMLElement e : stanza.getInnerElements()) {
                    if (e.getName().equals("top") || e.getName().equals("untop")) synchronized (ChatModule.this) {
                        conversation(peer, me).top = e.getName().equals("top") ? Long.parseLong(text(e).trim()) : 0;
                    }
                }
                return super.executeCore(stanza, context, outbound, session);
            }
            StanzaBuilder copy = new StanzaBuilder("message", CLIENT);
            for (Attribute a : stanza.getAttributes()) copy.addAttribute(a);
            String type = "1", voice = null, unlock = null, body = null;
            for (XMLElement e : stanza.getInnerElements()) {
                if (e.getName().equals("body")) body = text(e);
                if (!e.getName().equals("ext-info")) {
                    copy.addPreparedElement(e);
                    continue;
                }
                copy.startInnerElement("ext-info", CLIENT);
                for (XMLElement c : e.getInnerElements()) {
                    String value = text(c);
                    copy.startInnerElement(c.getName(), CLIENT).addText(value).endInnerElement();
                    if (c.getName().equals("msg_type")) type = value;
                    if (c.getName().equals("voice_length")) voice = value;
                    if (c.getName().equals("unlock")) unlock = value;
                }
                copy.endInnerElement();
            }
            long id;
            synchronized (ChatModule.this) {
                id = ++lastId;
                archive.add(new Message(id, me, peer, type, body == null ? "" : body, voice));
                conversation(me, peer).deleted = false;
                boolean known = conversations.containsKey(peer) && conversations.get(peer).containsKey(me);
                Conversation theirs = conversation(peer, me);
                theirs.deleted = false;
                if (!known || !"0".equals(unlock)) theirs.status = "0".equals(unlock) ? 0 : 1;
            }
            leaf(copy, PROPERTY, "messageid", id);
            super.executeCore(XMPPCoreStanza.getWrapper(copy.build()), context, true, session);
            directory.messageSent(me, peer);
            StanzaBuilder ack = new StanzaBuilder("message", CLIENT).addAttribute("type", "normal")
                    .addAttribute("from", to.getBareJID().getFullQualifiedName())
                    .addAttribute("to", new EntityImpl(session.getInitiatingEntity(),
                            context.getResourceRegistry().getUniqueResourceForSession(session)).getFullQualifiedName());
            if (stanza.getID() != null) ack.addAttribute("id", stanza.getID());
            leaf(ack, PROPERTY, "messageid", id);
            return ack.build();
        }
    }

    /** The app's own IQs (§3.4, §5.3), all addressed to the user's own account. */
    final class Iqs extends IQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, FRIENDSHIP) || verifyInnerNamespace(stanza, ARCHIVE);
        }

        @Override
        protected Stanza executeIQLogic(IQStanza iq, ServerRuntimeContext context, boolean outbound, SessionContext session) {
            XMLElement q = iq.getFirstInnerElement();
            String me = session.getInitiatingEntity().getNode();
            StanzaBuilder r = StanzaBuilder.createIQStanza(null, XMPPCoreStanzaHandler.extractSenderJID(iq, session),
                    IQStanzaType.RESULT, iq.getID());
            synchronized (ChatModule.this) {
                switch (q.getName()) {
                    case "contact":
                        contacts(r, me, q);
                        break;
                    case "history":
                        String with = q.getAttributeValue("with");
                        if ("1".equals(q.getAttributeValue("clear"))) conversation(me, with).clearedUpTo = lastId;
                        else history(r, me, with, q.getAttributeValue("count"));
                        break;
                    case "unread":
                        String sender = q.getAttributeValue("sender"), id = q.getAttributeValue("messageid");
                        for (Message m : archive)
                            if (m.from.equals(sender) && m.to.equals(me) && (id == null || id.equals(String.valueOf(m.id)))) m.read = true;
                        break;
                    case "friend":
                        friend(context, q);
                        break;
                    default:
                        return ServerErrorResponses.getStanzaError(StanzaErrorCondition.SERVICE_UNAVAILABLE, iq,
                                StanzaErrorType.CANCEL, null, null, null);
                }
            }
            return r.build();
        }

        /** §4.1: the newest conversations (with a message, or a friendship made over HTTP), num of them, older than timepoint when given. */
        private void contacts(StanzaBuilder r, String me, XMLElement q) {
            String timepoint = q.getAttributeValue("timepoint"), num = q.getAttributeValue("num");
            long before = timepoint == null ? Long.MAX_VALUE : Long.parseLong(timepoint);
            Set<String> friends = directory.friends(me);
            for (String friend : friends) conversation(me, friend);
            List<Map.Entry<String, Conversation>> rows = new ArrayList<>();
            Map<String, Message> lasts = new HashMap<>();
            Map<String, Long> times = new HashMap<>();
            for (Map.Entry<String, Conversation> c : conversations.getOrDefault(me, Map.of()).entrySet()) {
                if (c.getValue().deleted || directory.isBlocked(me, c.getKey())) continue;
                Message last = last(me, c.getKey(), c.getValue().clearedUpTo);
                long time = last != null ? last.time : c.getValue().created;
                if ((last != null || friends.contains(c.getKey())) && time < before) {
                    rows.add(c);
                    times.put(c.getKey(), time);
                    if (last != null) lasts.put(c.getKey(), last);
                }
            }
            rows.sort(Comparator.comparingLong((Map.Entry<String, Conversation> c) -> times.get(c.getKey())).reversed());
            r.startInnerElement("contact", FRIENDSHIP);
            for (Map.Entry<String, Conversation> c : rows.subList(0, Math.min(rows.size(), num == null ? 15 : Integer.parseInt(num)))) {
                Message last = lasts.get(c.getKey());
                Map<String, Object> profile = directory.profile(c.getKey());
                r.startInnerElement("friend", FRIENDSHIP);
                leaf(r, FRIENDSHIP, "uid", c.getKey());
                if (profile != null) {
                    leaf(r, FRIENDSHIP, "nickname", profile.get("nickname"));
                    leaf(r, FRIENDSHIP, "headimg", profile.get("headimg"));
                    leaf(r, FRIENDSHIP, "vip", "1".equals(String.valueOf(profile.get("vip_status"))));
                }
                leaf(r, FRIENDSHIP, "status", c.getValue().status);
                leaf(r, FRIENDSHIP, "top", c.getValue().top);
                leaf(r, FRIENDSHIP, "date", DATE.format(Instant.ofEpochMilli(c.getValue().created)));
                if (last == null) {
                    r.endInnerElement();
                    continue;
                }
                r.startInnerElement("last_message", FRIENDSHIP);
                leaf(r, FRIENDSHIP, "msgid", last.id);
                leaf(r, FRIENDSHIP, "msgtype", last.type);
                leaf(r, FRIENDSHIP, "msgtime_new", last.time);
                leaf(r, FRIENDSHIP, "sender", last.from);
                leaf(r, FRIENDSHIP, "receiver", last.to);
                leaf(r, FRIENDSHIP, "msgbody", last.body);
                r.endInnerElement().endInnerElement();
            }
            r.endInnerElement();
        }

        /** §4.2: the last count messages with that peer that this side has not cleared, oldest first. */
        private void history(StanzaBuilder r, String me, String with, String count) {
            long clearedUpTo = conversation(me, with).clearedUpTo;
            List<Message> messages = new ArrayList<>();
            for (Message m : archive) if (m.id > clearedUpTo && m.between(me, with)) messages.add(m);
            r.startInnerElement("history", ARCHIVE).addAttribute("with", with);
            for (Message m : messages.subList(Math.max(0, messages.size() - (count == null ? 100 : Integer.parseInt(count))), messages.size())) {
                r.startInnerElement("message", ARCHIVE);
                leaf(r, ARCHIVE, "id", m.id);
                leaf(r, ARCHIVE, "sender", m.from);
                leaf(r, ARCHIVE, "type", m.type);
                leaf(r, ARCHIVE, "time", m.time);
                leaf(r, ARCHIVE, "body", m.body);
                if ("3".equals(m.type)) leaf(r, ARCHIVE, "voice", m.voice);
                r.endInnerElement();
            }
            r.endInnerElement();
        }

        /** delete: user1 no longer sees the conversation, user2 is told; unlock: user1's side is unlocked. */
        private void friend(ServerRuntimeContext context, XMLElement q) {
            String user1 = null, user2 = null;
            for (XMLElement e : q.getInnerElements()) {
                if (e.getName().equals("user1")) user1 = text(e);
                if (e.getName().equals("user2")) user2 = text(e);
            }
            Conversation c = conversation(user1, user2);
            if ("unlock".equals(q.getAttributeValue("action"))) c.status = 1;
            if (!"delete".equals(q.getAttributeValue("action"))) return;
            c.deleted = true;
            c.clearedUpTo = lastId;
            Stanza notice = new StanzaBuilder("message", CLIENT).addAttribute("type", "normal")
                    .addAttribute("from", user(user1).getFullQualifiedName()).addAttribute("to", user(user2).getFullQualifiedName())
                    .startInnerElement("delete", PROPERTY).endInnerElement().build();
            try {
                context.getStanzaRelay().relay(user(user2), XMPPCoreStanza.getWrapper(notice), new IgnoreFailureStrategy());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

/*
 * Holds the app's single Smack XMPP-over-TCP connection and a queue of stanzas waiting to be sent.
 * getConnection builds the connection lazily, openConnection connects it, and login authenticates
 * with the user id and the hashed session password. flushQueue sends the queued stanzas once the
 * connection is authenticated. Failures are logged and never thrown, so callers learn of them only
 * through return values or connection state.
 */
package com.altavel.dating.bbw.wink.chat;

import android.util.Log;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.jxmpp.stringprep.XmppStringprepException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class ServerConnection {

    /**
     * The instance is created eagerly when the class loads, so getInstance needs no null check.
     */
    private static ServerConnection instance = new ServerConnection();
    private XMPPTCPConnection connection = null;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * A concurrent deque lets enqueueStanza and flushQueue offer and poll from different threads.
     */
    private Deque<Stanza> stanzaQueue = new ConcurrentLinkedDeque<>();
    public static ServerConnection getInstance() {
        return instance;
    }

    /**
     * The state is set to DISCONNECTED before the socket closes, and any exception is swallowed.
     * The connection object is kept, so later calls reuse the same instance rather than building a
     * new one.
     */
    void disconnect() {
        try {
            state = ConnectionState.DISCONNECTED;
            if (connection != null) {
                connection.disconnect();
            }
            Log.i("ServerConnection", "XMPP Connection is closed!");
        } catch (Exception e) {
        }
    }
    /**
     * The host comes from a system property with a default, and the port comes from
     * Integer.getInteger with 5222 as its default. InetAddress.getByName resolves the host here,
     * so an unknown host fails at creation. TLS is required. Presence is not sent automatically,
     * which is why sendOnlinePresence sends it explicitly. Replies time out after 30 seconds.
     */
    void createConnection() throws XmppStringprepException, UnknownHostException {
        SmackConfiguration.DEBUG = false;
        String host = System.getProperty("bbwink.xmpp.host", "im.host.example");
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setHostAddress(InetAddress.getByName(host))
                .setHost(host)
                .setPort(Integer.getInteger("bbwink.xmpp.port", 5222))
                .setXmppDomain("im.host.example")
                .setResource("android")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCompressionEnabled(false)
                .setSendPresence(false)
                .setCompressionEnabled(false)
                .setDebuggerEnabled(false)
                .build();
        connection = new XMPPTCPConnection(config);
        connection.setPacketReplyTimeout(30000L);
    }

    public XMPPTCPConnection getConnection() {
        // If creation fails, the error is logged and null is returned, so callers such as
        // openConnection end up in their exception path.
        if (connection == null) {
            try {
                createConnection();
            } catch (Exception e) {
                Log.e("ServerConnection", "Create xmpp connection failed.", e);
            }
        }
        return connection;
    }

    public ConnectionState getState() {
        return state;
    }

    void login() {
        try {
            // The result of openConnection is ignored, so a failed connect still goes on to the
            // login attempt.
            if (connection == null) {
                openConnection();
            }
            // Login is attempted only when both user info and a session token exist, and otherwise
            // it is silently skipped.
            if(UserProfileManager.getInstance().getUserInfo() != null && BBWinkApp.getSessionManager().getSessionToken() != null) {
                connection.login(UserProfileManager.getInstance().getUserInfo().getId(), PasswordHasher.hash(BBWinkApp.getSessionManager().getSessionToken().getPwd()));
            }
        } catch (Exception e) {
            Log.e("ServerConnection", "Xmpp Login failed", e);
        }
    }

    boolean openConnection() {
        try {
            getConnection().connect();
            return true;
        } catch (Exception e) {
            Log.e("ServerConnection", "Open connection failed: " + e.getMessage(), e);
            return false;
        }
    }

    public synchronized void enqueueStanza(Stanza stanza) {
        stanzaQueue.offer(stanza);
    }

    /**
     * The queue is drained only while authenticated, and otherwise it is kept for a later call.
     * Each stanza is polled before sending, so a stanza whose send throws is logged and lost while
     * the loop continues with the next one.
     */
    public void flushQueue() {
        if(connection != null && connection.isAuthenticated()) {
            Stanza stanza = stanzaQueue.poll();
            while(stanza != null) {
                try {
                    connection.sendStanza(stanza);
                }catch (Exception exception) {
                    Log.e("ServerConnection", "Send delay stanza failed", exception);
                }
                stanza = stanzaQueue.poll();
            }
        }
    }

    void sendOnlinePresence() {
        // Without a connection object this is a no-op, and it does not check whether that
        // connection is connected.
        if (connection != null) {
            try {
                Log.i("ServerConnection", "Sending online presence.");
                connection.sendStanza(new Presence(Presence.Type.available));
            } catch (Exception e) {
                Log.e("ServerConnection", "Send online presence failed.", e);
            }
        }
    }

    public static enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        AUTHENTICATED;

        private ConnectionState() {
        }
    }

}

package standin;

import standin.backend.BackendServer;
import standin.xmpp.ChatServer;
import standin.xmpp.Directory;

import java.util.Map;
import java.util.Set;

/**
 * The server stand-ins (stubs/), started once per JVM outside Robolectric's sandbox, and the app's settings
 * pointed at them. Tests reach them through this class, which the sandbox does not load again.
 */
public final class Standins {
    private static BackendServer backend;
    private static ChatServer chat;

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = new BackendServer().start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("bbwink.api", backend.baseUrl());
            System.setProperty("bbwink.media", backend.mediaUrl());
        }
        return backend;
    }

    /** The chat server, sharing the backend's accounts; its certificate is trusted through stubs/xmpp/truststore.jks. */
    public static synchronized ChatServer chat() {
        if (chat == null) {
            BackendServer b = backend();
            try {
                chat = new ChatServer(new Directory() {
                    public boolean checkPassword(String uid, String password) {
                        return b.checkPassword(uid, password);
                    }

                    public Map<String, Object> profile(String uid) {
                        return b.profile(uid);
                    }

                    public Set<String> friends(String uid) {
                        return b.friendsOf(uid);
                    }

                    public boolean isBlocked(String uid1, String uid2) {
                        return b.isBlocked(uid1, uid2);
                    }

                    public void messageSent(String from, String to) {
                        b.messageSent(from, to);
                    }
                }).start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("bbwink.xmpp.host", "127.0.0.1");
            System.setProperty("bbwink.xmpp.port", String.valueOf(chat.port()));
        }
        return chat;
    }

    private Standins() {
    }
}

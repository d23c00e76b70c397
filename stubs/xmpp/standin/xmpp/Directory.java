// Stands in for the app's chat server (XMPP.md): what the chat server asks the backend stand-in, in the names
// that BackendServer gives these questions; called from the server's threads.
package standin.xmpp;

import java.util.Map;
import java.util.Set;

public interface Directory {
    /** Whether uid logs in with this password: the string the app sent to sign_up/sign_in/set_pwd, verbatim. */
    boolean checkPassword(String uid, String password);

    /** The user as base/intro shows it (nickname, headimg, vip_status, ...), or null when there is no such account. */
    Map<String, Object> profile(String uid);

    /** Whether either user blocked the other: their messages are dropped and they leave each other's contact list. */
    default boolean isBlocked(String uid1, String uid2) {
        return false;
    }

    /** The user's chat partners made over HTTP (add_friend, matches, album approvals): in the contact list before any message. */
    default Set<String> friends(String uid) {
        return Set.of();
    }

    /** A chat message from one user to another was accepted for delivery. */
    default void messageSent(String fromUid, String toUid) {
    }
}

// Stands in for the app's chat server (XMPP.md): what the chat server reads from the backend stand-in.
package standin.xmpp;

import java.util.Map;

public interface Directory {
    /** The user's chat password: the string the app sent as password to sign_up/sign_in/set_pwd; null: no such account. */
    String password(String uid);

    /** Contact-list fields of a user (nickname, headimg, vip) as the contact IQ carries them; missing keys are left out. */
    default Map<String, String> profile(String uid) {
        return Map.of();
    }

    /** Whether either user blocked the other: messages between them are dropped. */
    default boolean blocked(String a, String b) {
        return false;
    }
}

/*
 * Checks that changing the password in the app updates both the session and the server. The test
 * signs Eve in and walks from Home through the settings screens. At each step it clicks a view and
 * takes the activity that click started, then enters the same new password twice and submits. Once
 * the form finishes, it checks the session's stored password and signs in at the server directly
 * with the hashed new and old passwords.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.tool.PasswordHasher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Me → Settings → Account & security → Change password. */
@RunWith(StandinRunner.class)
public class ChangePasswordTest {
    @After
    public void tearDown() {
        // Runs after every test so no activity or connection from this test is left open for the
        // next one.
        Host.closeAll();
    }

    @Test
    public void newPasswordSignsInAndOldDoesNot() {
        Host.member("j34.eve@example.com", "oldpass1", 1, "Eve");
        HomeActivity home = Host.signIn("j34.eve@example.com", "oldpass1");
        Host.tab(home, 4);
        Host.click(home, R.id.account_setting_frame);
        Activity settings = Host.next(home);
        Host.click(settings, R.id.setting_account_security);
        Activity security = Host.next(settings);
        Host.click(security, R.id.account_security_change_password);
        Activity change = Host.next(security);
        ((EditText) change.findViewById(R.id.new_password_input)).setText("newpass1");
        ((EditText) change.findViewById(R.id.confirm_password_input)).setText("newpass1");
        Host.click(change, R.id.password_reset_button);
        // The reset is asynchronous, so the test polls until the form closes itself; asserting any
        // earlier would race the request.
        Host.waitUntil("change", change::isFinishing);

        assertEquals("newpass1", BBWinkApp.getSessionManager().getSessionToken().getPwd());
        String email = "j34.eve@example.com";
        // The sign-in endpoint takes PasswordHasher.hash of the password, so the server compares
        // hashes; a "token" in the reply means the new password was accepted.
        assertTrue(Host.api(null, "base/sign_in", "email", email, "password", PasswordHasher.hash("newpass1")).has("token"));
        // optInt returns 0 when "error_code" is absent, so a successful sign-in with the old
        // password would fail this check rather than pass it.
        assertEquals(102, Host.api(null, "base/sign_in", "email", email, "password", PasswordHasher.hash("oldpass1"))
                .optInt("error_code"));
    }
}

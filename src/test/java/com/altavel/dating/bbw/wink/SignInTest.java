/*
 * Launches the app from scratch, accepts the terms and reaches the sign-in screen through the
 * sign-up button, then switches to its login tab. A wrong password must bring up the login_fail
 * alert and start no activity. After the alert is dismissed, the right password must open
 * HomeActivity with the member's profile loaded.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign in from the sign-up screen's login tab; a wrong password is refused with the error and the screen stays. */
@RunWith(StandinRunner.class)
public class SignInTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void wrongPasswordStaysThenRightOneOpensHome() {
        Host.member("j05.cara@example.com", "secret12", 1, "Cara");
        Activity welcome = Host.launch();
        Host.click(welcome, R.id.welcome_agree_icon);
        Host.click(welcome, R.id.welcome_sign_up);
        Activity signIn = Host.next(welcome);
        Host.click(signIn, R.id.login_input);
        ((EditText) signIn.findViewById(R.id.login_email)).setText("j05.cara@example.com");
        ((EditText) signIn.findViewById(R.id.login_password)).setText("wrong123");
        Host.click(signIn, R.id.login_button);
        Host.waitUntil("refusal", () -> Host.alert(signIn) != null);
        assertEquals(signIn.getString(R.string.login_fail), Host.alert(signIn));
        // A null started intent proves that the refusal navigated nowhere.
        assertNull(Host.startedIntent(signIn));

        // Closing the alert returns the form to input before the second attempt.
        Host.click(signIn, R.id.alert_dialog_ok);
        ((EditText) signIn.findViewById(R.id.login_password)).setText("secret12");
        Host.click(signIn, R.id.login_button);
        assertTrue(Host.awaitNext(signIn, "sign-in") instanceof HomeActivity);
        assertEquals("Cara", UserProfileManager.getInstance().getUserInfo().getNickname());
    }
}

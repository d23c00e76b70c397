/*
 * Covers password reset by emailed code, and its resend countdown. The first test goes from the
 * welcome screen to the forgot-password screen and reads the code from the backend's outbox. It
 * types the code one character per box, sets a new password, then checks on the still-open login
 * screen that the old password is refused and the new one signs in. The second test starts the
 * reset screen directly and times the resend countdown against its on-screen text.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.ForgetPwdActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.BackendServer;

import java.util.List;

/** A forgotten password is reset with the mailed code; the old one no longer signs in, the new one does. */
@RunWith(StandinRunner.class)
public class PasswordResetTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void codeFromMailResetsPassword() {
        Host.member("j06.dora@example.com", "oldpass1", 1, "Dora");
        // Agreeing on the welcome screen comes before the sign-in button is tapped.
        Activity welcome = Host.launch();
        Host.click(welcome, R.id.welcome_agree_icon);
        Host.click(welcome, R.id.welcome_sign_in);
        Activity login = Host.next(welcome);
        Host.click(login, R.id.login_forget_password);
        Activity reset = Host.next(login);
        ((SmartTextInputLayout) reset.findViewById(R.id.forget_password_email_layout)).setInputText("j06.dora@example.com");
        Host.click(reset, R.id.forget_password_button);
        // The code boxes appear only after the email request succeeds.
        Host.waitUntil("code screen", () -> reset.findViewById(R.id.forget_pwd_verify_code_1) != null);

        List<BackendServer.Mail> mails = Standins.backend().outbox();
        // The newest mail in the shared outbox is taken, and its addressee confirms it is this
        // one.
        BackendServer.Mail mail = mails.get(mails.size() - 1);
        assertEquals("j06.dora@example.com", mail.to());
        // Four boxes each take one character of the code, e.g. its first character goes into box
        // 1.
        int[] boxes = {R.id.forget_pwd_verify_code_1, R.id.forget_pwd_verify_code_2, R.id.forget_pwd_verify_code_3,
                R.id.forget_pwd_verify_code_4};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) reset.findViewById(boxes[i])).setText(mail.code().substring(i, i + 1));
        }
        // Lets the app react to the last code character before the password fields are filled.
        Host.idle(500);
        ((SmartTextInputLayout) reset.findViewById(R.id.forget_password_pwd_layout)).setInputText("newpass1");
        ((SmartTextInputLayout) reset.findViewById(R.id.forget_password_pwd_confirm_layout)).setInputText("newpass1");
        Host.click(reset, R.id.forget_password_reset_button);
        // An alert marks the reset's result; confirming it finishes the reset screen.
        Host.waitUntil("reset", () -> Host.alert(reset) != null);
        Host.click(reset, R.id.alert_dialog_ok);
        assertTrue(reset.isFinishing());

        // The login screen under the reset screen is still open, so it is reused for both sign-in
        // attempts.
        SmartTextInputLayout password = login.findViewById(R.id.login_password_layout);
        ((SmartTextInputLayout) login.findViewById(R.id.login_email_layout)).setInputText("j06.dora@example.com");
        password.setInputText("oldpass1");
        Host.click(login, R.id.login_button);
        // The old password is refused with an alert, which must be dismissed before the next try.
        Host.waitUntil("refusal", () -> Host.alert(login) != null);
        Host.click(login, R.id.alert_dialog_ok);
        password.setInputText("newpass1");
        Host.click(login, R.id.login_button);
        assertTrue(Host.awaitNext(login, "sign-in") instanceof HomeActivity);
    }

    /** A resend confirmed mid-countdown restarts the one countdown; leaving stops it with its screen. */
    @Test
    public void resendRestartsTheOneCountdown() {
        Host.member("j06.rita@example.com", "oldpass1", 1, "Rita");
        // Started directly with an empty Intent, since only the countdown matters here.
        Activity reset = Host.start(ForgetPwdActivity.class, new Intent());
        ((SmartTextInputLayout) reset.findViewById(R.id.forget_password_email_layout)).setInputText("j06.rita@example.com");
        Host.click(reset, R.id.forget_password_button);
        Host.waitUntil("code screen", () -> reset.findViewById(R.id.forget_pwd_verify_code_1) != null);
        TextView countDown = reset.findViewById(R.id.forget_pwd_verify_resend_count_down);
        Host.idle(3000);
        // After 3 seconds the text shows 116, i.e. 119 minus the 3 seconds that have passed.
        assertEquals(reset.getString(R.string.resend_email_time, 116), countDown.getText().toString());

        Host.click(reset, R.id.forget_password_resend);
        // After the resend the text shows 119 again instead of going on from 116, so the countdown
        // restarted.
        Host.waitUntil("resent", () -> countDown.getText().toString().equals(reset.getString(R.string.resend_email_time, 119)));
        Host.idle(1000);
        // One second later the text shows 118: the restarted countdown keeps ticking once a
        // second.
        assertEquals(reset.getString(R.string.resend_email_time, 118), countDown.getText().toString());

        // Back finishes the screen.
        reset.onBackPressed();
        assertTrue(reset.isFinishing());
        Host.closeAll();
        // Idling 3 seconds after closing lets any countdown tick still scheduled run while the
        // test is alive.
        Host.idle(3000);
    }
}

/*
 * Checks that deleting an account from the settings screens signs the user out for good. Gil signs
 * in, walks from Home to the account security screen and confirms the delete. The test expects a
 * WelcomeActivity next, with no stored token. It then goes from Welcome to the login screen,
 * presses login and expects the login_fail alert.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.LoginActivity;
import com.altavel.dating.bbw.wink.presentation.activity.WelcomeActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Me → Settings → Account & security → Delete account, confirmed: back at Welcome, and signing in fails. */
@RunWith(StandinRunner.class)
public class DeleteAccountTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void deletedAccountCannotSignIn() {
        Host.member("j35.gil@example.com", "secret12", 2, "Gil");
        HomeActivity home = Host.signIn("j35.gil@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_setting_frame);
        Activity settings = Host.next(home);
        Host.click(settings, R.id.setting_account_security);
        Activity security = Host.next(settings);
        Host.click(security, R.id.account_security_delete_account);
        // The delete is carried out only after the confirmation dialog's OK is clicked.
        Host.click(security, R.id.alert_dialog_ok);

        // awaitNext waits for the activity that the finished deletion starts, which must be
        // Welcome, not some other screen.
        Activity welcome = Host.awaitNext(security, "deletion");
        assertTrue(welcome instanceof WelcomeActivity);
        // The auth token must be empty once the account is deleted.
        assertTrue(AppHelper.isEmptyValue(AuthTokenStore.getToken()));
        Host.click(welcome, R.id.welcome_sign_in);
        Activity login = Host.next(welcome);
        assertTrue(login instanceof LoginActivity);
        Host.click(login, R.id.login_button);
        Host.waitUntil("refusal", () -> Host.alert(login) != null);
        // The alert text must be exactly the login_fail string; any other alert fails the check.
        assertEquals(login.getString(R.string.login_fail), Host.alert(login));
    }
}

/*
 * Signs a member in and keeps the session token, then logs out through the Me tab's settings. It
 * checks that Welcome follows, that the stored token is empty and that the server no longer
 * accepts the kept token.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.WelcomeActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Me → Settings → Log out: Welcome, the token cleared on the device and dropped by the server. */
@RunWith(StandinRunner.class)
public class LogOutTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void logOutEndsTheSession() {
        Host.member("j36.hal@example.com", "secret12", 2, "Hal");
        HomeActivity home = Host.signIn("j36.hal@example.com", "secret12");
        // The token is kept before logging out so the server can still be asked about it after the
        // device has forgotten it.
        String token = AuthTokenStore.getToken();
        Host.tab(home, 4);
        Host.click(home, R.id.account_setting_frame);
        Activity settings = Host.next(home);
        Host.click(settings, R.id.setting_logout);

        assertTrue(Host.awaitNext(settings, "log out") instanceof WelcomeActivity);
        assertTrue(AppHelper.isEmptyValue(AuthTokenStore.getToken()));
        // The test takes error_code 106 from base/refresh as the sign of a dropped token. Polling
        // allows for the server-side logout landing after the screen change.
        Host.waitUntil("token dropped", () -> Host.api(token, "base/refresh").optInt("error_code") == 106);
    }
}

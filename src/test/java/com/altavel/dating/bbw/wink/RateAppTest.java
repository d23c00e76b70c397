/*
 * Signs in, gives five stars in the rating prompt and checks that OK opens the app's Play Store
 * page, then goes Me → Settings → About → What's new → version history. Each screen is taken with
 * Host.next from the one before it.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VersionActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rating prompt after sign-in sends five stars to the store; Settings → About → What's new → history. */
@RunWith(StandinRunner.class)
public class RateAppTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void rateAndReadWhatsNew() {
        Host.member("j37.eve@example.com", "secret12", 1, "Evelyn");
        HomeActivity home = Host.signIn("j37.eve@example.com", "secret12");
        Host.waitUntil("rating prompt", () -> home.findViewById(R.id.dlg_rate_star_5) != null);
        // Five stars then OK must start a VIEW intent on the store URL.
        Host.click(home, R.id.dlg_rate_star_5);
        Host.click(home, R.id.dlg_rate_ok);
        Intent store = Host.startedIntent(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.altavel.dating.bbw.wink", store.getDataString());

        Host.tab(home, 4);
        Host.click(home, R.id.account_setting_frame);
        Activity settings = Host.next(home);
        Host.click(settings, R.id.setting_about);
        Activity about = Host.next(settings);
        assertEquals("Version 5.1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        // The about screen shows n_tv here; once the version history has been opened,
        // AppHelper.shouldShowVersionUpdate must return false.
        assertEquals(View.VISIBLE, about.findViewById(R.id.n_tv).getVisibility());
        Host.click(about, R.id.w_new);
        Activity whatsNew = Host.next(about);
        Host.click(whatsNew, R.id.new_d);
        assertTrue(Host.next(whatsNew) instanceof VersionActivity);
        assertFalse(AppHelper.shouldShowVersionUpdate());
    }
}

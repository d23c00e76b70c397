package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** The upgrade decision: a prompt only for a newer server version, forced only below min_version. */
@RunWith(StandinRunner.class)
public class UpgradeRulesTest {
    @After
    public void tearDown() {
        Standins.backend().setVersion("5.1.0", "5.1.0", "");
        Host.closeAll();
    }

    /** Asks the server as the app does at start and returns the dialog's "Later" button, or null without a dialog. */
    private static View check(Activity screen, String version, String minVersion) {
        Standins.backend().setVersion(version, minVersion, "");
        BBWinkApp.setConnected(false);
        AppHelper.checkNewVersion(screen);
        Host.waitUntil("version answer", BBWinkApp::isConnected);
        return screen.findViewById(R.id.dialog_app_upgrade_no);
    }

    @Test
    public void promptOnlyForNewerVersionForcedBelowMinimum() {
        Activity welcome = Host.launch();
        Host.waitUntil("version answer", BBWinkApp::isConnected);
        assertNull(welcome.findViewById(R.id.dialog_app_upgrade_no));
        assertNull(check(welcome, "5.1", "5.1"));
        assertNull(check(welcome, "5.0.10", "5.0.0"));

        View later = check(welcome, "5.1.1", "5.1");
        assertEquals(View.VISIBLE, later.getVisibility());
        later.performClick();
        assertNull(welcome.findViewById(R.id.dialog_app_upgrade_no));

        assertEquals(View.GONE, check(welcome, "5.2.0", "5.1.1").getVisibility());
    }
}

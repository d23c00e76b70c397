/*
 * Raises the server's version above the usual 5.1.0 and sets a store URL, then launches and waits
 * for the upgrade dialog. It checks that the dialog shows that version and that Update starts an
 * intent whose data is exactly the URL the server gave. tearDown puts the version back to 5.1.0
 * with no URL, so later tests meet no upgrade prompt.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** A newer version on the server: Welcome offers it and Update opens the store URL the server gave. */
@RunWith(StandinRunner.class)
public class UpgradeTest {
    @After
    public void tearDown() {
        Standins.backend().setVersion("5.1.0", "5.1.0", "");
        Host.closeAll();
    }

    @Test
    public void welcomeOffersNewerVersion() {
        Standins.backend().setVersion("5.2.0", "5.0.0", "market://details?id=com.altavel.dating.bbw.wink");
        Activity welcome = Host.launch();
        Host.waitUntil("upgrade dialog", () -> welcome.findViewById(R.id.dialog_app_upgrade_yes) != null);
        assertEquals("5.2.0", ((TextView) welcome.findViewById(R.id.dialog_app_upgrade_version)).getText().toString());
        Host.click(welcome, R.id.dialog_app_upgrade_yes);
        assertEquals("market://details?id=com.altavel.dating.bbw.wink", Host.startedIntent(welcome).getDataString());
    }
}

/*
 * Checks that the notification settings screen both shows and saves the server's push choices. The
 * moment choice is turned off through the API before sign-in. The test waits until the profile
 * manager has loaded that choice, then starts the screen directly. A switch tap is read back from
 * the backend account's push map.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import com.altavel.dating.bbw.wink.presentation.activity.NotificationSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.Account;

/**
 * Nothing in the app opens NotificationSettingActivity, so the test starts it by its own Intent after
 * sign-in: it shows the server's saved choices and saves a change with settings/push_set.
 */
@RunWith(StandinRunner.class)
public class NotificationSettingTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void switchesShowAndSaveServerSettings() {
        String token = Host.member("j32.cora@example.com", "secret12", 1, "Cora");
        Host.api(token, "settings/push_set", "moment", "0");
        Host.signIn("j32.cora@example.com", "secret12");
        // The screen is started only after the signed-in profile holds the saved choice, so its
        // switches reflect the server.
        Host.waitUntil("settings", () -> !UserProfileManager.getInstance().getNotificationSetting().isNewTopicNotification());

        NotificationSettingActivity screen = Host.start(NotificationSettingActivity.class, new Intent());
        Switch matches = screen.findViewById(R.id.setting_notification_new_matches);
        // The match choice was never changed, so it is still on.
        assertTrue(matches.isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.setting_notification_topic_news)).isChecked());

        matches.performClick();
        Account cora = Standins.backend().account("j32.cora@example.com");
        // One tap turns match off on the server, and moment stays 0, so saving one switch does not
        // reset the others.
        Host.waitUntil("push_set", () -> cora.push.get("match") == 0);
        assertEquals(0, (int) cora.push.get("moment"));
    }
}

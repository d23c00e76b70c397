/*
 * Sends each push type through FCMReceiver and checks which activity the posted notification opens
 * and with which page extras, plus the wink case and that an empty body posts nothing. Pushes are
 * built and read back with PushTest's push and posted helpers.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.altavel.dating.bbw.wink.notification.FCMReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** What each push type opens (FCMReceiver.buildIntent), and which pushes post nothing. */
@RunWith(StandinRunner.class)
public class PushRulesTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a freshly created service.
     */
    private final FCMReceiver fcm = Robolectric.buildService(FCMReceiver.class).create().get();

    @Test
    public void eachTypeOpensItsScreen() {
        // Each row is the type, the activity's simple name, the expected init_page and the
        // expected start_index; a missing extra reads as 0, so a 0 entry also passes when the
        // extra is absent.
        String[][] expected = {{"message", "HomeActivity", "2", "0"}, {"match", "MatchListActivity", "0", "0"},
                {"like", "HomeActivity", "3", "1"}, {"flirt", "HomeActivity", "3", "2"},
                {"viewedme", "HomeActivity", "3", "0"}, {"moment", "HomeActivity", "0", "0"},
                {"notification", "NotificationListActivity", "0", "0"}};
        for (String[] e : expected) {
            fcm.handleIntent(PushTest.push(e[0], "about " + e[0]));
            PendingIntent tap = PushTest.posted().contentIntent;
            Intent opens = shadowOf(tap).getSavedIntent();
            tap.cancel(); // Robolectric merges an updated PendingIntent's extras, where Android replaces them
            assertEquals(e[0], "com.altavel.dating.bbw.wink.presentation.activity." + e[1], opens.getComponent().getClassName());
            assertEquals(e[0], Integer.parseInt(e[2]), opens.getIntExtra("init_page", 0));
            assertEquals(e[0], Integer.parseInt(e[3]), opens.getIntExtra("start_index", 0));
        }
        // Wink is not in the table: only its text and the activity it opens are checked, not its
        // extras.
        fcm.handleIntent(PushTest.push("wink", "a wink"));
        Notification wink = PushTest.posted();
        assertEquals("a wink", wink.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.altavel.dating.bbw.wink.presentation.activity.HomeActivity",
                shadowOf(wink.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void emptyBodyPostsNothing() {
        // A match push with an empty body is dropped, leaving no notification under the app's id.
        fcm.handleIntent(PushTest.push("match", ""));
        assertNull(PushTest.posted());
    }
}

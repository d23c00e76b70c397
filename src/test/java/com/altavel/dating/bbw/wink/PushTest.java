/*
 * Feeds FCM intents straight to FCMReceiver while signed in and follows each posted notification's
 * tap intent into the running Home screen. A "like" push must land on Links with its Likes tab, a
 * "moment" push on the first tab, and a new-token intent must reach the signed-in account on the
 * server. The push and posted helpers are shared with PushRulesTest.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.altavel.dating.bbw.wink.notification.FCMReceiver;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.PlayServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Standins;

import java.util.UUID;

/** A "like" push to the FCM service posts a notification that opens Links on "Likes", a "moment" one the first tab; a new token goes to the server. */
@RunWith(StandinRunner.class)
public class PushTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void likePushOpensLikes() {
        Host.member("j39.push@example.com", "secret12", 2, "Pusher");
        HomeActivity home = Host.signIn("j39.push@example.com", "secret12");
        FCMReceiver fcm = Robolectric.buildService(FCMReceiver.class).create().get();
        fcm.handleIntent(push("like", "Ann liked you"));
        Notification n = posted();
        assertEquals("Ann liked you", n.extras.getString(Notification.EXTRA_TEXT));
        // Host.open delivers the tap intent; the same HomeActivity must receive it rather than a
        // new one being started.
        assertSame(home, Host.open(shadowOf(n.contentIntent).getSavedIntent()));
        // 600 ms lets Home switch tabs before the positions are read.
        Host.idle(600);
        assertEquals(3, ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getSelectedTabPosition());
        // Footer tab 3 is Links and its tab 1 is Likes.
        assertEquals(1, ((TabLayout) home.findViewById(R.id.links_tabs)).getSelectedTabPosition());
        n.contentIntent.cancel(); // Robolectric merges an updated PendingIntent's extras, where Android replaces them
        fcm.handleIntent(push("moment", "Ann posted a moment"));
        assertSame(home, Host.open(shadowOf(posted().contentIntent).getSavedIntent()));
        Host.idle(600);
        assertEquals(0, ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getSelectedTabPosition());

        // The same token is issued and then carried by the NEW_TOKEN intent; the wait ends once
        // the account's deviceToken holds it.
        PlayServices.issueToken("fcm-j39");
        fcm.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-j39"));
        Host.waitUntil("token sent", () -> "fcm-j39".equals(Standins.backend().account("j39.push@example.com").deviceToken));
    }

    /** An FCM data message as it reaches the service: the "alert" payload the server sends. */
    static Intent push(String type, String body) {
        // JSONObject.put declares a checked JSONException, turned into an AssertionError so
        // callers need no throws clause.
        try {
            // Each call carries a fresh message id; the "alert" extra holds the JSON whose type
            // picks the opened screen and whose body becomes the notification text, as the tests
            // check.
            return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "100000000000")
                    .putExtra("google.message_id", UUID.randomUUID().toString())
                    .putExtra("alert", new JSONObject().put("body", body).put("uid", "100001").put("type", type)
                            .put("item_id", "1").toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's message notification now showing, or null. */
    static Notification posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 99050; null when none is showing under it.
        return shadowOf(nm).getNotification(99050);
    }
}

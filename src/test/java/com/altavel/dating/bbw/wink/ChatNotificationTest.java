/*
 * Checks what happens when a chat message arrives with no screen open. Alice signs in, every
 * activity is then closed, and Bob sends her a message from his own connection. The test waits for
 * the posted notification and checks its text. It then starts HomeActivity with the notification's
 * saved intent, as a tap would, and checks that the Chat tab and its fragment are shown.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.altavel.dating.bbw.wink.fragment.FriendListFragment;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A chat message that comes while the app is in the background is notified; the notification opens the Chat tab. */
@RunWith(StandinRunner.class)
public class ChatNotificationTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void backgroundMessageOpensChatTab() {
        String aliceToken = Host.member("j39.alice@example.com", "secret12", 2, "Alice");
        String bobToken = Host.member("j39.bob@example.com", "secret12", 1, "Bob");
        XMPPTCPConnection bobChat = Host.chat(bobToken, "secret12");
        Host.signIn("j39.alice@example.com", "secret12");
        // Closing every activity right after sign-in means the message arrives with nothing on
        // screen; the idle gives the close time to finish first.
        Host.closeAll();
        Host.idle(1000);

        Host.say(bobChat, Host.uid(aliceToken), "are you there?");
        // PushTest.posted() stays null until a notification is posted, so it is polled.
        Host.waitUntil("the notification", () -> PushTest.posted() != null);
        Notification n = PushTest.posted();
        assertEquals("You got a new message.", n.extras.getString(Notification.EXTRA_TEXT));

        // The PendingIntent's saved intent is the one a tap would fire, so starting HomeActivity
        // with it copies the tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        HomeActivity home = (HomeActivity) Host.start(HomeActivity.class, tap);
        Host.idle(0);
        // Tab position 2 and a FriendListFragment in home_content together show that the intent
        // opened the Chat tab.
        assertEquals(2, ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getSelectedTabPosition());
        assertEquals(FriendListFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.home_content).getClass());
    }
}

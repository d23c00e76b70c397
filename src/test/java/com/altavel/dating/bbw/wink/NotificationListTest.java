/*
 * Follows a like from Bob to Ann's Notifications screen. The like is sent through the API before
 * Ann signs in, so it is already on the server when the list loads. The test checks the first
 * row's text and that the backend's notification badge drops to 0. An avatar tap is checked only
 * by the Intent it starts, which names VipActivity.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.NotificationListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** Another member's like shows in Me → Notifications; the unread count is cleared; a non-VIP avatar tap opens VIP. */
@RunWith(StandinRunner.class)
public class NotificationListTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void likeShowsInNotifications() {
        String bob = Host.member("j31.bob@example.com", "secret12", 2, "Bobby");
        Host.member("j31.ann@example.com", "secret12", 1, "Annie");
        String ann = Standins.backend().account("j31.ann@example.com").uid;
        Host.api(bob, "search/action", "uid", ann, "option", "like");

        HomeActivity home = Host.signIn("j31.ann@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_notification_frame);
        Activity list = Host.next(home);
        assertTrue(list instanceof NotificationListActivity);
        RecyclerView rows = list.findViewById(R.id.notification_list);
        Host.idle(200);
        // Waits for at least two rows before the first one is read.
        Host.waitUntil("notifications", () -> rows.getChildCount() >= 2);

        TextView first = rows.getChildAt(0).findViewById(R.id.notification_item_content);
        assertEquals("Bobby liked you", first.getText().toString());
        // Reads the badge on the backend itself, so this shows the app reported the notifications
        // as seen.
        Host.waitUntil("badge cleared", () -> Standins.backend().account("j31.ann@example.com").badge.get("notification") == 0);

        rows.getChildAt(0).findViewById(R.id.notification_item_avatar).performClick();
        // Only the started Intent's component is checked; the VIP screen itself is not run.
        assertEquals(VipActivity.class.getName(), Host.startedIntent(list).getComponent().getClassName());
    }
}

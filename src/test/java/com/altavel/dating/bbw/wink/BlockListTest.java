/*
 * Checks unblocking from the block list. Ann blocks Bob through the API before signing in, so the
 * Me tab's Blocked screen lists him. His profile's more dialog then reads UnBlock. Tapping it
 * closes the profile and empties Ann's block list on the backend.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Standins;

/** Me → Blocked → BlockListActivity → the blocked profile → more → UnBlock. */
@RunWith(StandinRunner.class)
public class BlockListTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void unblockFromBlockList() {
        Host.member("j20.bob@example.com", "secret12", 2, "Bob20");
        String ann = Host.member("j20.ann@example.com", "secret12", 1, "Ann20");
        String bobId = Standins.backend().account("j20.bob@example.com").uid;
        // Blocking through the API first puts Bob on the list without any steps on screen.
        Host.api(ann, "base/block", "block_user_id", bobId);
        HomeActivity home = Host.signIn("j20.ann@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.block_frame);
        Activity blocked = Host.next(home);
        Host.row(blocked.findViewById(R.id.block_list), "Bob20").findViewById(R.id.item).performClick();
        Activity panel = Host.next(blocked);
        // A non-empty age field shows the profile has loaded before the menu is used.
        Host.waitUntil("profile", () -> ((TextView) panel.findViewById(R.id.user_details_age)).length() > 0);
        Host.click(panel, R.id.user_details_more);
        Dialog more = ShadowDialog.getLatestDialog();
        // The more dialog's label reads UnBlock because Bob is already blocked. Tapping the block
        // entry lifts the block.
        assertEquals("UnBlock", ((TextView) more.findViewById(R.id.block_btn)).getText().toString());
        more.findViewById(R.id.block).performClick();
        // The profile screen finishing marks the unblock as done, and the block list is then
        // checked on the backend.
        Host.waitUntil("unblocked", panel::isFinishing);
        assertEquals(0, Host.api(ann, "base/block_list").optJSONArray("list").length());
    }
}

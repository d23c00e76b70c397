/*
 * Checks a profile panel's private-photo tile against four states of the viewer's access request,
 * the answers in the sent-request list, and what blocking turns off in both directions. Val is
 * created and signed in once for the class, and both tests reuse her token from the static field
 * me. The profile helper opens UserPanelActivity with a uid and type and waits until its data is
 * shown.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.dialog.AlbumDialog;
import com.altavel.dating.bbw.wink.fragment.RequestListFragment2;
import com.altavel.dating.bbw.wink.presentation.activity.PicActivity;
import com.altavel.dating.bbw.wink.presentation.activity.RequestActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserPanelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Standins;

/** The rules a profile rests on: private tiles by request state, and what blocking disables. */
@RunWith(StandinRunner.class)
public class ProfileRulesTest {
    /**
     * Val's token, set by the first signIn call and kept for the rest of the class; Host.uid turns
     * it into her uid.
     */
    private static String me;

    @Before
    public void signIn() {
        // Returns early so that a later test does not create the same member again.
        if (me != null) return;
        me = Host.member("rules.val@example.com", "secret12", 2, "Val");
        Host.signIn("rules.val@example.com", "secret12");
    }

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void privateTilesFollowRequestState() {
        String[] owners = new String[4];
        // State 0: Val never asked. 1: she asked and is pending. 2: the owner refused. 3: the
        // owner approved. Each owner gets one private photo, added under the backend's lock.
        for (int state = 0; state < 4; state++) {
            String email = "rules.owner" + state + "@example.com";
            String token = Host.member(email, "secret12", 1, "Owner" + state);
            synchronized (Standins.backend()) {
                Standins.backend().account(email).privateAlbum.add("0c0d0e0" + state);
            }
            owners[state] = Standins.backend().account(email).uid;
            if (state > 0) Host.api(me, "album/req", "action", "req", "request_id", owners[state]);
            if (state > 1) Host.api(token, "album/req", "action", state == 2 ? "refuse" : "approve", "request_id", Host.uid(me));
        }
        // A refused request shows the same label as a pending one, and an approved one shows no
        // label.
        String[] labels = {"Tap to ask her for access", "Request sent, waiting for approval", "Request sent, waiting for approval", ""};
        for (int state = 0; state < 4; state++) {
            Activity panel = profile(owners[state], 0);
            RecyclerView tiles = panel.findViewById(R.id.recycler);
            // Idles 20 ms per poll until the single private tile is laid out.
            Host.waitUntil("tile", () -> {
                Host.idle(20);
                return tiles.getChildCount() == 1;
            });
            View tile = tiles.getChildAt(0);
            assertEquals(labels[state], ((TextView) tile.findViewById(R.id.tv)).getText().toString());
            // The blur is removed only in the approved state.
            assertEquals(state == 3 ? View.GONE : View.VISIBLE, tile.findViewById(R.id.blur).getVisibility());
            Dialog before = ShadowDialog.getLatestDialog();
            tile.findViewById(R.id.cardView).performClick();
            Intent started = Host.startedIntent(panel);
            // Only the never-asked tile opens the album dialog; the others leave the latest dialog
            // unchanged, and only the approved tile starts PicActivity.
            if (state == 0) assertTrue(ShadowDialog.getLatestDialog() instanceof AlbumDialog);
            else assertSame(before, ShadowDialog.getLatestDialog());
            assertEquals(state == 3 ? PicActivity.class.getName() : null,
                    started == null ? null : started.getComponent().getClassName());
        }

        Activity requests = Host.start(RequestActivity.class, new Intent());
        Host.click(requests, R.id.sent);
        Fragment sent = ((FragmentActivity) requests).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RequestListFragment2).findFirst().orElseThrow();
        RecyclerView list = sent.getView().findViewById(R.id.track_list);
        // Index 0 is unused, since the never-asked owner sent no request and has no row; rows are
        // found by the owners' nicknames.
        String[] answers = {null, "Pending", "Rejected", "Approved"};
        for (int state = 1; state < 4; state++) {
            assertEquals(answers[state], ((TextView) Host.row(list, "Owner" + state).findViewById(R.id.req_answer)).getText().toString());
        }
    }

    @Test
    public void blockingDisablesChatAndKiss() {
        String bruno = Host.member("rules.bruno@example.com", "secret12", 1, "Bruno");
        // Val blocks Bruno and Carla blocks Val, so the first panel covers blocking someone and
        // the second being blocked.
        String carla = Host.member("rules.carla@example.com", "secret12", 1, "Carla");
        Host.api(me, "base/block", "block_user_id", Host.uid(bruno));
        Host.api(carla, "base/block", "block_user_id", Host.uid(me));

        // Opened with type 2; the like button must be hidden for a blocked member.
        Activity panel = profile(Host.uid(bruno), 2);
        assertEquals(View.GONE, panel.findViewById(R.id.user_details_like_btn).getVisibility());
        Host.click(panel, R.id.user_details_chat_btn);
        Host.click(panel, R.id.user_details_kiss_btn);
        // Neither chat nor kiss starts an activity, the toast names the block, and Bruno's empty
        // flirt list shows no kiss reached the server.
        assertNull(Host.startedIntent(panel));
        assertEquals("She is on your block list. Unblock first.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.api(bruno, "link/flirt_list").optJSONArray("items").length());
        Host.click(panel, R.id.user_details_more);
        // The more menu offers to undo the block.
        assertEquals("UnBlock", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.block_btn)).getText().toString());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPanelActivity.class)
                .putExtra("uid", Host.uid(carla)).putExtra("nickname", "Carla");
        Activity blockedBy = Host.start(UserPanelActivity.class, intent);
        // Carla's panel gets her nickname, which the alert text uses; accepting the alert must
        // finish the screen.
        Host.waitUntil("blocked-by alert", () -> Host.alert(blockedBy) != null);
        assertEquals("You have been blocked by Carla.", Host.alert(blockedBy));
        Host.click(blockedBy, R.id.alert_dialog_ok);
        assertTrue(blockedBy.isFinishing());
    }

    /** The profile as the app opens it (AppHelper.openUserPanel's extras), once base/intro has answered. */
    private static Activity profile(String uid, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPanelActivity.class)
                .putExtra("uid", uid).putExtra("type", type);
        Activity panel = Host.start(UserPanelActivity.class, intent);
        // The age view stays empty until the profile data is bound, so its length serves as the
        // wait condition.
        Host.waitUntil("profile", () -> ((TextView) panel.findViewById(R.id.user_details_age)).length() > 0);
        return panel;
    }
}

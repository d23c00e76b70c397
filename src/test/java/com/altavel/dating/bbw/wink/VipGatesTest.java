/*
 * Creates a man with no VIP time and a woman whose base/intro call on his uid records a visit to
 * him. Signed in as the man, the test first touches the filter's distance seekbar and picks an
 * ethnicity, expecting VipActivity each time and the ethnicity text left unchanged. It then opens
 * the visitors list in Links and expects both the visitor's row and the list's VIP button to lead
 * to VipActivity as well.
 */
package com.altavel.dating.bbw.wink;

import static com.altavel.dating.bbw.wink.GalleryTest.shown;
import static com.altavel.dating.bbw.wink.NearbyCardsTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.fragment.TrackListFragment;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The VIP gates a non-VIP man meets in the search filter and in Links: the filter's distance and its ethnicity
 * choice lead to VipActivity and leave the filter as it was; the visitors are counted but open VipActivity, not a
 * profile.
 */
@RunWith(StandinRunner.class)
public class VipGatesTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    private static void assertVip(Activity from) {
        assertEquals(VipActivity.class.getName(), Host.startedIntent(from).getComponent().getClassName());
    }

    @Test
    public void filterAndVisitorsSendNonVipToVip() {
        Host.member("j15g.me@example.com", "secret12", 2, "Wes");
        // Wyn's call to base/intro with Wes's uid records her as his visitor, which gives the
        // single row the Links list waits for.
        Host.api(Host.member("j15g.wyn@example.com", "secret12", 1, "Wyn"), "base/intro",
                "check_user_id", uid("j15g.me@example.com"));
        HomeActivity home = Host.signIn("j15g.me@example.com", "secret12");

        Host.click(home, R.id.quickmatch_toolbar_filter);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_filter_vip).getVisibility());
        // The assertion follows one ACTION_DOWN at x 20, y 5 with no move or up, so the gate must
        // act on the first touch, before any drag.
        long t = SystemClock.uptimeMillis();
        home.findViewById(R.id.search_filter_distance_seekbar).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        assertVip(home);
        Host.click(home, R.id.search_filter_ethnicity);
        Activity selector = Host.next(home);
        SearchFilterTest.pick(selector, R.id.param_selector_list, "Asian");
        Host.returnResult(selector, home);
        assertVip(home);
        // After Asian is returned from the selector, the text still reads "No preference", so the
        // choice is not applied for a non-VIP member.
        assertEquals("No preference", ((TextView) home.findViewById(R.id.search_filter_ethnicity_text)).getText().toString());
        Host.click(home, R.id.search_filter_close);

        Host.tab(home, 3);
        Host.idle(200);
        Fragment links = home.currentFragment();
        View visitors = shown(links.getChildFragmentManager(), TrackListFragment.class).getView();
        RecyclerView list = visitors.findViewById(R.id.record_list);
        Host.waitUntil("visitors", () -> list.getAdapter().getItemCount() == 1);
        // The tip counts the one visitor ("1 people…"), even though that visitor's profile stays
        // behind the VIP gate.
        assertTrue(((TextView) visitors.findViewById(R.id.track_list_no_vip_tip)).getText().toString().startsWith("1 people"));
        SelectTest.item(list, 0).performClick();
        assertVip(home);
        visitors.findViewById(R.id.track_list_no_vip_button).performClick();
        assertVip(home);
    }
}

/*
 * Places the device at given coordinates, signs in and opens the map the way Home does. A first
 * MapActivity is only created and then destroyed; a second is started for real. On that map the
 * test taps the view, searches through the editor's search action, picks the single result and
 * reads the search history that PreferenceStore keeps under "prediction".
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.MapActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.tool.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The map opens on the user's place and answers a tap; the place search finds a city, which is kept in the
 * search history; "Explore" there sends a non-VIP user to VipActivity.
 */
@RunWith(StandinRunner.class)
public class MapTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void placeSearchAndExploreNeedVip() {
        Host.member("j10.me@example.com", "secret12", 2, "Max");
        Host.locate(48.85, 2.35);
        HomeActivity home = Host.signIn("j10.me@example.com", "secret12");
        Host.click(home, R.id.map_search);
        // Home's intent is reused, so both map activities start exactly as Home would start them.
        Intent intent = Host.startedIntent(home);
        // Translate and clear, tapped while the map is still loading, leave the map to its load.
        ActivityController<MapActivity> early = Robolectric.buildActivity(MapActivity.class, intent).create();
        early.get().findViewById(R.id.translate).performClick();
        early.get().findViewById(R.id.clear).performClick();
        Host.idle(100);
        // The distance bar still reads 99 after the taps, which shows neither tap changed the
        // filter during the load.
        assertEquals(99, ((SeekBar) early.get().findViewById(R.id.search_filter_distance_seekbar)).getProgress());
        // Destroyed before the real map starts, so the two activities never run side by side.
        early.destroy();
        Activity map = Host.start(MapActivity.class, intent);
        assertEquals(MapActivity.class, map.getClass());
        Host.idle(100);

        View mapView = map.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. For this non-VIP user the tap
        // should bring up the upgrade banner.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, map.findViewById(R.id.exp_vip).getVisibility());
        assertEquals("Upgrade to Explore More", ((TextView) map.findViewById(R.id.tv_exp)).getText().toString());

        EditText search = map.findViewById(R.id.search_ed);
        search.requestFocus();
        // "lond" is only part of a name; the search is expected to find exactly one place, London.
        search.setText("lond");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = map.findViewById(R.id.recycler_view);
        Host.idle(300);
        Host.waitUntil("places", () -> results.getAdapter().getItemCount() == 1);
        // Lets the list lay out row 0 so that findViewByPosition does not return null.
        Host.idle(10);
        results.getLayoutManager().findViewByPosition(0).performClick();
        Host.waitUntil("place", () -> !PreferenceStore.loadList("prediction").isEmpty());
        assertEquals("London", PreferenceStore.loadList("prediction").get(0).getPrimary());
        // The history keeps the chosen place's coordinates as well as its name; latitude is
        // compared within 1e-6.
        assertEquals(51.5074, PreferenceStore.loadList("prediction").get(0).getLatLng().latitude, 1e-6);

        // Max is never made VIP, so Explore must lead to VipActivity.
        Host.click(map, R.id.explore_vip);
        assertEquals(VipActivity.class.getName(), Host.startedIntent(map).getComponent().getClassName());
    }}

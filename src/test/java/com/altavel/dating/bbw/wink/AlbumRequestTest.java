/*
 * Checks the asking side of a private album. Olga gets one private photo added straight into the
 * standin backend, and Sam signs in and opens her profile from the Select tab. Sam's request goes
 * through the dialog's ok button, and Olga's received list confirms it. Olga approves through the
 * API. Reopening the profile must then show the photo unblurred and open it in the picture viewer.
 * The openProfile helper is shared by both visits to the profile.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Standins;

/**
 * Album requests, the asking side: a private photo on a profile opened from Select, asked for through AlbumDialog
 * (album/req); once the owner approves, the photos open in PicActivity.
 */
@RunWith(StandinRunner.class)
public class AlbumRequestTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void askForPrivatePhotosThenSeeThem() throws Exception {
        String olga = Host.member("j13.olga@example.com", "secret12", 1, "Olga13");
        // The backend object's monitor is held while its account data is changed, so the add
        // doesn't interleave with other code that locks the same object.
        synchronized (Standins.backend()) {
            Standins.backend().account("j13.olga@example.com").privateAlbum.add("0a1b2c3d");
        }
        Host.member("j13.sam@example.com", "secret12", 2, "Sam13");
        HomeActivity home = Host.signIn("j13.sam@example.com", "secret12");
        Host.tab(home, 1);

        Activity panel = openProfile(home, "Olga13");
        // The locked tile's label identifies it. Tapping its card opens the request dialog, whose
        // ok button sends album/req.
        Host.row(panel.findViewById(R.id.recycler), "Tap to ask her").findViewById(R.id.cardView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // After the request, the same tile changes its text to waiting for approval.
        Host.row(panel.findViewById(R.id.recycler), "waiting for approval");
        // The "req" type lists requests Olga received, and the test expects Sam's to be the only
        // one, at index 0.
        JSONObject asked = Host.api(olga, "album/req_list", "type", "req").getJSONArray("items").getJSONObject(0);
        assertEquals("Sam13", asked.getString("nickname"));
        assertEquals(1, asked.getInt("req_status"));

        // The uid field of the received item serves as request_id for the approval.
        Host.api(olga, "album/req", "action", "approve", "request_id", asked.getString("uid"));
        // The panel is closed and opened again so the profile loads fresh, with the access the
        // approval granted.
        Host.click(panel, R.id.user_details_close);
        panel = openProfile(home, "Olga13");
        RecyclerView tiles = panel.findViewById(R.id.recycler);
        // Exactly one tile is expected, matching the single private photo added above.
        Host.waitUntil("photo tile", () -> tiles.getChildCount() == 1);
        assertEquals(View.GONE, tiles.getChildAt(0).findViewById(R.id.blur).getVisibility());
        tiles.getChildAt(0).findViewById(R.id.cardView).performClick();
        Activity pics = Host.next(panel);
        // The viewer gets the photo names as the "photo" string array extra, and its pager holds
        // one page per name.
        assertArrayEquals(new String[] {"0a1b2c3d"}, pics.getIntent().getStringArrayExtra("photo"));
        assertEquals(1, ((ViewPager) pics.findViewById(R.id.vp)).getAdapter().getCount());
    }

    /** From Select, the profile of the member of that nickname, once it has loaded. */
    static Activity openProfile(HomeActivity home, String nickname) {
        Host.row(home.findViewById(R.id.select_list), nickname).findViewById(R.id.quick_search_result_avatar).performClick();
        Activity panel = Host.next(home);
        // A non-empty age field is taken as the sign that the profile request has answered, so
        // callers can use the panel right away.
        Host.waitUntil("profile", () -> ((TextView) panel.findViewById(R.id.user_details_age)).length() > 0);
        return panel;
    }
}

/*
 * Drives posting a moment through the app's own screens, as a signed-in member who goes from the
 * Me tab to My moments to the create screen. The test types text, adds two photos with addPhoto
 * (album, then camera), removes one in the image browser, and picks a place found by name. It then
 * sends the moment. It checks the result twice: in the My moments list, and through the backend
 * API for the stored text, location and photo count. addPhoto stands in for the picker or camera
 * app by writing a small PNG where the started intent expects it and answering that intent.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Me → My moments → "+": text, a photo from the album and one from the camera, one removed in the preview, a place searched by name; it is listed. */
@RunWith(StandinRunner.class)
@Config(shadows = HostGeocoder.class)
public class MomentPostTest {
    @After
    public void tearDown() {
        // JUnit runs this after every test, pass or fail.
        Host.closeAll();
    }

    @Test
    public void postMomentWithPhotoAndPlace() throws Exception {
        // The token is kept so the stored moment can be read straight from the API at the end.
        String token = Host.member("j27.ann@example.com", "secret27", 1, "Ann27");
        // The device location is set before the place screen opens; place lookups go through
        // HostGeocoder, registered as a Robolectric shadow in @Config.
        Host.locate(42.3601, -71.0589);
        // The place name contains "Lake", so the search below finds it; the expected label later
        // joins its name and city: "Lake Cafe, Springfield".
        HostGeocoder.places.add(HostGeocoder.place("Lake Cafe", "Shore Rd", "Springfield"));
        // Both permissions are granted up front, so neither photo path stops at a permission
        // prompt.
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        HomeActivity home = Host.signIn("j27.ann@example.com", "secret27");
        Host.tab(home, 4);
        Host.click(home, R.id.account_my_moments_frame);
        Activity mine = Host.next(home);
        // Gives My moments time to load before its create button is tapped.
        Host.idle(200);
        Host.click(mine, R.id.moment_create);
        Activity post = Host.next(mine);

        ((EditText) post.findViewById(R.id.moment_create_content)).setText("Sunny day at the lake");
        addPhoto(post, R.id.photo_options_choose);
        addPhoto(post, R.id.photo_options_take);
        GridView grid = post.findViewById(R.id.moment_create_image_grid);
        // Two photos plus the trailing add cell that addPhoto taps give 3.
        assertEquals(3, grid.getAdapter().getCount());
        // Child 1 is the second photo, the camera one; tapping it opens the image browser.
        grid.getChildAt(1).performClick();
        Activity pager = Host.next(post);
        Host.click(pager, R.id.image_browse_delete);
        Host.click(pager, R.id.alert_dialog_ok);
        Host.click(pager, R.id.image_browse_close);
        // The browser's result goes back to the create screen; one photo plus the add cell now
        // gives 2.
        Host.returnResult(pager, post);
        assertEquals(2, grid.getAdapter().getCount());

        Host.click(post, R.id.moment_create_location_frame);
        Activity places = Host.next(post);
        ListView list = places.findViewById(R.id.moment_location_list);
        // The nearby list has to finish loading before the search text is typed.
        Host.waitUntil("nearby places", () -> list.getAdapter().getCount() == 2);
        EditText search = places.findViewById(R.id.moment_location_search);
        search.setText("Lake");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The row count is already 2 from the nearby load, so only the closed loading dialog shows
        // that the search itself has ended.
        Host.waitUntil("the places found, the loading dialog gone",
                () -> list.getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // Picks the second row, at position 1.
        list.performItemClick(null, 1, 1);
        shadowOf(places).clickMenuItem(R.id.action_done);
        Host.returnResult(places, post);
        assertEquals("Lake Cafe, Springfield", ((TextView) post.findViewById(R.id.moment_create_location)).getText().toString());

        // Sending finishes the create screen on success, which is what the wait below watches for.
        shadowOf(post).clickMenuItem(R.id.action_send);
        Host.waitUntil("posted", post::isFinishing);
        Host.returnResult(post, mine);
        RecyclerView moments = mine.findViewById(R.id.moment_list);
        // Both the row and its moment_content view must exist before the text is read below.
        Host.waitUntil("listed", () -> moments.getChildCount() == 1
                && moments.getChildAt(0).findViewById(R.id.moment_content) != null);
        assertEquals("Sunny day at the lake",
                ((TextView) moments.getChildAt(0).findViewById(R.id.moment_content)).getText().toString());

        String uid = UserProfileManager.getInstance().getUserInfo().getId();
        JSONObject m = Host.api(token, "moment/user", "query_uid", uid).getJSONArray("moments").getJSONObject(0);
        assertEquals("Sunny day at the lake", m.getString("text"));
        assertEquals("Lake Cafe, Springfield", m.getString("location"));
        // Two photos were added and one was removed in the browser, so one is stored.
        assertEquals(1, m.getJSONArray("photo_new").length());
    }

    /** Taps the add cell and the option (album or camera); the picker or camera app answers with a small PNG. */
    static void addPhoto(Activity post, int option) throws IOException {
        GridView grid = post.findViewById(R.id.moment_create_image_grid);
        // The last grid child is always the add cell, so this opens the photo options.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Host.click(post, option);
        Intent started = Host.startedIntent(post);
        boolean camera = option == R.id.photo_options_take;
        // Camera: the photo goes to the EXTRA_OUTPUT uri the app put in its own intent. Album: a
        // new cache file is named by the current child count, e.g. picked1.png on the first call,
        // when only the add cell exists.
        Uri photo = camera ? started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                : Uri.fromFile(new File(post.getCacheDir(), "picked" + grid.getChildCount() + ".png"));
        // The try-with-resources closes the stream before the result is answered, so the file is
        // complete when the app reads it.
        try (OutputStream out = post.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera result carries no data Intent, because the photo is already at the app's
        // output uri; the album result carries the file uri as its data.
        Host.answer(post, started, Activity.RESULT_OK, camera ? null : new Intent().setData(photo));
    }
}

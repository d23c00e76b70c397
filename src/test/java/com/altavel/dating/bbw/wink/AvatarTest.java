/*
 * Changes the avatar through the in-app picker and the cropper, then checks that a later edit to
 * the profile is still saved. The device has one photo, and the avatar counts as changed only once
 * the backend's headimg is set and its file decodes as an image from the media URL. Next, the
 * about text is edited in its own screen and handed back to the edit screen. Leaving through the
 * home menu item must store that text on the backend.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URL;

import javax.imageio.ImageIO;

import standin.Standins;

/** A new avatar from Me → Edit profile → avatar options → the in-app picker → preview → crop → upload; a later edit is still saved. */
@RunWith(StandinRunner.class)
public class AvatarTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void pickedPhotoIsCroppedAndBecomesTheAvatar() throws Exception {
        Host.member("j24.avatar@example.com", "secret12", 1, "Avatara");
        Gallery.photo("j24-me");
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        HomeActivity home = Host.signIn("j24.avatar@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_top_edit_profile_link);
        Activity edit = Host.next(home);
        Host.click(edit, R.id.profile_edit_avatar_frame);
        Host.click(edit, R.id.photo_options_choose);

        Activity picker = Host.next(edit);
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        // The picker lists two items for the one device photo. The photo sits at position 1, and
        // AlbumTest uses position 0 for the camera.
        Host.waitUntil("the device's photos", () -> grid.getAdapter().getItemCount() == 2);
        // Gives the list time to lay out, so the view holder looked up next exists.
        Host.idle(100);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity preview = Host.next(picker);
        Host.click(preview, R.id.btn_complete);
        String uid = Standins.backend().account("j24.avatar@example.com").uid;
        // AlbumTest.crop waits until headimg on the backend is no longer empty, which marks the
        // upload as done.
        AlbumTest.crop(Host.next(preview), () -> !"".equals(Standins.backend().profile(uid).get("headimg")));
        // The stored file is read from the media URL under the user's headimg folder. A non-null
        // image means a decodable picture was saved.
        assertNotNull(ImageIO.read(new URL(Standins.backend().mediaUrl() + "User/" + uid + "/headimg/"
                + Standins.backend().profile(uid).get("headimg") + ".jpg")));

        // an edit made after the new avatar is still saved on leaving
        Host.settle();
        Host.click(edit, R.id.re_info);
        Host.click(edit, R.id.profile_edit_about_me_frame);
        Activity about = Host.next(edit);
        ((EditText) about.findViewById(R.id.profile_edit_about_input)).setText("New face, same books.");
        Host.click(about, R.id.save);
        // Hands the about screen's result back to the edit screen, as returning from it would.
        Host.returnResult(about, edit);
        // Leaving through the home menu item is what triggers the save. The test then polls the
        // backend for the new about_me.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        Host.waitUntil("the saved about", () -> "New face, same books.".equals(Standins.backend().profile(uid).get("about_me")));
    }
}

package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.RemovableImageView;
import com.linchaolong.android.imagepicker.cropper.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Standins;

/**
 * The public and private photos of Me → Edit profile (added through the in-app picker from the device and the
 * camera, deleted through PhotoActionDialog), and the Album screen (added from the system gallery, deleted).
 */
@RunWith(StandinRunner.class)
public class AlbumTest {
    private String uid;

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void photosAreAddedAndDeleted() {
        Host.member("j25.album@example.com", "secret12", 1, "Albina");
        uid = Standins.backend().account("j25.album@example.com").uid;
        Gallery.photo("j25-public");
        Gallery.camera();
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        HomeActivity home = Host.signIn("j25.album@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_top_edit_profile_link);
        Activity edit = Host.next(home);

        // a public photo from the device's photos
        Activity picker = upload(edit, R.id.profile_album_grid, 1);
        cell(picker.findViewById(R.id.rv_image), 1).performClick();
        Activity preview = Host.next(picker);
        Host.click(preview, R.id.btn_complete);
        crop(Host.next(preview), () -> !slot(edit, R.id.profile_album_grid, 0).isEmpty());
        // a private photo from the camera
        picker = upload(edit, R.id.private_album_grid, 0);
        cell(picker.findViewById(R.id.rv_image), 0).performClick();
        Activity camera = Host.next(picker);
        Gallery.shoot(camera, 400, 400);
        crop(Host.next(camera), () -> !slot(edit, R.id.private_album_grid, 0).isEmpty());
        // the private one deleted
        ((RemovableImageView) cell(edit.findViewById(R.id.private_album_grid), 0)).contentImage.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
        Host.waitUntil("the private photo deleted", () -> slot(edit, R.id.private_album_grid, 0).isEmpty());

        // the Album screen: one more public photo from the system gallery, then the first deleted
        Host.click(edit, R.id.profile_edit_album_frame);
        Activity albums = Host.next(edit);
        cell(albums.findViewById(R.id.profile_album_grid), 0).performClick();
        Host.click(albums, R.id.photo_options_choose);
        Host.answer(albums, Host.startedIntent(albums), Activity.RESULT_OK,
                new Intent().setData(Gallery.photo("j25-album")));
        Host.waitUntil("the gallery photo", () -> !slot(albums, R.id.profile_album_grid, 0).isEmpty());
        String second = slot(albums, R.id.profile_album_grid, 0);
        cell(albums.findViewById(R.id.profile_album_grid), 1).findViewById(R.id.removable_image_delete_icon)
                .performClick();
        Host.waitUntil("the first photo deleted", () -> slot(albums, R.id.profile_album_grid, 1).isEmpty());
        assertEquals(List.of(second), album("common_album"));
        assertEquals(List.of(), album("p_album"));
    }

    /** Taps an empty slot of a photo grid and the upload prompt; returns the picker. */
    private static Activity upload(Activity edit, int grid, int slot) {
        cell(edit.findViewById(grid), slot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.upload).performClick();
        Host.idle(0);
        Activity picker = Host.next(edit);
        RecyclerView images = picker.findViewById(R.id.rv_image);
        Host.waitUntil("the device's photos", () -> images.getAdapter().getItemCount() > 1);
        Host.idle(100);
        return picker;
    }

    /** In the cropper, once it shows the photo, Done; then waits until {@code done} holds. */
    static void crop(Activity crop, BooleanSupplier done) {
        CropImageView view = crop.findViewById(R.id.crop_image);
        Host.waitUntil("the photo in the cropper", () -> view.getDrawable() != null);
        Host.click(crop, R.id.done);
        Host.waitUntil("the cropped photo taken", () -> {
            Host.idle(100);
            return done.getAsBoolean();
        });
    }

    private static View cell(View grid, int position) {
        Host.idle(100);
        return grid instanceof GridView ? ((GridView) grid).getChildAt(position)
                : ((RecyclerView) grid).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The photo name a grid slot shows, "" for an empty slot. */
    private static String slot(Activity activity, int grid, int position) {
        return (String) ((GridView) activity.findViewById(grid)).getAdapter().getItem(position);
    }

    @SuppressWarnings("unchecked")
    private List<String> album(String key) {
        return (List<String>) Standins.backend().profile(uid).get(key);
    }
}

/*
 * Creates an account through Welcome's sign-up path: first the registration tab of the sign-in
 * screen, then a registration activity for gender, nickname, birth year and avatar. The avatar is
 * taken from the app's own image grid, previewed, and cropped through AlbumTest.crop. The test
 * ends when Home opens, the backend account holds the entered values and chat has authenticated.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.chat.ServerConnection;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Standins;
import standin.backend.Account;

/** Sign up from Welcome's "Sign up" through gender, nickname, birthday and an avatar from the in-app picker. */
@RunWith(StandinRunner.class)
public class SignUpTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void signUpWithAvatarOpensHomeAndChat() {
        // One photo is put in the gallery before the picker opens; the grid is later expected to
        // hold two items, and the item at position 1 is tapped.
        Gallery.photo("j03-me");
        Host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Activity welcome = Host.launch();
        Host.click(welcome, R.id.welcome_agree_icon);
        Host.click(welcome, R.id.welcome_sign_up);
        Activity signIn = Host.next(welcome);
        Host.click(signIn, R.id.register);
        ((EditText) signIn.findViewById(R.id.reg_email)).setText("j03.ann@example.com");
        ((EditText) signIn.findViewById(R.id.reg_password)).setText("secret12");
        Host.click(signIn, R.id.reg_button);

        Activity register = Host.awaitNext(signIn, "email check");
        Host.click(register, R.id.woman);
        // The long idle gives the screen time to settle after the gender choice, before the
        // nickname is typed.
        Host.idle(1300);
        ((EditText) register.findViewById(R.id.nickname)).setText("Annie");
        Host.click(register, R.id.sign_up_button);
        Host.idle(500);
        View year = register.findViewById(R.id.loopView_year);
        // Spinning the year wheel two steps back is what the birthday prefix checked at the end
        // relies on.
        ProfileEditTest.spin(year, -2);
        Host.idle(0);
        Host.click(register, R.id.next);
        Host.idle(500);

        ShadowDialog.getLatestDialog().findViewById(R.id.upload).performClick();
        Host.idle(0);
        Activity picker = Host.next(register);
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        Host.waitUntil("gallery", () -> grid.getAdapter().getItemCount() == 2);
        Host.idle(100);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity preview = Host.next(picker);
        Host.click(preview, R.id.btn_complete);
        // The crop counts as done once register's edit view becomes visible.
        AlbumTest.crop(Host.next(preview), () -> register.findViewById(R.id.edit).getVisibility() == View.VISIBLE);
        Host.click(register, R.id.done);

        assertTrue(Host.awaitNext(register, "sign-up") instanceof HomeActivity);
        Account me = Standins.backend().account("j03.ann@example.com");
        assertEquals("Annie", me.nickname);
        // Choosing woman stores gender 1.
        assertEquals(1, me.gender);
        assertTrue(me.birthday, me.birthday.startsWith("1988-"));
        assertFalse(me.headimg.isEmpty());
        Host.waitUntil("chat login",
                () -> ServerConnection.getInstance().getState() == ServerConnection.ConnectionState.AUTHENTICATED);
    }
}

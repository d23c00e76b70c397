/*
 * Creates an account from the login screen's sign-up link and walks a form of several steps inside
 * one activity. The steps are name, email and password; then avatar, birthday, gender and
 * location; then the about-me texts. The avatar comes from a faked picker result followed by a
 * real pass through the cropping activity. The final checks read the new account from the Standins
 * backend, and the about-me text is awaited separately after Home has opened.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.Account;

/** Sign up from LoginActivity's "Sign up now": account, details with a cropped gallery avatar, about me. */
@RunWith(StandinRunner.class)
public class SignUpFlowBTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void signUpWithDetailsAndAboutMeOpensHome() {
        Uri photo = Gallery.photo("j04-me");
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Activity welcome = Host.launch();
        Host.click(welcome, R.id.welcome_agree_icon);
        Host.click(welcome, R.id.welcome_sign_in);
        Activity login = Host.next(welcome);
        Host.tapLink(login.findViewById(R.id.login_sign_up), "Sign up now");
        Activity reg = Host.next(login);
        type(reg, R.id.sign_up_name_layout, "Bella");
        type(reg, R.id.sign_up_email_layout, "j04.bella@example.com");
        type(reg, R.id.sign_up_password_layout, "secret12");
        Host.click(reg, R.id.sign_up_button);
        // After the email is accepted, the same activity moves on to its details step, which shows
        // as the avatar button appearing.
        Host.waitUntil("email check", () -> reg.findViewById(R.id.sign_up_avatar_add) != null);
        Host.idle(500);

        Host.click(reg, R.id.sign_up_avatar_add);
        Host.click(reg, R.id.photo_options_choose);
        Host.answer(reg, Host.startedIntent(reg), Activity.RESULT_OK, new Intent().setData(photo));
        Activity cropper = Host.next(reg);
        // The cropper's views are found by child position: the image is child 0 of the root, and
        // the second child of child 1 is the button that finishes the crop.
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        Host.waitUntil("photo", () -> ((ImageView) root.getChildAt(0)).getDrawable() != null);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        Host.waitUntil("crop", cropper::isFinishing);
        Host.returnResult(cropper, reg);

        touch(reg, R.id.sign_up_birthday_layout);
        // The birthday picker is confirmed without being changed, so its default value is the
        // birthday the final check expects.
        Host.click(reg, R.id.tv_select);
        touch(reg, R.id.sign_up_gender_layout);
        ((ListView) reg.findViewById(R.id.dialog_options_list)).performItemClick(null, 1, 1);
        touch(reg, R.id.sign_up_location_layout);
        for (int list : new int[] {R.id.tv_country_list, R.id.tv_state_list, R.id.tv_city_list}) {
            ((ListView) reg.findViewById(list)).performItemClick(null, 0, 0);
        }
        // Another country: the city list holds no city until one of its states is picked.
        ((ListView) reg.findViewById(R.id.tv_country_list)).performItemClick(null, 1, 1);
        assertEquals(0, ((ListView) reg.findViewById(R.id.tv_city_list)).getAdapter().getCount());
        for (int list : new int[] {R.id.tv_state_list, R.id.tv_city_list}) {
            ((ListView) reg.findViewById(list)).performItemClick(null, 0, 0);
        }
        // tv_select confirms the location picker after the second country, its first state and its
        // first city have been picked.
        Host.click(reg, R.id.tv_select);
        Host.click(reg, R.id.sign_up_button);
        Host.idle(500);

        ((EditText) reg.findViewById(R.id.sign_up_about_me)).setText("I love hiking.");
        ((EditText) reg.findViewById(R.id.sign_up_about_my_match)).setText("Kind and funny.");
        // This third press of sign_up_button submits the about-me step and finishes sign-up.
        Host.click(reg, R.id.sign_up_button);

        assertTrue(Host.awaitNext(reg, "sign-up") instanceof HomeActivity);
        Account me = Standins.backend().account("j04.bella@example.com");
        assertEquals("Bella", me.nickname);
        assertEquals(2, me.gender);
        assertEquals("1983-01-01", me.birthday);
        // For the avatar, country and city only emptiness is checked, since their stored values
        // come from the picker and the location lists.
        assertFalse(me.headimg.isEmpty() || me.country.isEmpty() || me.city.isEmpty());
        Host.waitUntil("about me", () -> "I love hiking.".equals(Standins.backend().account("j04.bella@example.com").aboutMe));
    }

    private static void type(Activity a, int layout, String text) {
        ((SmartTextInputLayout) a.findViewById(layout)).setInputText(text);
    }

    /** A finger put on the field. */
    private static void touch(Activity a, int layout) {
        long t = SystemClock.uptimeMillis();
        ((SmartTextInputLayout) a.findViewById(layout)).getEditText()
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Host.idle(0);
    }
}

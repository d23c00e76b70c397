/*
 * Checks the rules behind profile editing, each test building its screen or object directly
 * instead of navigating the app. The profile question queue skips answered fields and is gated by
 * a saved completion date. The nickname and about editors refuse blank input and cut off long
 * text. The photo picker stops at its selection limit. A cropped file that is no image is refused
 * with a SnapDialog.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.PictureSelect.ui.SelectImageActivity;
import com.altavel.dating.bbw.wink.data.NameHolder;
import com.altavel.dating.bbw.wink.dialog.SnapDialog;
import com.altavel.dating.bbw.wink.gallery.util.SelectionManager;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.picker.PictureSelector;
import com.altavel.dating.bbw.wink.presentation.activity.UserAboutEditActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserInfoEditActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserNickEditActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The rules of profile editing: the profile questions' order and period, the editors' checks, the picker's limit. */
@RunWith(StandinRunner.class)
public class MyProfileRulesTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void nextQuestionIsTheFirstOpenFieldAskedOncePerDay() {
        // Body type and hair color are set, so those questions count as answered and the queue
        // starts later, at eye_color.
        UserInfo me = UserProfileManager.getInstance().getUserInfo();
        me.setBodyType(2);
        me.setHairColor(1);
        ProfileQuestionQueue queue = new ProfileQuestionQueue();
        // loadQuestions fills the queue; getFirstQuestion is read only after it.
        queue.loadQuestions();
        assertEquals("eye_color", queue.getFirstQuestion().key);
        // Removing the head exposes the next open field, education.
        queue.removeQuestion(queue.getFirstQuestion());
        assertEquals("education", queue.getFirstQuestion().key);

        UserProfileManager profile = UserProfileManager.getInstance();
        // Stores a completion date 86400000 ms (24 hours) in the past, which isRecent rejects;
        // saving now makes it recent.
        BBWinkApp.getPreferenceStore().putLong("profile_completion", "date", System.currentTimeMillis() - 86400000L);
        assertFalse(profile.isProfileCompletionRecent());
        profile.saveProfileCompletionDate();
        assertTrue(profile.isProfileCompletionRecent());
    }

    @Test
    public void editorsRefuseAnEmptyNicknameAndCapLongTexts() {
        // The editor gets its starting text from the "text" extra.
        Activity nick = Host.start(UserNickEditActivity.class, new Intent().putExtra("text", "Editha"));
        EditText nickInput = nick.findViewById(R.id.nick);
        // Whitespace only is refused: a toast is shown and the screen stays open.
        nickInput.setText("  ");
        Host.click(nick, R.id.save);
        assertEquals(nick.getString(R.string.nick_format_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        // Of 16 characters typed, the field keeps at most 12.
        nickInput.setText("Abcdefghijklmnop");
        assertTrue(nickInput.length() <= 12);

        Activity about = Host.start(UserAboutEditActivity.class, new Intent().putExtra("text", ""));
        EditText aboutInput = about.findViewById(R.id.profile_edit_about_input);
        // Of 300 characters typed, the field keeps at most 260.
        aboutInput.setText("x".repeat(300));
        assertTrue(aboutInput.length() <= 260);
    }

    @Test
    public void pickerStopsAtItsSelectionLimit() {
        // Three device photos, one more than the limit checked below.
        for (String name : new String[] {"rule-1", "rule-2", "rule-3"}) Gallery.photo(name);
        PictureSelector.create().setMode(2);
        Activity picker = Host.start(SelectImageActivity.class, new Intent());
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        // Waits for all three photos, then idles so their view holders are bound before the
        // clicks.
        Host.waitUntil("the device's photos", () -> grid.getAdapter().getItemCount() == 3);
        Host.idle(100);
        // The clicks are tried on all three checkboxes, but only two are taken: the third stays
        // unchecked and the toast names a limit of "2".
        for (int i = 0; i < 3; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkbox).performClick();
        }
        assertEquals(2, SelectionManager.getInstance().getSelectedCount());
        assertFalse(((CheckBox) grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkbox)).isChecked());
        assertEquals(picker.getString(R.string.max_select_image, "2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric's legacy graphics "decode" any file
    public void photoThatIsNoImageIsRefused() throws IOException {
        Activity edit = Host.start(UserInfoEditActivity.class, new Intent());
        File broken = new File(edit.getCacheDir(), "crop_broken.jpg");
        // Text is written under a .jpg name, so only decoding the file can show it is no image.
        Files.writeString(broken.toPath(), "not a photo");
        // what CropActivity posts for the photo it has cropped
        EventBus.getDefault().post(new NameHolder(broken.getPath()));
        // The SnapDialog is how the edit screen refuses the file.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SnapDialog);
    }
}

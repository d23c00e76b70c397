/*
 * Walks from the Me tab to Settings, types another member's uid into the search-user dialog and
 * confirms it. It then checks that the profile screen that opens shows that member's nickname.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Standins;

/** Me → Settings → "search user": a member id opens that member's profile. */
@RunWith(StandinRunner.class)
public class SearchUserTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void idOpensProfile() {
        Host.member("j40.bob@example.com", "secret12", 2, "Bob40");
        Host.member("j40.ann@example.com", "secret12", 1, "Ann40");
        HomeActivity home = Host.signIn("j40.ann@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_setting_frame);
        Activity settings = Host.next(home);

        Host.click(settings, R.id.setting_search_user);
        // The latest alert dialog is the search-user prompt, and its text field is the one with id
        // password_dialog_input.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.password_dialog_input)).setText(Standins.backend().account("j40.bob@example.com").uid);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling once runs the queued work started by the positive button, so the next activity
        // can be read.
        Host.idle(0);
        Activity panel = Host.next(settings);
        TextView nickname = panel.findViewById(R.id.user_details_nickname);
        // The nickname arrives after the panel opens, so the test waits for any text before
        // comparing it.
        Host.waitUntil("profile", () -> nickname.length() > 0);
        assertEquals("Bob40", nickname.getText().toString());
    }
}

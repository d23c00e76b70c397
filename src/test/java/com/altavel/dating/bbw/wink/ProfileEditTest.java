/*
 * Opens each kind of profile editor from Me → Edit profile, sets a value, saves it, and checks the
 * stored account on the server and then the values shown after a restart. Each editor is reached
 * with open, which returns the newly started activity, and most are closed with save, which hands
 * their result back to the edit screen; the birthday editor is closed with a plain click on save.
 * After the server check the test closes everything, relaunches, waits for a fresh profile object
 * and reads the edit screen's labels.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.GridSelector;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.Account;

/** Me → Edit profile, one editor of each kind (text, option list, date, location, number, hobbies), saved. */
@RunWith(StandinRunner.class)
public class ProfileEditTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void editedFieldsAreSavedAndShownAgain() {
        Host.member("j23.edit@example.com", "secret12", 1, "Editha");
        Activity edit = editor(Host.signIn("j23.edit@example.com", "secret12"));
        Activity nick = open(edit, R.id.profile_edit_nick_frame);
        ((EditText) nick.findViewById(R.id.nick)).setText("Mariela");
        save(nick, edit);
        Activity about = open(edit, R.id.profile_edit_about_me_frame);
        ((EditText) about.findViewById(R.id.profile_edit_about_input)).setText("Long walks and good books.");
        save(about, edit);
        Activity bodyType = open(edit, R.id.profile_edit_body_type_frame);
        ((GridSelector) bodyType.findViewById(R.id.fragment_sign_item_list)).performItemClick(null, 2, 2);
        save(bodyType, edit);
        Activity birth = open(edit, R.id.profile_edit_birthday_frame);
        // Thirty days forward, one month back and five years back must land on 1985-04-30, the
        // date both checks below expect.
        spin(birth.findViewById(R.id.loopView_day), 30);
        spin(birth.findViewById(R.id.loopView_month), -1); // May 31 becomes April 30
        spin(birth.findViewById(R.id.loopView_year), -5);
        Host.click(birth, R.id.save);
        Activity location = open(edit, R.id.profile_edit_location_frame);
        choose(location, R.id.country, R.id.tv_country_list, "United States");
        choose(location, R.id.state, R.id.tv_state_list, "California");
        choose(location, R.id.city, R.id.tv_city_list, "San Jose");
        save(location, edit);
        Activity height = open(edit, R.id.profile_edit_height_frame);
        spin(height.findViewById(R.id.loopView_height), 10);
        save(height, edit);
        Activity hobbies = open(edit, R.id.profile_edit_hobbies_frame);
        GridSelector hobbyGrid = hobbies.findViewById(R.id.fragment_sign_hobby_list);
        // Positions 0 and 3 are picked; the stored hobby value 9 equals bits 0 and 3 set (1 + 8),
        // and the first label on the reloaded screen reads "Cooking".
        hobbyGrid.performItemClick(null, 0, 0);
        hobbyGrid.performItemClick(null, 3, 3);
        save(hobbies, edit);
        // The toolbar's home button leaves the edit screen, which is expected to finish once the
        // profile is saved.
        shadowOf(edit).clickMenuItem(android.R.id.home);

        Account me = Standins.backend().account("j23.edit@example.com");
        Host.waitUntil("the saved profile", edit::isFinishing);
        // Account fields are read under the backend's lock so no half-applied update is seen; the
        // location ids are compared as the server stores them.
        synchronized (Standins.backend()) {
            assertEquals("Mariela|Long walks and good books.|3|1985-04-30|230/3919/48019|" + ProfileHelper.parseHeight(10)
                    + "|9", me.nickname + "|" + me.aboutMe + "|" + me.attrs.get("body_type") + "|" + me.birthday + "|"
                    + me.country + "/" + me.state + "/" + me.city + "|" + me.attrs.get("height") + "|" + me.hobby);
        }

        // reopened after a restart, from the profile that base/refresh returns
        Host.closeAll();
        UserInfo cached = UserProfileManager.getInstance().getUserInfo();
        HomeActivity home = (HomeActivity) Host.launch();
        // The relaunched screen is opened only once UserProfileManager holds a different UserInfo
        // object than before, so it shows values refreshed from the server rather than the cached
        // ones.
        Host.waitUntil("the refreshed profile", () -> UserProfileManager.getInstance().getUserInfo() != cached);
        edit = editor(home);
        // The reloaded screen shows display text: the body type name, "City, country code" and the
        // height formatted by ProfileHelper.heightText.
        assertEquals("Mariela|Long walks and good books.|Athletic|1985-04-30|San Jose, US|"
                        + ProfileHelper.heightText(ProfileHelper.parseHeight(10)) + "|Cooking",
                String.join("|", text(edit, R.id.profile_edit_nickname), text(edit, R.id.profile_edit_about_me),
                        text(edit, R.id.profile_edit_body_type_text), text(edit, R.id.profile_edit_birthday_text),
                        text(edit, R.id.profile_edit_location_text), text(edit, R.id.profile_edit_height_text),
                        text(edit, R.id.wrap_labels_item_text)));
    }

    /**
     * Tab 4 is Me; the edit-profile link opens a screen whose re_info click shows the editable
     * fields, and that screen is returned.
     */
    private static Activity editor(HomeActivity home) {
        Host.tab(home, 4);
        Host.click(home, R.id.account_top_edit_profile_link);
        Activity edit = Host.next(home);
        Host.click(edit, R.id.re_info);
        return edit;
    }

    private static Activity open(Activity edit, int frame) {
        Host.click(edit, frame);
        return Host.next(edit);
    }

    /**
     * Clicks save, then Host.returnResult passes the editor's result back to the edit screen so it
     * can show the new value.
     */
    private static void save(Activity editor, Activity edit) {
        Host.click(editor, R.id.save);
        Host.returnResult(editor, edit);
    }

    /** Drags a wheel picker by that many items (negative: back). */
    static void spin(View wheel, int items) {
        // The finger goes down at y 300 and moves 40 scaled pixels per item, upward for positive
        // counts; with items 10 at scaledDensity 1 the move ends at y -100.
        float y = 300 - items * 40 * wheel.getResources().getDisplayMetrics().scaledDensity;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /**
     * Opens the picker behind the row, then clicks every entry whose name equals the given one;
     * with no match nothing is clicked and the row keeps its value.
     */
    private static void choose(Activity location, int row, int list, String name) {
        Host.click(location, row);
        ListView places = location.findViewById(list);
        for (int i = 0; i < places.getCount(); i++) {
            if (((LocationNode) places.getItemAtPosition(i)).name.equals(name)) places.performItemClick(null, i, i);
        }
    }

    /**
     * Casts the found view to TextView, so the id must name one.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

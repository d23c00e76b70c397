/*
 * Signs up 21 members and a male viewer, marks one member verified at the backend, then signs in
 * and drives the gallery's two tabs. shown and name return null when nothing matches. Checks cover
 * first-page order, the banner before page 2, that Verified lists no test member but the verified
 * one, and the non-VIP gates.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.fragment.QuickMatchFragment;
import com.altavel.dating.bbw.wink.fragment.QuickSearchFragment;
import com.altavel.dating.bbw.wink.fragment.QuickSearchFragment2;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;
import standin.backend.BackendServer;

/**
 * The gallery: "New" lists the newest members and pages on (a non-VIP sees a VIP banner on page 2);
 * "Verified" lists verified members, but a non-VIP's tap and next page lead to VipActivity.
 */
@RunWith(StandinRunner.class)
public class GalleryTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    /**
     * Skipping hidden fragments lets one lookup return the page of whichever tab is selected.
     */
    static <T extends Fragment> T shown(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && !f.isHidden()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    static String name(RecyclerView list, int position, int id) {
        // Scrolling lays the row out, and the short idle lets layout run; findViewByPosition is
        // null for rows not laid out.
        list.scrollToPosition(position);
        Host.idle(10);
        View item = list.getLayoutManager().findViewByPosition(position);
        TextView text = item == null ? null : item.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void newPagesOnAndVerifiedIsVipOnly() {
        // i runs 0 to 20 inclusive, giving Gal00..Gal20, signed up in order, so Gal20 is newest.
        for (int i = 0; i <= 20; i++) {
            Host.member(String.format("j08.g%02d@example.com", i), "secret12", 1, String.format("Gal%02d", i));
        }
        BackendServer server = Standins.backend();
        // Locks the server while changing an account, as Host.vip does.
        synchronized (server) {
            server.account("j08.g05@example.com").verifyStatus = 4;
        }
        // The viewer is gender 2 and not VIP, which sets the gates checked below.
        Host.member("j08.me@example.com", "secret12", 2, "Gus");
        HomeActivity home = Host.signIn("j08.me@example.com", "secret12");
        QuickMatchFragment quickMatch = (QuickMatchFragment) home.currentFragment();
        ((TabLayout) home.findViewById(R.id.quickmatch_toolbar_tabs)).getTabAt(0).select();
        Host.idle(200);
        QuickSearchFragment2 gallery = shown(quickMatch.getChildFragmentManager(), QuickSearchFragment2.class);

        View page = shown(gallery.getChildFragmentManager(), QuickSearchFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.quick_search_list);
        Host.waitUntil("new members", () -> list.getAdapter().getItemCount() >= 20);
        assertEquals("Gal20", name(list, 0, R.id.quick_search_result_profile_info));
        // Scrolls to the end, then drags upward to load the next page.
        list.scrollBy(0, 100000);
        Host.pull(page.findViewById(R.id.quick_search_result_layout), -400);
        // More than 21 rows means 20 members, the banner and at least one more.
        Host.waitUntil("page 2", () -> list.getAdapter().getItemCount() > 21);
        assertEquals(R.layout.l_banner_chat, list.getAdapter().getItemViewType(20));
        // Page 1 holds Gal20..Gal01 at 0..19 and the banner sits at 20, so page 2 opens with Gal00
        // at 21.
        assertEquals("Gal00", name(list, 21, R.id.quick_search_result_profile_info));

        ((TabLayout) gallery.getView().findViewById(R.id.quick_search_tabs)).getTabAt(1).select();
        Host.idle(200);
        View verified = shown(gallery.getChildFragmentManager(), QuickSearchFragment.class).getView();
        RecyclerView verifiedList = verified.findViewById(R.id.quick_search_list);
        Host.waitUntil("verified members", () -> verifiedList.getAdapter().getItemCount() > 0);
        int at = -1;
        for (int i = 0; i < verifiedList.getAdapter().getItemCount(); i++) {
            String name = name(verifiedList, i, R.id.quick_search_result_profile_info);
            // Any Gal member other than Gal05 fails; names without the Gal prefix are allowed.
            assertTrue(name, name.equals("Gal05") || !name.startsWith("Gal"));
            at = name.equals("Gal05") ? i : at;
        }
        verifiedList.getLayoutManager().findViewByPosition(at).findViewById(R.id.quick_search_result_avatar).performClick();
        // The fragment starts the screen through Home, so the intent is read from home.
        assertEquals(VipActivity.class.getName(), Host.startedIntent(home).getComponent().getClassName());
        verifiedList.scrollBy(0, 100000);
        Host.pull(verified.findViewById(R.id.quick_search_result_layout), -400);
        // For a non-VIP, the pull shows the upgrade button instead of page 2.
        assertEquals(View.VISIBLE, verified.findViewById(R.id.result_vip_upgrade_btn).getVisibility());
    }
}

/*
 * Signs in a male member, opens the fourth tab and walks the account through all four verify
 * statuses. For each status, status() writes the value into the backend, asks the app to refresh
 * the profile, waits until the app's cached profile carries the value, and reads Me's status
 * label. tapVerify() clicks the verify row and returns the intent that was started, or null when
 * none was.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VerifyActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.LoadingDialog;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Standins;
import standin.backend.BackendServer;

/** What Me shows and does for each verify status the backend reports (1 never, 2 pending, 3 failed, 4 verified). */
@RunWith(StandinRunner.class)
public class VerifyStatusTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void meShowsEachVerifyState() {
        Host.member("verify.states@example.com", "secret12", 2, "Stella");
        HomeActivity home = Host.signIn("verify.states@example.com", "secret12");
        Host.tab(home, 4);

        assertEquals(home.getString(R.string.verification_no), status(home, 1));
        assertEquals(VerifyActivity.class.getName(), tapVerify(home).getComponent().getClassName());

        assertEquals(home.getString(R.string.pending), status(home, 2));
        // A pending account starts no activity and gets a LoadingDialog instead. The dialog is
        // dismissed before the next status is set.
        assertNull(tapVerify(home));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        loading.dismiss();

        assertEquals(home.getString(R.string.verify_again), status(home, 3));
        assertEquals(VerifyActivity.class.getName(), tapVerify(home).getComponent().getClassName());

        // A verified account shows an empty label, and tapping the row only shows a "success"
        // toast.
        assertEquals("", status(home, 4));
        assertNull(tapVerify(home));
        assertEquals("success", ShadowToast.getTextOfLatestToast());
    }

    /** The backend reports the status, the app refreshes the profile (as on coming to the foreground), Me shows it. */
    private static String status(HomeActivity home, int status) {
        BackendServer server = Standins.backend();
        // The field is written under the server's lock, as Account requires of tests that change
        // its fields.
        synchronized (server) {
            server.account("verify.states@example.com").verifyStatus = status;
        }
        ProfileHelper.refreshUserProfile();
        // Waiting on the cached profile rather than on the label ensures the refresh has finished
        // before Me's label is read.
        Host.waitUntil("status " + status, () -> UserProfileManager.getInstance().getUserInfo().getVerifyStatus() == status);
        Host.back(home);
        return ((TextView) home.findViewById(R.id.account_verify_state)).getText().toString();
    }

    private static Intent tapVerify(HomeActivity home) {
        Host.click(home, R.id.account_verify_frame);
        return Host.startedIntent(home);
    }
}

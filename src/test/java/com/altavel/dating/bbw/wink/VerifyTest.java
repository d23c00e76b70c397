/*
 * Follows the whole verification path from the fourth tab: Me's verify row, then VerifyActivity's
 * verify button, then the camera screen, which FrontCamera drives through ten recording seconds.
 * The test waits for VerifySuccessDialog and checks that the backend stored status 2 and two
 * action numbers. After OK closes both screens, Me must show pending, and a second tap on the row
 * must show only a LoadingDialog.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.PictureSelect.TestPreview.CameraTestActivity;
import com.altavel.dating.bbw.wink.dialog.VerifySuccessDialog;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Standins;
import standin.backend.Account;

/** From Me, the member films the verification video; it is sent and the account waits for review. */
@RunWith(StandinRunner.class)
@Config(shadows = HostFaceDetector.class)
public class VerifyTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void videoFromMeLeavesAccountPending() throws Exception {
        FrontCamera.install();
        // Animator duration scale off (a developer setting of the phone): Robolectric would otherwise run
        // VerifyActivity's ring (1000 turns of 30 s) to its end in one idle.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        Host.member("j30.vera@example.com", "secret12", 2, "Vera");
        HomeActivity home = Host.signIn("j30.vera@example.com", "secret12");
        Host.tab(home, 4);
        Host.click(home, R.id.account_verify_frame);
        Activity verify = Host.next(home);
        Host.click(verify, R.id.verify);
        CameraTestActivity screen = (CameraTestActivity) Host.next(verify);

        FrontCamera.surface(screen);
        FrontCamera.frames(screen, 6, true);
        FrontCamera.recording(screen);
        // One call covers seconds 1 to 10 of recordTimeHandler, which reaches the tenth second
        // where the video is sent.
        FrontCamera.tick(screen, "recordTimeHandler", 1, 10);
        Account me = Standins.backend().account("j30.vera@example.com");
        Host.waitUntil("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof VerifySuccessDialog);
        assertEquals(2, me.verifyStatus);
        // The stored value must be two single action numbers from 1 to 5, for example "3,1".
        assertTrue(me.verifyAction.matches("[1-5],[1-5]"));

        Dialog done = ShadowDialog.getLatestDialog();
        done.findViewById(R.id.ok).performClick();
        // OK must finish both the camera screen and VerifyActivity, which leaves Me as the screen
        // read next.
        assertTrue(screen.isFinishing() && verify.isFinishing());
        Host.back(home);
        assertEquals(home.getString(R.string.pending), ((TextView) home.findViewById(R.id.account_verify_state)).getText().toString());
        Host.click(home, R.id.account_verify_frame);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // Besides the LoadingDialog, no intent may start: a pending account cannot begin a second
        // video.
        assertNull(Host.startedIntent(home));
    }
}

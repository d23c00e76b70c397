/*
 * Exercises the camera verification screen using the HostFaceDetector shadow and the FrontCamera
 * helpers. The helpers feed the screen a surface, frames with or without a face and a recording,
 * and then fire its named timer handlers second by second. The first test records the prompt text
 * and which face panel is visible at each of seconds 1 to 9, lets second 10 send the video, and
 * compares the samples with the verify_action the backend stored. The second test feeds frames
 * without a face and expects a warning, then the failure dialog, then a fresh search after Again.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.PictureSelect.TestPreview.CameraTestActivity;
import com.altavel.dating.bbw.wink.dialog.VerifyFailDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Standins;
import standin.backend.Account;

import java.util.ArrayList;
import java.util.List;

/** The verification screen's rules: the action prompts' order and timing, and a search that finds no face. */
@RunWith(StandinRunner.class)
@Config(shadows = HostFaceDetector.class)
public class VerifyCaptureTest {
    /** What each action number of verify_action asks the member to do. */
    private static final int[] PROMPTS = {0, R.string.signYeah, R.string.blink, R.string.shakeHeadSide,
            R.string.openMouth, R.string.shakeHeadUp};

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void promptsAlternateTwoPlaysEachInTheOrderSent() throws Exception {
        FrontCamera.install();
        Host.member("verify.rules@example.com", "secret12", 2, "Rula");
        Host.signIn("verify.rules@example.com", "secret12");
        CameraTestActivity screen = Host.start(CameraTestActivity.class, new Intent());
        FrontCamera.surface(screen);
        FrontCamera.frames(screen, 6, true);
        FrontCamera.recording(screen);

        TextView prompt = screen.findViewById(R.id.search_face);
        View first = screen.findViewById(R.id.face_pag1);
        List<String> shown = new ArrayList<>();
        List<Boolean> onFirst = new ArrayList<>();
        // Seconds 1 to 9 are sampled before the tenth tick. Each sample keeps the prompt text and
        // whether face_pag1 is visible, which later decides whether the first or second sent
        // action applies at that second.
        for (int s = 1; s <= 9; s++) {
            FrontCamera.tick(screen, "recordTimeHandler", s, s);
            shown.add(prompt.getText().toString());
            onFirst.add(first.getVisibility() == View.VISIBLE);
        }
        Account me = Standins.backend().account("verify.rules@example.com");
        // Status 1 is "never verified" and an upload turns it into 2, so this value proves that no
        // video reached the backend during the first nine seconds.
        assertEquals("nothing is sent before ten seconds", 1, me.verifyStatus);
        FrontCamera.tick(screen, "recordTimeHandler", 10, 10);
        Host.waitUntil("the video", () -> me.verifyStatus == 2);

        // verify_action holds two action numbers joined by a comma, for example "2,4", and the two
        // must differ.
        String[] sent = me.verifyAction.split(",");
        assertNotEquals(sent[0], sent[1]);
        int changes = 0;
        // The loop starts at the second sample, so the first sample serves only as the "previous"
        // prompt. A change is exempt from the hold check near the end, because s + 2 >= size: with
        // nine samples, a change at index 7 or 8 passes unchecked, while a change at index 2 needs
        // index 3 to show the same prompt.
        for (int s = 1; s < shown.size(); s++) {
            int action = Integer.parseInt(sent[onFirst.get(s) ? 0 : 1]);
            assertEquals("second " + (s + 1), screen.getString(PROMPTS[action]), shown.get(s));
            if (!shown.get(s).equals(shown.get(s - 1))) {
                changes++;
                assertTrue("a prompt holds for two plays", s + 2 >= shown.size() || shown.get(s + 1).equals(shown.get(s)));
            }
        }
        // At least three changes within nine samples means the two actions alternate more than
        // once rather than switching a single time.
        assertTrue(changes >= 3);
    }

    @Test
    public void noFaceWarnsThenFailsAndRetryStartsOver() throws Exception {
        FrontCamera.install();
        CameraTestActivity screen = Host.start(CameraTestActivity.class, new Intent());
        FrontCamera.surface(screen);
        FrontCamera.frames(screen, 1, false);
        TextView prompt = screen.findViewById(R.id.search_face);

        // Ticks 1 to 4 of faceTimeHandler with no face must give only the no_face warning, and the
        // failure dialog must not appear yet.
        FrontCamera.tick(screen, "faceTimeHandler", 1, 4);
        assertEquals(screen.getString(R.string.no_face), prompt.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof VerifyFailDialog);
        // The fifth tick is the one expected to show VerifyFailDialog.
        FrontCamera.tick(screen, "faceTimeHandler", 5, 5);
        VerifyFailDialog failed = (VerifyFailDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());

        failed.findViewById(R.id.again).performClick();
        Host.idle(0);
        assertEquals(screen.getString(R.string.search_face), prompt.getText().toString());
        // Feeding face frames and a recording again shows that the restarted search can still go
        // on to recording.
        FrontCamera.frames(screen, 6, true);
        FrontCamera.recording(screen);
    }
}

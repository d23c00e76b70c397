/*
 * Drives a signed-in member through the feedback screens against the Standins backend. Host starts
 * each screen the previous one asked for and runs the main looper while requests are answered. The
 * backend is read once the form closes, then given a support reply that the app must fetch itself.
 * The list screen from the start stays open and is reused. tearDown ends every activity Host
 * started.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Me → Feedback → a new thread with a screenshot; support's reply shows in its detail; the member replies. */
@RunWith(StandinRunner.class)
public class FeedbackTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void feedbackThreadWithSupport() throws Exception {
        Host.member("j33.dora@example.com", "secret12", 1, "Dora");
        // Feedback threads and support replies at the backend are keyed by this uid, not by the
        // email.
        String uid = Standins.backend().account("j33.dora@example.com").uid;
        HomeActivity home = Host.signIn("j33.dora@example.com", "secret12");
        // Index 4 is Home's "me" tab, per Host.tab.
        Host.tab(home, 4);
        Host.click(home, R.id.account_feedback_frame);
        Activity list = Host.next(home);
        Host.idle(200);
        Host.click(list, R.id.feedback_list_button);

        Activity form = Host.next(list);
        ((EditText) form.findViewById(R.id.feedback_input)).setText("Photos do not load");
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Host.click(form, R.id.feedback_image_take_1);
        Host.click(form, R.id.photo_options_choose);
        // An 8×8 PNG in the form's cache dir serves as the picked image. The picker intent the
        // form started is answered with RESULT_OK and this file's Uri.
        File png = new File(form.getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Host.answer(form, Host.startedIntent(form), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.click(form, R.id.feedback_confirm_button);
        // The form finishing marks the thread as posted, so the backend is read only after that.
        Host.waitUntil("feedback sent", form::isFinishing);
        List<Map<String, Object>> threads = Standins.backend().feedback(uid);
        assertEquals("Photos do not load", threads.get(0).get("content"));
        assertEquals(1, ((List<?>) threads.get(0).get("photo")).size());

        Standins.backend().addSupportReply(uid, "Fixed, please update");
        RecyclerView rows = list.findViewById(R.id.feedback_list);
        Host.idle(200);
        // Waits until exactly one row shows in the list screen kept from earlier, which is the new
        // thread.
        Host.waitUntil("thread listed", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Activity detail = Host.next(list);
        RecyclerView replies = detail.findViewById(R.id.feedback_replies);
        Host.waitUntil("support reply", () -> replies.getChildCount() == 1);
        assertEquals("Fixed, please update",
                ((TextView) replies.getChildAt(0).findViewById(R.id.fb_reply_content)).getText().toString());

        Host.click(detail, R.id.feedback_detail_reply_button);
        Activity reply = Host.next(detail);
        ((EditText) reply.findViewById(R.id.feedback_input)).setText("Works now, thanks");
        Host.click(reply, R.id.feedback_confirm_button);
        // Two rows means support's reply plus the member's, in the replies list of the detail
        // screen that is still open.
        Host.waitUntil("member reply", () -> replies.getChildCount() == 2);
    }
}

/*
 * Checks two rules of the feedback screens. An empty form shows no toast, while a filled form
 * shows one and stays open. Opening a new thread is refused while the saved
 * send_feedback_timestamp is less than ten minutes old, and allowed once it is older.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.altavel.dating.bbw.wink.presentation.activity.FeedbackActivity;
import com.altavel.dating.bbw.wink.presentation.activity.FeedbackListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The feedback form: empty text is not sent; a new thread waits ten minutes after the last one. */
@RunWith(StandinRunner.class)
public class FeedbackRulesTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void emptyFeedbackIsNotSent() throws InterruptedException {
        Activity form = Host.start(FeedbackActivity.class, new Intent());
        Host.click(form, R.id.feedback_confirm_button);
        // The real one-second sleep and then idle(0) give any background send time to post its
        // toast, so a count of 0 means nothing was sent.
        Thread.sleep(1000);
        Host.idle(0);
        assertEquals(0, ShadowToast.shownToastCount());

        ((EditText) form.findViewById(R.id.feedback_input)).setText("Too slow");
        Host.click(form, R.id.feedback_confirm_button);
        // Exactly one toast is the reply to the filled form, and the form is expected to stay open
        // afterwards.
        Host.waitUntil("an answer", () -> ShadowToast.shownToastCount() == 1);
        assertFalse(form.isFinishing());
    }

    @Test
    public void newThreadWaitsTenMinutes() {
        Activity list = Host.start(FeedbackListActivity.class, new Intent());
        // The last send is set 9 minutes back, inside the ten-minute gap, so the button starts no
        // activity and shows operation_too_frequency.
        BBWinkApp.getPreferenceStore().putLong("flags", "send_feedback_timestamp", System.currentTimeMillis() - 9 * 60000);
        Host.click(list, R.id.feedback_list_button);
        assertNull(Host.startedIntent(list));
        assertEquals(list.getString(R.string.operation_too_frequency), ShadowToast.getTextOfLatestToast());

        // At 11 minutes back the gap has passed, so the same click starts FeedbackActivity.
        BBWinkApp.getPreferenceStore().putLong("flags", "send_feedback_timestamp", System.currentTimeMillis() - 11 * 60000);
        Host.click(list, R.id.feedback_list_button);
        assertEquals(FeedbackActivity.class.getName(), Host.startedIntent(list).getComponent().getClassName());
    }
}

/*
 * Checks the report screen's local validation and its reason picker without signing in, by
 * starting ReportActivity directly with a uid extra. Each refused attempt is confirmed by
 * AccountFormsTest.refusedLocally on the message/report path, and by the activity still running.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.ReportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;


/** ReportActivity's checks: "done" needs a reason and text; a reason chosen again is the one tapped. */
@RunWith(StandinRunner.class)
public class ReportFormTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void doneNeedsReasonAndText() {
        Activity report = Host.start(ReportActivity.class, new Intent().putExtra("uid", "100001"));
        EditText text = report.findViewById(R.id.report_abuse_content);
        text.setText("Spam");
        assertNothingSent(report);

        // In the second case a reason is chosen but the text is cleared, which shows that each
        // field blocks sending on its own.
        pickReason(report, 0);
        text.setText("");
        assertNothingSent(report);
    }

    @Test
    public void reasonChosenAgainIsTheOneTapped() {
        Activity report = Host.start(ReportActivity.class, new Intent().putExtra("uid", "100001"));
        pickReason(report, 2);
        assertEquals("Harassment or Abuse", ((TextView) report.findViewById(R.id.report_abuse_reason_text)).getText().toString());
        // Tapping the same position a second time is expected to show Spam or Scam, so the
        // position is read against the list as the dialog offers it on that opening.
        pickReason(report, 2);
        assertEquals("Spam or Scam", ((TextView) report.findViewById(R.id.report_abuse_reason_text)).getText().toString());
    }

    /** Taps the reason row at this position of the list the reason dialog shows. */
    private static void pickReason(Activity report, int position) {
        Host.click(report, R.id.report_abuse_reason);
        ((ListView) report.findViewById(R.id.dialog_options_list)).performItemClick(null, position, position);
    }

    private static void assertNothingSent(Activity report) {
        AccountFormsTest.refusedLocally("message/report", report, R.id.report_abuse_done);
        assertFalse(report.isFinishing());
    }
}

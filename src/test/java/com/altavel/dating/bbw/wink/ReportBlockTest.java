/*
 * Drives one signed-in member through reporting another and then blocking them, checking both what
 * the screens show and what reaches the Standins backend. Ann opens Bob's profile from the Select
 * tab, fills in the report screen and attaches a picture returned through a faked system picker.
 * The sent report is then read back from the backend's report store. The block goes through the
 * same profile menu. The Select list is then refreshed by hand, so the test can wait for Bob's row
 * to disappear.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Standins;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * From a profile opened in Select, report the member (reason, text, a photo from the system picker), then block
 * them: they leave the Select list.
 */
@RunWith(StandinRunner.class)
public class ReportBlockTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void reportThenBlock() throws Exception {
        Host.member("j19.bob@example.com", "secret12", 2, "Bob19");
        Host.member("j19.cat@example.com", "secret12", 1, "Cat19"); // Select keeps its rows when an answer is empty
        Host.member("j19.ann@example.com", "secret12", 1, "Ann19");
        // The uids are read from the backend after the members exist; the sent report and the
        // block record are matched against them.
        String bobId = Standins.backend().account("j19.bob@example.com").uid;
        String annId = Standins.backend().account("j19.ann@example.com").uid;
        HomeActivity home = Host.signIn("j19.ann@example.com", "secret12");
        Host.tab(home, 1);
        RecyclerView members = home.findViewById(R.id.select_list);
        Activity panel = AlbumRequestTest.openProfile(home, "Bob19");

        Host.click(panel, R.id.user_details_more);
        // The more button opens a dialog, and the latest dialog shown is that menu; its report
        // entry starts the report screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.report).performClick();
        Activity report = Host.next(panel);
        Host.click(report, R.id.report_abuse_reason);
        ListView reasons = report.findViewById(R.id.dialog_options_list);
        // Position 2 of the reason list is the row that the next line expects to read as
        // Harassment or Abuse, and it is sent as type 3 below.
        reasons.performItemClick(null, 2, 2);
        assertEquals("Harassment or Abuse", ((TextView) report.findViewById(R.id.report_abuse_reason_text)).getText().toString());
        ((EditText) report.findViewById(R.id.report_abuse_content)).setText("Rude messages");
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Host.click(report, R.id.report_abuse_image_add_1);
        Host.click(report, R.id.photo_options_choose);
        Intent pick = Host.startedIntent(report);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 8×8 PNG is written to the app's cache directory, so the uri handed back as the
        // picker's result points at a readable image.
        File png = new File(report.getCacheDir(), "rude.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.answer(report, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.click(report, R.id.report_abuse_done);
        // The report screen finishes once sending is done, so after this wait the backend's report
        // store can be read.
        Host.waitUntil("report sent", report::isFinishing);
        Map<String, Object> sent = Standins.backend().reports().stream().filter(r -> annId.equals(r.get("by")))
                .findFirst().orElseThrow();
        assertEquals(bobId, sent.get("report_uid"));
        assertEquals(3, sent.get("type"));
        assertEquals("Rude messages", sent.get("content"));
        assertEquals(1, ((List<?>) sent.get("photo")).size());

        Host.click(panel, R.id.user_details_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.block).performClick();
        // The block is checked in the backend rather than on screen, because Select drops the row
        // only after a reload.
        Host.waitUntil("blocked", () -> Standins.backend().isBlocked(annId, bobId));
        ((SmartRefreshLayout) home.findViewById(R.id.select_layout)).autoRefresh();
        Host.waitUntil("Bob19 gone", () -> Host.row(members, R.id.quick_search_result_profile_info, "Bob19") == null);
    }
}

/*
 * Checks the owner's side of an album request from start to end. Rick sends a request to the owner
 * through the album/req API before the owner signs in. The owner's Chat tab then shows the pending
 * count, and the request list leads to the approve button. The test counts the approval only once
 * Rick's own sent list reports status 3 and the owner's list shows an Approved row.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** Album requests, the owner's side: Chat tab → requests → RequestActivity (Received) → approve. */
@RunWith(StandinRunner.class)
public class AlbumApproveTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void ownerApprovesReceivedRequest() throws Exception {
        String rick = Host.member("j13.rick@example.com", "secret12", 2, "Rick13");
        Host.member("j13.owner@example.com", "secret12", 1, "Olivia13");
        // The owner's uid goes in as request_id, so the request runs from Rick to the owner and
        // shows up on the owner's Received side.
        Host.api(rick, "album/req", "action", "req", "request_id", Standins.backend().account("j13.owner@example.com").uid);
        HomeActivity home = Host.signIn("j13.owner@example.com", "secret12");
        Host.tab(home, 2);
        // The badge reads "1" because exactly one request exists for this owner.
        assertEquals("1", ((TextView) home.findViewById(R.id.req_num)).getText().toString());

        Host.click(home, R.id.req_message);
        Activity requests = Host.next(home);
        View row = Host.row(requests.findViewById(R.id.track_list), "Rick13");
        // Before approval, Rick's row has btn_show visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_show).getVisibility());
        row.findViewById(R.id.approve).performClick();
        // Polls Rick's side through the API instead of the screen, so the check holds only once
        // the backend has stored the approval.
        Host.waitUntil("approved", () -> Host.api(rick, "album/req_list", "type", "sent").toString().contains("\"req_status\":3"));
        // The row is looked up by its new text, which is how the test expects the list to read
        // after approval.
        Host.row(requests.findViewById(R.id.track_list), "Approved");
    }
}

/*
 * Runs one suspension case end to end. A member is created and signed in, the app is closed, and
 * then the account is flagged as suspended through Standins.backend(). A fresh launch is expected
 * to move on to SuspendActivity. The test then fills and sends the contact form, and polls the
 * backend's stored contact messages until one carries the member's registration email.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.altavel.dating.bbw.wink.presentation.activity.SuspendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

import java.util.Map;

/** A suspended account lands on SuspendActivity at the next start; "Contact us" sends the form to support. */
@RunWith(StandinRunner.class)
public class SuspendTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void suspendedAccountContactsSupport() {
        Host.member("j38.ida@example.com", "secret12", 1, "Ida");
        Host.signIn("j38.ida@example.com", "secret12");
        // Closing the app before suspending means the suspension is first met at the next launch,
        // which is the case this test covers.
        Host.closeAll();
        Standins.backend().suspend(Standins.backend().account("j38.ida@example.com").uid, true);

        Activity home = Host.launch();
        Activity suspended = Host.awaitNext(home, "suspension");
        assertTrue(suspended instanceof SuspendActivity);
        Host.click(suspended, R.id.contact_us_btn);
        Activity contact = Host.next(suspended);
        ((EditText) contact.findViewById(R.id.feedback_input)).setText("Please look at my account again.");
        ((EditText) contact.findViewById(R.id.feedback_contact_info)).setText("ida@mail.example");
        Host.click(contact, R.id.feedback_confirm_button);

        // The form reaches the backend through a request, so the test waits for the message to be
        // recorded before reading it.
        Host.waitUntil("contact form", () -> sentBy("j38.ida@example.com") != null);
        Map<String, Object> form = sentBy("j38.ida@example.com");
        assertEquals("Please look at my account again.", form.get("content"));
        assertEquals("ida@mail.example", form.get("email"));
    }

    private static Map<String, Object> sentBy(String regEmail) {
        // Matching uses reg_email, the address the account registered with, not the contact
        // address typed into the form, which differs here.
        for (Map<String, Object> m : Standins.backend().contactMessages()) if (regEmail.equals(m.get("reg_email"))) return m;
        return null;
    }
}

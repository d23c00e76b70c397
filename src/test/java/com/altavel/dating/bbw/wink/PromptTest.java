/*
 * Checks the timed profile question on Home: absent at 14 s, shown at 15 s with the body-type
 * question, and answering it updates both the local profile and the server, then removes the
 * question.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

/** 15 s after Home opens it asks the first open profile question; the answer goes to the profile. */
@RunWith(StandinRunner.class)
public class PromptTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void firstOpenQuestionIsAskedAndTheAnswerSaved() {
        Host.member("j26.prompt@example.com", "secret12", 1, "Prompta");
        String uid = Standins.backend().account("j26.prompt@example.com").uid;
        HomeActivity home = Host.signIn("j26.prompt@example.com", "secret12");
        // Fourteen seconds is just short of the prompt delay, so nothing is shown yet.
        Host.idle(14000);
        assertNull(home.findViewById(R.id.profile_prompt_question));
        Host.idle(1000);
        TextView question = home.findViewById(R.id.profile_prompt_question);
        assertEquals(home.getString(R.string.what_is_body_type), question.getText().toString());

        ((ListView) home.findViewById(R.id.profile_prompt_options)).performItemClick(null, 2, 2);
        // The local profile is polled first because the answer is saved in the background; the
        // server value is then read directly.
        Host.waitUntil("the answer in my profile", () -> UserProfileManager.getInstance().getUserInfo().getBodyType() == 3);
        assertEquals(3, Standins.backend().profile(uid).get("body_type"));
        assertNull(home.findViewById(R.id.profile_prompt_question));
    }
}

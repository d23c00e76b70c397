/*
 * Signs a member in, closes every activity with Host.closeAll and then launches the app again from
 * cold. Only what the first sign-in left stored links the two launches. So reaching HomeActivity,
 * loading the nickname and authenticating the chat connection must all come from that saved
 * session.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertTrue;

import com.altavel.dating.bbw.wink.chat.ServerConnection;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** With a saved session the launcher opens Home, loads the profile and logs in to chat. */
@RunWith(StandinRunner.class)
public class ResumeTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void savedSessionResumesAtHome() {
        Host.member("resume@example.com", "secret12", 1, "Resumer");
        Host.signIn("resume@example.com", "secret12");
        Host.closeAll();

        assertTrue(Host.launch() instanceof HomeActivity);
        Host.waitUntil("profile", () -> "Resumer".equals(UserProfileManager.getInstance().getUserInfo().getNickname()));
        Host.waitUntil("chat login",
                () -> ServerConnection.getInstance().getState() == ServerConnection.ConnectionState.AUTHENTICATED);
    }
}

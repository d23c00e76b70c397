/*
 * Starts from a launch with no member signed in. One test checks only the first screen. The other
 * taps the Terms of Use link in the bottom tip and expects a WebPageActivity intent carrying the
 * terms URL. It then checks that Sign in first shows AgreementDialog and starts nothing until OK
 * is pressed.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.altavel.dating.bbw.wink.dialog.AgreementDialog;
import com.altavel.dating.bbw.wink.presentation.activity.LoginActivity;
import com.altavel.dating.bbw.wink.presentation.activity.WebPageActivity;
import com.altavel.dating.bbw.wink.presentation.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** A fresh install: the start and the terms on the Welcome screen. */
@RunWith(StandinRunner.class)
public class WelcomeTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void freshInstallStartsAtWelcome() {
        assertTrue(Host.launch() instanceof WelcomeActivity);
    }

    @Test
    public void termsOpenAndSignInWaitsForAgreement() {
        Activity welcome = Host.launch();
        Host.tapLink(welcome.findViewById(R.id.welcome_bottom_tip), "Terms of Use");
        Intent terms = Host.startedIntent(welcome);
        assertEquals(WebPageActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("http://www.homepage.example/terms.html", terms.getStringExtra("url"));

        Host.click(welcome, R.id.welcome_sign_in);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementDialog && agreement.isShowing());
        // No intent has started yet: Sign in waits until the agreement is accepted.
        assertNull(Host.startedIntent(welcome));

        agreement.findViewById(R.id.ok).performClick();
        Host.idle(0);
        // This second tap comes after the agreement's OK, so it is the one expected to start
        // LoginActivity.
        Host.click(welcome, R.id.welcome_sign_in);
        assertEquals(LoginActivity.class.getName(),
                Host.startedIntent(welcome).getComponent().getClassName());
    }
}

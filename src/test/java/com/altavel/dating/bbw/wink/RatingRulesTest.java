/*
 * Checks when AppHelper asks for the rating prompt by counting the TokenHolder events posted on
 * the default EventBus. A dialog shown that day blocks a further prompt, a timestamp older than a
 * day allows one, and a rating below four stars opens feedback and stops later prompts.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.altavel.dating.bbw.wink.data.TokenHolder;
import com.altavel.dating.bbw.wink.presentation.activity.FeedbackActivity;
import com.altavel.dating.bbw.wink.presentation.activity.WelcomeActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.RatingDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rating prompt: at most once a day, never again once rated; fewer than four stars lead to feedback. */
@RunWith(StandinRunner.class)
public class RatingRulesTest {
    /**
     * Counts each TokenHolder event; the tests treat each one as a single prompt request.
     */
    public static class Prompts {
        int count;

        @Subscribe
        public void on(TokenHolder prompt) {
            count++;
        }
    }

    private final Prompts prompts = new Prompts();

    @Before
    public void setUp() {
        // Registered before each test and unregistered after it, so events from other tests are
        // not counted.
        EventBus.getDefault().register(prompts);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(prompts);
        Host.closeAll();
    }

    @Test
    public void promptAtMostOncePerDay() {
        Activity screen = Host.start(WelcomeActivity.class, new Intent());
        AppHelper.showRatingDialog(screen, "reg");
        // The dialog just shown counts for today, so a prompt on the same day posts nothing.
        AppHelper.showRatingPrompt("reg");
        assertEquals(0, prompts.count);

        // 25 hours back is 90,000,000 ms, more than a day, so the next prompt is allowed.
        BBWinkApp.getPreferenceStore().putLong("flags", "show_rating", System.currentTimeMillis() - 25 * 3600 * 1000L);
        AppHelper.showRatingPrompt("reg");
        assertEquals(1, prompts.count);
    }

    @Test
    public void lowRatingOpensFeedbackAndEndsThePrompt() {
        // A zero timestamp keeps the daily limit from hiding the dialog.
        BBWinkApp.getPreferenceStore().putLong("flags", "show_rating", 0);
        Activity screen = Host.start(WelcomeActivity.class, new Intent());
        new RatingDialog(screen).showDialog("reg");
        Host.click(screen, R.id.dlg_rate_star_2);
        Host.click(screen, R.id.dlg_rate_ok);
        assertEquals(FeedbackActivity.class.getName(), Host.startedIntent(screen).getComponent().getClassName());

        // After the two-star rating no prompt event is posted.
        AppHelper.showRatingPrompt("reg");
        assertEquals(0, prompts.count);
    }
}

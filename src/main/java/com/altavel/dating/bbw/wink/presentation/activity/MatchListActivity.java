/*
 * Shows the match history screen. onCreate inflates the layout, wires the close button to the back
 * action, adds a TrackListFragment for "base/play_history" with its empty-state texts and image,
 * and clears badge 3 through AppHelper. Leaving plays transition preset 8.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.fragment.TrackListFragment;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class MatchListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_history);
        findViewById(R.id.history_close).setOnClickListener(this::onCloseClicked);
        if (savedInstanceState == null) {
            setupHistoryFragment();
        }
        openMatchHistory();
    }

    private void setupHistoryFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        int emptyImage = R.drawable.list_like;
        TrackListFragment fragment = TrackListFragment.newInstance("base/play_history",
                3, false, R.string.no_matches, R.string.no_liked_me,
                emptyImage, R.string.liked_me_tip, R.string.see_all_likes);
        // The fragment is added with a slide-in-right animation into history_frame.
        transaction.add(R.id.history_frame, fragment);
        transaction.commit();
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    private void openMatchHistory() {
        AppHelper.clearBadge(this, 3, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has started finishing the activity; the close button goes through this
        // same path.
        applyTransitionPreset(8);
    }

}

/*
 * Shows the moment list of the user whose id arrives in the "uid" extra. The title is a fixed
 * string when that id is the current user's, and "nickname, age" for anyone else. The list itself
 * is a MomentListFragment added into the user_moment_content container.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.fragment.MomentListFragment;

import org.json.JSONObject;

/**
 * User moment list activity.
 */

public class UserBlogListActivity extends ToolbarActivity {
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_blog_list);
        Intent intent = getIntent();
        userId = intent.getStringExtra("uid");
        String nickName = intent.getStringExtra("nickname");
        int age = intent.getIntExtra("age", 0);
        // An empty uid shows an error and finishes the page.
        if (AppHelper.isEmptyValue(userId)) {
            showErrorResource("UserMoment", R.string.unknown_error, new JSONObject());
            finishPage();
            return;
        }

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;

        if (AppHelper.isCurrentUser(userId)) {
            initToolbarTitleRes(R.string.my_moments);
        } else {
            // For example, nickname "Ann" with age 30 gives "Ann, 30". The age defaults to 0 when
            // its extra is absent.
            initToolbarTitle(nickName + ", " + age);
        }

        if (savedInstanceState == null) {
            addMomentFragment();
        }
    }

    /**
     * Adds the fragment in a new transaction instead of replacing one. onCreate calls this once.
     */
    private void addMomentFragment() {
        MomentListFragment fragment = MomentListFragment.newUserInstance(
                3, userId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.user_moment_content, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The list's post and comment screens are started from this activity, so their results are
     * passed on to the list, as HomeActivity does for its tab fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}

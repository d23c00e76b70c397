/*
 * Shows the version settings screen under the w_new title and, when AppHelper says the update
 * notice is due, marks it as shown so opening this screen counts as having seen it.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class VersionActivity extends ToolbarActivity {
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_version);
        // The toolbar view ids are set before initToolbarTitleRes, the same order the other
        // toolbar screens use.
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.w_new);
        if (AppHelper.shouldShowVersionUpdate()) {
            // mark new version update is shown
            AppHelper.markNewVersionUpdateShown();
        }
    }
}

/*
 * Shows a settings screen with the app's version name and a row that opens VersionActivity. A
 * small indicator view on that row is shown or hidden from AppHelper.shouldShowVersionUpdate().
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class NewActivity extends ToolbarActivity {

    private View pointView;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_new);

        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.w_new);

        ((TextView) findViewById(R.id.ver)).setText("Version " + AppHelper.getAppVersionName(this));
        // Kept in a field because onResume, not onCreate, decides whether it is visible.
        pointView = findViewById(R.id.view_point);

        ((RelativeLayout) findViewById(R.id.new_d)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(NewActivity.this, VersionActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked again on every resume, so the indicator follows the current answer when
        // the user comes back, for example from VersionActivity. GONE also frees the indicator's
        // layout space, where INVISIBLE would keep it.
        if (AppHelper.shouldShowVersionUpdate()) {
            pointView.setVisibility(View.VISIBLE);
        } else {
            pointView.setVisibility(View.GONE);
        }
    }
}

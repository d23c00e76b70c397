/*
 * Shows the app version next to two rows: one opens the app store listing through AppHelper, and
 * the other opens NewActivity. The badge beside the second row is shown or hidden in onResume
 * rather than onCreate, so it is rechecked every time the screen returns to the front, including
 * after coming back from NewActivity.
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

public class AboutActivity extends ToolbarActivity {

    private TextView    newBadge;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_setting_about);
        toolbarId = R.id.main_toolbar;
        titleViewId = R.id.toolbar_title;
        initToolbarTitleRes(R.string.about_b);

        TextView appVersion = findViewById(R.id.app_version);
        RelativeLayout rateRl = findViewById(R.id.rate);
        RelativeLayout newRl = findViewById(R.id.w_new);
        newBadge = findViewById(R.id.n_tv);
        // The label is built from the version name that AppHelper reads for this context.
        appVersion.setText("Version " + AppHelper.getAppVersionName(this));

        rateRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openAppStore(AboutActivity.this,null);
            }
        });

        newRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(AboutActivity.this, NewActivity.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // GONE rather than INVISIBLE, so the hidden badge takes no space in the row.
        if (AppHelper.shouldShowVersionUpdate()) {
            newBadge.setVisibility(View.VISIBLE);
        }else{
            newBadge.setVisibility(View.GONE);
        }

    }
}

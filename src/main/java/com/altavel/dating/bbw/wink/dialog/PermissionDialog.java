/*
 * The public constructor takes the host from ActivityStack's top activity and forwards only the
 * display name to the private one. OK opens the app's details page in system settings through
 * AppHelper and closes the dialog; cancel only closes it.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.ActivityStack;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import java.util.List;

/**
 * Shown over the current screen when permissions were refused for good: says what the named access
 * is for and offers the app's system settings, the only place left to grant them.
 */
public class PermissionDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private String name;

    public PermissionDialog(List<String> permissions, String name) {
        // A top activity must be present when this runs. It becomes both the dialog's context and
        // the activity handed to the settings call.
        this(ActivityStack.getInstance().getTopActivity(), name);
    }

    private PermissionDialog(Activity activity, String name) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                // No result comes back to this dialog, so whether access was granted has to be
                // checked again by whoever needs it.
                AppHelper.openAppSettings(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        ((TextView) findViewById(R.id.tip)).setText(getContext().getString(R.string.permission_denied_tip, name));
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

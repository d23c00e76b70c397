/*
 * A centred two-button dialog. Cancel closes it and stores nothing. OK writes the agreement flag
 * through the app's preference store, posts a Reserved event on the default EventBus, and then
 * closes.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.Reserved;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for agreement to the terms; agreeing stores flags/flag_agreement = 1 and posts Reserved.
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    public AgreementDialog(Activity activity) {
        super(activity, R.style.dialogdel);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                // The flag is written before the event is posted, so any subscriber that reads it
                // while handling Reserved already finds 1.
                BBWinkApp.getPreferenceStore().putInt("flags", "flag_agreement", 1);
                EventBus.getDefault().post(new Reserved());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_dialog);
        // Applied after setContentView, once the window has its content; the dialog is placed with
        // centre gravity.
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

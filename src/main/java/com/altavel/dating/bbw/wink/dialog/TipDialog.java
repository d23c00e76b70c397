/*
 * Takes a string resource id at construction and sets it on the tip view when created. OK is the
 * only wired button and closes the dialog.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

/**
 * Shows one message (a string resource) with an OK button.
 */
public class TipDialog extends Dialog implements View.OnClickListener {

    /**
     * Must be a valid string id: setText with an int looks it up as a resource, and an unknown id
     * throws.
     */
    private int messageRes;

    public TipDialog(Activity activity, int messageRes) {
        super(activity, R.style.dialogdel);
        this.messageRes = messageRes;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        ((TextView) findViewById(R.id.tip)).setText(messageRes);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

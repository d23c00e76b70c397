/*
 * A centred notice with a single OK button, the only view given a click listener; it closes the
 * dialog.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

/**
 * Tells the user the chosen photo breaks the photo rules; OK closes it.
 */
public class BannedDialog extends Dialog implements View.OnClickListener {

    public BannedDialog(Activity activity) {
        super(activity, R.style.dialogdel);
    }

    @Override
    public void onClick(View view) {
        // Only the ok id is acted on; a click from any other view the listener might be attached
        // to does nothing.
        if (view.getId() == R.id.ok) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a view with id ok, or the findViewById call below returns null
        // and onCreate throws.
        setContentView(R.layout.banned_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

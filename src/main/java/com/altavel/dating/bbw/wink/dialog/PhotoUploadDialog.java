/*
 * Anchored at the bottom of the screen. The state passed in decides only whether the guide is
 * visible. Upload posts a Null event and closes; cancel only closes.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.Null;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for a profile photo; state 2 also shows the photo guide. Upload posts Null, on which the host
 * opens the picker.
 */
public class PhotoUploadDialog extends Dialog implements View.OnClickListener {

    private int state;

    public PhotoUploadDialog(Activity activity, int state) {
        super(activity, R.style.dialogdel);
        this.state = state;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.upload:
                // Posted before dismiss. Nothing here opens a picker, so the upload button only
                // has an effect if something subscribes to Null.
                EventBus.getDefault().post(new Null());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.BOTTOM);
        // Any state other than 2, such as 0 or 1, removes the guide with GONE, so it takes no
        // space in the layout.
        findViewById(R.id.guide).setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.upload).setOnClickListener(this);
    }
}

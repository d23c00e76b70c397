package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.Unset;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Offers to ask for access to a private album; confirming posts Unset, which sends the request.
 */
public class AlbumDialog extends Dialog implements View.OnClickListener {

    private int gender;

    public AlbumDialog(Activity activity, int gender) {
        super(activity, R.style.dialogdel);
        this.gender = gender;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                EventBus.getDefault().post(new Unset());
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        // Gender 1 is asked as "her", every other value as "him", as on the album tiles.
        ((TextView) findViewById(R.id.tip)).setText(gender == 1 ? R.string.tap_ask_n : R.string.tap_ask);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

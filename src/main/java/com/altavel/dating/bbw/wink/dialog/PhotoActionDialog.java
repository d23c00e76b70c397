/*
 * Shows a bottom sheet that confirms one of two photo actions, chosen by an integer type. Type 1
 * shows an upload button; any other value shows a delete button for the given photo id. Confirming
 * does not perform the action here. onClick posts an event on the default EventBus (a Null for
 * upload, or a BodyHolder carrying the photo id otherwise), and subscribers of those types do the
 * work. Cancel, back press or an outside touch just close the sheet.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.BodyHolder;
import com.altavel.dating.bbw.wink.data.Null;

import org.greenrobot.eventbus.EventBus;

public class PhotoActionDialog extends Dialog implements View.OnClickListener {

    private TextView cancelButton;
    private TextView confirmButton;
    private Activity activity;
    /**
     * 1 selects upload and every other value selects delete. This test appears both in the label
     * set in onCreate and in the event posted from onClick, so the two checks must stay in step.
     */
    private int actionType;
    /**
     * Read only on the delete path, where it is wrapped in the posted BodyHolder.
     */
    private String photoId;

    public PhotoActionDialog(Activity activity, int type, String photoId) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
        this.actionType = type;
        this.photoId = photoId;
    }

    private int dpToPx(Context pContext , float fromDip) {
        final float scale = pContext.getResources().getDisplayMetrics().density;
        return  (int) (fromDip * scale + 0.5f);
    }

    private int getScreenWidth(Context pContext) {
        return ((WindowManager) pContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
    }

    private void setupWindow() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full screen width, reduced to 480dp when the screen is wider; for example, a 1200px
        // screen at density 2.0 gets 960px.
        layoutParams.width = (int) (getScreenWidth(getContext()) * 1.0);
        int width = dpToPx(getContext() , 480);
        if (layoutParams.width > width) {
            layoutParams.width = width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.btn:
                if (actionType == 1) {
                    // Reaches only subscribers registered for Null on the default bus at the
                    // moment of posting.
                    EventBus.getDefault().post(new Null());
                } else {
                    EventBus.getDefault().post(new BodyHolder(photoId));
                }
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_dialog);
        setupWindow();
        cancelButton = findViewById(R.id.cancel);
        confirmButton = findViewById(R.id.btn);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        if (actionType == 1) {
            confirmButton.setText(activity.getResources().getString(R.string.upload));
            confirmButton.setTextColor(activity.getResources().getColor(R.color.f1a1a1a));
        } else {
            confirmButton.setText(activity.getResources().getString(R.string.delete));
            confirmButton.setTextColor(activity.getResources().getColor(R.color.f244));
        }

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }
}

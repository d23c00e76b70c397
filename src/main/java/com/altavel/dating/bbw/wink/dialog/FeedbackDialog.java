/*
 * Offers two exits. OK only closes the dialog. Feedback opens FeedbackActivity from the activity
 * that showed the dialog, then closes it.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.FeedbackActivity;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

/**
 * Tells the user the chosen photo breaks the photo rules, with a way to send feedback if they think
 * it is a mistake.
 */
public class FeedbackDialog extends Dialog implements View.OnClickListener {

    /**
     * The same activity passed to the Dialog constructor, held so it can launch the feedback
     * screen.
     */
    private Activity activity;

    public FeedbackDialog(Activity activity) {
        super(activity, R.style.dialogdel);
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                this.dismiss();
                break;
            case R.id.feedback:
                // The new screen is started before dismiss, so it opens over the showing activity
                // as the dialog goes away.
                activity.startActivity(new Intent(activity, FeedbackActivity.class));
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
    }
}

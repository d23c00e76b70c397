/*
 * Wraps a cancelable five-star rating dialog that stores the chosen rating in the "flags"
 * preferences and logs each step to AnalyticsLogger under the event "AppRating". The constructor
 * builds the BaseDialog once and binds the star, OK and cancel views; showDialog stores the source
 * tag that opens every log record. A star tap stores the rating and switches to a low (below 4) or
 * high (4 and up) text branch. OK then opens FeedbackActivity or calls AppHelper.openAppStore,
 * cancel logs and dismisses, and every dismissal also runs trackRating through the dismiss
 * listener.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.presentation.activity.FeedbackActivity;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;

public class RatingDialog implements View.OnClickListener {


    private BaseDialog dialog;
    protected Context context;
    /**
     * 0 until a star is tapped, then 1 to 5, parsed from the tapped star's tag.
     */
    private int rating;
    private TextView tipText;
    private TextView topText;
    private View actionView;
    private TextView okText;
    private ArrayList<ImageView> starViews;
    /**
     * Set only in showDialog, and used as the first comma-separated field of every analytics
     * record.
     */
    private String source;

    public RatingDialog(Context context) {
        this.context = context;
        starViews = new ArrayList<>();
        // createDialog must come before bindViews, which looks up every view inside the dialog's
        // holder view.
        createDialog();
        bindViews();
    }

    private void setRating(int rating) {

        this.rating = rating;
        saveRating(rating);
        updateStars(rating);
        actionView.setVisibility(View.VISIBLE);
        // The threshold 4 splits ratings: 1 to 3 take the feedback texts and 4 to 5 the review
        // texts. For example, 3 sets the OK label to R.string.ok and 5 sets it to R.string.review.
        topText.setText(rating < 4  ? R.string.tell_us_feedback : R.string.thank_for_you_like);
        tipText.setText(rating < 4  ? R.string.rate_no_like_tip : R.string.rate_like_tip);
        okText.setText(rating < 4 ? R.string.ok : R.string.review);
        if (rating < 4 ) {

            // For low ratings the star row is hidden, so no other star can be picked, and the tip
            // is restyled as the main message.
            dialog.getHolderView().findViewById(R.id.dlg_rate_stars).setVisibility(View.GONE);
            tipText.setTextColor(context.getColor(R.color.black_222222));
            tipText.setTextSize(16.0F);
        }
    }

    private void createDialog() {

        if (dialog == null) {

            dialog = new BaseDialog.BaseDialogBuilder(context)
                    .setCancelable(true)
                    .setContentHolder(new PanelLayoutHolder(R.layout.d_rating_app))
                    .setMargin(AppHelper.dpToPx(35.0F), 0, AppHelper.dpToPx(35.0F), 0)
                    .setOnDismissListener(dialog -> trackRating(dialog))
                    .setCanceledOnTouchOutside(true)
                    .setGravity(BaseDialog.DialogGravity.CENTER)
                    .setInAnimation(R.anim.fade_in).setOutAnimation(R.anim.fade_out)
                    .create();
        }
    }

    private void bindViews() {

        tipText = (TextView) dialog.getHolderView().findViewById(R.id.dlg_rate_tip);
        topText = (TextView) dialog.getHolderView().findViewById(R.id.dlg_rate_top);
        actionView = dialog.getHolderView().findViewById(R.id.dlg_rate_action);
        okText = (TextView) dialog.getHolderView().findViewById(R.id.dlg_rate_ok);
        starViews.add((ImageView) dialog.getHolderView().findViewById(R.id.dlg_rate_star_1));
        starViews.add((ImageView) dialog.getHolderView().findViewById(R.id.dlg_rate_star_2));
        starViews.add((ImageView) dialog.getHolderView().findViewById(R.id.dlg_rate_star_3));
        starViews.add((ImageView) dialog.getHolderView().findViewById(R.id.dlg_rate_star_4));
        starViews.add((ImageView) dialog.getHolderView().findViewById(R.id.dlg_rate_star_5));

        for (ImageView imageView : starViews) {

            imageView.setOnClickListener(this);
        }

        dialog.getHolderView().findViewById(R.id.dlg_rate_cancel).setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    private void trackRating(BaseDialog dialog) {

        Bundle bundle = new Bundle();
        // The step field shows how far the user got: step1 with no star chosen, step3 below 4,
        // step2 for 4 and above. button3 marks a dismissal. For example, source "home" with rating
        // 5 logs "home,5,step2,button3". This runs on every dismissal, including after OK and
        // cancel, which log their own records first.
        if (rating == 0) {

            bundle.putString("Record", source + ",0,step1,button3");
        } else if (rating < 4) {

            bundle.putString("Record", source + "," + rating + ",step3,button3");
        } else {

            bundle.putString("Record", source + "," + rating + ",step2,button3");
        }

        AnalyticsLogger.logEvent("AppRating", bundle);
    }

    private void dismissDialog() {

        dialog.dismiss();
    }

    private void updateStars(int rating) {

        // Stars up to the chosen rating get the highlighted drawable
        for (ImageView imageView : starViews) {

            // Each star's tag must parse as an integer, or parseInt throws NumberFormatException.
            // A star whose tag is at most the rating gets the first resource and the others get
            // the second, so rating 3 sets stars 1 to 3 one way and stars 4 and 5 the other.
            imageView.setImageResource(Integer.parseInt((String)imageView.getTag()) <= rating ? 2131231110 : 2131231109);
        }
    }

    private void markRatingShown() {

        BBWinkApp.getPreferenceStore().putLong("flags", "show_rating",
                Long.MAX_VALUE);
        if (rating >= 4) {

            BBWinkApp.getPreferenceStore().putLong("flags", "show_chat_rating",
                    Long.MAX_VALUE);
        }
    }

    private void saveRating(int rating) {

        BBWinkApp.getPreferenceStore().putInt("flags", "rating_stars",
                rating);
        BBWinkApp.getPreferenceStore().putLong("flags", "show_rating",
                Long.MAX_VALUE);
    }

    public void showDialog(String source) {

        this.source = source;
        dialog.show();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.dlg_rate_star_1:
            case R.id.dlg_rate_star_2:
            case R.id.dlg_rate_star_3:
            case R.id.dlg_rate_star_4:
            case R.id.dlg_rate_star_5:

                setRating(Integer.parseInt((String)view.getTag()));
                // Must follow setRating, because it reads the rating field that setRating has just
                // stored.
                markRatingShown();
                break;
            case R.id.dlg_rate_ok:

                // The dismissal is delayed by 300 ms, so the step record below is logged before
                // the delayed dismiss runs trackRating.
                new Handler().postDelayed(this::dismissDialog, 300);
                Bundle bundle = new Bundle();
                // A rating of 0, from pressing OK before any star, also takes this feedback
                // branch.
                if (rating < 4) {

                    context.startActivity(new Intent(context, FeedbackActivity.class));
                    bundle.putString("Record", source + "," + rating + ",step3,button2");
                } else {

                    AppHelper.openAppStore(context, null);
                    bundle.putString("Record", source + "," + rating + ",step2,button2");
                }

                AnalyticsLogger.logEvent("AppRating", bundle);
                break;
            case R.id.dlg_rate_cancel:

                bundle = new Bundle();
                // Cancelling after a high rating overwrites show_rating with the current time in
                // milliseconds, replacing the Long.MAX_VALUE written on the star tap. After a low
                // rating or no rating, the stored value is left as it was.
                if (rating >= 4) {

                    BBWinkApp.getPreferenceStore().putLong("flags", "show_rating",
                            System.currentTimeMillis());
                    bundle.putString("Record", source + "," + rating + ",step2,button1");
                } else {

                    bundle.putString("Record", source + "," + rating + ",step3,button1");
                }
                AnalyticsLogger.logEvent("AppRating", bundle);
                dialog.dismiss();
                break;
        }
    }
}

/*
 * Runs a chat rating prompt in one non-cancelable, centered dialog: an intro with an animated
 * check button, then a five-star row, then a done action. A star tap stores the rating parsed from
 * that star's tag and writes two preference flags. Done posts the rating to the server and closes
 * the dialog; for four or five stars it also unlocks the conversation passed to show and opens the
 * app store. Every click, star taps included, ends by logging an AppRating analytics event whose
 * record is filled only for done and cancel.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.data.ValueHolder;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RatingDialog2 implements View.OnClickListener {

    /**
     * Star count taken from the last tapped star's tag; 0 until a star is tapped.
     */
    private int rating;

    private BaseDialog dialog;
    private ImageView checkButton;

    private View introView, doneView;
    private View ratingView;

    private List<ImageView> starViews = new ArrayList<ImageView>();
    /**
     * Set only by show, and read by unlockConversation, so show must run before done is tapped.
     */
    private String conversationId;
    protected Context context;

    public RatingDialog2(@NonNull Context context) {
        this.context = context;
        this.createDialog();
        this.bindViews();
    }

    private void createDialog() {
        // The constructor calls this once, before bindViews, which needs the dialog's holder view.
        if (dialog == null) {
            dialog = new BaseDialog.BaseDialogBuilder(context)
                    .setCancelable(false)
                    .setContentHolder(new PanelLayoutHolder(R.layout.d_chat_rating))
                    .setMargin(0, 0, 0, 0)
                    .setDimEnabled(true)
                    .setGravity(BaseDialog.DialogGravity.CENTER)
                    .setInAnimation(R.anim.fade_in)
                    .setOutAnimation(R.anim.fade_out)
                    .create();
        }
    }

    private void bindViews() {
        View panel = dialog.getHolderView();

        introView = panel.findViewById(R.id.cr_rating_intro);
        ratingView = panel.findViewById(R.id.cr_rating);
        checkButton = (ImageView) panel.findViewById(R.id.cr_check_btn);
        doneView = panel.findViewById(R.id.cr_rating_done);

        starViews.add((ImageView) panel.findViewById(R.id.dlg_rate_star_1));
        starViews.add((ImageView) panel.findViewById(R.id.dlg_rate_star_2));
        starViews.add((ImageView) panel.findViewById(R.id.dlg_rate_star_3));
        starViews.add((ImageView) panel.findViewById(R.id.dlg_rate_star_4));
        starViews.add((ImageView) panel.findViewById(R.id.dlg_rate_star_5));

        // The star, check, done and cancel views all route to the single onClick below.
        for (ImageView view : starViews) {
            view.setOnClickListener(this);
        }

        checkButton.setOnClickListener(this);
        doneView.setOnClickListener(this);
        panel.findViewById(R.id.cr_cancel).setOnClickListener(this);

        this.startCheckAnimation();
    }

    private void startCheckAnimation() {
        // The drawable resource must be an animation list, or the cast fails.
        AnimationDrawable checkAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.check_btn_anim);
        checkButton.setImageDrawable(checkAnimation);
        checkAnimation.start();
    }

    private void updateStars(int rating) {
        for (ImageView view : starViews) {
            // Each star's tag must hold its number as a string, and each star whose tag is at or
            // below rating gets the first image. For example, a rating of 3 sets tags 1 to 3 to
            // the first image and tags 4 and 5 to the other.
            int index = Integer.parseInt((String) view.getTag());
            view.setImageResource(index <= rating ? 2131231111 : 2131231109);
        }
    }

    private void markRatingShown() {
        // Writes Long.MAX_VALUE under both keys in the flags group on every star tap, before any
        // rating is sent.
        BBWinkApp.getPreferenceStore().putLong("flags", "show_chat_rating", Long.MAX_VALUE);
        BBWinkApp.getPreferenceStore().putLong("flags", "show_rating", Long.MAX_VALUE);
    }

    private void unlockConversation() {
        Conversation conversation = ConversationManager.getInstance().getConversation(this.conversationId);
        // The event is posted only when the conversation is found and locked; the friend unlock
        // call below runs in every case.
        if (conversation != null) {
            if (conversation.isLocked()) {
                conversation.unlock();
                EventBus.getDefault().post(new ValueHolder(this.conversationId));
            }
        }
        ChatIqHelper.unlockFriend(this.conversationId);
    }

    private void sendRating() {
        RequestParams params = new RequestParams();
        params.put("stars", this.rating);
        // Sent with no context and no response handler, so the result is not observed here.
        ApiClient.getInstance().postWithContext(null, "base/profile", params, null);
    }

    public void show(@NonNull String conversationId) {
        dialog.show();
        this.conversationId = conversationId;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.cr_check_btn:
                ratingView.setVisibility(View.VISIBLE);
                introView.setVisibility(View.GONE);
                break;
            case R.id.cr_rating_done:
                this.sendRating();
                dialog.dismiss();
                bundle.putString("Record", "chat," + this.rating);
                // Only a rating of 4 or 5 unlocks the conversation and opens the store; lower
                // ratings just close after sending.
                if (this.rating >= 4) {
                    this.unlockConversation();
                    AppHelper.openAppStore(context, null);
                }
                break;

            case R.id.dlg_rate_star_1:
            case R.id.dlg_rate_star_2:
            case R.id.dlg_rate_star_3:
            case R.id.dlg_rate_star_4:
            case R.id.dlg_rate_star_5:
                // This class makes done visible only here, so done is reached after a star has set
                // the rating.
                doneView.setVisibility(View.VISIBLE);
                String tag = (String) v.getTag();
                rating = Integer.parseInt(tag);
                this.updateStars(rating);
                this.markRatingShown();
                break;
            case R.id.cr_cancel:
                dialog.dismiss();
                bundle.putString("Record", "chat,0");
                break;
        }
        // The bundle stays empty for the check and star clicks, but the event is still logged for
        // them.
        AnalyticsLogger.logEvent("AppRating", bundle);
    }
}

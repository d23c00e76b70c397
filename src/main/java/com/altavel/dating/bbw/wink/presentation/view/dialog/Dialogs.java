/*
 * Static helpers that build and show the app's dialogs on top of BaseDialog. Each one pairs a
 * layout, wrapped in PanelLayoutHolder, with gravity, margins, animations and usually a click
 * handler, fills the layout's views, and then calls show. The plain message and confirm dialogs
 * all go through showDialogCore, which hides the cancel button when no cancel listener is given.
 * Each of the other helpers builds its own panel, and several return the shown dialog so callers
 * can dismiss it later. Callers hear back either through ActionListener, with the clicked view's
 * id, or through a bare ActionCallback call.
 */
package com.altavel.dating.bbw.wink.presentation.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.Badge;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.PanelLayoutHolder;
import com.altavel.dating.bbw.wink.tool.AppHelper;

public class Dialogs {

    /**
     * Callback used by the match and verification dialogs; actionId is the id of the clicked view,
     * and data is always null in this class.
     */
    public interface ActionListener {
        void onAction(int actionId, Object data);
    }

    /**
     * Offers a button that opens this app's details screen in the system settings, with the
     * message taken from a string resource.
     */
    public static void showGoSettings(final Activity context, int messageRes) {
        DialogInterface.OnClickListener goSettingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppHelper.openAppSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }
        };
        // Does nothing, but because it is non-null the cancel button stays visible, since
        // showDialogCore hides that button when the cancel listener is null.
        DialogInterface.OnClickListener cancelLisetner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        showCustomButtons(context, context.getString(messageRes), R.string.go_settings, goSettingsListener, R.string.cancel, cancelLisetner);
    }

    /**
     * Slides a short note in from the top. A type of 1 picks the chat_top_top_tip text and any
     * other value picks chat_untop_tip; both are formatted with the nickname. Only the close view
     * dismisses it through this handler.
     */
    public static void showTopTip(final Context context, String nickname, int type){
        final BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_im_top_tip))
                .setGravity(BaseDialog.DialogGravity.TOP)
                .setMargin(AppHelper.dpToPx(13), AppHelper.dpToPx(35),AppHelper.dpToPx(13), 0)
                .setOnClickListener((baseDialog, view) -> {
                    switch (view.getId()) {
                        case R.id.d_im_top_tip_close:
                            baseDialog.dismiss();
                            break;
                    }
                })
                .setInAnimation(R.anim.slide_in_top)
                .setOutAnimation(R.anim.slide_out_top)
                .create();

        TextView tvText = (TextView) dialog.getHolderView().findViewById(R.id.d_im_top_tip_text);
        if(type == 1){
            tvText.setText(context.getString(R.string.chat_top_top_tip, nickname));
        }else{
            tvText.setText(context.getString(R.string.chat_untop_tip,nickname));
        }

        dialog.show();
    }

    /**
     * Precondition: context must be a BaseActivity, since the button handler casts it to call
     * onBackPressed. The dialog is built non-cancelable, and tapping the button dismisses it, then
     * goes back, then notifies the listener with the button's id, in that order.
     */
    public static BaseDialog showVerifyResult(final Context context, final boolean isSuccess, final String tip, @Nullable final ActionListener listener) {
        BaseDialog dialog = new BaseDialog
                .BaseDialogBuilder(context)
                .setCancelable(false)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_verify_result))
                .setMargin(AppHelper.convertDpToPx(context, 50), 0, AppHelper.convertDpToPx(context, 50), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    switch (view.getId()) {
                        case R.id.verify_result_button: {
                            baseDialog.dismiss();
                            ((BaseActivity) context).onBackPressed();

                            if (listener != null) {
                                listener.onAction(view.getId(), null);
                            }
                        }
                        break;
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out).create();
        ((ImageView) dialog.findView(R.id.verify_result_icon)).setImageResource(isSuccess ? 2131231100 : 2131231037);
        ((TextView) dialog.findView(R.id.verify_result_text)).setText(isSuccess ? R.string.submit_success : R.string.verify_failed);
        ((TextView) dialog.findView(R.id.verify_result_tip)).setText(tip);
        ((TextView) dialog.findView(R.id.verify_result_button)).setText(isSuccess ? R.string.ok : R.string.verify_again);
        // All four views are filled before show. isSuccess chooses the icon, the headline and the
        // button label together, and the tip text is shown as given.
        dialog.show();
        return dialog;
    }

    /**
     * Every click the panel delivers closes the dialog first and then forwards the clicked view's
     * id, so callers tell the actions apart by id.
     */
    public static BaseDialog showMatchSuccess(Context context, final UserInfo user, @Nullable final ActionListener listener) {
        BaseDialog dialog = new BaseDialog
                .BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_match_suc))
                .setMargin(AppHelper.convertDpToPx(context, 25), 0, AppHelper.convertDpToPx(context, 25), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    baseDialog.dismiss();
                    if (listener != null) {
                        listener.onAction(view.getId(), null);
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        final ImageView userImage = (ImageView) dialog.getHolderView().findViewById(R.id.quickmatch_success_user_image);
        // Loads the head image URL built from the user's image and id, with fixed arguments, into
        // the image view over a placeholder.
        ImageLoaderHelper.displayFaded(context, ImageUrls.buildImageUrl(user.getHeadImage(), 1, user.getId(), true), userImage, 1, 2131231031, false);

        TextView tip = (TextView) dialog.getHolderView().findViewById(R.id.quickmatch_success_tip);
        tip.setText(context.getResources().getString(R.string.you_and_he_like_each_other, user.getNickname()));
        dialog.show();
        return dialog;
    }

    public static void showMessageRes(Context context, @StringRes int messageRes) {
        showMessage(context, context.getResources().getString(messageRes));
    }

    public static void showMessage(Context context, String message) {
        // A null OK listener means OK only closes the dialog. showOkDialog also passes a null
        // cancel listener on, which hides the cancel button.
        showOkDialog(context, message, null);
    }

    public static void showCustomButtons(Context context, String message, int okRes, DialogInterface.OnClickListener okListener, int cancelRes, DialogInterface.OnClickListener cancelListener) {
        // The cancelable flag is always true on this path.
        showDialogCore(context, message, true, okRes, okListener, cancelRes, cancelListener);
    }

    public static void showOkDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
        // With a null cancel listener, showDialogCore hides the cancel button and its divider,
        // leaving a single-button dialog.
        showConfirmDialog(context, message, okListener, null);
    }

    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // The button labels default to the ok and cancel strings.
        showCustomButtons(context, message, R.string.ok, okListener, R.string.cancel, cancelListener);
    }

    public static void showDialogCore(Context context, String message, boolean cancelable, int okRes, final DialogInterface.OnClickListener okListener, int cancelRes, final DialogInterface.OnClickListener cancelListener) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(cancelable)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_alert))
                .setCancelable(cancelable)
                .setMargin(AppHelper.dpToPx(40), 0, AppHelper.dpToPx(40), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    // Both buttons dismiss the dialog before invoking their listener. Each
                    // listener is passed a null DialogInterface and 0 as which, so listeners given
                    // here must not rely on those arguments.
                    switch (view.getId()) {
                        case R.id.alert_dialog_cancel: {
                            baseDialog.dismiss();
                            if (cancelListener != null) {
                                cancelListener.onClick(null, 0);
                            }
                            break;
                        }
                        case R.id.alert_dialog_ok: {
                            baseDialog.dismiss();
                            if (okListener != null) {
                                okListener.onClick(null, 0);
                            }
                            break;
                        }
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out).create();
        TextView tip = (TextView) dialog.getHolderView().findViewById(R.id.alert_dialog_tip);
        tip.setText(message);
        TextView tvOk = (TextView) dialog.getHolderView().findViewById(R.id.alert_dialog_ok);
        // A label of 0 or less leaves the text that the layout already defines; the same holds for
        // the cancel label below.
        if (okRes > 0) {
            tvOk.setText(okRes);
        }
        TextView tvCancel = (TextView) dialog.getHolderView().findViewById(R.id.alert_dialog_cancel);
        if (cancelRes > 0) {
            tvCancel.setText(cancelRes);
        }
        // With no cancel listener, the cancel button and its divider are removed, leaving OK as
        // the only button.
        if (cancelListener == null) {
            tvCancel.setVisibility(View.GONE);
            dialog.getHolderView().findViewById(R.id.alert_button_divider).setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Built non-cancelable, with the cancel button and divider hidden. The OK handler opens the
     * app store without dismissing, so the dialog is still showing when the user returns.
     */
    public static void showUpgradeRequired(final Context context) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(false)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_alert))
                .setMargin(AppHelper.convertDpToPx(context, 40), 0, AppHelper.convertDpToPx(context, 40), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    switch (view.getId()) {
                        case R.id.alert_dialog_ok:
                            AppHelper.openAppStore(context, null);
                            break;
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        dialog.getHolderView().findViewById(R.id.alert_dialog_cancel).setVisibility(View.GONE);
        dialog.getHolderView().findViewById(R.id.alert_button_divider).setVisibility(View.GONE);
        TextView tip = (TextView) dialog.getHolderView().findViewById(R.id.alert_dialog_tip);
        tip.setText(R.string.app_upgrade);
        dialog.show();
    }

    /**
     * Both the unlock button and the close view dismiss the dialog and then run the callback, so
     * the callback fires whichever of the two is tapped.
     */
    public static void showBoostUnlock(Context context, int onlineFemaleCount, @Nullable final ActionCallback callback) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_boost_unlock))
                .setMargin(AppHelper.convertDpToPx(context, 35), 0, AppHelper.convertDpToPx(context, 35), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    switch (view.getId()) {
                        case R.id.boost_unlock_btn:
                        case R.id.boost_unlock_close:
                            baseDialog.dismiss();
                            if (callback != null) {
                                callback.onAction();
                            }
                            break;
                        default:
                            break;
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        ImageView ivAvatar = (ImageView) dialog.getHolderView().findViewById(R.id.boost_avatar);
        // Shows the current user's head image URL, cropped to a circle.
        ImageLoaderHelper.displayCircleOptional(context, ImageUrls.getHeadImageUrl(), ivAvatar, 2131231031, false);
        TextView tvTip = (TextView) dialog.getHolderView().findViewById(R.id.boost_unlock_tip);
        // onlineFemaleCount only chooses the plural form; no format arguments are passed, so the
        // count itself is not inserted into the text.
        tvTip.setText(context.getResources().getQuantityString(R.plurals.boost_unlock_tip, onlineFemaleCount));
        dialog.show();
    }

    /**
     * Plays the animation once and dismisses the dialog after all frames have run.
     */
    public static BaseDialog showAnimation(Context context, AnimationDrawable drawable) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(false)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_anim))
                .setDimEnabled(false)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        // With a null drawable, nothing schedules a dismiss and the dialog is not cancelable, so
        // the caller has to dismiss the returned dialog.
        if (drawable != null) {
            ImageView animView = (ImageView) dialog.findView(R.id.dialog_anim_view);
            animView.setImageDrawable(drawable);
            drawable.start();
            // Sums the per-frame durations in milliseconds. For example, frames of 100, 100 and
            // 200 give 400, after which the runnable stops the drawable and closes the dialog.
            // Posting on animView runs the delay through that view's message queue.
            int totalDuration = 0;
            for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
                totalDuration += drawable.getDuration(i);
            }
            animView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawable.stop();
                    dialog.dismiss();
                }
            }, totalDuration);
        }
        dialog.show();
        return dialog;
    }

    public static void showLikeVisitorTip(Context context, boolean isLike, @Nullable final ActionCallback callback) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_liker_visitor_tip))
                .setMargin(AppHelper.convertDpToPx(context, 35), 0, AppHelper.convertDpToPx(context, 35), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    switch (view.getId()) {
                        // This case has no break and falls through to the close case, so after the
                        // callback runs the dialog is dismissed as well.
                        case R.id.like_visitor_button:
                            if (callback != null) {
                                callback.onAction();
                            }
                        case R.id.like_visitor_close:
                            baseDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        ImageView ivTop = (ImageView) dialog.getHolderView().findViewById(R.id.like_visitor_top);
        // isLike chooses the header image, the title and the button label together.
        ivTop.setImageResource(isLike ? 2131231270 : 2131231287);
        // The title's count comes from the shared profile manager's badge: new likes when isLike
        // is true, new visitors otherwise.
        Badge badge = UserProfileManager.getInstance().getBadge();
        TextView tvTitle = (TextView) dialog.getHolderView().findViewById(R.id.like_visitor_title);
        tvTitle.setText(isLike ? context.getString(R.string.got_likes, badge.getNewLikeMeCount()) : context.getString(R.string.got_visitors, badge.getNewViewedMeCount()));
        TextView tvBtn = (TextView) dialog.getHolderView().findViewById(R.id.like_visitor_button);
        tvBtn.setText(isLike ? R.string.see_likes : R.string.see_visitor);
        dialog.show();
    }

    /**
     * Any click the panel delivers closes the dialog. Both the icon and the message are resource
     * ids.
     */
    public static BaseDialog showIconTip(Context context, @DrawableRes int resId, @StringRes int message) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_icon_tip))
                .setMargin(AppHelper.convertDpToPx(context, 30), 0, AppHelper.convertDpToPx(context, 30), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> baseDialog.dismiss())
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        ((ImageView) dialog.getHolderView().findViewById(R.id.dialog_mark_icon)).setImageResource(resId);
        ((TextView) dialog.getHolderView().findViewById(R.id.dialog_mark_text)).setText(message);
        dialog.show();
        return dialog;
    }

    /**
     * No click handler is set, so closing is left to cancellation or to the caller through the
     * returned dialog. Its margins of 30 are passed as given, not converted from dp as the other
     * dialogs here do.
     */
    public static BaseDialog showCountdown(Context context, int leftCount) {
        BaseDialog dialog = new BaseDialog.BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_countdown))
                .setGravity(BaseDialog.DialogGravity.TOP)
                .setMargin(30, 30, 30, 0)
                .setInAnimation(R.anim.slide_in_top)
                .setOutAnimation(R.anim.slide_out_top)
                .create();
        TextView countDown = (TextView) dialog.getHolderView().findViewById(R.id.quick_match_like_countdown);
        countDown.setText(context.getResources().getString(R.string.num_likes_left, leftCount));
        dialog.show();
        return dialog;
    }

    /**
     * Same panel and behaviour as showMatchSuccess, but the head image, id and nickname are read
     * from a User instead of a UserInfo.
     */
    public static BaseDialog showMatchSuccessUser(Context context, final User user, @Nullable final ActionListener listener) {
        BaseDialog dialog = new BaseDialog
                .BaseDialogBuilder(context)
                .setCancelable(true)
                .setContentHolder(new PanelLayoutHolder(R.layout.d_match_suc))
                .setMargin(AppHelper.convertDpToPx(context, 25), 0, AppHelper.convertDpToPx(context, 25), 0)
                .setGravity(BaseDialog.DialogGravity.CENTER)
                .setOnClickListener((baseDialog, view) -> {
                    baseDialog.dismiss();
                    if (listener != null) {
                        listener.onAction(view.getId(), null);
                    }
                })
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .create();
        final ImageView userImage = (ImageView) dialog.getHolderView().findViewById(R.id.quickmatch_success_user_image);
        ImageLoaderHelper.displayFaded(context, ImageUrls.buildImageUrl(user.getHeadImage(), 1, user.getId(), true), userImage, 1, 2131231031, false);

        TextView tip = (TextView) dialog.getHolderView().findViewById(R.id.quickmatch_success_tip);
        tip.setText(context.getResources().getString(R.string.you_and_he_like_each_other, user.getNickname()));
        dialog.show();
        return dialog;
    }
}

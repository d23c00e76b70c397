/*
 * Shows the signed-in user's account page: avatar, nickname, an age, gender and location line, VIP
 * and verification markers and an unread-notification badge, with each row opening another screen.
 * Every value is read fresh from the UserProfileManager singleton rather than kept in the
 * fragment. bindViews runs from onCreateView and must come first, because all refresh methods
 * write to the view fields it fills. onResume then refreshes the badge, verification and profile,
 * screens opened for a result refresh their own part on return, and VIP changes also arrive as
 * EventBus Shell events while the view exists.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.Shell;
import com.altavel.dating.bbw.wink.presentation.view.dialog.LoadingDialog;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.BlockListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.FeedbackListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HtmlActivity;
import com.altavel.dating.bbw.wink.presentation.activity.NotificationListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.SettingActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserBlogListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.UserInfoEditActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VerifyActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.RoundImageView;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.image.ImageUrls;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
/**
 * Taps from every clickable row land in onClick, which tells them apart by view id.
 */
public class AccountFragment2 extends ToolbarFragment implements View.OnClickListener {
    private RoundImageView avatar;
    private RelativeLayout avatarFrame;
    private View vipIcon;
    private ImageView verifyIcon;
    private TextView nickname;
    private TextView shortProfile;

    private TextView verifyState;
    private View verifyArrow;
    private View upgradeFrame;
    private View userInfoView;
    private View faqFrame;
    private View blockFrame;

    /**
     * Badge text for unread notifications; hidden when the count is zero.
     */
    private TextView notificationIndicator;

    /**
     * Shows a loading dialog that the user can cancel with back or by tapping outside; onClick
     * uses it when a verification is already pending.
     */
    private void toggleDialog() {
        Dialog dialog = new LoadingDialog(getActivity());
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        }
    }


    @Override
    protected boolean hasToolbar() {
        return false;
    }

    /**
     * Joins age, gender name and location with ", ". For age 30 and a non-empty location the
     * result reads "30, <gender name>, <location>". The location and its separator are dropped
     * when AppHelper reports the location empty.
     */
    private String describeUser(UserInfo info) {
        StringBuffer sb = new StringBuffer();
        sb.append(ProfileHelper.calculateAge(info.getBirthday()));
        sb.append(", ").append(ProfileHelper.genderName(info.getGender()));
        String loc = ProfileHelper.getFullLocation(info);
        if (!AppHelper.isEmptyValue(loc)) {
            sb.append(", ").append(loc);
        }
        return sb.toString();
    }

    private void bindViews(View view) {
        // The user is read once here to set the VIP icon, verify icon and nickname at bind time;
        // the avatar and profile line wait for refreshUserInfo in onResume.
        UserInfo info = UserProfileManager.getInstance().getUserInfo();
        avatar = view.findViewById(R.id.account_top_avatar);
        avatarFrame = view.findViewById(R.id.account_top_avatar_frame);
        shortProfile = view.findViewById(R.id.account_top_short_profile);
        vipIcon = view.findViewById(R.id.account_vip_icon);
        vipIcon.setVisibility(info.isVip() ? View.VISIBLE : View.GONE);
        verifyIcon = view.findViewById(R.id.verify_icon);
        if (info.isVerified()) {
            verifyIcon.setImageResource(R.mipmap.verified);
        } else {
            verifyIcon.setImageResource(R.mipmap.verify_icon);
        }
        nickname = view.findViewById(R.id.account_top_nick);
        nickname.setText(info.getNickname());
        notificationIndicator = view.findViewById(R.id.account_notification_indicator);
        verifyState = view.findViewById(R.id.account_verify_state);
        verifyArrow = view.findViewById(R.id.account_verify_arrow);
        upgradeFrame = view.findViewById(R.id.account_upgrade_frame);
        userInfoView = view.findViewById(R.id.user_info);
        faqFrame = view.findViewById(R.id.account_faq_frame);
        blockFrame = view.findViewById(R.id.block_frame);
        userInfoView.setOnClickListener(this);
        blockFrame.setOnClickListener(this);
        faqFrame.setOnClickListener(this);
        // Must come after upgradeFrame, vipIcon and avatarFrame are looked up, as it writes to all
        // three.
        refreshVipState();
        view.findViewById(R.id.account_buy_vip).setOnClickListener(this);
        view.findViewById(R.id.account_notification_frame).setOnClickListener(this);
        view.findViewById(R.id.account_feedback_frame).setOnClickListener(this);
        view.findViewById(R.id.account_verify_frame).setOnClickListener(this);
        view.findViewById(R.id.account_my_moments_frame).setOnClickListener(this);
        view.findViewById(R.id.account_setting_frame).setOnClickListener(this);
        view.findViewById(R.id.account_top_edit_profile_link).setOnClickListener(this);
    }

    /**
     * One isVip flag drives three views. A VIP user has the upgrade offer hidden, the VIP icon
     * shown and the head_kuang avatar frame. A non-VIP user gets the reverse, with white_kuang.
     */
    private void refreshVipState() {
        Log.i("AccountF", "VIP: " + UserProfileManager.getInstance().getUserInfo().isVip());
        upgradeFrame.setVisibility(UserProfileManager.getInstance().getUserInfo().isVip() ? View.GONE : View.VISIBLE);
        vipIcon.setVisibility(UserProfileManager.getInstance().getUserInfo().isVip() ? View.VISIBLE : View.GONE);
        avatarFrame.setBackgroundResource(UserProfileManager.getInstance().getUserInfo().isVip() ?
                R.drawable.head_kuang : R.drawable.white_kuang);
    }

    /**
     * Reloads the avatar, nickname and age/gender/location line; called from onResume and after
     * the profile editor returns OK.
     */
    private void refreshUserInfo() {
        UserInfo info = UserProfileManager.getInstance().getUserInfo();
        // Type 1 makes ImageUrls build a head-image URL under the user's id; a full http, https or
        // file URL stored as the head image is used as is.
        loadAvatar(ImageUrls.getImageUrl(info.getHeadImage(), 1, info.getId()));
        nickname.setText(info.getNickname());
        shortProfile.setText(describeUser(info));
    }

    private void loadAvatar(String url) {
        // default_head stays in place while loading, for an empty URL and on failure; caching
        // stays on.
        ImageLoaderHelper.displayPlain(getActivity(), url, avatar, R.drawable.default_head, false);
    }

    /**
     * Sets the verify icon from isVerified and the status label from getVerifyStatus, which are
     * read separately.
     */
    private void refreshVerifyState() {
        UserInfo info = UserProfileManager.getInstance().getUserInfo();
        if (info.isVerified()) {
            verifyIcon.setImageResource(R.mipmap.verified);
        } else {
            verifyIcon.setImageResource(R.mipmap.verify_icon);
        }
        // Status 0 and 1 show the not-verified text, 2 shows pending and 3 shows verify-again.
        // Status 4 clears the text and keeps the previous colour, and any other value leaves the
        // label unchanged.
        switch (info.getVerifyStatus()) {
            case 1:
            case 0:
                verifyState.setText(R.string.verification_no);
                verifyState.setTextColor(getResources().getColor(R.color.ccd9d));
                break;
            case 3:
                verifyState.setText(R.string.verify_again);
                verifyState.setTextColor(getResources().getColor(R.color.f244));
                break;
            case 2:
                verifyState.setText(R.string.pending);
                verifyState.setTextColor(getResources().getColor(R.color.f9aa));
                break;
            case 4:
                verifyState.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed returns refresh nothing here; the request codes match the launches
        // in onClick.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2004:
                    refreshUserInfo();
                    break;
                case 2005:
                    refreshNotificationCount();
                    break;
                case 2006:
                    // VIP state is not part of onResume, so after the VIP screen it is refreshed
                    // here or by an EventBus event.
                    refreshVipState();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch casts getActivity() to BaseActivity, so the fragment must be hosted by one.
        switch (v.getId()) {
            case R.id.account_buy_vip:
                // Logs the tap to analytics before opening the VIP screen with request code 2006.
                AnalyticsLogger.logEvent("my_center_vip", new Bundle());
                ((BaseActivity) getActivity()).launchIntentForResult(new Intent(getActivity(), VipActivity.class), 2006, 1);
                break;
            case R.id.block_frame:
                ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), BlockListActivity.class, 1);
                break;
            case R.id.account_my_moments_frame:
                Intent intent = new Intent(getActivity(), UserBlogListActivity.class);
                // The moments list is opened for the current user's own id, passed under "uid".
                intent.putExtra("uid", UserProfileManager.getInstance().getUserInfo().getId());
                ((BaseActivity) getActivity()).launchIntentWithTransition(intent, 1);
                break;
            case R.id.account_notification_frame:
                ((BaseActivity) getActivity()).launchIntentForResult(new Intent(getActivity(), NotificationListActivity.class), 2005, 1);
                break;
            case R.id.user_info:
                AppHelper.openUserInfoPanel((BaseActivity) getActivity(), UserProfileManager.getInstance().getUserInfo(), 0);
                break;
            case R.id.account_faq_frame:
                Intent intent2 = new Intent(getActivity(), HtmlActivity.class);
                intent2.putExtra("url", "http://www.sample-site.example/faq.html");
                // The title is passed as a string resource id (an int), not as text.
                intent2.putExtra("title", R.string.faq);
                ((BaseActivity) getActivity()).launchIntent(intent2);
                break;
            case R.id.account_verify_frame:
                // The status decides the action: 2 shows the loading dialog, 4 shows a toast, and
                // any other value opens VerifyActivity.
                final UserInfo info = UserProfileManager.getInstance().getUserInfo();

                if (info.getVerifyStatus() == 2) {
                    toggleDialog();
                }

                if (info.getVerifyStatus() != 2 && info.getVerifyStatus() != 4) {
                    ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), VerifyActivity.class, 1);
                }
                if (info.getVerifyStatus() == 4) {
                    ToastUtils.show("success");
                }
                break;
            case R.id.account_feedback_frame:
                ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), FeedbackListActivity.class, 1);
                break;
            case R.id.account_setting_frame:
                ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), SettingActivity.class, 1);
                break;
            case R.id.account_top_edit_profile_link:
                ((BaseActivity) getActivity()).launchIntentForResult(new Intent(getActivity(), UserInfoEditActivity.class), 2004, 1);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        View view = inflater.inflate(R.layout.f_account, container, false);
        // The isRegistered check avoids registering again when the view is re-created, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering together with the view keeps Shell events from reaching onVipStatusChange
        // once the views are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the page, including after cancelled results that
        // onActivityResult ignores.
        refreshNotificationCount();
        refreshVerifyState();
        refreshUserInfo();
    }

    /**
     * Delivered on the main thread because refreshVipState touches views. The Shell payload is not
     * read, so any posted Shell triggers a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChange(Shell event) {
        refreshVipState();
    }

    /**
     * Public and called from onActivityResult and onResume; it needs bindViews to have run so
     * notificationIndicator is set.
     */
    @SuppressLint("SetTextI18n")
    public void refreshNotificationCount() {
        int count = UserProfileManager.getInstance().getBadge().getNewNotificationCount();
        notificationIndicator.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count > 0) {
            String number;
            // Counts above 99 are capped in the text: 5 shows "5", 99 shows "99" and 150 shows
            // "99+".
            if (count > 99) {
                number = "99+";
            } else {
                number = ((Integer) count).toString();
            }
            notificationIndicator.setText(number);
        }
    }
}

/*
 * Shows a user's profile page, either the signed-in user's own cached profile or another user's
 * profile fetched from the "base/intro" endpoint by the "uid" extra. onCreate reads the intent
 * extras, initViews binds the views, and bindUserInfo fills them from the shared userInfo,
 * flirtEnabled, isProcessed and distance fields, which must be set before it runs. The name line,
 * the gender, location and distance line, the about-me text, the basic-info list, the hobby
 * labels, the kiss button and either a photo pager or a single avatar are all filled from those
 * fields. Scrolling fades the floating close and more buttons into a compact toolbar. Clicks open
 * chat, send a flirt, offer block or report, or open the VIP or verify pages.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ContactUpdateTask;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.KeyValue;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.CircleIndicator;
import com.altavel.dating.bbw.wink.presentation.view.SimpleViewPager;
import com.altavel.dating.bbw.wink.presentation.view.WrappedLabelLayout;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.WindowUtil;
public class UserPanelOldActivity extends BaseActivity implements View.OnClickListener {
    /**
     * flirtEnabled decides whether the kiss button shows. It starts true, is overwritten by the
     * server's "flirt_enable", and is set false for the user's own profile or after a successful
     * flirt. When updateContact (from the intent) is true, the loaded profile is also handed to
     * ContactUpdateTask.
     */
    private boolean
            flirtEnabled = true,
            updateContact = false;
    /**
     * This comes from the server's "is_processed" flag and defaults to true, so the own-profile
     * path always shows photos. When it is false, loadPhotos shows the pending view instead.
     */
    private boolean isProcessed = true;
    private String
            nickname,
            userId,
            headImageUrl;
    /**
     * This is read from the top level of the "base/intro" response, not from the user object, and
     * defaults to 0.
     */
    private double distance;
    private UserInfo userInfo;
    private View
            toolbarView,
            closeButton,
            moreButton,
            viewAllButton,
            chatButton,
            kissButton,
            likeButton,
            hobbyView,
            actionView;
    private WrappedLabelLayout hobbyGrid;
    private TextView
            nicknameView,
            heightLocationView,
            aboutMeView;
    private ImageView
            avatarView,
            verifyIcon,
            vipIcon;
    private View avatarPendingView;
    private SimpleViewPager albumPager;
    private CircleIndicator albumIndicator;
    /**
     * loadPhotos appends to photoUrls and builds one inflated page per URL into photoViews, in the
     * same order; PhotoPagerAdapter pages over photoViews.
     */
    private List<String> photoUrls = new ArrayList<>();
    private List<View> photoViews = new ArrayList<>();
    /**
     * bindUserInfo replaces this list, and BasicInfoAdapter reads the field each time it binds, so
     * it always sees the latest list.
     */
    private List<KeyValue> basicInfoItems = new ArrayList<>();
    private RecyclerView basicInfoGrid;
    private PhotoPagerAdapter photoAdapter;

    /**
     * Plays the kiss animation at once, before the server answers, then posts "link/flirt" with
     * the target id under "to". Only a success response hides the kiss button.
     */
    private void sendFlirt() {
        RequestParams params = new RequestParams();
        params.put("to", userId);
        Dialogs.showAnimation(this, (AnimationDrawable) getResources().getDrawable(R.drawable.kiss_anim));
        ApiClient.getInstance().postWithoutContext("link/flirt", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject obj) {
                flirtEnabled = false;
                updateKissButton();
            }

            @Override
            public void onError(JSONObject obj) {

            }
        });
    }

    /**
     * Builds "nickname, age", such as "Anna, 29", with the age computed from the birthday. It
     * returns an empty string until userInfo is set.
     */
    private String buildNicknameLine() {
        StringBuffer ret = new StringBuffer();
        if (!AppHelper.isEmptyValue(userInfo)) {
            ret.append(userInfo.getNickname());
            ret.append(", ");
            ret.append(ProfileHelper.calculateAge(userInfo.getBirthday()));
        }

        return ret.toString();
    }

    /**
     * Joins the gender name, the full location and the formatted distance. A separator is added
     * only when the buffer already has text, so a missing gender or location leaves no leading " /
     * " or divider. With all three present the result reads "<gender> / <location> <divider>
     * <miles away text>".
     */
    private String buildDetailLine() {
        StringBuilder buffer = new StringBuilder();
        if (!AppHelper.isEmptyValue(userInfo)) {
            buffer.append(ProfileHelper.genderName(userInfo.getGender()));
            String country = ProfileHelper.getFullLocation(userInfo);
            if (!AppHelper.isEmptyValue(country)) {
                if (buffer.length() > 0) {
                    buffer.append(" / ");
                }
                buffer.append(country);
            }
            String milesUnit = AppHelper.formatDistance(distance);
            if (!AppHelper.isEmptyValue(milesUnit)) {
                if (buffer.length() > 0) {
                    buffer.append(" ");
                    buffer.append(getString(R.string.divider));
                    buffer.append(" ");
                }
                buffer.append(getString(R.string.miles_away, milesUnit));
            }
        }

        return buffer.toString();
    }

    /**
     * View.setOnScrollChangeListener exists only from API 23, so initViews calls this only behind
     * an SDK check. On older devices the toolbar never fades in.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setupScrollListener() {
        ((ScrollView) findViewById(R.id.user_details_content_view)).setOnScrollChangeListener(this::onScrollChanged);
    }

    /**
     * Must run after setContentView. Until data arrives, the toolbar title and the nickname view
     * show the nickname from the intent. The chat and kiss listeners are attached later, in
     * bindUserInfo and updateKissButton, so those buttons do nothing before the profile is bound.
     * The more buttons are hidden on the user's own profile.
     */
    private void initViews() {
        chatButton = findViewById(R.id.user_details_chat_btn);
        kissButton = findViewById(R.id.user_details_kiss_btn);
        closeButton = findViewById(R.id.user_details_close);
        closeButton.setOnClickListener(this);
        moreButton = findViewById(R.id.user_details_more);
        viewAllButton = findViewById(R.id.view_all);
        moreButton.setVisibility(AppHelper.isCurrentUser(userId) ? View.GONE : View.VISIBLE);
        moreButton.setOnClickListener(this);
        viewAllButton.setOnClickListener(this);
        toolbarView = findViewById(R.id.user_details_toolbar);
        avatarView = findViewById(R.id.user_details_avatar);
        avatarPendingView = findViewById(R.id.user_details_avatar_pending);
        albumPager = findViewById(R.id.user_details_album);
        albumPager.setViewPagerScrollerDuraTion(500);
        albumIndicator = findViewById(R.id.user_details_album_indicator);
        nicknameView = findViewById(R.id.user_details_nickname);
        vipIcon = findViewById(R.id.user_details_vip_icon);
        vipIcon.setOnClickListener(this);
        verifyIcon = findViewById(R.id.user_details_verify_icon);
        verifyIcon.setOnClickListener(this);
        heightLocationView = findViewById(R.id.user_details_height_location);
        aboutMeView = findViewById(R.id.user_details_about_me);
        basicInfoGrid = findViewById(R.id.user_details_basic_info_grid);
        photoAdapter = new PhotoPagerAdapter();
        hobbyView = findViewById(R.id.user_details_hobby);
        hobbyGrid = findViewById(R.id.user_details_hobby_grid);
        actionView = findViewById(R.id.user_details_action_fr);
        likeButton = findViewById(R.id.user_details_like_btn);
        likeButton.setOnClickListener(this);
        findViewById(R.id.user_details_toolbar_close).setOnClickListener(this);
        ((TextView) findViewById(R.id.user_details_toolbar_title)).setText(nickname);
        View more = findViewById(R.id.user_details_toolbar_more);
        more.setVisibility(AppHelper.isCurrentUser(userId) ? View.GONE : View.VISIBLE);
        more.setOnClickListener(this);
        if (!AppHelper.isEmptyValue(nickname)) {
            nicknameView.setText(nickname);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setupScrollListener();
        }
    }

    /**
     * ratio runs from 1 at the top down to 0 once the scroll reaches 420dp, and it is clamped at
     * 0. For example, a scroll of 336dp gives ratio 0.2. The close and more buttons then get alpha
     * 0.2/0.3, about 0.67, and the toolbar shows with alpha 1 - 0.2/0.25 = 0.2. Between 0.25 and
     * 0.3 the buttons fade but the toolbar keeps whatever visibility and alpha it had from the
     * previous call. At 0.3 and above the buttons are fully opaque and the toolbar is hidden.
     */
    private void onScrollChanged(View vs, int x, int y, int lx, int ly) {
        float ratio = 1 - (float) y / AppHelper.convertDpToPx(this, 420);
        ratio = Math.max(0, ratio);
        if (ratio < 0.3f) {
            closeButton.setAlpha(ratio / 0.3f);
            moreButton.setAlpha(ratio / 0.3f);
            if (ratio < 0.25f) {
                toolbarView.setVisibility(View.VISIBLE);
                toolbarView.setAlpha(1 - (ratio) / 0.25f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The status bar is set light while the compact toolbar shows and set back
                    // when it hides.
                    WindowUtil.setStatusBarLight(this, true);
                }

            }

        } else {
            closeButton.setAlpha(1f);
            moreButton.setAlpha(1f);
            toolbarView.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowUtil.setStatusBarLight(this, false);
            }
        }
    }

    private void onReportOptionClicked(BaseDialog dialog, View v) {
        // The dialog is dismissed first for any click. Views other than block and report only
        // close it.
        dialog.dismiss();
        switch (v.getId()) {
            case R.id.report_options_block:
                AppHelper.blockUser(this, userId, nickname);
                break;

            case R.id.report_options_report:
                AppHelper.openReport(this, userId);
                break;
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        this.onBackPressed();
    }

    /**
     * Fetches the profile with a GET on "base/intro", passing the user id as "check_user_id". On
     * success it fills userInfo and the flags, binds the views, and only then, if updateContact is
     * set, runs ContactUpdateTask on the filled userInfo.
     */
    private void loadUserDetails() {
        RequestParams params = new RequestParams();
        params.put("check_user_id", userId);
        ApiClient.getInstance().request(this, 0, 0, "base/intro", "GET", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                JSONObject userJo = response.optJSONObject("user");
                if (userJo != null) {
                    userInfo = new UserInfo();
                    ProfileHelper.populateFromJson(userInfo, userJo);
                    // A missing "flirt_enable" or "is_processed" defaults to 1 and so counts as
                    // true; only a value of 0 or less turns the flag off.
                    flirtEnabled = userJo.optInt("flirt_enable", 1) > 0;
                    isProcessed = userJo.optInt("is_processed", 1) > 0;
                    distance = response.optDouble("distance", 0);
                    bindUserInfo();
                    if (updateContact) {
                        new ContactUpdateTask().execute(userInfo);
                    }
                } else {
                    // A response without a "user" object reports the error and closes the screen.
                    showErrorResponse("UserDetail", "Load user details failed", response);
                    finishActivity();
                }
            }


            @Override
            public void onError(JSONObject response) {
                // Error code 111 shows the blocked_by message with the nickname from the intent,
                // and OK goes back. Any other code, a null response or a response without
                // "error_code" shows the user-deleted dialog instead.
                if (response != null && response.has("error_code")) {
                    int errorCode = response.optInt("error_code");
                    if (111 == errorCode) {
                        Dialogs.showOkDialog(UserPanelOldActivity.this,
                                UserPanelOldActivity.this.getResources()
                                        .getString(R.string.blocked_by, UserPanelOldActivity.this.nickname),
                                (dialog, which) -> {
                                    onDialogConfirmed(dialog, which);
                                });
                    } else {
                        showUserDeleted();
                    }
                } else
                    showUserDeleted();

            }

            private void onDialogConfirmed(DialogInterface dialogInterface, int i) {
                UserPanelOldActivity.this.onBackPressed();
            }
        });
    }


    /**
     * The click listener is attached only when the button is shown, so a hidden kiss button never
     * has a listener set by this code.
     */
    private void updateKissButton() {
        if (!flirtEnabled) {
            kissButton.setVisibility(View.GONE);
        } else {
            kissButton.setVisibility(View.VISIBLE);
            kissButton.setOnClickListener(this);
        }
    }

    /**
     * Chooses one of three displays. An unprocessed profile shows only the pending view and loads
     * no images. A profile with public photos gets a pager whose first page is the head image,
     * followed by each public photo. Otherwise a single avatar is loaded from the "headimg" intent
     * extra rather than from userInfo.
     */
    private void loadPhotos() {
        if (!isProcessed) {
            //未通过审核
            avatarPendingView.setVisibility(View.VISIBLE);
        } else if (!AppHelper.isEmptyValue(userInfo.getPublicPhotoList())) {
            //展示画廊
            photoUrls.add(userInfo.getHeadImage());
            for (String s : userInfo.getPublicPhotoList()) {
                photoUrls.add(s);
            }

            for (String s : photoUrls) {
                // The page is inflated without a parent, so the layout parameters on the root of
                // l_image_pager are not applied.
                View view = LayoutInflater.from(this).inflate(R.layout.l_image_pager, null);
                ImageView photoImageView = view.findViewById(R.id.pf_image);
                ImageLoaderHelper.displayFaded(this, ImageUrls.getImageUrl(s, 1, userId), photoImageView, 0, R.drawable.empty_img, false);
                photoViews.add(view);
            }
            // The gallery branch always holds at least two pages, the head image plus a non-empty
            // public list, so the limit is at least 1. With 3 pages the limit is 2, which keeps
            // every page instantiated.
            albumPager.setOffscreenPageLimit(photoViews.size() - 1);
            albumPager.setAdapter(photoAdapter);
            albumIndicator.setViewPager(albumPager);
            albumPager.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the avatar's layout space while the pager covers
            // it.
            avatarView.setVisibility(View.INVISIBLE);
        } else {
            //展示头像
            ImageLoaderHelper.displayPlain(this, ImageUrls.getImageUrl(headImageUrl, 1, userId), avatarView, R.drawable.men_icon, false);
        }


    }

    private void showReportOptions() {
        // The report options sheet sends each click to onReportOptionClicked.
        BottomDialogBuilder.create(this, R.layout.p_report_options, (dialog, v) -> onReportOptionClicked(dialog, v), true).show();
    }

    private void showUserDeleted() {
        // Used when the uid extra is empty or "0" and for load errors other than a block.
        // Confirming goes back.
        Dialogs.showOkDialog(this, getString(R.string.user_is_deleted), (dialog, which) -> onDeleteConfirmed(dialog, which));
    }

    private void bindUserInfo() {
        // The early return lets callers run this before userInfo is loaded without touching any
        // view.
        if (AppHelper.isEmptyValue(userInfo)) {
            return;
        }

        // name
        nicknameView.setText(buildNicknameLine());
        // vip
        vipIcon.setVisibility(userInfo.isVip() ? View.VISIBLE : View.GONE);
        // verify
        verifyIcon.setVisibility(userInfo.isVerified() ? View.VISIBLE : View.GONE);
        // gender, location & distance
        heightLocationView.setText(buildDetailLine());

        // about me
        if (!AppHelper.isEmptyValue(userInfo.getAboutMe())) {
            // The about-me frame is shown only when there is text; otherwise it keeps its layout
            // visibility.
            findViewById(R.id.user_details_about_me_fr).setVisibility(View.VISIBLE);
            aboutMeView.setText(userInfo.getAboutMe());
        }

        // basic info
        basicInfoGrid.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        basicInfoItems = ProfileHelper.buildProfileDetails(this, userInfo);
        BasicInfoAdapter adapter = new BasicInfoAdapter();
        basicInfoGrid.setAdapter(adapter);
        // The label also heads the hobby section, so it shows when either the basic-info list is
        // non-empty or the hobby value is non-zero.
        if (basicInfoItems.size() != 0 || userInfo.getHobby() != 0) {
            findViewById(R.id.user_details_basic_info_label).setVisibility(View.VISIBLE);
        }

        // hobby
        hobbyView.setVisibility(userInfo.getHobby() > 0 ? View.VISIBLE : View.GONE);
        // Hobby labels are built only for a positive hobby value, matching the visibility set on
        // the line above.
        if (userInfo.getHobby() > 0) {
            hobbyGrid.setStaticLabels(ProfileHelper.getHobbyNames(userInfo.getHobby()));
        }

        // kiss
        updateKissButton();

        // photos
        loadPhotos();

        // chat button
        chatButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition preset is applied after super.onBackPressed, which has already started
        // finishing the activity.
        applyTransitionPreset(3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_details_chat_btn:
                // Reaches here only after bindUserInfo has set the listener, so userInfo is set.
                ChatIqHelper.openChat(this, new User(userId, userInfo.getNickname(), userInfo.getHeadImage(), userInfo.getGender()));
                break;
            case R.id.user_details_close:
            case R.id.user_details_toolbar_close:
                this.onBackPressed();
                break;

            case R.id.user_details_kiss_btn:
                sendFlirt();
                break;

            case R.id.user_details_more:
            case R.id.user_details_toolbar_more:
                // The more buttons are hidden for the own profile, and this check repeats that
                // rule so the report sheet never opens for it.
                if (!AppHelper.isCurrentUser(userId)) {
                    showReportOptions();
                }
                break;
            case R.id.user_details_vip_icon:
                AppHelper.openVipPage(this);
                break;
            case R.id.user_details_verify_icon:
                AppHelper.openVerifyPage(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent extras are read before super.onCreate, so all four fields are set before any
        // base class setup runs.
        Intent intent = getIntent();
        userId = intent.getStringExtra("uid");
        nickname = intent.getStringExtra("nickname");
        headImageUrl = intent.getStringExtra("headimg");
        updateContact = intent.getBooleanExtra("updateContact", false);
        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.a_user_info_old);
        // A missing or "0" uid skips initViews entirely, so only the deleted-user dialog is shown.
        if (AppHelper.isEmptyValue(userId) || "0".equals(userId)) {
            showUserDeleted();
        } else {
            initViews();
            if (AppHelper.isCurrentUser(userId)) {
                // The own profile comes from the cached UserProfileManager copy and is bound at
                // once, with no network request and no ContactUpdateTask.
                userInfo = UserProfileManager.getInstance().getUserInfo();
                //不显示喜欢按钮
                actionView.setVisibility(View.GONE);
                //不可以发送flirt
                flirtEnabled = false;
                bindUserInfo();
            } else {
                loadUserDetails();
            }
        }
    }

    private static class BasicInfoViewHolder extends RecyclerView.ViewHolder {
        public BasicInfoViewHolder(View view) {
            super(view);
            // Each item view carries its holder as a tag.
            view.setTag(this);
        }
    }

    /**
     * Displays basicInfoItems as name and value rows. Each value is cast to String, so every
     * KeyValue in this list must hold a String value.
     */
    private class BasicInfoAdapter extends RecyclerView.Adapter<BasicInfoViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull BasicInfoViewHolder basicInfoViewHolder, int i) {
            KeyValue infoData = basicInfoItems.get(i);
            ((TextView) basicInfoViewHolder.itemView.findViewById(R.id.basic_info_grid_item_name)).setText(infoData.name);
            ((TextView) basicInfoViewHolder.itemView.findViewById(R.id.basic_info_grid_item_value)).setText((String) infoData.value);
        }

        @NonNull
        @Override
        public BasicInfoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(UserPanelOldActivity.this).inflate(R.layout.l_basic_info_item, null);
            BasicInfoViewHolder viewHolder = new BasicInfoViewHolder(view);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return basicInfoItems.size();
        }
    }

    /**
     * Pages over views that loadPhotos has already built. instantiateItem adds the stored view to
     * the container and returns it as the page key, destroyItem removes that same view, and
     * isViewFromObject compares by identity. The views are reused rather than rebuilt when pages
     * come back.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(photoViews.get(position));
        }

        @Override
        public int getCount() {
            return photoViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Add the page's View to the ViewPager
            View view = photoViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View visibilityAwareImageView, @NonNull Object o) {
            return visibilityAwareImageView == o;
        }
    }
}

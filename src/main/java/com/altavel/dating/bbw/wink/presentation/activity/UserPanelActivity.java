/*
 * Shows one user's profile panel. onCreate reads the target id and display hints from the
 * launching Intent, then either binds the signed-in user's cached profile in edit mode or fetches
 * another user's profile from "base/intro" and binds it in the callback. bindUserInfo fills the
 * text fields, online status, labels and kiss button, and then calls bindAlbum to build the
 * public-photo pager. A horizontal RecyclerView of private photos blurs or reveals each cell and
 * picks its tap action from userInfo's request status. Like, flirt, album-request and add-friend
 * actions post through ApiClient and collapse their buttons on success, while EventBus Unset
 * events and the drag layout's swipe-close callback feed back into the same flow.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.PictureSelect.ui.QDragRelativeLayout;
import com.altavel.dating.bbw.wink.PictureSelect.ui.LoadCallback;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.adapter.BaseListAdapter;
import com.altavel.dating.bbw.wink.adapter.ViewHolder;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ContactUpdateTask;
import com.altavel.dating.bbw.wink.dialog.AlbumDialog;
import com.altavel.dating.bbw.wink.dialog.UserBlockDialog;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.KeyValue;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.data.TextHolder;
import com.altavel.dating.bbw.wink.data.Unset;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.BlurTransformation;
import com.altavel.dating.bbw.wink.presentation.view.LabelLayout;
import com.altavel.dating.bbw.wink.presentation.view.RoundCornerImageView;
import com.altavel.dating.bbw.wink.presentation.view.SimpleViewPager;
import com.altavel.dating.bbw.wink.presentation.view.ViewSizeAnimation;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.longCircleIndicator;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.tool.WindowUtil;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
import com.altavel.dating.bbw.wink.tool.ErrorUtils;
public class UserPanelActivity extends BaseActivity implements View.OnClickListener, LoadCallback {
    /**
     * Null until a profile is bound: taken from UserProfileManager for the current user, otherwise
     * created in loadUserDetails' success callback. Click handlers and adapter bindings
     * dereference it without checks.
     */
    private UserInfo userInfo;

    private String userId;
    /**
     * From the "type" extra, default 0. With 1, the like button can show (when not already liked);
     * with 2, the chat and kiss buttons show a tip toast instead of acting.
     */
    private int userType;
    /**
     * Used only as the fallback avatar in bindAlbum when the profile is processed but has no
     * public photos.
     */
    private String headImage;
    private String nickname;
    /**
     * Read from the "distance" key of the intro response; stays 0.0 for the current user, whose
     * profile skips the server call.
     */
    private double distance;

    /**
     * Decides kiss button visibility in updateKissButton: false for the current user, read from
     * "flirt_enable" for others, and cleared after a successful flirt.
     */
    private boolean flirtEnabled = true;
    /**
     * When true, a ContactUpdateTask runs with the freshly loaded profile.
     */
    private boolean updateContact = false;
    /**
     * Set after a successful like so onBackPressed posts a TextHolder("like") event on the way
     * out.
     */
    private boolean liked = false;
    private boolean closedBySwipe = false;//是否是用户滑动dismiss标志位
    /**
     * From "is_processed" (default 1); false makes bindAlbum show the pending overlay instead of
     * any photos.
     */
    private boolean processed = true;

    private View chatButton, kissButton, closeButton, moreButton, viewAllButton, albumLayout;
    private RecyclerView picRecycler;
    private ImageView avatarImage, vipIcon, verifyIcon;
    private View avatarPendingView, hobbyView;
    private SimpleViewPager albumPager;
    private QDragRelativeLayout dragLayout;
    private LabelLayout labelLayout;
    private longCircleIndicator albumIndicator;
    private TextView nicknameText, ageText, heightLocationText, onlineText,itemText;
    private TextView aboutMeText;

    /**
     * Pages over photoViews, so it only has content after bindAlbum has filled that list.
     */
    private PhotoPagerAdapter photoAdapter;

    /**
     * Public photo names; photoViews holds one inflated page per name, in the same order.
     */
    private List<String> publicPhotos = new ArrayList<String>();
    private List<View> photoViews = new ArrayList<>();

    private ScrollView contentScrollView;

    private View actionLayout;
    private View likeButtonView;

    private View editLayout;
    private View editButtonView;

    /**
     * Replaced in bindUserInfo with the list built by ProfileHelper and handed to labelLayout.
     */
    private List<KeyValue> labels = new ArrayList<KeyValue>();

    // duration in millisecond
    private long onlineWindowMillis = 5 * 60 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms and 5 * 60 * 60 * 1000 = 18,000,000 ms, both within int range
     * before widening to long. A login newer than 30 minutes reads "Just Now", newer than five
     * hours reads "Online".
     */
    private long justNowWindowMillis = 30 * 60 * 1000;

    /**
     * Initial backing list for picAdapter; bindPrivatePhotos later swaps in the profile's own
     * list.
     */
    LinkedList<String> privatePhotoUrls=new LinkedList<>();

    BaseListAdapter<String> picAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before any view work because initViews uses userId to hide the more
        // button and nickname to prefill the name.
        Intent intent = getIntent();
        userId = intent.getStringExtra("uid");
        userType = intent.getIntExtra("type", 0);
        nickname = intent.getStringExtra("nickname");
        headImage = intent.getStringExtra("headimg");
        updateContact = intent.getBooleanExtra("updateContact", false);

        super.onCreate(savedInstanceState);
        WindowUtil.setTransparentStatusBar(this);
        setContentView(R.layout.a_user_info);
        // The guard avoids a second registration, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        dragLayout=findViewById(R.id.drag_layout);
        dragLayout.setOnDragCloseListener(this);

        // On API level 22 and below the window is additionally converted to translucent via
        // makeTranslucent.
        if(Build.VERSION.SDK_INT<=22){
            makeTranslucent(this);
        }
        // An empty or "0" id shows the deleted-user dialog and returns before initViews, so no
        // view fields or adapters are set up; confirming the dialog goes through onBackPressed.
        if (AppHelper.isEmptyValue(userId) || "0".equals(userId)) {
            // the user is deleted, so the id is empty
            showUserDeleted();
            return;
        }
        initViews();
        initPicAdapter();
        // Own profile: the cached UserInfo is used directly, the action bar is swapped for the
        // edit bar and flirting is turned off.
        if (AppHelper.isCurrentUser(userId)) {
            userInfo = UserProfileManager.getInstance().getUserInfo();

            actionLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);

            flirtEnabled = false;

            if (userInfo.getPrivatePhotoList() != null) {

                // "View all" appears only above three private photos (4 shows it, 3 hides it); the
                // album block and strip appear with at least one.
                viewAllButton.setVisibility(userInfo.getPrivatePhotoList().size() > 3 ? View.VISIBLE : View.GONE);
                albumLayout.setVisibility(userInfo.getPrivatePhotoList().size() > 0 ? View.VISIBLE : View.GONE);
                picRecycler.setVisibility(userInfo.getPrivatePhotoList().size() > 0 ? View.VISIBLE : View.GONE);

                bindPrivatePhotos(userInfo.getPrivatePhotoList());


            }

            bindUserInfo();
        } else {
            // Other users load asynchronously; every binding step runs later inside
            // loadUserDetails' callback.
            loadUserDetails();
        }
    }


    /**
     * Both callers pass userInfo's own private photo list, so the adapter and the PicActivity
     * extras read the same data.
     */
    private void bindPrivatePhotos(LinkedList<String> list) {
        picAdapter.setItems(list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
    @Override
    public void refresh(){
        closedBySwipe=true;
        onBackPressed();
    }
    @Override
    public boolean canLoadMore(){
        return contentScrollView.getScrollY() == 0 ? false : true;
    }


    /**
     * Delivered on the main thread; the event payload is ignored and only triggers the album
     * request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReqPhoto(Unset requestPhoto) {
        requestAlbumAccess();
    }

    /**
     * 请求照片访问权限
     */
    private void requestAlbumAccess() {
        // A Friend snapshot is built from userInfo before the request, so the success callback
        // saves and messages with these values.
        final Friend friend=new Friend();
        friend.setId(userInfo.getId());
        friend.setNickname(userInfo.getNickname());
        friend.setHeadImage(userInfo.getHeadImage());
        friend.setVipStatus(userInfo.getVipStatus());
        friend.setVerifyStatus(userInfo.getVerifyStatus());

        RequestParams params = new RequestParams();
        params.put("request_id", userId);
        params.put("action", "req");
        // Posts request_id = userId and action "req". On success reqStatus becomes 1 and
        // notifyDataSetChanged rebinds every cell to the waiting state before the friend is added;
        // on error only a toast appears.
        ApiClient.getInstance().postWithoutContext("album/req", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                UserPanelActivity.this.userInfo.setReqStatus(1);
                picAdapter.notifyDataSetChanged();
                addFriend(friend);
                ToastUtils.show("Request sent");
            }
            @Override
            public void onError(JSONObject response) {
                ToastUtils.show("failed");
            }
        });
    }

    /**
     * Posts friend_id and the current time formatted with DateTimeUtils.dateTimeFormat. optInt
     * returns 0 when "is_limit" is absent, so the friend is saved locally and sent a chat message
     * unless the server explicitly returns 1.
     */
    private static void addFriend(final Friend friend) {
        RequestParams params = new RequestParams();
        params.put("friend_id", friend.getId());
        params.put("date", DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat));
        ApiClient.getInstance().postWithoutContext("base/add_friend", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                if (response.optInt("is_limit") != 1) {
                    BBWinkApp.getChatDatabase().saveFriend(friend);
                    AppHelper.sendChatMessage(friend, "4", 4, new HashMap<>(), 0);
                }
            }

            @Override
            public void onError(JSONObject response) {
                ErrorUtils.showError(response, R.string.network_error);
            }
        });
    }





    /**
     * Needs picRecycler, so it runs after initViews. bindItem shows the full rounded image for the
     * owner or for reqStatus 3; for 0 it shows a blurred thumbnail with a tap prompt, and for 1
     * and 2 a blurred thumbnail with waiting text. Any other status matches no case and leaves the
     * cell's image and overlay as they were.
     */
    public void initPicAdapter() {
        picAdapter = new BaseListAdapter<String>(this, privatePhotoUrls, R.layout.pic_item) {

            @Override
            public void bindItem(ViewHolder holder, final String model, final int position) {
                final ImageView cardView = (RoundCornerImageView) holder.getView(R.id.cardView);
                RelativeLayout blur = (RelativeLayout) holder.getView(R.id.blur);
                TextView tv = (TextView) holder.getView(R.id.tv);
                if (AppHelper.isCurrentUser(userId)) {
                    //查看自己相册

                    ImageLoaderHelper.displayRounded(UserPanelActivity.this, ImageUrls.getImageUrl(model, 1, userInfo.getId()), cardView, AppHelper.convertDpToPx(UserPanelActivity.this, 10), 2131230945, false);
                    blur.setVisibility(View.GONE);
                }else{//查看别人相册
                    switch (userInfo.getReqStatus()){
                        case 0://没有权限,没有发送过请求
                            loadBlurredImage(cardView, ImageUrls.getThumbnailUrl(model, 1, userInfo.getId()), UserPanelActivity.this);
                            blur.setVisibility(View.VISIBLE);
                            // Gender 1 selects the tap_ask_n prompt; every other gender value uses
                            // tap_ask.
                            if(userInfo.getGender()==1){
                                tv.setText(getResources().getString(R.string.tap_ask_n));
                            }else{
                                tv.setText(getResources().getString(R.string.tap_ask));
                            }
                            break;
                        case 1://没有权限,发送了请求未通过
                            loadBlurredImage(cardView,ImageUrls.getThumbnailUrl(model, 1, userInfo.getId()), UserPanelActivity.this);
                            blur.setVisibility(View.VISIBLE);
                            tv.setText(getResources().getString(R.string.waiting));
                            break;
                        case 2://没有权限,发送了请求且被拒绝
                            loadBlurredImage(cardView,ImageUrls.getThumbnailUrl(model, 1, userInfo.getId()), UserPanelActivity.this);
                            blur.setVisibility(View.VISIBLE);
                            tv.setText(getResources().getString(R.string.waiting));
                            break;
                        case 3://有权限
                            ImageLoaderHelper.displayRounded(UserPanelActivity.this, ImageUrls.getImageUrl(model, 1, userInfo.getId()), cardView, AppHelper.convertDpToPx(UserPanelActivity.this, 10), 2131230945, false);
                            blur.setVisibility(View.GONE);
                            break;
                    }
                }

                // Taps open PicActivity at the tapped position with the whole private list for the
                // owner or reqStatus 3; status 0 opens the album dialog, and 1 and 2 do nothing.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //查看自己的相册
                        if(AppHelper.isCurrentUser(userId)){
                            Intent intent = new Intent(UserPanelActivity.this, PicActivity.class);
                            intent.putExtra("photo",userInfo.getPrivatePhotoList().toArray(new String[] {}));
                            intent.putExtra("uid", userId);
                            intent.putExtra("pos", position);
                            launchIntentWithTransition(intent, 1);
                        }else{
                            //查看别人的相册
                            switch (userInfo.getReqStatus()){
                                case 0://没有权限,没有发送过请求
                                    showGenderDialog();
                                    break;
                                case 1://没有权限,发送了请求未通过
                                    break;
                                case 2://没有权限,发送了请求且被拒绝
                                    break;
                                case 3://有权限
                                    Intent intent = new Intent(UserPanelActivity.this, PicActivity.class);
                                    intent.putExtra("photo",userInfo.getPrivatePhotoList().toArray(new String[] {}));
                                    intent.putExtra("uid", userId);
                                    intent.putExtra("pos", position);
                                    launchIntentWithTransition(intent, 1);
                                    break;
                            }
                        }


                    }
                });

            }
        };
        // Horizontal layout so the private photos scroll sideways in one row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picRecycler.setLayoutManager(linearLayoutManager);
        picRecycler.setAdapter(picAdapter);
    }


    /**
     * A "match" value of 1 opens the match dialog, whose buttons route to onMatchAction. Then
     * liked is set, the like button's size animates toward 0 while fading over 600 ms, and the
     * chat button's size animates toward 55 dp plus its current width.
     */
    private void onLikeResponse(JSONObject result) {
        if (result.optInt("match", 0) == 1) {
            Dialogs.showMatchSuccess(UserPanelActivity.this, userInfo, (viewId, data) -> onMatchAction(viewId, data));
        }

        liked = true;
        slideAndFadeOut(likeButtonView.getWidth(), 0, 600, likeButtonView);
        ToastUtils.show(getString(R.string.like_user, userInfo.getNickname()));

        int margin = chatButton.getWidth();
        slideOut(margin, AppHelper.dpToPx(55) + margin, 600, chatButton);
    }

    /**
     * The flirt button sends a flirt and toasts on success; the message button opens a chat built
     * from the loaded profile. Any other view id is ignored.
     */
    private void onMatchAction(int viewId, Object o) {
        switch (viewId) {
            case R.id.match_success_flirt: {
                AppHelper.sendFlirt(UserPanelActivity.this, userInfo.getId(), () -> {
                    showFlirtSuccessToast();
                });
                break;
            }
            case R.id.match_success_send_message: {
                ChatIqHelper.openChat(this, new User(userInfo.getId(), userInfo.getNickname(), userInfo.getHeadImage(), userInfo.getGender()));
                break;
            }
        }
    }

    private void showFlirtSuccessToast() {
        ToastUtils.show(getResources().getString(R.string.flirted_success, userInfo.getNickname()));
    }

    /**
     * bind the views.
     */
    private void initViews() {
        // Binds every view and click listener; initPicAdapter and bindUserInfo depend on these
        // fields being set first.
        chatButton =  findViewById(R.id.user_details_chat_btn);
        kissButton =  findViewById(R.id.user_details_kiss_btn);
        closeButton =  findViewById(R.id.user_details_close);
        moreButton =   findViewById(R.id.user_details_more);
        viewAllButton= findViewById(R.id.view_all);
        albumLayout= findViewById(R.id.p_album);
        picRecycler= findViewById(R.id.recycler);
        closeButton.setOnClickListener(this);
        // The more menu only makes sense for other users, so it is hidden on the own profile.
        moreButton.setVisibility(AppHelper.isCurrentUser(userId) ? View.GONE : View.VISIBLE);
        moreButton.setOnClickListener(this);
        viewAllButton.setOnClickListener(this);

        avatarImage = (ImageView) findViewById(R.id.user_details_avatar);
        avatarPendingView = findViewById(R.id.user_details_avatar_pending);

        albumPager = (SimpleViewPager) findViewById(R.id.user_details_album);
        albumPager.setViewPagerScrollerDuraTion(500);
        albumIndicator = (longCircleIndicator) findViewById(R.id.user_details_album_indicator);

        nicknameText = (TextView) findViewById(R.id.user_details_nickname);
        ageText = (TextView) findViewById(R.id.user_details_age);
        hobbyView =findViewById(R.id.hobby);
        onlineText = (TextView) findViewById(R.id.online);
        itemText=(TextView) findViewById(R.id.item_text);
        vipIcon = (ImageView) findViewById(R.id.user_details_vip_icon);
        vipIcon.setOnClickListener(this);
        verifyIcon = (ImageView) findViewById(R.id.user_details_verify_icon);
        verifyIcon.setOnClickListener(this);

        heightLocationText = (TextView) findViewById(R.id.user_details_height_location);
        aboutMeText = (TextView) findViewById(R.id.user_details_about_me);

        photoAdapter = new PhotoPagerAdapter();

        actionLayout = findViewById(R.id.user_details_action_fr);//user_details_action_fr
        likeButtonView = findViewById(R.id.user_details_like_btn);
        editLayout = findViewById(R.id.user_edit_fr);
        editButtonView = findViewById(R.id.user_edit_btn);

        contentScrollView = findViewById(R.id.user_details_content_view);

        labelLayout = findViewById(R.id.body_grid);

        likeButtonView.setOnClickListener(this);

        editButtonView.setOnClickListener(this);

        // The nickname extra is shown at once so the header is not blank while the profile loads;
        // bindUserInfo overwrites it with the server value.
        if (!AppHelper.isEmptyValue(nickname)) {
            nicknameText.setText(nickname);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (liked) {
            EventBus.getDefault().post(new TextHolder("like"));
        }
        if(closedBySwipe){
            overridePendingTransition(R.anim.no_anim_down_n,R.anim.bottom_down_n);
        }else{
            applyTransitionPreset(3);
        }

    }

    /**
     * The kiss animation dialog shows before the request returns. On success flirting is disabled
     * and the kiss and chat buttons collapse; on error nothing changes, so the button stays
     * usable.
     */
    private void sendFlirt() {
        RequestParams params = new RequestParams();

        params.put("to", userId);
        final AnimationDrawable frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.kiss_anim);
        Dialogs.showAnimation(this, frameAnimation);

        ApiClient.getInstance().postWithoutContext("link/flirt", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                flirtEnabled = false;

                int width = kissButton.getWidth();
                slideAndFadeOut(width, 0, 600, kissButton);

                int margin = chatButton.getWidth();
                slideOut(margin, AppHelper.dpToPx(55) + margin, 600, chatButton);
            }

            @Override
            public void onError(JSONObject response) {
            }
        });
    }

    /**
     * load user info from the server.
     */
    private void loadUserDetails() {
        // Posts check_user_id and, on success, fills a new UserInfo, photo visibility, distance
        // and the bound views in that order.
        RequestParams params = new RequestParams();
        params.put("check_user_id", userId);

        ApiClient.getInstance().postWithContext(this, "base/intro", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                JSONObject user = response.optJSONObject("user");
                // A response without a "user" object is treated as a failure: the error is shown
                // and the activity finishes.
                if (user == null) {
                    showErrorResponse("UserDetail", "Load user details failed", response);
                    finishActivity();
                } else {
                    userInfo = new UserInfo();

                    ProfileHelper.populateFromJson(userInfo, user);

                    userInfo.setAddr(user.optString("addr"));
                    // The server sends seconds; multiplying by 1000L gives the milliseconds that
                    // bindUserInfo compares against System.currentTimeMillis().
                    userInfo.setLast_login_time(user.optLong("last_login_time") * 1000L);

                    // Both keys default to 1, so a response missing them leaves flirting enabled
                    // and the profile treated as processed.
                    flirtEnabled = user.optInt("flirt_enable", 1) > 0;
                    processed = user.optInt("is_processed", 1) > 0;

                    if(userInfo.getPrivatePhotoList()!=null){

                        viewAllButton.setVisibility(userInfo.getPrivatePhotoList().size()>3?View.VISIBLE:View.GONE);
                        albumLayout.setVisibility(userInfo.getPrivatePhotoList().size()>0?View.VISIBLE:View.GONE);
                        picRecycler.setVisibility(userInfo.getPrivatePhotoList().size()>0?View.VISIBLE:View.GONE);
                        bindPrivatePhotos(userInfo.getPrivatePhotoList());

                    }
                    distance = response.optDouble("distance", 0.0);

                    bindUserInfo();

                    if (updateContact) {
                        new ContactUpdateTask().execute(userInfo);
                    }
                }
            }

            @Override
            public void onError(JSONObject response) {
                // No body or no error_code means the user is treated as deleted; code 111 shows
                // the blocked dialog using the nickname from the Intent; any other code also
                // counts as deleted. Every dialog's OK button closes through finishOnConfirm.
                if (response == null || !response.has("error_code")) {
                    showUserDeleted();
                } else {
                    if (111 == response.optInt("error_code")) {
                        Dialogs.showOkDialog(UserPanelActivity.this,
                                UserPanelActivity.this.getResources().getString(R.string.blocked_by, nickname),
                                (dialog, which) -> finishOnConfirm(dialog, which));
                    } else {
                        showUserDeleted();
                    }
                }
            }
        });
    }


    /**
     * bind view with the data
     */
    private void bindUserInfo() {
        // Returns early while no profile is bound, leaving the views as initViews set them.
        if(AppHelper.isEmptyValue(userInfo)) {
            return;
        }
        nicknameText.setText(userInfo.getNickname());
         ageText.setText(ProfileHelper.calculateAge(userInfo.getBirthday()) + "");

        vipIcon.setVisibility(userInfo.isVip() ? View.VISIBLE : View.GONE);

        // The like button shows only when userType is 1 and the profile is not already liked.
        likeButtonView.setVisibility((userType == 1 && !userInfo.isLiked()) ? View.VISIBLE : View.GONE);

        verifyIcon.setVisibility(userInfo.isVerified() ? View.VISIBLE : View.GONE);

        // about me
        if (!AppHelper.isEmptyValue(userInfo.getAboutMe())) {
            findViewById(R.id.user_details_about_me_fr).setVisibility(View.VISIBLE);
            aboutMeText.setText(userInfo.getAboutMe());
        }

        // Example: a login 20 minutes ago gives 1,200,000 ms, under 1,800,000, so "Just Now"; 2
        // hours gives "Online"; 6 hours hides the status. The " · " separator is appended only
        // when a status label follows the location.
        long current = System.currentTimeMillis();
        if (current - userInfo.getLast_login_time() < justNowWindowMillis) {
            heightLocationText.setText(buildDistanceText() + " \u00b7 ");
            onlineText.setVisibility(View.VISIBLE);
            onlineText.setText("Just Now");
            onlineText.setTextColor(getResources().getColor(R.color.f9a7));
        } else if (current - userInfo.getLast_login_time() < onlineWindowMillis) {
            heightLocationText.setText(buildDistanceText() + " \u00b7 ");
            onlineText.setVisibility(View.VISIBLE);
            onlineText.setText("Online");
            onlineText.setTextColor(getResources().getColor(R.color.green));
        } else {
            heightLocationText.setText(buildDistanceText());
            onlineText.setVisibility(View.GONE);
        }
        // labels

        labels = ProfileHelper.buildProfileDetails(this, userInfo);

        // Hobby names are joined with commas, e.g. ["Music","Travel"] becomes "Music,Travel", and
        // prefixed by the hobbies label and "-". Characters 0 to 8 get the dark color span and the
        // rest are bold.
        hobbyView.setVisibility(userInfo.getHobby()>0?View.VISIBLE:View.GONE);
        if(userInfo.getHobby()>0){
            String[] hobby=ProfileHelper.getHobbyNames(userInfo.getHobby());
          StringBuffer sb=new StringBuffer();
          for(int i=0;i<hobby.length;i++){
            sb.append(hobby[i]);
            if(i!=hobby.length-1){
                sb.append(",");
            }
          }
            String text=  getResources().getString(R.string.hobbies)+"-"+sb.toString();
            SpannableString ss=new SpannableString(text);
            ss.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.f1a1a1a)), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.setSpan(new StyleSpan(Typeface.BOLD), 8,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemText.setText(ss);
        }

        // An empty selection set is given before the labels, so no label is drawn as selected.
        labelLayout.setSelectedList(new HashSet<Integer>());
        labelLayout.setLabels(labels);

        // The basic-info header appears when there are labels or a nonzero hobby value.
        if (labels.size() != 0||userInfo.getHobby()!=0) {
            findViewById(R.id.user_details_basic_info_label).setVisibility(View.VISIBLE);
        }

        updateKissButton();

        bindAlbum();

        // The chat listener is attached only after binding, so a tap before the profile loads
        // cannot reach onClick with a null userInfo.
        chatButton.setOnClickListener(this);
    }

    /**
     * Three cases: unprocessed shows the pending overlay; public photos fill the pager; otherwise
     * the avatar is loaded from headImage.
     */
    private void bindAlbum() {
        if (!processed) {
            avatarPendingView.setVisibility(View.VISIBLE);
        } else if (!AppHelper.isEmptyValue(userInfo.getPublicPhotoList())) {
            // Names are appended to publicPhotos, and each one gets its own inflated page with a
            // rounded image in photoViews.
            for (String photoName : userInfo.getPublicPhotoList()) {
                publicPhotos.add(photoName);
            }

            for (String url : publicPhotos) {
                View view = LayoutInflater.from(this).inflate(R.layout.l_image_pager, null);

                final ImageView imageView = (ImageView)view.findViewById(R.id.pf_image);

                ImageLoaderHelper.displayRounded(this, ImageUrls.getImageUrl(url, 1, userId), imageView, 0, R.drawable.empty_img, false);

                photoViews.add(view);
            }

            // An offscreen limit of size − 1 keeps every page attached, e.g. 4 photos give a limit
            // of 3.
            albumPager.setOffscreenPageLimit(photoViews.size() - 1);
            albumPager.setAdapter(photoAdapter);
            // Indicator segment width is (screen width − 200 dp − (n − 1) · 8) / n; on a 1080 px
            // screen at density 3 with n = 4, this gives (1080 − 600 − 24) / 4 = 114 px.
            int width = (getScreenWidth() - AppHelper.dpToPx(200) - (userInfo.getPublicPhotoList().size() - 1) * 8) / userInfo.getPublicPhotoList().size();
            albumIndicator.setViewWidth(width);
            albumIndicator.setViewPager(albumPager);
            albumIndicator.setVisibility(userInfo.getPublicPhotoList().size() > 1 ? View.VISIBLE : View.GONE);

            albumPager.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the avatar's space in the layout while the pager
            // shows on top.
            avatarImage.setVisibility(View.INVISIBLE);
        } else {
            ImageLoaderHelper.displayPlain(this, ImageUrls.getImageUrl(headImage, 1, userId), avatarImage, 2131230945, false);
        }
    }

    private void updateKissButton() {
        if (!flirtEnabled) {
            kissButton.setVisibility(View.GONE);
        } else {
            kissButton.setVisibility(View.VISIBLE);
            kissButton.setOnClickListener(this);
        }
    }

    /**
     * Combines the distance, formatted into the miles_away string when formatDistance returns
     * text, with the address, preferring the server "addr" over ProfileHelper's full location. " ·
     * " separates them only when both are present; with only an address, the address alone is
     * returned.
     */
    private String buildDistanceText() {
        StringBuilder distanceBuilder = new StringBuilder();

        if (AppHelper.isEmptyValue(userInfo)) {
            return distanceBuilder.toString();
        }
        String distanceText = AppHelper.formatDistance(distance);
        if (!AppHelper.isEmptyValue(distanceText)) {
            distanceBuilder.append(getString(R.string.miles_away, distanceText));
        }
        String address = ProfileHelper.getFullLocation(userInfo);
        if (AppHelper.isEmptyValue(address) && AppHelper.isEmptyValue(userInfo.getAddr())) {
            return distanceBuilder.toString();
        }
        if (distanceBuilder.length() > 0) {
            distanceBuilder.append(" \u00b7 ");
        }
        if (!AppHelper.isEmptyValue(userInfo.getAddr())) {
            distanceBuilder.append(userInfo.getAddr());
        } else {
            distanceBuilder.append(address);
        }
        return distanceBuilder.toString();
    }

    /**
     * Single click dispatcher for every view registered with this activity; ids not listed are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_details_close: {
                onBackPressed();
                break;
            }
            case R.id.user_details_chat_btn: {
                // userType 2 blocks chatting with a toast whose pronoun is "She" for gender 1 and
                // "He" otherwise.
                if (userType == 2) {
                    ToastUtils.show(getResources().getString(R.string.tip_click, userInfo.getGender()==1?"She":"He"));
                } else {
                    ChatIqHelper.openChat(this, new User(userId, userInfo.getNickname(), userInfo.getHeadImage(), userInfo.getGender()));

                }
                break;
            }
            case R.id.user_details_like_btn: {
                AppHelper.likeUserInfo(userInfo, result -> onLikeResponse(result));
                break;
            }
            case R.id.user_details_kiss_btn: {
                if (userType == 2) {
                    ToastUtils.show(getResources().getString(R.string.tip_click, userInfo.getGender()==1?"She":"He"));
                } else {
                    sendFlirt();
                }
                break;
            }
            case R.id.user_details_verify_icon: {
                AppHelper.openVerifyPage(this);
                break;
            }

            case R.id.user_details_more: {
                if (!AppHelper.isCurrentUser(userId)) {
                    showActionDialog();
                }
                break;
            }
            case R.id.user_edit_btn: {

                Intent intent = new Intent(UserPanelActivity.this, UserInfoEditActivity.class);
                // Opens the profile editor with request code 2004.
                launchIntentForResult(intent, 2004, 1);
                break;
            }
            case R.id.view_all:
                // The owner always gets the viewer from position 0 and returns immediately; other
                // users get the access dialog at reqStatus 0, the viewer at 3, and nothing at 1 or
                // 2.
                if(AppHelper.isCurrentUser(userId)){
                    //当前在查看自己的全部照片
                    Intent intent = new Intent(UserPanelActivity.this, PicActivity.class);
                    intent.putExtra("photo",userInfo.getPrivatePhotoList().toArray(new String[] {}));
                    intent.putExtra("uid", userId);
                    intent.putExtra("pos", 0);
                    launchIntentWithTransition(intent, 1);
                    return;
                }
                if(userInfo.getReqStatus()==0){//如果当前状态是没有得到过权限
                   // 弹出dialog
                    showGenderDialog();
                    break;
                }
                if(userInfo.getReqStatus()==3){//如果当前状态是有权限
                    Intent intent = new Intent(UserPanelActivity.this, PicActivity.class);
                    intent.putExtra("photo",userInfo.getPrivatePhotoList().toArray(new String[] {}));
                    intent.putExtra("uid", userId);
                    intent.putExtra("pos", 0);
                    launchIntentWithTransition(intent, 1);
                }
                break;
            case R.id.user_details_vip_icon:
                AnalyticsLogger.logEvent("user_panel_vip",new Bundle());
                AppHelper.openVipPage(this);
                break;
        }
    }

    /**
     * Each call constructs a new AlbumDialog with the profile's gender and shows it with back-key
     * and outside-touch cancel both disabled.
     */
    private void showGenderDialog() {
        Dialog dialog = new AlbumDialog(this,userInfo.getGender());
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Builds the block/report dialog from the profile and userType; unlike the album dialog, it
     * can be cancelled by back or by an outside touch.
     */
    private void showActionDialog() {
        Dialog dialog = new UserBlockDialog(this, userInfo, userType);
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * The gray drawable covers loading, error and null URLs; images are center-cropped and
     * blurred, kept in the memory cache and never written to the disk cache.
     */
    private static RequestOptions defaultImageOptions(Context context) {
        return new RequestOptions()
                //图片正在加载的时候显示的图片
                .placeholder(R.drawable.bg_gray_c10)
                //  加载错误的时候显示的图片
                .error(R.drawable.bg_gray_c10)
                //加载的uri为空的时候显示的图片
                .fallback(R.drawable.bg_gray_c10)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .transform(new BlurTransformation(context));
    }

    /**
     * Static so the adapter binding can call it with any context; Glide ties the request to that
     * context's lifecycle.
     */
    public static void loadBlurredImage(ImageView imageView, String url, Context context) {
        Glide.with(context)
                .load(url)
                .apply(defaultImageOptions(context))
                .into(imageView);
    }

    /**
     * Pages are the prebuilt views in photoViews: instantiateItem attaches the view at that
     * position and returns it as the key, which isViewFromObject matches by identity, and
     * destroyItem detaches that same view.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photoViews.size();
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(photoViews.get(position));
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = photoViews.get(position);
            container.addView(view);
            return view;
        }
    }

    /**
     * Its OK button ends the screen through onBackPressed, so the like event and exit transition
     * logic still run.
     */
    private void showUserDeleted() {
        Dialogs.showOkDialog(UserPanelActivity.this, getString(R.string.user_is_deleted), (dialog, which) -> finishOnConfirm(dialog, which));
    }

    /**
     * The dialog and button arguments are ignored; any confirmation leads back through
     * onBackPressed.
     */
    private void finishOnConfirm(DialogInterface dialog, int which) {
        onBackPressed();
    }

    // the animation runs from the view's current height; start is not used
    private void slideAndFadeOut(int start, int end, int duration, View view) {
        Animation animation = new ViewSizeAnimation(view, view.getHeight(), end);
        animation.setDuration(duration);
        view.startAnimation(animation);

        // The fade runs at the same time and for the same duration as the size animation, so the
        // view shrinks and vanishes together.
        ObjectAnimator backwardAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        backwardAnimator.setDuration(duration);
        backwardAnimator.start();
    }

    /**
     * Size-only variant: the view animates from its current height toward end but stays fully
     * opaque; start is ignored here as well.
     */
    private void slideOut(int start, int end, int duration, View view) {
        Animation animation = new ViewSizeAnimation(view, view.getHeight(), end);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * Width in pixels of the default display, used only for the album indicator's segment width.
     */
    private int getScreenWidth() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getWidth();
    }

    /**
     * Clears the window and decor backgrounds, then uses reflection to call Activity's non-public
     * getActivityOptions and convertToTranslucent. The listener parameter type is located by
     * matching "TranslucentConversionListener" in nested class names. Any failure, such as a
     * missing method, is caught and printed, and the activity stays as it was.
     */
    private void makeTranslucent(Activity activity) {
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



}

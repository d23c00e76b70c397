/*
 * Renders one Blog post as a card. setMoment fills the sender header, text, time, location,
 * distance, image grid and like and comment counts, and wires click handling according to
 * viewType. viewType must be set by the attribute-reading or int constructor before initViews
 * inflates the layout. Every tap lands in onClick, including options picked in bottom dialogs,
 * which onDialogOption dismisses and re-routes there by view id. toggleLike changes likes locally
 * and reports them to the server, and refreshLikeState redraws the count, the heart and, in mode
 * 3, a grid of up to three likers.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.StyleAttrs;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.data.FlaggedName;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.Blog;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.BottomDialogBuilder;
import com.altavel.dating.bbw.wink.presentation.view.u.sheet.BaseDialog;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.LogUtils;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class BlogView extends LinearLayout implements View.OnClickListener {

    /**
     * Lets the host react to this card; index is whatever setIndex last received, so the host must
     * keep it in step with the card's position.
     */
    public interface OnMomentActionListener {
        void onDeleteMoment(String momentId, int index);
        void onMomentClick(int index);
    }

    public interface OnLikeActionListener {

    }

    /**
     * Layout and behaviour mode. 1 is the default card. 2 shows the full text, hides the action,
     * follow and report buttons and ignores content and comment taps. 3 inflates the user-blog
     * layout, hides those buttons and fills the liker grid.
     */
    private int viewType = 1;
    /**
     * Position reported back through callBack; it stays 0 until setIndex is called.
     */
    private int index = 0;
    /**
     * The post being shown; every click handler reads it, so setMoment must run before any tap is
     * handled.
     */
    private Blog moment;
    private LinearLayout llMomentFrame;
    private TextView contentView;
    private View contentMoreView;
    private ImageView senderAvatar;
    private TextView senderName;
    private ImageView senderVipIcon;
    private ImageView senderVerifyIcon;
    private ImageView actionIcon;
    private View reportButton;
    private View followButton;
    private TextView createTimeView;
    private TextView locationView;
    private TextView distanceView;
    private View likeActionView;
    private ImageView likeIcon;
    private TextView likeCountView;
    private View commentActionView;
    private TextView commentCountView;
    private FullGridView imageGrid;
    private GridView likerGrid;
    /**
     * Overlay that hosts the like animation; after each setMoment its height is matched to
     * llMomentFrame.
     */
    private View likeAnimFrame;
    private ImageView likeAnimView;
    private OnMomentActionListener callBack;
    private OnLikeActionListener likeActionListener;

    public void setCallBack(OnMomentActionListener callBack) {
        this.callBack = callBack;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOnLikeActionListener(OnLikeActionListener listener) {
        this.likeActionListener = listener;
    }

    public void setCommentCount(int commentCount) {
        commentCountView.setText("" + commentCount);
    }

    /**
     * Feeds the image grid one rounded square per URL, each opening the gallery at its own
     * position when tapped.
     */
    private class ImageAdapter extends BaseAdapter {

        private List<String> imageUrls;

        public ImageAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        /**
         * Collects the grid's child views in URL order so the gallery gets each image's on-screen
         * view; the cast of imageUrls requires the list given to the adapter to be an ArrayList.
         */
        private void onImageClick(int position, View view) {
            List<View> views = new ArrayList<>();
            for(int i = 0; i < imageUrls.size(); ++i) {
                views.add(imageGrid.getChildAt(i));
            }
            AppHelper.openImageGallery((BaseActivity) getContext(),
                    moment.getSenderId(), position,(ArrayList<View>) views,
                    (ArrayList<String>) imageUrls, 6, false);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int i) {
            return imageUrls.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new view on every call rather than reusing view; the cell side is one
            // third of the width left after padding, so cells stay square.
            ImageView imageView = (ImageView) LayoutInflater.from(getContext())
                    .inflate(R.layout.l_center_crop_image, null);
            String url = imageUrls.get(i);
            int width = getColumnWidth(3, 10);
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, width);
            imageView.setLayoutParams(layoutParam);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Transition names exist only from Lollipop on; the index suffix keeps each cell's
                // name distinct, e.g. photo#0, photo#1.
                imageView.setTransitionName("photo#" + i);
            }
            ImageLoaderHelper.displayRounded(getContext(), ImageUrls.getImageUrl(url,
                            6, moment.getSenderId()),
                    imageView,
                    AppHelper.convertDpToPx(getContext(), 5), R.drawable.empty_img, false);
            imageView.setOnClickListener(v -> onImageClick(i, v));
            return imageView;
        }

    }

    public void setMoment(Blog moment) {
        this.moment = moment;
        if(AppHelper.isEmptyValue(this.moment.getContent())) {
            contentView.setVisibility(GONE);
        }
        else {
            contentView.setVisibility(VISIBLE);
            contentView.setText(this.moment.getContent());
        }
        // In mode 2 no listeners are attached here, so only the like action wired in initViews and
        // the avatar listener below respond to taps.
        if(viewType == 2) {
            actionIcon.setVisibility(GONE);
            followButton.setVisibility(GONE);
            reportButton.setVisibility(GONE);
            contentView.setMaxLines(Integer.MAX_VALUE);
            contentMoreView.setVisibility(GONE);
        }
        else {
            contentView.setMaxLines(3);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            contentView.setOnClickListener(this);
            // The ellipsis count exists only after the TextView has a layout, so the check is
            // posted and skipped if there is still no layout; the more view is shown only when
            // text on the last line was cut.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    if(contentView.getLayout() != null) {
                        int ellipsisCount = contentView.getLayout().getEllipsisCount(
                                contentView.getLineCount() - 1);
                        contentMoreView.setVisibility(ellipsisCount > 0 ? VISIBLE : GONE);
                    }
                }
            });
            contentMoreView.setOnClickListener(this);
            // The overflow icon shows when isFollowShow is false, and the follow and report
            // buttons when it is true; none of them show for the current user's own posts or in
            // mode 3.
            actionIcon.setVisibility(!this.moment.isFollowShow()
                    && !AppHelper.isCurrentUser(this.moment.getSenderId())
                    && viewType != 3
                    ? VISIBLE : View.GONE);
            followButton.setVisibility(this.moment.isFollowShow()
                    && !AppHelper.isCurrentUser(this.moment.getSenderId())
                    && viewType != 3
                    ? VISIBLE : View.GONE);
            // The follow button is drawn as followed when the moment says so or when the user
            // profile manager reports the sender as passed.
            LogUtils.updateFollowButton(getContext(),
                    this.moment.isFollowed() || UserProfileManager.getInstance().isPassed(this.moment.getSenderId()),
                    followButton);
            reportButton.setVisibility(this.moment.isFollowShow()
                    && !AppHelper.isCurrentUser(this.moment.getSenderId())
                    && viewType != 3
                    ? VISIBLE : View.GONE);
            contentView.setMaxLines(3);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            senderAvatar.setOnClickListener(this);
            reportButton.setOnClickListener(this);
            followButton.setOnClickListener(this);
            actionIcon.setOnClickListener(this);
            commentActionView.setOnClickListener(this);
        }
        // This local holds the avatar URL string and shadows the field; this.senderAvatar is the
        // ImageView.
        String senderAvatar = moment.getSenderAvatar();
        ImageLoaderHelper.displayCircle(getContext(),
                ImageUrls.buildImageUrl(senderAvatar, 1, moment.getSenderId(), true),
                this.senderAvatar,
                R.drawable.empty_shape_gray);
        // Replaces any listener attached above, so in every mode an avatar tap goes to
        // openSenderProfile, which also passes the sender's gender.
        this.senderAvatar.setOnClickListener(v -> openSenderProfile(moment, v));
        senderName.setText(this.moment.getSenderNick());
        senderName.setTextColor(getResources().getColor(this.moment.isSenderVip()
                ? R.color.main_color : R.color.black_333333));
        senderVipIcon.setVisibility(this.moment.isSenderVip() ? VISIBLE : View.GONE);
        senderVerifyIcon.setVisibility(this.moment.isSenderVerified() ? VISIBLE : View.GONE);
        // The stored time is multiplied by 1000 before formatting, e.g. 90 becomes 90000, as
        // seconds to milliseconds.
        createTimeView.setText(DateUtils.format(
                this.moment.getCreateTime() * 1000L, DateTimeUtils.monthDayTimeFormat));
        if(AppHelper.isEmptyValue(this.moment.getLocation())) {
            findViewById(R.id.moment_location_frame).setVisibility(GONE);
        }
        else {
            findViewById(R.id.moment_location_frame).setVisibility(VISIBLE);
            locationView.setText(this.moment.getLocation());
        }
        refreshLikeState();
        setCommentCount(moment.getCommentCount());
        // Only a positive distance is shown; zero or a negative value sets empty text rather than
        // leaving a previous post's value.
        if(moment.getDistance() > 0) {
            double distance = moment.getDistance();
            distanceView.setText(
                    getResources().getString(R.string.moment_distance, AppHelper.formatDistance(distance)));
        }
        else {
            distanceView.setText("");
        }
        // Four images are laid out 2x2. The grid narrows to two three-column cell widths plus a 10
        // dp gap, e.g. 334 * 2 + 20 = 688 px with the numbers in getColumnWidth. Any other count
        // uses three columns across the full width.
        if(moment.getMomentImageList().size() == 4) {
            imageGrid.setNumColumns(2);
            LayoutParams layoutParams = new LayoutParams(
                    getColumnWidth(3, 10) * 2 + AppHelper.convertDpToPx(getContext(), 10),
                    LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(AppHelper.convertDpToPx(getContext(), 10), 0,
                    AppHelper.convertDpToPx(getContext(), 10), 0);
            imageGrid.setLayoutParams(layoutParams);
        }
        else {
            imageGrid.setNumColumns(3);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(AppHelper.convertDpToPx(getContext(), 10), 0,
                    AppHelper.convertDpToPx(getContext(), 10), 0);
            imageGrid.setLayoutParams(layoutParams);
        }
        imageGrid.setAdapter(new ImageAdapter(moment.getMomentImageList()));
        // Posted so the overlay height is read after the new adapter and layout params have had a
        // chance to be laid out, not during this call.
        imageGrid.post(new Runnable() {
            @Override
            public void run() {
                adjustAnimFrameHeight();
            }
        });
    }

    /**
     * Width of one cell when the screen width, less (dp + 9) dp of padding on each side, is split
     * into columnNum columns. For example, 1080 px with 19 dp as 38 px gives (1080 - 76) / 3 =
     * 334. It uses the screen width, not this view's width, so it works before layout.
     */
    private int getColumnWidth(int columnNum, int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int padding = AppHelper.convertDpToPx(getContext(), dp + 9) * 2;
        return (displayMetrics.widthPixels - padding) / columnNum;
    }

    /**
     * Shows likers as fixed-size circular avatars; it is fed by getShowedLikerList, so it holds at
     * most three items.
     */
    private class LikerAdapter extends BaseAdapter {

        private List<User> likers;

        public LikerAdapter(List<User> likers) {
            this.likers = likers;
        }

        @Override
        public int getCount() {
            return likers.size();
        }

        @Override
        public Object getItem(int i) {
            return likers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled view when given; the placeholder is set before the load starts,
            // so a reused cell does not keep the previous liker's image.
            if(view == null) {
                view =  new ImageView(getContext());
            }
            User liker = (User) getItem(i);
            int size = getContext().getResources().
                    getDimensionPixelSize(R.dimen.moment_liker_image_size);
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(size, size);
            view.setLayoutParams(layoutParam);
            ImageView imageView = (ImageView) view;
            imageView.setImageResource(R.drawable.empty_shape_gray);
            ImageLoaderHelper.displayCircle(getContext(),
                    ImageUrls.getImageUrl(liker.getHeadImage(), 1, liker.getId()),
                    imageView, R.drawable.empty_shape_gray);
            return view;
        }
    }

    /**
     * Reads viewType from the first MomentView attribute, defaulting to 1; it must run before
     * initViews because the layout choice depends on it.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.MomentView);
        this.viewType = typedArray.getInt(0, 1);
        typedArray.recycle();
    }

    /**
     * Without attributes viewType stays 1.
     */
    public BlogView(Context context) {
        super(context);
        initViews(context);
    }

    public BlogView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews(context);
    }

    public BlogView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews(context);
    }

    /**
     * viewType is assigned before the layout is inflated, so a 3 passed here gives the user-blog
     * layout with its liker grid.
     */
    public BlogView(Context context, int viewType) {
        super(context);
        this.viewType = viewType;
        initViews(context);
    }

    /**
     * Inflates one of two layouts by viewType and caches its child views; only the like action
     * gets a listener here, and the rest come from setMoment.
     */
    private void initViews(Context context) {
        if(viewType == 3) {
            LayoutInflater.from(context).inflate(R.layout.l_user_blog_view, this, true);
        }
        else {
            LayoutInflater.from(context).inflate(R.layout.l_blog_view, this, true);
        }
        llMomentFrame = (LinearLayout) findViewById(R.id.moment_frame);
        contentView = (TextView) findViewById(R.id.moment_content);
        contentMoreView = findViewById(R.id.moment_content_more);
        senderAvatar = (ImageView) findViewById(R.id.moment_sender_avatar);
        senderName = (TextView) findViewById(R.id.moment_sender_name);
        senderVipIcon = (ImageView) findViewById(R.id.moment_sender_vip);
        senderVerifyIcon = (ImageView) findViewById(R.id.moment_sender_verify);
        actionIcon = (ImageView) findViewById(R.id.moment_action);
        reportButton = findViewById(R.id.moment_report_button);
        followButton = findViewById(R.id.follow_button);
        createTimeView = (TextView) findViewById(R.id.moment_create_time);
        locationView = (TextView) findViewById(R.id.moment_location_info);
        distanceView = (TextView) findViewById(R.id.moment_sender_distance);
        likeActionView = findViewById(R.id.moment_like_action);
        likeActionView.setOnClickListener(this);
        likeIcon = (ImageView) findViewById(R.id.moment_like_icon);
        likeCountView = (TextView) findViewById(R.id.moment_like_num);
        commentActionView = findViewById(R.id.moment_comment_action);
        commentCountView = (TextView) findViewById(R.id.moment_comment_num);
        imageGrid = (FullGridView) findViewById(R.id.moment_image_grid);
        // likerGrid is only read when viewType is 3, in refreshLikeState.
        likerGrid = (GridView) findViewById(R.id.moment_user_liker_grid);
        likeAnimFrame = findViewById(R.id.moment_like_anim_frame);
        likeAnimView = (ImageView) findViewById(R.id.moment_like_anim);
    }

    @Override
    public void onClick(View view) {
        // Single dispatcher for this card's views and for options picked in bottom dialogs, which
        // arrive through onDialogOption; ids not listed do nothing.
        switch (view.getId()) {
            case R.id.follow_button:
                // Requests the opposite of the current follow state and posts the change on the
                // EventBus through the callback.
                AppHelper.setFollowState(getContext(),
                        moment.getSenderId(), !moment.isFollowed(), () -> postFollowEvent());
                break;
            case R.id.moment_content:
            case R.id.moment_content_more:
                if(callBack != null && viewType != 2) {
                    callBack.onMomentClick(index);
                }
                break;
            case R.id.moment_action:
                // Own posts get the delete options and other posts the follow options; both
                // dialogs send the picked view back into this switch.
                if(AppHelper.isCurrentUser(moment.getSenderId())) {
                    BottomDialogBuilder.create(getContext(), R.layout.p_delete_options,
                            (baseDialog, v) -> onDialogOption(baseDialog, v), true).show();
                }
                else {
                    BottomDialogBuilder.create(getContext(), R.layout.p_follow_options,
                            (baseDialog, v) -> onDialogOption(baseDialog, v), true).show();
                }
                break;
            // Reached from the delete dialog; the host gets the post id together with this card's
            // index.
            case R.id.delete_options_delete:
            if(callBack != null) {
                callBack.onDeleteMoment(moment.getMomentId(), index);
            }
            break;
            case R.id.moment_report_button:
                BottomDialogBuilder.create(getContext(), R.layout.p_report_options,
                        (baseDialog, v) -> onDialogOption(baseDialog, v), true).show();
                break;
            case R.id.report_options_report:
                AppHelper.openReport((BaseActivity)getContext(), moment.getSenderId());
                break;
            case R.id.report_options_block:
                AppHelper.blockUser(getContext(), moment.getSenderId(), moment.getSenderNick());
                break;
            case R.id.moment_like_action:
                toggleLike(moment);
                break;
            case R.id.moment_comment_action:
                if(callBack != null && viewType != 2) {
                    callBack.onMomentClick(index);
                }
                break;
            case R.id.moment_sender_avatar:
            AppHelper.openUserPanel((BaseActivity)getContext(),
                    new User(moment.getSenderId(), moment.getSenderNick(), moment.getSenderAvatar(), 0), 0);
            break;
        }
    }

    /**
     * Broadcasts the sender id with the negation of moment.isFollowed(), read at the time the
     * callback runs.
     */
    private void postFollowEvent() {
        EventBus.getDefault().post(new FlaggedName(moment.getSenderId(), !moment.isFollowed()));
    }

    /**
     * Dismisses first, then passes the tapped option view to onClick, so dialog options share the
     * switch above.
     */
    private void onDialogOption(BaseDialog baseDialog, View v) {
        baseDialog.dismiss();
        onClick(v);
    }

    private void openSenderProfile(Blog moment, View v) {
        AppHelper.openUserPanel((BaseActivity)getContext(),
                new User(
                        moment.getSenderId(), moment.getSenderNick(),
                        moment.getSenderAvatar(), moment.getSenderGender()), 0);
    }

    /**
     * Updates the moment and UI locally and sends the server request at once, without waiting for
     * the animation or a response.
     */
    private void toggleLike(Blog moment) {
        // Captured before any change so the endpoint matches the tap: unlike if it was liked, like
        // otherwise.
        boolean wasLiked = moment.isLiked();
        // liking plays the animation first; the liked state flips when it ends
        if(!moment.isLiked()) {
            LoopAnimationDrawable d =
                    new LoopAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.drawable.like_anim));
            d.setListener(() -> onLikeAnimationEnd(moment));
            likeAnimFrame.setVisibility(VISIBLE);
            likeAnimView.setImageDrawable(d);
            d.start();
        }
        else {
            // Unliking takes effect at once, e.g. a liked post with 8 likes drops to 7.
            moment.setLiked(!moment.isLiked());
            moment.setLikeCount(moment.getLikeCount() - 1);
            refreshLikeState();
        }
        // Sends the current user's id and the moment id; the handler is null, so the result is not
        // read here.
        RequestParams params = new RequestParams();
        params.put("uid", UserProfileManager.getInstance().getUserInfo().getId());
        params.put("moment_id", moment.getMomentId());
        ApiClient.getInstance().postWithoutContext(
                wasLiked ? "moment/unlike" : "moment/like", params, null);
    }

    /**
     * Runs from the animation drawable's listener: it hides the overlay and completes the like,
     * e.g. 7 unliked becomes 8 liked with the filled heart.
     */
    private void onLikeAnimationEnd(Blog moment) {
        likeAnimFrame.setVisibility(View.GONE);
        moment.setLiked(!moment.isLiked());
        moment.setLikeCount(moment.getLikeCount() + 1);
        refreshLikeState();
    }

    /**
     * Redraws count and heart from the moment; in mode 3 it also rebuilds the liker grid, so it
     * must run after every change to likes.
     */
    private void refreshLikeState() {
        likeCountView.setText("" + moment.getLikeCount());
        if(moment.isLiked()) {
            likeIcon.setImageResource(R.drawable.main_heart_d);
        }
        else {
            likeIcon.setImageResource(R.drawable.main_heart);
        }
        if(viewType == 3) {
            likerGrid.setAdapter(new LikerAdapter(getShowedLikerList()));
        }
    }

    /**
     * Copies at most the first three likers, e.g. 5 likers give 3 and none gives an empty list.
     */
    private List<User> getShowedLikerList() {
        List<User> showedLikerList = new ArrayList<>();
        int showedLikerNum = Math.min(moment.getLikerList().size(), 3);
        for(int i = 0; i < showedLikerNum; ++i) {
            showedLikerList.add(moment.getLikerList().get(i));
        }
        return showedLikerList;
    }

    /**
     * Sizes the like overlay to the card frame's current height and requests layout so the new
     * height applies.
     */
    private void adjustAnimFrameHeight() {
        likeAnimFrame.getLayoutParams().height = llMomentFrame.getHeight();
        requestLayout();
    }

}

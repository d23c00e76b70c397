/*
 * A card view that shows one user: nickname, age, address and distance, VIP and verified badges,
 * online status and a head image, with a dot row for paging through the user's public photos.
 * setContent fills the card and wires its click handlers; it must run before any page tap arrives,
 * because onImageRefresh reads content. Page taps arrive as CardHolder events on the default
 * EventBus. The view registers with the bus when it is built and when it is attached, and
 * unregisters when it is detached or loses a child. Like and unlike taps post UrlHolder events on
 * the same bus. pageIndex and photoUrls are the state shared by setContent, onImageRefresh and
 * setDotsForPage.
 */
package com.altavel.dating.bbw.wink.presentation.view.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.data.CardHolder;
import com.altavel.dating.bbw.wink.data.UrlHolder;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.RoundCornerImageView;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
public class UserCardView extends RelativeLayout {
    private Context context;
    /**
     * Null until setContent runs; onImageRefresh dereferences it when it pages.
     */
    private User content;

    private TextView ageText, onlineText;

    private ImageView verifyLogo, likeIcon, unlikeIcon, leftLikeIcon,rightUnlikeIcon;
    private View button, sayHiButton, cardInfoFrame;
    private LinearLayout pointLayout;
    /**
     * Six dots, so page markers exist for at most six photos; setDotsForPage handles pages 0 to 5
     * only.
     */
    private View dotView1, dotView2, dotView3, dotView4, dotView5, dotView6;
    private RoundCornerImageView cardImage;

    /**
     * Index into photoUrls; setContent resets it to 0, and onImageRefresh keeps it within 0 to
     * size-1.
     */
    private int pageIndex = 0;
    /**
     * 5*60*60*1000 is 18,000,000 ms, which is five hours; the product is computed in int and fits
     * easily.
     */
    private long onlineThresholdMillis = 5 * 60 * 60 * 1000;
    /**
     * 1,800,000 ms, which is thirty minutes; setContent tests this bound first, so it wins over
     * the five-hour bound.
     */
    private long justNowThresholdMillis = 30 * 60 * 1000;

    /**
     * Replaced, not refilled, by setContent with a copy of the list the User returns.
     */
    LinkedList<String> photoUrls = new LinkedList<>();

    /**
     * All three constructors route to init, so a card built in code and one inflated from XML end
     * up identical.
     */
    public UserCardView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public UserCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserCardView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The isRegistered guard is needed because EventBus throws if the same subscriber
        // registers twice, and onAttachedToWindow registers again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this );
        }
        this.context=context;
        // With attachToRoot true the layout's children go under this RelativeLayout, so every
        // findViewById below searches the inflated tree.
        LayoutInflater.from(context).inflate(R.layout.l_user_card, this, true);

        cardImage = findViewById(R.id.card_image);
        button = findViewById(R.id.btn_n);
        sayHiButton = findViewById(R.id.card_say_hi);
        ageText = findViewById(R.id.age);
        onlineText = findViewById(R.id.online);

        unlikeIcon = findViewById(R.id.unlike);
        likeIcon = findViewById(R.id.like);
        leftLikeIcon=findViewById(R.id.left_like);
        rightUnlikeIcon=findViewById(R.id.right_unlike);
        verifyLogo = findViewById(R.id.verify_logo);

        pointLayout = findViewById(R.id.point);
        dotView1 = findViewById(R.id.view1);
        dotView2 = findViewById(R.id.view2);
        dotView3 = findViewById(R.id.view3);
        dotView4 = findViewById(R.id.view4);
        dotView5 = findViewById(R.id.view5);
        dotView6 = findViewById(R.id.view6);
        cardInfoFrame = findViewById(R.id.card_info_frame);

    }

    private void openChat(User user, View v) {
        // Precondition: the view's context must be a BaseActivity, or the cast throws
        // ClassCastException on tap.
        ChatIqHelper.openChat((BaseActivity) getContext(), user);
    }


    private void openVerifyInfo(View v) {
        AppHelper.openVerifyPage(getContext());
    }

    private void openVipInfo(View v) {
        AppHelper.openVipPage(getContext());
    }

    // Taps on the upper left / upper right area page back / forward through the photos
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageRefresh(CardHolder cardHolder) {
        // Every registered card receives the same CardHolder, so each pages its own photos;
        // regions other than LEFT_UP and RIGHT_UP do nothing.
        switch (cardHolder.card) {
            case LEFT_UP:
                if(photoUrls != null && photoUrls.size() > 0) {
                    // Example with 3 photos: at index 0, LEFT_UP does nothing; RIGHT_UP moves to
                    // 1, then to 2, then stops because 2 < 2 is false.
                    if(pageIndex > 0) {
                        pageIndex = pageIndex - 1;
                        pageIndex = pageIndex;
                        setDotsForPage(pageIndex);
                        String photoUrl=photoUrls.get(pageIndex);
                        // The URL is built the same way as the head image URL in setContent, from
                        // the photo string, 1 and the user id.
                        String headUrl = ImageUrls.getImageUrl(photoUrl, 1, content.getId());
                        ImageLoaderHelper.displayPlain(getContext(), headUrl, cardImage, R.drawable.empty_img, false);

                    }
                }

                break;
            case RIGHT_UP:
                if(photoUrls != null && photoUrls.size() > 0) {
                    if(pageIndex < photoUrls.size() - 1) {
                        pageIndex = pageIndex + 1;
                        pageIndex = pageIndex;

                        // setDotsForPage runs before the image load, so the highlighted dot moves
                        // even while the photo is still loading behind the empty_img placeholder.
                        setDotsForPage(pageIndex);
                        String photoUrl=photoUrls.get(pageIndex);
                        String headUrl = ImageUrls.getImageUrl(photoUrl, 1, content.getId());
                        ImageLoaderHelper.displayPlain(getContext(), headUrl, cardImage, R.drawable.empty_img, false);
                    }
                }
                break;

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the card again when it returns to a window after onDetachedFromWindow
        // unregistered it, so it receives page taps again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A card off the window stops receiving CardHolder events, and the bus drops its reference
        // to it.
        if(EventBus.getDefault().isRegistered(this )) {
            EventBus.getDefault().unregister(this );
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removing any child of this layout also unregisters the card, until it is next attached.
        if(EventBus.getDefault().isRegistered(this )) {
            EventBus.getDefault().unregister(this );
        }
    }

    private void setDotsForPage(int pageIndex) {
        // Highlights dot pageIndex+1 with bg_white_cc and turns the other five to bg_gray_nn; for
        // example, page 2 lights dotView3. An index outside 0 to 5 leaves every dot unchanged.
        switch (pageIndex) {
            case 0:
                dotView1.setBackgroundResource(R.drawable.bg_white_cc);
                dotView2.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView3.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView4.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView5.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView6.setBackgroundResource(R.drawable.bg_gray_nn);
                break;
            case 1:
                dotView1.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView2.setBackgroundResource(R.drawable.bg_white_cc);
                dotView3.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView4.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView5.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView6.setBackgroundResource(R.drawable.bg_gray_nn);
                break;
            case 2:
                dotView1.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView2.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView3.setBackgroundResource(R.drawable.bg_white_cc);
                dotView4.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView5.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView6.setBackgroundResource(R.drawable.bg_gray_nn);
                break;
            case 3:
                dotView1.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView2.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView3.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView4.setBackgroundResource(R.drawable.bg_white_cc);
                dotView5.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView6.setBackgroundResource(R.drawable.bg_gray_nn);
                break;
            case 4:
                dotView1.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView2.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView3.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView4.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView5.setBackgroundResource(R.drawable.bg_white_cc);
                dotView6.setBackgroundResource(R.drawable.bg_gray_nn);
                break;
            case 5:
                dotView1.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView2.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView3.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView4.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView5.setBackgroundResource(R.drawable.bg_gray_nn);
                dotView6.setBackgroundResource(R.drawable.bg_white_cc);
                break;
            default:
                break;
        }
    }

    public View getButton() {
        return button;
    }

    public User getContent() {
        return content;
    }

    public View getLikeButton() {
        return likeIcon;
    }

    /**
     * getLikeRight hands back the right_unlike view.
     */
    public View getLikeLeft() {
        return leftLikeIcon;
    }
    public View getLikeRight() {
        return rightUnlikeIcon;
    }

    public View getSayHiButton() {
        return sayHiButton;
    }

    public View getUnLikeButton() {
        return unlikeIcon;
    }

    /**
     * Each call replaces the card's text, images and click listeners for the given user and resets
     * the photo paging to the first page.
     */
    public void setContent(User content) {
        this.content = content;

        TextView nickName = findViewById(R.id.card_nickname);
        nickName.setText(content.getNickname());

        // Concatenating with "" turns the argument into a String, so setText shows the value
        // itself and does not look a number up as a resource ID.
        ageText.setText(content.getAge() + "");

        View cardAgeGenderLayout=findViewById(R.id.card_age_gender);
        // The cast requires card_age_gender to be a TextView in the layout; this view receives the
        // address and distance text below.
        TextView cardGenderAgeTxt=(TextView)cardAgeGenderLayout;

        photoUrls = new LinkedList<>(content.getPublicPhotoList());
        // For a reused card, paging restarts at the first photo, in step with the dots reset
        // further down.
        pageIndex = 0;
        // The card first shows the head image, not photoUrls.get(0); a photo from the list is
        // loaded only after a page tap moves the index.
        if (!AppHelper.isEmptyValue(content.getHeadImage())) {
            String headUrl = ImageUrls.getImageUrl(content.getHeadImage(), 1, content.getId());
            ImageLoaderHelper.displayPlain(getContext(), headUrl, cardImage, R.drawable.empty_img, false);
        }

        View vipLogo = findViewById(R.id.card_vip_logo);
        // GONE rather than INVISIBLE, so hidden badges take no layout space.
        vipLogo.setVisibility(content.isVip() ? View.VISIBLE : View.GONE);

        View verified = findViewById(R.id.card_verify_logo);
        verified.setVisibility(content.isVerified() ? View.VISIBLE : View.GONE);

        // A second verified badge, driven by the same flag as card_verify_logo.
        verifyLogo.setVisibility(content.isVerified() ? VISIBLE : GONE);

        // Formatted once and used both for the address line and for card_distance_txt.
        String distance = AppHelper.formatDistance(content.getDistance());

        long currentTime = System.currentTimeMillis();
        // The elapsed time since getLast_login_time is compared with currentTimeMillis, so that
        // time is read as epoch milliseconds. Example: 10 minutes is 600,000 ms, below 1,800,000,
        // so the card shows Just Now. 2 hours is 7,200,000 ms, which fails the first test but is
        // below 18,000,000, so it shows Online. 6 hours hides the label. A login time in the
        // future gives a negative difference, which also shows Just Now.
        if (currentTime - content.getLast_login_time() < justNowThresholdMillis) {
            onlineText.setVisibility(VISIBLE);
            onlineText.setText("Just Now");
            onlineText.setTextColor(context.getResources().getColor(R.color.f9a7));
            // Distance is added only when its formatted text is non-empty; both online branches
            // end the line with a " · " separator.
            if (!AppHelper.isEmptyValue(distance)) {
                cardGenderAgeTxt.setText(ProfileHelper.getAddress(content) + " " + getContext().getString(R.string.dis_km, distance)+" · ");
            } else {
                cardGenderAgeTxt.setText(ProfileHelper.getAddress(content)+" · ");
            }
        } else if (currentTime - content.getLast_login_time() < onlineThresholdMillis) {
            onlineText.setVisibility(VISIBLE);
            onlineText.setText("Online");
            onlineText.setTextColor(context.getResources().getColor(R.color.green));
            if (!AppHelper.isEmptyValue(distance)) {
                cardGenderAgeTxt.setText(ProfileHelper.getAddress(content) + " " + getContext().getString(R.string.dis_km, distance) + " · ");
            } else {
                cardGenderAgeTxt.setText(ProfileHelper.getAddress(content)+" · ");
            }

        } else {
            // The offline branch writes the same address text as the online branches but without
            // the trailing separator.
            if (!AppHelper.isEmptyValue(distance)) {
                cardGenderAgeTxt.setText(ProfileHelper.getAddress(content) + " " + getContext().getString(R.string.dis_km, distance));
            } else {
                cardGenderAgeTxt.setText(ProfileHelper.getAddress(content));
            }
            onlineText.setVisibility(GONE);
        }

        findViewById(R.id.card_distance);

        TextView cardDisText = findViewById(R.id.card_distance_txt);
        // Unlike the address line, this text is set even when distance is empty, through the
        // distance_km format string.
        cardDisText.setText(getContext().getString(R.string.distance_km, distance));

        // The lambdas capture this call's content, so taps act on the user most recently set.
        sayHiButton.setOnClickListener(v -> openChat(content, v));
        verified.setOnClickListener(v -> openVerifyInfo(v));
        vipLogo.setOnClickListener(v -> openVipInfo(v));

        // The dot row appears only for two or more photos. All six dots are hidden first, and then
        // the first N are shown; for example, 4 photos show dots 1 to 4. With seven or more photos
        // the default case leaves every dot hidden.
        if (photoUrls.size() > 1) {
            pointLayout.setVisibility(VISIBLE);
            int photoListSize=photoUrls.size();
            dotView1.setVisibility(GONE);
            dotView2.setVisibility(GONE);
            dotView3.setVisibility(GONE);
            dotView4.setVisibility(GONE);
            dotView5.setVisibility(GONE);
            dotView6.setVisibility(GONE);

            switch (photoListSize){
                case 2:
                    dotView1.setVisibility(VISIBLE);
                    dotView2.setVisibility(VISIBLE);
                    break;
                case 3:
                    dotView1.setVisibility(VISIBLE);
                    dotView2.setVisibility(VISIBLE);
                    dotView3.setVisibility(VISIBLE);
                    break;
                case 4:
                    dotView1.setVisibility(VISIBLE);
                    dotView2.setVisibility(VISIBLE);
                    dotView3.setVisibility(VISIBLE);
                    dotView4.setVisibility(VISIBLE);
                    break;
                case 5:
                    dotView1.setVisibility(VISIBLE);
                    dotView2.setVisibility(VISIBLE);
                    dotView3.setVisibility(VISIBLE);
                    dotView4.setVisibility(VISIBLE);
                    dotView5.setVisibility(VISIBLE);
                    break;
                case 6:
                    dotView1.setVisibility(VISIBLE);
                    dotView2.setVisibility(VISIBLE);
                    dotView3.setVisibility(VISIBLE);
                    dotView4.setVisibility(VISIBLE);
                    dotView5.setVisibility(VISIBLE);
                    dotView6.setVisibility(VISIBLE);
                    break;
                default:break;
            }


            // Same result as setDotsForPage(0), which matches the pageIndex reset above.
            dotView1.setBackgroundResource(R.drawable.bg_white_cc);
            dotView2.setBackgroundResource(R.drawable.bg_gray_nn);
            dotView3.setBackgroundResource(R.drawable.bg_gray_nn);
            dotView4.setBackgroundResource(R.drawable.bg_gray_nn);
            dotView5.setBackgroundResource(R.drawable.bg_gray_nn);
            dotView6.setBackgroundResource(R.drawable.bg_gray_nn);
        } else {
            pointLayout.setVisibility(GONE);
        }

        // Like and unlike post a UrlHolder carrying only the string "like" or "unlike", not the
        // user, for a subscriber on the default EventBus.
        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlHolder urlHolder = new UrlHolder("like");
                EventBus.getDefault().post(urlHolder);
            }
        });

        unlikeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlHolder urlHolder = new UrlHolder("unlike");
                EventBus.getDefault().post(urlHolder);
            }
        });
        cardInfoFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user panel for this card's user with the value 1; the cast again
                // requires a BaseActivity context.
                AppHelper.openUserPanel((BaseActivity) getContext(), content, 1);
            }
        });
    }
}

/*
 * Builds the shared frame of a chat row (avatar, featured badge, time label, send-failure mask and
 * unread-voice marker) and hands the bubble body to subclasses. bindMessage inflates the owner or
 * user layout depending on whether the sender is the logged-in user. It then looks up
 * readVoiceView, timeView and contentLayout, and only after that calls bindContent or
 * bindTextContent, which both rely on contentLayout being set. Incoming messages are shown as a
 * blurred locked placeholder through bindTextContent when the caller passes isInCharging. Rows can
 * be rebound, so every bind starts by removing all children.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.MaskFilterSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.data.LockedMessageClickEvent;
import com.altavel.dating.bbw.wink.data.MessageHolder;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.progress.ProgressDrawable2;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
/**
 * A view that contains a component to display chat message. a avatar, a content area and a date time
 */
public abstract class BaseMessageView extends LinearLayout {
    /**
     * Type of the message last bound. It is set at the start of bindMessage and read by that
     * method's later branches.
     */
    private int messageType;

    /**
     * Holds the bubble body and stays null until the first bindMessage; subclasses fill it from
     * their bind hooks.
     */
    protected RelativeLayout contentLayout;
    protected View readVoiceView;
    protected TextView timeView;

    /**
     * Lets the hosting screen hide the time label. Returns null before the first bindMessage.
     */
    public TextView getTimeView() {
        return timeView;
    }

    public BaseMessageView(Context context) {
        super(context);
    }


    /**
     * Today's messages are formatted with TODAY_FORMAT and older ones with EARLIER_FORMAT. The
     * comparison uses the device clock against the parsed date.
     */
    private String formatTime(String time) {
        // The stored string is parsed by DateUtils and compared with the current device time by
        // isSameDay.
        Date utcDate = DateUtils.parseDate(time);

        if (DateTimeUtils.isSameDay(new Date(),utcDate) ) {
            return DateTimeUtils.timeFormat.format(utcDate);
        }
        return DateTimeUtils.chatTimeFormat.format(utcDate);
    }

    /**
     * Opens the tapped contact's panel unless ClickThrottle reports a recent click or the contact
     * is a support account.
     */
    private void onAvatarClick(final Friend friend, View view) {
        if (ClickThrottle.isDebounced()) {
            return;
        }
        if (AppHelper.isSupportAccount(friend.getId(), friend.getNickname())) {
            return;
        }
        AppHelper.openUserPanel((BaseActivity) getContext(), friend, 0);
    }

    /**
     * Swaps the mask icon for a ProgressDrawable2 (gray, 3dp stroke argument) and starts it. The
     * delayed runnable below then ends the progress state.
     */
    private void onMaskClick(ImageView maskIcon, final ChatMessage message, View maskView) {
        ProgressDrawable2 animationSet = new ProgressDrawable2(getResources().getColor(R.color.gray_bfbfbf), SmartUtil.dp2px(3));
        maskIcon.setImageDrawable(animationSet);
        animationSet.start();

        // after a short progress animation, hide the icon and ask for the message to be resent
        maskIcon.postDelayed(() -> {
            maskIcon.setImageResource(2131231107);
            maskIcon.setVisibility(GONE);
            // postDelayed runs this on the view's UI thread, so the event is posted from the main
            // thread.
            EventBus.getDefault().post(new MessageHolder(message));
        }, 1000);
    }

    /**
     * Copies the content area's height onto the mask so the mask covers the bubble. getHeight is 0
     * before layout, so bindMessage posts this call instead of making it directly.
     */
    private void matchContentHeight(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = contentLayout.getHeight();
        view.setLayoutParams(layoutParams);
    }

    public BaseMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rebuilds the whole row for one message. With isInCharging true, incoming messages other than
     * types 4, 5 and 6 become the locked placeholder, and the host is asked to enable rating.
     */
    public void bindMessage(final ChatMessage message,  boolean isInCharging) {
        // Drops the previous layout so a reused view can switch between the owner and user
        // layouts.
        removeAllViews();
        messageType = message.getType();
        // Ownership is decided by comparing the logged-in user's id with the sender id, so
        // getUserInfo and its id must be non-null here.
        boolean isOwner = UserProfileManager.getInstance().getUserInfo().getId().equals(message.getSender());

        if (isOwner) {
            LayoutInflater.from(getContext()).inflate(R.layout.l_chat_msg_owner, this, true);
        }else {
            LayoutInflater.from(getContext()).inflate(R.layout.l_chat_msg_user, this, true);
        }

        // avatar
        ImageView avator = findViewById(R.id.chat_message_avatar);
        ImageView avatar_right = findViewById(R.id.top_r);
        // Only type 2 hides the top_r image; every other type shows it.
        if (messageType == 2) {
            avatar_right.setVisibility(GONE);
        }else {
            avatar_right.setVisibility(VISIBLE);
        }
        boolean isFeatured;
        // Stays null for owner messages, so subclasses receive a null friend whenever isOwner is
        // true.
        Friend friend = null;
        if (isOwner) {
            // owner image
            if (!AppHelper.isEmptyValue(UserProfileManager.getInstance().getUserInfo().getHeadImage())) {
                ImageLoaderHelper.displayPlain(getContext(), ImageUrls.buildImageUrl(UserProfileManager.getInstance().getUserInfo().getHeadImage(), 1, message.getSender(), false), avator, 0, false);
            } else if (UserProfileManager.getInstance().getUserInfo().getGender() == 1) {
                avator.setImageResource(R.mipmap.woman_icon);
            } else {
                avator.setImageResource(R.mipmap.man_icon);
            }
            isFeatured =  UserProfileManager.getInstance().getUserInfo().isVip();
        }else {
            // The sender's conversation must already exist in ConversationManager. Its contact
            // supplies the avatar, the badge and the friend passed to subclasses.
            Friend contact = ConversationManager.getInstance().getConversation(message.getSender()).getContact();
            friend = contact;
            // other user image
            if (AppHelper.isSupportAccount(contact.getId(), contact.getNickname())) {
                avator.setImageResource(2131230818);
            }else if (!AppHelper.isEmptyValue(contact.getHeadImage())) {
                ImageLoaderHelper.displayPlain(getContext(), ImageUrls.buildImageUrl(contact.getHeadImage(), 1, message.getSender(), false), avator, 0, false);
            }else if (contact.getGender() == 1) {
                avator.setImageResource(R.mipmap.woman_icon);
            }else {
                avator.setImageResource(R.mipmap.man_icon);
            }
            isFeatured = contact.isVip();

            // Only incoming rows get an avatar click handler; tapping your own avatar does
            // nothing.
            avator.setOnClickListener(view -> onAvatarClick(contact, view));
        }

        // The badge follows the VIP flag of whoever sent the message.
        findViewById(R.id.chat_message_vip).setVisibility(isFeatured ? View.VISIBLE : View.GONE);

        readVoiceView = findViewById(R.id.read_voice);
        // time text
        timeView = findViewById(R.id.chat_message_time);
        timeView.setText(formatTime(message.getTime()));
        // A reused row may have had its time hidden; ChatActivity hides it again where needed.
        timeView.setVisibility(VISIBLE);

        contentLayout = findViewById(R.id.chat_message_content);

        // Outgoing messages never show the unread-voice marker and are never locked, so they
        // always get their full content.
        if (isOwner) {
            readVoiceView.setVisibility(GONE);
            View maskView = findViewById(R.id.chat_message_mask);
            ImageView maskIcon = findViewById(R.id.chat_message_mask_icon);
            bindContent(message, true, friend);
            // The mask is visible only for SENDED_FAIL. The click handler is attached either way,
            // but a GONE view receives no taps.
            maskView.setVisibility(message.getStatus() == ChatMessage.Status.SENDED_FAIL ? VISIBLE : GONE);
            maskView.setOnClickListener(view -> onMaskClick(maskIcon, message, view));
            // Deferred with post so the content height is read after layout.
            maskView.post(() -> matchContentHeight(maskView));
        }else {
            // Types 4, 5 and 6 are always shown in full, even while isInCharging is true. Every
            // other incoming type becomes the blurred placeholder.
            if (isInCharging && messageType != 4 && messageType != 5 && messageType != 6) {
                readVoiceView.setVisibility(GONE);
                // After the placeholder is bound, the host is asked to enable rating. That cast
                // requires a ChatActivity context.
                bindTextContent(message, false);
                ((ChatActivity)getContext()).enableRating();
            }else {

                // The unread-voice marker shows only for type 3 with voice status 0. Any other
                // combination hides it.
                if (messageType == 3 && message.getVoice_status() == 0) {
                    readVoiceView.setVisibility(VISIBLE);
                }
                else {
                    readVoiceView.setVisibility(GONE);
                }
                bindContent(message, false, friend);
            }

        }

    }

    /**
     * Subclasses fill contentLayout with the message body. friend is null for owner messages.
     */
    protected abstract void bindContent(ChatMessage message, boolean isOwner, Friend friend);

    /**
     * Default locked placeholder. The text is blurred under a tip chosen by type: the voice string
     * for 3, the picture string for 2, the generic string otherwise. Tapping the bubble posts a
     * LockedMessageClickEvent.
     */
    protected void bindTextContent(ChatMessage voiceMessage, boolean isOwner) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.l_text_msg_content, null);

        TextView contentView = childView.findViewById(R.id.chat_text_message);

        TextView lockTv = childView.findViewById(R.id.chat_text_lock_msg_tip);
        lockTv.setText(voiceMessage.getType() == 3 ? R.string.send_you_voice :  voiceMessage.getType() == 2 ?  R.string.send_you_pic : R.string.send_you_message);

        // BlurMaskFilter does not render under hardware acceleration, so this TextView is switched
        // to a software layer.
        contentView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        SpannableString contentSpan = new SpannableString(voiceMessage.getMessage());
        // The span runs from 0 to the full length, so every character is blurred with radius 20.
        contentSpan.setSpan( new MaskFilterSpan(new BlurMaskFilter(20,BlurMaskFilter.Blur.NORMAL)),0, contentSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        contentView.setText(contentSpan);

        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(R.drawable.nor_b);

        contentLayout.setOnClickListener(view ->{
            EventBus.getDefault().post(new LockedMessageClickEvent());
        });

        setContentPadding(isOwner);
    }

    /**
     * Adds 5dp of padding at top and bottom, and 5dp on one side only: the left for incoming
     * bubbles, the right for owner ones. For example, isOwner true gives left 0, top 5, right 5,
     * bottom 5 dp.
     */
    protected void setContentPadding(boolean isOwner) {
        contentLayout.setPadding(
                AppHelper.convertDpToPx(getContext(), isOwner? 0 : 5), AppHelper.convertDpToPx(getContext(), 5),
                AppHelper.convertDpToPx(getContext(), isOwner? 5 : 0), AppHelper.convertDpToPx(getContext(), 5));
    }
}

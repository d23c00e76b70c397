/*
 * Fills the shared message bubble for a voice message. It reuses the text message layout, hides
 * its lock overlay and shows the voice icon beside the clip length. A tap goes to the hosting
 * ChatActivity's MediaKit: if any audio is playing it is stopped, otherwise this clip starts. When
 * playback of a received clip with voice status 0 starts, the status is set to 1 in the chat
 * database and an IndexedMessage carrying the new status is posted on the event bus.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.IndexedMessage;
import com.altavel.dating.bbw.wink.media.MediaKit;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.tool.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Voice bubble: an icon and the clip length in seconds. A tap plays the clip (or stops the one
 * playing); the first play of an incoming clip marks it heard.
 */
public class VoiceMessageView extends BaseMessageView {

    public VoiceMessageView(Context context) {
        super(context);
    }

    @Override
    protected void bindContent(final ChatMessage message, boolean isOwner, Friend friend) {
        // Inflated without a parent, so contentLayout gives it default layout params when it is
        // added.
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.l_text_msg_content, null);
        TextView contentView = childView.findViewById(R.id.chat_text_message);
        // The text layout's lock overlay has no use for a voice clip, so it is always hidden here.
        childView.findViewById(R.id.chat_text_lock_fr).setVisibility(GONE);
        // The length followed by a double quote mark: a length of 12 shows as 12".
        contentView.setText(message.getVoiceLength() + "\"");
        // Own and received messages use different text colours, just as they use different
        // backgrounds below.
        contentView.setTextColor(getResources().getColor(isOwner ? R.color.white : R.color.black_333333));
        contentView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_voice, 0, 0, 0);

        contentLayout.removeAllViews();
        contentLayout.addView(childView);
        contentLayout.setBackgroundResource(isOwner ? R.drawable.sel_b : R.drawable.nor_b);
        // Each bind replaces the click listener, so a recycled view plays the message it now
        // shows.
        contentLayout.setOnClickListener(view -> play(message, isOwner));
        setContentPadding(isOwner);
    }

    private void play(final ChatMessage message, final boolean isOwner) {
        // The cast only works when this view's context is a ChatActivity.
        MediaKit mediaKit = ((ChatActivity) getContext()).getMediaKit();
        if (mediaKit.isAudioPlaying()) {
            // Stops whatever audio is playing, even another message's clip, and returns without
            // starting this one, so a second tap is needed to play it.
            mediaKit.stopVoicePlaying(null);
            return;
        }
        mediaKit.playVoice(message.getMessage(), message.getSender(), new MediaKit.PlaybackListener() {
            @Override
            public void onStart() {
                // Only received clips that are still unheard (status 0) are marked. Own clips and
                // clips already heard are left as they are.
                if (!isOwner && message.getVoice_status() == 0) {
                    // The row is found by sender and by the message id as a string.
                    BBWinkApp.getChatDatabase().updateMessageVoiceStatus(message.getSender(), String.valueOf(message.getId()), 1);
                    EventBus.getDefault().post(new IndexedMessage(message, 1));
                }
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onError() {
                // Playback errors are only shown as a toast.
                ToastUtils.show("failed");
            }
        });
    }

    public VoiceMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

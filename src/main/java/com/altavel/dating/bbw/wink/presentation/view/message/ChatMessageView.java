/*
 * Plain text bubble. It inflates the shared text layout, hides the lock elements, and shows the
 * message through the emoji helper. Text is white on the owner background and dark on the other
 * one.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.emoji.EmoticonUtils;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;

public class ChatMessageView extends BaseMessageView {

    public ChatMessageView(Context context) {
        super(context);
    }

    @Override
    protected void bindContent(ChatMessage message, boolean isOwner, final Friend friend) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.l_text_msg_content, null);

        TextView contentView = childView.findViewById(R.id.chat_text_message);

        TextView lockTv = childView.findViewById(R.id.chat_text_lock_msg_tip);

        // The lock tip and lock frame belong to the shared layout that the locked placeholder also
        // uses, so they are hidden here.
        lockTv.setVisibility(GONE);
        childView.findViewById(R.id.chat_text_lock_fr).setVisibility(GONE);
        // The plain string is set before EmoticonUtils receives the same view and text.
        contentView.setText(message.getMessage());
        contentView.setTextColor(getResources().getColor(isOwner ? R.color.white :  R.color.black_333333));

        EmoticonUtils.setEmojiText(contentView, message.getMessage());

        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(isOwner ? R.drawable.sel_b : R.drawable.nor_b);

        // Padding depends on the side; see setContentPadding.
        setContentPadding(isOwner);
    }

    public ChatMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

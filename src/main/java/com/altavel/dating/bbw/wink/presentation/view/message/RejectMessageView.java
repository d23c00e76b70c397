/*
 * Rejection notice bubble. The owner sees a fixed "Request Rejected" label in white. The recipient
 * sees the sender's nickname followed by a rejection sentence in dark text. The locked variant
 * only inflates the same layout on the neutral background.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;

public class RejectMessageView extends BaseMessageView {

    public RejectMessageView(Context context) {
        super(context);
    }

    @Override
    protected void bindContent(ChatMessage message, boolean isOwner, final Friend friend) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.v_reject_msg, null);

        TextView contentTextView = childView.findViewById(R.id.content);

        if (isOwner) {
            contentTextView.setTextColor(getContext().getResources().getColor(R.color.white));
            contentTextView.setText("Request Rejected");
        }else {
            contentTextView.setTextColor(getContext().getResources().getColor(R.color.f1a1a1a));
            // friend is non-null here, because bindMessage only passes a contact for incoming
            // messages.
            contentTextView.setText(friend.getNickname()  +  " rejected your request.");
        }

        // Clearing first keeps a rebound row from showing an older bubble beside this one.
        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(isOwner ? R.drawable.sel_b : R.drawable.nor_b);
    }

    @Override
    protected void bindTextContent(ChatMessage message, boolean isOwner) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.v_reject_msg, null);

        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(R.drawable.nor_b);

    }

    public RejectMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RejectMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

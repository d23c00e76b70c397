/*
 * Renders an approval notice bubble inside the content area that BaseMessageView has prepared. The
 * sender sees white text and no view-now link. The recipient sees dark text and a link that opens
 * the other user's panel. The locked variant inflates the same layout on the neutral background
 * and sets nothing else.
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
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;

public class ApproveMessageView extends BaseMessageView {

    public ApproveMessageView(Context context) {
        super(context);
    }

    @Override
    protected void bindContent(ChatMessage message, boolean isOwner, final Friend friend) {
        // Inflated with a null parent, so root layout params from the XML are dropped and
        // contentLayout.addView supplies default ones.
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.v_approve_msg, null);

        TextView contentTextView = childView.findViewById(R.id.content);
        TextView viewView = childView.findViewById(R.id.view_now);

        // Only the recipient gets the view-now link, because for the sender friend is null and
        // there is no other user to open.
        if (isOwner) {
            contentTextView.setTextColor(getContext().getResources().getColor(R.color.white));
            viewView.setVisibility(View.GONE);
        }else {
            contentTextView.setTextColor(getContext().getResources().getColor(R.color.f1a1a1a));
            viewView.setVisibility(View.VISIBLE);
        }

        viewView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ClickThrottle reports as too soon after the last one is dropped
                // before the panel opens.
                if (ClickThrottle.isDebounced()) {
                    return;
                }
                // The cast requires the view to be hosted by a BaseActivity context, otherwise it
                // throws ClassCastException.
                AppHelper.openUserPanel((BaseActivity) getContext(), friend, 0);
            }
        });

        // Clearing first keeps a rebound row from stacking this bubble on top of the previous one.
        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(isOwner ? R.drawable.sel_b : R.drawable.nor_b);
    }

    @Override
    protected void bindTextContent(ChatMessage message, boolean isOwner) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.v_approve_msg, null);

        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(R.drawable.nor_b);

    }

    public ApproveMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ApproveMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

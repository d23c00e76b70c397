/*
 * Private-album request bubble with approve and reject actions. The owner sees the see_album
 * label. The recipient sees the requester's nickname and, by deal status, either the action
 * buttons (1), the approved panel (2) or the rejected panel (3). A button tap posts the action to
 * album/req. On success the new status is written to the message, the friend and the chat
 * database, the friend is handed to ContactUpdateTask, and a PositionedMessage is posted on
 * EventBus.
 */
package com.altavel.dating.bbw.wink.presentation.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ContactUpdateTask;
import com.altavel.dating.bbw.wink.data.NamedCount;
import com.altavel.dating.bbw.wink.data.PositionedMessage;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RequestMessageView extends BaseMessageView {

    public RequestMessageView(Context context) {
        super(context);
    }


    /**
     * Sends one approve or refuse action for the request whose requester is the message sender.
     * isFree is fixed before the call, from the current user's VIP flag and the friend's
     * vipStatus.
     */
    private void sendRequest(ChatMessage message, String action, Friend friend){
        boolean isVip =  UserProfileManager.getInstance().getUserInfo().isVip();
        UserProfileManager.getInstance().getUserInfo().isVerified();
        boolean isFVip = friend.getVipStatus()> 0;

        // For example, a non-VIP user with a friend whose vipStatus is 1 gets isFree false. A VIP
        // user gets true whatever the friend's status.
        boolean isFree = isVip || !isFVip;


        RequestParams requestParams = new RequestParams();
        // The request id sent is the sender's id, not the message id.
        requestParams.put("request_id" , message.getSender());
        requestParams.put("action" , action);


        ApiClient.getInstance().postWithoutContext("album/req", requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                // Starts at 1 and stays 1 for any action other than approve or refuse. In that
                // case the database and the event both carry status 1.
                int deal_status = 1;
                switch (action) {
                    case "approve":
                        deal_status = 2;
                        friend.setDeal_status(2);
                        message.setDeal_status(2);
                        break;
                    case "refuse":
                        deal_status = 3;
                        friend.setDeal_status(3);
                        message.setDeal_status(3);
                        break;
                }
                // Stores the status under the message id so it survives a rebind. The in-memory
                // message and friend were updated just above.
                BBWinkApp.getChatDatabase().updateMessageDealStatus(Long.valueOf(message.getId()).toString(), deal_status);
                // The friend is passed as a UserInfo array element, so Friend must be assignable
                // to UserInfo.
                new ContactUpdateTask().execute(new UserInfo[]{friend});
                EventBus.getDefault().post(new PositionedMessage(message, deal_status));
                // When isFree is false, only a toast is shown. When it is true, an approve posts
                // NamedCount with name "5" and count 5, and a refuse posts nothing more.
                if (!isFree) {
                    ToastUtils.show("successfully");
                } else {
                    if (!action.equals("refuse")) {
                        EventBus.getDefault().post(new NamedCount("5",5));
                    }
                }
            }

            @Override
            public void onError(JSONObject response) {
                // No status is changed locally or in the database when the call fails.
                ToastUtils.show("failed");
            }
        });
    }

    @Override
    protected void bindContent(ChatMessage message, boolean isOwner, final Friend friend) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.v_request_msg, null);

        LinearLayout btnLayout = childView.findViewById(R.id.show_btn);
        LinearLayout approvedLayout = childView.findViewById(R.id.approved);
        LinearLayout rejectedLayout = childView.findViewById(R.id.rejected);


        TextView contentTextView = childView.findViewById(R.id.content);
        TextView approveView = childView.findViewById(R.id.approve);
        TextView rejectView = childView.findViewById(R.id.reject);

        // Owner rows hide all three action panels whatever the deal status.
        if (isOwner) {
            btnLayout.setVisibility(View.GONE);
            approvedLayout.setVisibility(View.GONE);
            rejectedLayout.setVisibility(View.GONE);
            contentTextView.setTextColor(getContext().getResources().getColor(R.color.white));
            contentTextView.setText(getContext().getResources().getString(R.string.see_album));
        }else {
            contentTextView.setTextColor(getContext().getResources().getColor(R.color.f1a1a1a));
            contentTextView.setText(friend.getNickname()  +  " requests to see your private photo.");

            // A deal status outside 1 to 3 leaves the panels as the layout inflated them.
            switch (message.getDeal_status()){
                case 1:
                    btnLayout.setVisibility(View.VISIBLE);
                    approvedLayout.setVisibility(View.GONE);
                    rejectedLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    btnLayout.setVisibility(View.GONE);
                    approvedLayout.setVisibility(View.VISIBLE);
                    rejectedLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    btnLayout.setVisibility(View.GONE);
                    approvedLayout.setVisibility(View.GONE);
                    rejectedLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }

        approveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap right after another is dropped before any request is sent.
                if (ClickThrottle.isDebounced()) {
                    return;
                }
                sendRequest(message ,"approve" , friend);
            }
        });
        rejectView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same throttle as approve, so a quick tap on the other button is also dropped.
                if (ClickThrottle.isDebounced()) {
                    return;
                }
                sendRequest(message ,"refuse" , friend);
            }
        });
        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(isOwner ? R.drawable.sel_b : R.drawable.nor_b);
    }
    @Override
    protected void bindTextContent(ChatMessage message, boolean isOwner) {
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.v_request_msg, null);

        contentLayout.removeAllViews();
        contentLayout.addView(childView);

        contentLayout.setBackgroundResource(R.drawable.nor_b);

    }

    public RequestMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

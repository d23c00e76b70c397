/*
 * Carries an action code, a list position and a friend from its creator to a single FriendEntry
 * that is posted only on OK. The tip text is picked from the action code and formatted with the
 * friend's nickname. Cancel posts nothing.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.FriendEntry;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Confirms a chat-list action on one friend: 1 delete the chat, 2 clear its messages, 3 unpin it.
 * Confirming posts a FriendEntry (row = action, column = list position).
 */
public class FriendActionDialog extends Dialog implements View.OnClickListener {

    private int position;
    private int action;
    /**
     * Must not be null: onCreate reads its nickname for the tip, and it travels inside the posted
     * FriendEntry.
     */
    private Friend friend;

    public FriendActionDialog(Activity activity, int position, int action, Friend friend) {
        super(activity, R.style.dialogdel);
        this.position = position;
        this.action = action;
        this.friend = friend;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                // Arguments go in the order action, position, friend; subscribers tell the three
                // actions apart by the first value.
                EventBus.getDefault().post(new FriendEntry(action, position, friend));
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_action_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        // Any action other than 1 or 2 gets the unpin text, for example 3, but also an unexpected
        // 0.
        int tip = action == 1 ? R.string.sure_delete_chat : action == 2 ? R.string.sure_clear_chat : R.string.sure_untop_chat;
        ((TextView) findViewById(R.id.tip)).setText(getContext().getString(tip, friend.getNickname()));
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

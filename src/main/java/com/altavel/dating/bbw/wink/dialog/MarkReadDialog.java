/*
 * On OK, walks the given friend list. For each friend with unread messages, it calls deleteChat on
 * the app's chat history with that friend's id and marks the friend's conversation read through
 * ConversationManager. It then posts both refresh events once. Cancel changes nothing.
 */
package com.altavel.dating.bbw.wink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.data.Blank;
import com.altavel.dating.bbw.wink.data.UnreadChangedEvent;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.tool.WindowUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Confirms marking every chat in the list read, locally and on the server; the list and the unread
 * badge refresh through Blank and UnreadChangedEvent.
 */
public class MarkReadDialog extends Dialog implements View.OnClickListener {

    private List<Friend> friends;

    public MarkReadDialog(Activity activity, List<Friend> friends) {
        super(activity, R.style.dialogdel);
        this.friends = friends;
    }

    /**
     * Friends whose unread count is 0 or below are skipped, so no conversation is looked up or
     * created for them.
     */
    private void markAllRead() {
        for (Friend friend : friends) {
            if (friend.getUnreadNumber() > 0) {
                BBWinkApp.getChatHistory().deleteChat(friend.getId());
                ConversationManager.getInstance().getOrCreateConversation(friend).markAllMessagesRead();
            }
        }
        // Posted once after the loop, not once per friend, so subscribers refresh a single time.
        // This happens even when the list is empty or nothing was unread.
        EventBus.getDefault().post(new UnreadChangedEvent());
        EventBus.getDefault().post(new Blank());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                // Runs synchronously on the click before dismiss, so a long friend list is
                // processed before the dialog closes.
                markAllRead();
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_read_dialog);
        WindowUtil.fitDialogWidth(this, Gravity.CENTER);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }
}

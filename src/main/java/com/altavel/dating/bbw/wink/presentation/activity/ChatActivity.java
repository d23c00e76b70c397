/*
 * Runs the chat screen for a single friend, who arrives as the serialized "user" intent extra.
 * onCreate gets or creates the shared Conversation for that friend, points the list adapter at its
 * message list and fills it from the local database or by asking the IM server for history.
 * onStart and the "try again" button run a server block check, which sets the flags that
 * sendMessage reads before any text, image or voice message goes out. Images and voice clips are
 * uploaded first, and the returned URL or id is then sent as the message content. EventBus events
 * from other parts of the app change deal and voice status, lock state and list contents, and most
 * of them end in notifyDataSetChanged on the adapter.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ChatKeyboard;
import com.altavel.dating.bbw.wink.chat.ContactUpdateTask;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.chat.MessageStatusManager;
import com.altavel.dating.bbw.wink.chat.ServerConnection;
import com.altavel.dating.bbw.wink.dialog.AvatarDeleteDialog;
import com.altavel.dating.bbw.wink.dialog.BoostTopDialog;
import com.altavel.dating.bbw.wink.dialog.FriendReportDialog;
import com.altavel.dating.bbw.wink.dialog.VerifyPendingDialog;
import com.altavel.dating.bbw.wink.dialog.VerifyRequestDialog;
import com.altavel.dating.bbw.wink.emoji.EmoticonUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImagePickCallback;
import com.altavel.dating.bbw.wink.image.ImagePicker;
import com.altavel.dating.bbw.wink.image.ImageUrls;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.media.MediaKit;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.data.UnreadChangedEvent;
import com.altavel.dating.bbw.wink.data.Hollow;
import com.altavel.dating.bbw.wink.data.IndexedMessage;
import com.altavel.dating.bbw.wink.data.Idler;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.data.MessageHolder;
import com.altavel.dating.bbw.wink.data.NamedCount;
import com.altavel.dating.bbw.wink.data.NamedMessage;
import com.altavel.dating.bbw.wink.data.NewMessageEvent;
import com.altavel.dating.bbw.wink.data.PositionedMessage;
import com.altavel.dating.bbw.wink.data.FriendHolder;
import com.altavel.dating.bbw.wink.data.VipStatusEvent;
import com.altavel.dating.bbw.wink.data.StringHolder;
import com.altavel.dating.bbw.wink.data.Tag;
import com.altavel.dating.bbw.wink.data.ValueHolder;
import com.altavel.dating.bbw.wink.data.LockedMessageClickEvent;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.RoundCornerImageView;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.dialog.RatingDialog2;
import com.altavel.dating.bbw.wink.presentation.view.message.BaseMessageView;
import com.altavel.dating.bbw.wink.presentation.view.message.ChatFuncView;
import com.altavel.dating.bbw.wink.permission.PermissionRequester;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ClickThrottle;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.libpag.PAGFile;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import sj.keyboard.widget.FuncLayout;

import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
/**
 * Every button registered with setOnClickListener(this) is handled by the single onClick switch.
 * The FuncLayout listener lets the list scroll down when the emoticon or function panel opens.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, FuncLayout.OnFuncKeyBoardListener {

    private static final String TAG = "ChatActivity";
    /**
     * 86,400,000 ms, which fits in an int. shouldShowRating uses it so the rating dialog appears
     * at most once per day.
     */
    public static final int ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Passed when sendMessage opens VipActivity. onActivityResult does not check it and hands
     * every result to mediaPicker.
     */
    public static final int REQUEST_CODE_RECHARGE = 2;

    private View noNetView;
    private ImageView backButton;
    private Friend friend;
    private ListView messageList;
    private TextView titleView;
    /**
     * onCreate replaces this list with conversation.getMessageList(), and MessageAdapter reads its
     * rows from this field, so the field must be set before the adapter is first asked to draw.
     */
    private List<ChatMessage> messageItems = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private Conversation conversation;
    /**
     * One random UUID per activity instance, sent with every sendMessage and resend. sendMessageTo
     * makes a fresh UUID for each call instead of using this one.
     */
    private String sessionId;
    private ChatKeyboard keyboard;
    private View headerView;
    /**
     * Set to true once PermissionRequester reports the record permission as granted. Later voice
     * presses then start recording without asking again.
     */
    private boolean permissionRequested = false;
    /**
     * Set only by error code 156 in checkBlock. Once it is true, checkUserDeleted blocks every
     * sendMessage call and shows a closing dialog.
     */
    private boolean userDeleted = false;
    private boolean optionFlag = false;
    private boolean hasSentMessage = false;
    private boolean needsRefresh = false;
    private TextView distanceView;
    private ImageView moreButton;
    /**
     * Comes from check_user.imdp == 1 in the block-check reply. shouldShowRating takes it as its
     * first condition.
     */
    private boolean imdpFlag = false;
    /**
     * This flag and the two below are set only when the friend is not in the local friend table
     * and the conversation is empty. Nothing in this class sets them back to false, so they hold
     * until the activity is recreated.
     */
    private boolean limitedFlag = false;
    private boolean nVFlag = false;
    private boolean nHFlag = false;
    /**
     * Read again in every onResume. sendMessage treats 1 or 3 as needing verification and 2 as
     * verification pending when nVFlag is set.
     */
    private int selfVerifyStatus;
    private MediaKit mediaKit;
    /**
     * These two flags are set by onVoiceTouch. cancelRecordFlag is checked by the delayed release
     * handler, so an upward drag stops the upload.
     */
    private boolean recordingFlag = false;
    private boolean cancelRecordFlag = false;
    /**
     * Returned by getMessageHandler for outside senders. Code that posts what 1 or 2 triggers a
     * photo capture or a gallery pick.
     */
    private ActivityHandler handler;
    private ImagePicker mediaPicker = new ImagePicker();
    private PhotoPickCallback photoCallback = new PhotoPickCallback();
    private RoundCornerImageView avatarView;
    private View giftButton;
    /**
     * Starts at 0 and becomes 1 only in enableRating. updateRatingButton shows the gift button
     * only in state 1.
     */
    private int ratingState;
    private View topButton;
    /**
     * Every row is bound with this value, so changing it followed by notifyDataSetChanged redraws
     * every message with the new lock state. It is computed in onCreate and can only move from
     * true to false afterwards.
     */
    private boolean lockedFlag;
    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it runs on that thread's looper. MediaKit amplitude callbacks reach the timer text through
     * it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理消息
            if (msg.what == 1) {
                updateRecordTime((long)msg.obj);
            }
        }};

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity alive. Messages that arrive after the activity has been collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<ChatActivity> activityRef;

        public ActivityHandler(ChatActivity activity) {

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ChatActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Both branches set the shared picking flag before starting, just as the
                    // photobtn and picbtn clicks in onClick do.
                    UserProfileManager.getInstance().setPickingMedia(true);
                    activity.takePhoto();
                    break;

                case 2:
                    UserProfileManager.getInstance().setPickingMedia(true);
                    // what 2 goes through the runtime permission request first. The gallery opens
                    // only after every requested permission is granted.
                    activity.requestPhotoPermission();
                    break;
            }
        }
    }

    /**
     * Lets HistoryLoadTask hand its untyped result back. Receivers cast it to List<ChatMessage>.
     */
    public interface ResultCallback {
        void onResult(Object obj);
    }

    /**
     * EasyPermissions calls this method again when request code 1001 is granted. That works only
     * because onRequestPermissionsResult forwards results to EasyPermissions.
     */
    @AfterPermissionGranted(1001)
    private void takePhoto() {
        mediaPicker.takePhoto(this, photoCallback);
    }

    /**
     * Each amplitude callback is wrapped in a Message with what 1 and the elapsed time in obj, and
     * messageHandler then passes the time to updateRecordTime. The amplitude value itself is not
     * used, and onStop does nothing.
     */
    private void initMediaKit() {
        mediaKit = new MediaKit(this);
        mediaKit.setOnAudioStatusUpdateListener(new MediaKit.AudioStatusListener() {
            @Override
            public void onAmplitude(double aplitude, long time) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = time;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Linked to request code 1006 in the same way takePhoto is linked to 1001. The normal path
     * reaches it from the XXPermissions grant callback in requestPhotoPermission.
     */
    @AfterPermissionGranted(1006)
    private void selectPhoto() {
        mediaPicker.pickImage(this, photoCallback);
    }

    private void initNoNet() {
        noNetView = findViewById(R.id.chat_no_net);
        View close = findViewById(R.id.chat_no_net_close);
        View tryAgain = findViewById(R.id.chat_no_net_try_again);
        close.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
    }

    /**
     * Reads the stored history for params[0] on a background thread and returns an empty list when
     * no id is passed. onPostExecute runs on the main thread, so the callback can touch the
     * adapter. The class is static and holds the activity only through the callback.
     */
    private static class HistoryLoadTask extends AsyncTask<String, Void, List<ChatMessage>> {

        private ResultCallback callback;

        @Override
        protected List<ChatMessage> doInBackground(String... params) {

            List<ChatMessage> messages = new ArrayList<>();
            if (params.length > 0) {
                String friendId = params[0];
                messages = BBWinkApp.getChatDatabase().getChatHistory(friendId);
            }
            return messages;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> result) {

            if (callback != null) {
                callback.onResult(result);
            }
        }

        public void setCallback(ResultCallback callback) {

            this.callback = callback;
        }
    }

    /**
     * showDialog only decides whether this activity or null is passed as the request context.
     * showOnError only decides whether error 100 shows the no-network panel. The reply may finish
     * the screen, set the send gates, update the cached contact and add the match header.
     */
    private void checkBlock(final boolean showDialog, final boolean showOnError) {

        RequestParams params = new RequestParams();
        params.put("check_id", friend.getId());
        params.put("date", DateUtils.format(new Date(), DateTimeUtils.isoDateFormat));

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {

            @Override
            public void onSuccess2(JSONObject json) {

                // the value is 1 if blocked
                int block = json.optInt("is_block");
                // is_block == 1 shows a dialog whose close button finishes the activity. The
                // screen stays open until the user answers.
                if (block == 1) {
                    Dialogs.showDialogCore(
                            ChatActivity.this,
                            getResources().getString(R.string.have_blocked_by, friend.getNickname()),
                            false,
                            R.string.close,
                            (dialog, which) -> finishOnConfirm(dialog, which),
                            R.string.cancel,
                            null);
                }

                // The same test guards each of the three restriction flags: the friend is not
                // saved locally, and the conversation is missing or has no messages. A friend who
                // has already exchanged messages is never restricted by them.
                if (json.optInt("is_limit", 0) > 0) {
                    if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())
                            && (conversation == null || conversation.getMessageList().size() == 0)) {
                        limitedFlag = true;
                    }
                }

                if (json.optInt("n_v", 0) > 0) {
                    if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())
                            && (conversation == null || conversation.getMessageList().size() == 0)) {
                        nVFlag = true;
                    }
                }

                if (json.optInt("n_h", 0) > 0) {
                    if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())
                            && (conversation == null || conversation.getMessageList().size() == 0)) {
                        nHFlag = true;
                    }
                }

                // is_match is read before the check_user object is examined so it can be compared
                // with the cached contact's match value.
                int match = json.optInt("is_match");

                if (!AppHelper.isEmptyValue(json.optJSONObject("check_user"))) {
                    JSONObject checkUser = json.optJSONObject("check_user");
                    User check = new User();
                    ProfileHelper.populateFromJson(check, checkUser);
                    check.setAge(checkUser.optInt("age"));
                    check.setAddr(checkUser.optString("addr"));

                    // Maps the server request status to a deal status for type-4 request messages,
                    // both in memory and in the database: 1 becomes 1, 2 becomes 3 and 3 becomes
                    // 2. Any other status leaves both unchanged. The in-memory update is posted
                    // because this callback may not run on the UI thread.
                    switch (check.getReqStatus()) {
                        case 1:
                            postDealStatus(1);
                            BBWinkApp.getChatDatabase().updateMessageDealStatusByType(friend.getId(), String.valueOf(4), 1);
                            break;
                        case 2:
                            postDealStatus(3);
                            BBWinkApp.getChatDatabase().updateMessageDealStatusByType(friend.getId(), String.valueOf(4), 3);
                            break;
                        case 3:
                            postDealStatus(2);
                            BBWinkApp.getChatDatabase().updateMessageDealStatusByType(friend.getId(), String.valueOf(4), 2);
                            break;
                    }

                    // If any of nickname, head image, VIP, verify status or match differs, all
                    // five are copied, the contact is marked available, a Marker2 event is posted
                    // and ContactUpdateTask saves the contact in the background. If nothing
                    // differs, nothing is written.
                    UserInfo contact = conversation.getContact();
                    if (!AppHelper.objectsEqual(contact.getNickname(), check.getNickname())
                            || !AppHelper.objectsEqual(contact.getHeadImage(), check.getHeadImage())
                            || contact.getVipStatus() != check.getVipStatus()
                            || contact.getVerifyStatus() != check.getVerifyStatus()
                            || match != contact.getIs_match()) {
                        contact.setNickname(check.getNickname());
                        contact.setHeadImage(check.getHeadImage());
                        contact.setVipStatus(check.getVipStatus());
                        contact.setVerifyStatus(check.getVerifyStatus());
                        contact.setIsMatch(match);
                        contact.setAvailable(1);

                        EventBus.getDefault().post(new Marker2());
                        new ContactUpdateTask().execute(contact);
                    }

                    // The header is shown only the first time a match is seen for this friend.
                    // markMatchedUser records the friend, so later checks skip showMatchMessage
                    // and the same header is not added twice.
                    if (json.optInt("is_match") > 0 && !UserProfileManager.getInstance().isMatchedUser(friend.getId())) {
                        // show match message once for the first time talking
                        showMatchMessage(check);
                        UserProfileManager.getInstance().markMatchedUser(friend.getId());
                    }

                    // The server's addr string takes priority. When it is empty, the toolbar
                    // subtitle falls back to ProfileHelper.getFullLocation.
                    if (!AppHelper.isEmptyValue(check.getAddr())) {
                        distanceView.setText(check.getAddr());
                    } else {
                        distanceView.setText(ProfileHelper.getFullLocation(check));
                    }

                    // imdpFlag is set before updateRatingButton so the gift button decision uses
                    // the latest value.
                    imdpFlag = checkUser.optInt("imdp", 0) == 1;

                    updateRatingButton();

                }
            }

            @Override
            public void onError(JSONObject json) {

                // Only three codes are handled: 100 with showOnError shows the no-network panel;
                // 156 marks the friend unavailable; 997 reports a changed system time. Any other
                // code is ignored.
                int errorCode = json.optInt("error_code");
                switch(errorCode) {
                    case 100:
                        if (showOnError) {
                            noNetView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Hides the input bar, appends "(Unavailable)" to the title and saves the
                    // contact with available = 0 so other lists can refresh through Marker2.
                    case 156:
                        // hide the input bar and change the title
                        titleView.setText(friend.getNickname() + "(Unavailable)");
                        keyboard.chatEditUi.setVisibility(View.GONE);
                        userDeleted = true;

                        UserInfo contact = conversation.getContact();
                        contact.setAvailable(0);

                        EventBus.getDefault().post(new Marker2());
                        new ContactUpdateTask().execute(contact);
                        break;

                    case 997:
                        showTimeChangedDialog();
                        break;
                }
            }
        };

        ApiClient.getInstance().postWithContext((showDialog) ? this : null, "message/block_check", params, callback);
    }

        /**
         * Clears this friend's unread record in the chat history store. When a conversation
         * exists, it also marks its messages read and posts UnreadChangedEvent for subscribers
         * elsewhere.
         */
        private void markAllRead() {

        BBWinkApp.getChatHistory().deleteChat(friend.getId());

        if (conversation != null) {
            conversation.markAllMessagesRead();
            EventBus.getDefault().post(new UnreadChangedEvent());
        }
    }

    /**
     * The preference key "delete_by_users", scoped by friend id, works as a one-shot flag. When it
     * is 1, the delete prompt is shown and the key is removed straight away, so the prompt appears
     * once per flag.
     */
    private void checkDeletedByUser() {

        int flag = BBWinkApp.getPreferenceStore().getInt("delete_by_users",
                friend.getId());
        if (flag == 1) {
            Dialogs.showCustomButtons(
                    this,
                    getString(R.string.delete_by_user, friend.getNickname()),
                    R.string.delete,
                    (dialog, which) -> onDeleteConfirm(dialog, which),
                    R.string.cancel,
                    (dialog, which) -> {});
            BBWinkApp.getPreferenceStore().remove("delete_by_users",
                    friend.getId());
        }
    }

    /**
     * Archives one message id in the history store for this friend and updates the conversation's
     * read state. onNewMessage calls it only for positive server ids.
     */
    private void markSingleRead(long id) {

        BBWinkApp.getChatHistory().archiveChat(friend.getId(), id);
        if (conversation != null) {
            conversation.markSingleMessageRead();
        }
    }

    /**
     * For friends not yet saved locally, the no-network panel is shown without a request when
     * VpnChecker refuses requests; otherwise a full check with dialog and error panel runs. Saved
     * friends get a silent check that ignores error 100.
     */
    private void checkNetworkAndBlock() {

        if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())) {
            if (!VpnChecker.getInstance().canRequest()) {
                noNetView.setVisibility(View.VISIBLE);
            } else {
                // block check
                checkBlock(true, true);
            }
        } else {
            // block check silent without network error
            checkBlock(false, false);
        }
    }

    /**
     * requestLayout runs first, and the selection is posted so it is applied after the list has
     * laid out any rows just added.
     */
    private void scrollToBottom() {

        messageList.requestLayout();
        messageList.post(() -> selectBottom());
    }

    @NonNull
    private String buildProfileText(UserInfo userInfo) {
        StringBuffer profileStr = new StringBuffer();
        if (userInfo.getRelationship() > 0) {
            profileStr.append(ProfileHelper.relationshipName(userInfo.getRelationship()));
        }

        String location = ProfileHelper.formatLocation(
                null, userInfo.getDistrict(), userInfo.getCity());

        if (!AppHelper.isEmptyValue(location)) {
            if (profileStr.length() > 0) {
                profileStr.append(" / ");
            }
            profileStr.append(location);
        }
        return profileStr.toString();
    }

    /**
     * Inflates the match card with the friend's head image in both avatar slots (rounded at 4 dp
     * and 10 dp), a VIP badge, "nickname, age" and profile text. The card is added as a list
     * header, so it sits above every message.
     */
    private void showMatchMessage(User user) {

        View matchMessageView = LayoutInflater.from(this).inflate(R.layout.l_match_msg, null);
        // fill the match message view with UserInfo
        ImageView matchRight = (ImageView) matchMessageView.findViewById(R.id.chat_message_avatar);
        ImageLoaderHelper.displayRounded(this,
                ImageUrls.buildImageUrl(
                        user.getHeadImage(), 1,
                                user.getId(), true),
                matchRight, AppHelper.convertDpToPx(this, 4f),
                2131231031, false);
        ImageView matchLeft = (ImageView) matchMessageView.findViewById(R.id.match_message_avatar);
        ImageLoaderHelper.displayRounded(this,
                ImageUrls.buildImageUrl(
                        user.getHeadImage(), 1,
                                user.getId(), true),
                matchLeft, AppHelper.convertDpToPx(this, 10f),
                R.drawable.empty_img, false);

        View vip = matchMessageView.findViewById(R.id.chat_message_vip);
        vip.setVisibility((user.isVip()) ? View.VISIBLE : View.GONE);

        TextView nickAge = (TextView) matchMessageView.findViewById(R.id.match_message_nick_age);
        nickAge.setText(user.getNickname() + ", " + user.getAge());

        TextView profile = (TextView) matchMessageView.findViewById(R.id.match_message_profile);
        profile.setText(buildProfileText(user));

        messageList.addHeaderView(matchMessageView);
    }

    /**
     * Cached as the row's default tag, so a reused row does not need findViewById again.
     */
    private static class MessageViewHolder {
        BaseMessageView messageView;
    }

    /**
     * Item ids are simply positions. Because getViewTypeCount is not overridden, ListView treats
     * every row as one type and may hand back a row inflated for a different message type.
     */
    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messageItems.size();
        }

        @Override
        public Object getItem(int position) {

            return messageItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageViewHolder holder;
            ChatMessage message = (ChatMessage) getItem(position);

            // Handles that mixed recycling: a row is reused only when the type stored under
            // message_list_frame matches this message's type. Otherwise a layout is inflated for
            // the type: 2, 3, 4, 5 and 6 each have their own layout, and every other type uses
            // l_msg_list_item.
            if (convertView != null &&
                    message.getType() == (int) convertView.getTag(R.id.message_list_frame)) {

                holder = (MessageViewHolder) convertView.getTag();
            } else {

                holder = new MessageViewHolder();

                switch (message.getType()) {
                    case 2:
                        convertView =
                                LayoutInflater.from(ChatActivity.this)
                                        .inflate(R.layout.l_msg_list_img_item, null);
                        break;
                    case 3:
                        convertView =
                                LayoutInflater.from(ChatActivity.this)
                                        .inflate(R.layout.l_msg_list_voice_item, null);
                        break;
                    case 4:
                        convertView =
                                LayoutInflater.from(ChatActivity.this)
                                        .inflate(R.layout.v_msg_request_item, null);
                        break;
                    case 5:
                        convertView =
                                LayoutInflater.from(ChatActivity.this)
                                        .inflate(R.layout.v_msg_approve_item, null);
                        break;
                    case 6:
                        convertView =
                                LayoutInflater.from(ChatActivity.this)
                                        .inflate(R.layout.v_msg_reject_item, null);
                        break;

                    default:
                        convertView =
                                LayoutInflater.from(ChatActivity.this)
                                        .inflate(R.layout.l_msg_list_item, null);
                }

                // Every layout must contain a BaseMessageView with id message_list_item, or the
                // bindMessage call below fails.
                holder.messageView = (BaseMessageView) convertView
                        .findViewById(R.id.message_list_item);
                convertView.setTag(holder);
                convertView.setTag(R.id.message_list_frame, message.getType());
            }

            // Binding any row clears the flag that onNewMessage and Tag events set. onResume then
            // rebuilds the list only if no row has been drawn since such an event.
            needsRefresh = false;

            // The activity-wide lockedFlag is passed to every message, so all rows change together
            // when the lock changes.
            holder.messageView.bindMessage(message, lockedFlag);

            // hide the time label when the previous message is close enough in time
            if (position > 0) {
                ChatMessage preMsg = (ChatMessage) messageItems.get(position - 1);
                if (preMsg != null
                        && DateUtils.isWithin(message.getTime(), preMsg.getTime(), 1200000)) {
                    View timeView = holder.messageView.getTimeView();
                    if (timeView != null) {
                        timeView.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Toolbar, gift button, top button, no-network panel and message list are set up in that
     * order. The keyboard is set up later in onCreate, but the list's scroll listener only reads
     * keyboard once the user drags the list.
     */
    private void initViews() {

        initToolbar();
        initGiftButton();
        initTopButton();
        initNoNet();
        initMessageList();
    }

    private void initGiftButton() {

        giftButton = findViewById(R.id.chat_gift_btn);
        giftButton.setOnClickListener(this);
    }

    private void initToolbar() {

        backButton = (ImageView) findViewById(R.id.back);
        moreButton = (ImageView) findViewById(R.id.more);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        distanceView = (TextView) findViewById(R.id.distance);
        avatarView = (RoundCornerImageView) findViewById(R.id.chat_avatar);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // For support accounts, the toolbar shows a fixed avatar resource and hides the distance
        // text and the more button. No avatar click listener is attached.
        if (AppHelper.isSupportAccount(friend.getId(), friend.getNickname())) {
            distanceView.setVisibility(View.GONE);
            titleView.setText(friend.getNickname());
            avatarView.setImageResource(2131230818);
            moreButton.setVisibility(View.GONE);
        } else {
            titleView.setText(friend.getNickname());
            distanceView.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

            // A stored head image is loaded circle-cropped through Glide. Without one, gender 1
            // gets the woman icon and every other value gets the man icon.
            if (! AppHelper.isEmptyValue(friend.getHeadImage())) {
                loadAvatar(avatarView,
                        ImageUrls.buildImageUrl(friend.getHeadImage(), 1,
                                        friend.getId(), false), this);
            } else {
                if (friend.getGender() == 1) {
                    avatarView.setImageResource(R.mipmap.woman_icon);
                } else {
                    avatarView.setImageResource(R.mipmap.man_icon);
                }
            }

            avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // ClickThrottle.isDebounced filters rapid repeat taps, so one tap opens one
                    // user panel.
                    if (!ClickThrottle.isDebounced()) {
                        AppHelper.openUserPanel(ChatActivity.this, friend,
                                0);
                    }
                }
            });
        }
    }

    private void loadAvatar(ImageView target, String avatarUrl, Context context) {

        Glide.with(context).load(avatarUrl).apply(RequestOptions.circleCropTransform())
                .into(target);
    }

    /**
     * Creates the adapter and attaches it, then adds the chat_header header for ordinary friends.
     * A finger drag on the list closes any open keyboard panel through keyboard.reset.
     */
    private void initMessageList() {

        messageAdapter = new MessageAdapter();
        messageList = (ListView) findViewById(R.id.chat_message_list);
        messageList.setAdapter(messageAdapter);

        if (!AppHelper.isSupportAccount(friend.getId(), friend.getNickname())) {
            refreshHeaderView();
        }

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    keyboard.reset();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });

        // Posted so the first scroll happens after the list is attached and measured.
        // scrollToBottom posts once more itself.
        messageList.post(ChatActivity.this::scrollToBottom);
    }

    /**
     * Scans the whole list and keeps the index of the last type-4 message: for types [1, 4, 1, 4]
     * pos ends at 3. With no type-4 message, pos stays -1, get throws, the catch logs "deal error"
     * and nothing changes.
     */
    private void updateDealStatus(int ds) {
        try {
            int pos = -1;
            for (int i = 0; i < conversation.getMessageList().size(); i++) {
                ChatMessage chatMessage = (ChatMessage) conversation.getMessageList().get(i);
                if (chatMessage.getType() == 4) {
                    pos = i;
                }
            }

            ChatMessage message = (ChatMessage)conversation.getMessageList().get(pos);
            message.setDeal_status(ds);
            conversation.getMessageList().set(pos, message);
            messageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "deal error", e);
        }
    }

    /**
     * Posting to the ListView runs the update on the main thread, after any layout already queued.
     * checkBlock calls this from its network callback.
     */
    private void postDealStatus(int ds) {
        messageList.post(() -> updateDealStatus(ds));
    }

    /**
     * Removes the previous header, if one exists, before inflating a fresh chat_header, so
     * repeated calls leave a single header.
     */
    private void refreshHeaderView() {

        if (!AppHelper.isEmptyValue(headerView)) {
            messageList.removeHeaderView(headerView);
        }
        headerView = LayoutInflater.from(this).inflate(R.layout.chat_header, null, false);
        messageList.addHeaderView(headerView);
    }

    /**
     * Returns true when sending may go on. It returns false only after showing the "user is
     * deleted" dialog, whose close button finishes the activity.
     */
    private boolean checkUserDeleted() {

        if (userDeleted) {
            Dialogs.showDialogCore(
                    ChatActivity.this,
                    getString(R.string.user_is_deleted),
                    false,
                    R.string.close,
                    (dialog, which) -> finishOnConfirm(dialog, which),
                    R.string.cancel,
                    null);

            return false;
        }
        return true;
    }

    /**
     * The gates run in order, and the first one that applies stops the send: nVFlag with own
     * status 1 or 3 shows the verify-required dialog; nVFlag with status 2 shows the pending
     * dialog; nHFlag shows the limit dialog; limitedFlag shows a toast for VIPs and opens
     * VipActivity for others; then the deleted check runs, and empty content is dropped without
     * notice.
     */
    private void sendMessage(String content, int type, Map<String, String> extra) {

        boolean denyAcc = false;
        if (nVFlag) {
            if (selfVerifyStatus == 1 || selfVerifyStatus == 3) {
                denyAcc = true;
                showVerifyRequiredDialog();
            }
        }

        if (!denyAcc) {
            if (nVFlag && selfVerifyStatus == 2) {
                denyAcc = true;
                showUnverifiedDialog();
            }
        }

        if (!denyAcc) {
            if (nHFlag) {
                denyAcc = true;
                showLimitDialog();
            }
        }

        if (!denyAcc) {
            if (limitedFlag) {
                if (UserProfileManager.getInstance().getUserInfo().isVip()) {
                    ToastUtils.show(getResources().getString(R.string.message_tip));
                } else {
                    AnalyticsLogger
                            .logEvent("send_chat_message_limit_vip", new Bundle());
                    launchActivityWithTransition(this, VipActivity.class, REQUEST_CODE_RECHARGE);
                }
                return;
            }
            if (!checkUserDeleted()) {
                return;
            }
            if (content.length() <= 0) {
                return;
            }

            // Sender, recipient, content and a formatted current timestamp. The server id is not
            // known yet, so a temporary local id is set next.
            ChatMessage message = new ChatMessage(0L, UserProfileManager.getInstance().getUserInfo().getId(), friend.getId(), content,
                    DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat));
            message.setType(type);
            // Temporary id is the current time in whole seconds, negated: 1,700,000,000,123 ms
            // gives -1,700,000,000. It stays below zero, unlike the positive server ids
            // onNewMessage marks read.
            message.setId(System.currentTimeMillis() / 1000 * -1);
            message.setStanzaId(ChatIqHelper.buildMessageId(
                    UserProfileManager.getInstance().getUserInfo().getId(), friend.getId()));
            if (extra == null) {
                extra = new HashMap<String, String>();
            }
            // Writes into the caller's map, or into a new one when the caller passed null. "1"
            // tells the server the sender is VIP, "0" that they are not.
            extra.put("unlock", (UserProfileManager.getInstance().getUserInfo().isVip()) ? "1" : "0");
            // voice_length must be a decimal integer string, as uploadVoice builds with
            // DateUtils.toSeconds. Anything else makes Integer.parseInt throw
            // NumberFormatException.
            if (extra.containsKey("voice_length")) {
                message.setVoiceLength(Integer.parseInt(extra.get("voice_length")));
            }
            // The message is handed to ConversationManager first, then appended to the
            // conversation, drawn and saved. Its status is read right after this call to decide
            // whether to add the friend.
            ConversationManager.getInstance().sendMessage(message, sessionId, extra, null);

            conversation.addMessage(message);
            messageAdapter.notifyDataSetChanged();
            // save to database
            BBWinkApp.getChatHistory().saveMessage(message);

            // A stranger is saved as a friend only when this first send did not fail at once. That
            // also flips the hasFriend test used by the restriction flags, the top button and
            // onDestroy.
            if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())) {
                if (message.getStatus() != ChatMessage.Status.SENDED_FAIL) {
                    addFriendIfNeeded();
                }
            }

            // update and refresh chat list
            EventBus.getDefault().post(new Marker2());
            hasSentMessage = true;

            // Clears the input box on every accepted send, including the quick-reply buttons,
            // which never typed into it.
            keyboard.getEtChat().setText("");
            scrollToBottom();
        }
    }

    /**
     * Sends request (4), approve (5) and reject (6) messages without any of sendMessage's gates,
     * and does not clear the input box. The deal status is set from the type. For 5 and 6 with ds
     * == 1, the stored type-4 request's status is also rewritten; onSendReq always passes ds 0, so
     * that path does not run from it.
     */
    private void sendMessageTo(Friend friend, String content, int type,
            Map<String, String> extra, int ds) {

        if (AppHelper.isEmptyValue(content)) {
            return;
        }

        final String sessionId = UUID.randomUUID().toString();
        if (content.length() <= 0) {
            return;
        }

        ChatMessage message = new ChatMessage(0L, UserProfileManager.getInstance().getUserInfo().getId(), friend.getId(), content,
                DateUtils.format(new Date(), DateTimeUtils.dateTimeFormat));
        message.setType(type);
        message.setId(System.currentTimeMillis() / 1000 * -1);
        message.setStanzaId(ChatIqHelper.buildMessageId(
                UserProfileManager.getInstance().getUserInfo().getId(), friend.getId()));
        if (extra == null) {
            extra = new HashMap<String, String>();
        }
        extra.put("unlock", (UserProfileManager.getInstance().getUserInfo().isVip()) ? "1" : "0");
        if (extra.containsKey("voice_length")) {
            message.setVoiceLength(Integer.parseInt(extra.get("voice_length")));
        }
        // Type 4 gets deal status 1, type 5 gets 2 and type 6 gets 3. Any other type keeps the
        // ChatMessage default.
        switch (type) {
            case 4:
                message.setDeal_status(1);
                break;
            case 5:
                message.setDeal_status(2);
                if (ds == 1) {
                    BBWinkApp.getChatDatabase().updateMessageDealStatusByType(friend.getId(), String.valueOf(4), 2);
                }
                break;
            case 6:
                message.setDeal_status(3);
                if (ds == 1) {
                    BBWinkApp.getChatDatabase().updateMessageDealStatusByType(friend.getId(), String.valueOf(4), 3);
                }
                break;
        }

        ConversationManager.getInstance().sendMessage(message, sessionId, extra, null);

        conversation.addMessage(message);
        messageAdapter.notifyDataSetChanged();
        // save to database
        BBWinkApp.getChatHistory().saveMessage(message);

        if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())) {
            if (message.getStatus() != ChatMessage.Status.SENDED_FAIL) {
                addFriendIfNeeded();
            }
        }

        // update and refresh chat list
        EventBus.getDefault().post(new Marker2());
        hasSentMessage = true;

        scrollToBottom();
    }

    /**
     * The send button always sends the box's text as type 1. ClickThrottle drops a tap that
     * follows too closely after the last one.
     */
    private void onSendClick(View view) {
        if (!ClickThrottle.isDebounced()) {
            sendMessage(keyboard.getEtChat().getText().toString(),
                    1, null);
        }
    }

    private void onResetKeyboardClick(View view) {
        keyboard.reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initKeyboard() {

        keyboard = (ChatKeyboard) findViewById(R.id.chat_message_keyboard);
        // The send button is visible only while the box has at least one character. Typing and
        // deleting everything hides it again.
        keyboard.chatEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    keyboard.sendButton.setVisibility(View.VISIBLE);
                } else {
                    keyboard.sendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Focusing the text box closes the voice panel, so the voice panel and the soft keyboard
        // are not shown together.
        keyboard.chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    resetVoiceButton();
                }
            }
        });

        initKeyboardListeners();
    }

    /**
     * Routes voice, camera, gallery, video and the three quick-reply layouts to onClick. It also
     * installs the emoticon pages, which insert into chatEditText, and the extra ChatFuncView
     * panel.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initKeyboardListeners() {

        keyboard.voiceButton.setOnClickListener(this);
        keyboard.photoButton.setOnClickListener(this);
        keyboard.picButton.setOnClickListener(this);
        keyboard.videoButton.setOnClickListener(this);
        keyboard.heyLayout.setOnClickListener(this);
        keyboard.hiLayout.setOnClickListener(this);
        keyboard.seeYouLayout.setOnClickListener(this);

        keyboard.setAdapter(EmoticonUtils.getPageSetAdapter(this,
                EmoticonUtils.createEmoticonClickListener(keyboard.chatEditText)));
        keyboard.addOnFuncKeyBoardListener(this);
        keyboard.addFuncView(new ChatFuncView(this));

        // Whenever the input box changes size, as when the soft keyboard opens, the list scrolls
        // to its newest message.
        keyboard.getEtChat().setOnSizeChangedListener(
                (w, h, oldw, oldh) -> onKeyboardSizeChanged(w, h, oldw, oldh));

        keyboard.sendButton.setOnClickListener(this::onSendClick);

        // Adds a down-arrow item to the emoticon toolbar that collapses the keyboard panels.
        keyboard.getEmoticonsToolBarView()
                .addFixedToolItemView(false, R.mipmap.down_arrow_g, null,
                        this::onResetKeyboardClick);

        keyboard.voiceUpButton.setOnTouchListener(this::onVoiceTouch);
    }

    private void onKeyboardSizeChanged(int w, int h, int oldw, int oldh) {

        scrollToBottom();
    }

    /**
     * Returning false lets the button keep handling touches. Any upward drag that is more vertical
     * than horizontal cancels recording once; offsetX and the down coordinates are computed but
     * never read.
     */
    private boolean onVoiceTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Pressing clears any earlier cancel, hides the soft keyboard and asks for the
            // microphone permission; recording starts only if that permission is already granted.
            case MotionEvent.ACTION_DOWN:
                float downX = event.getX();
                float downY = event.getY();
                cancelRecordFlag = false;
                recordingFlag = true;
                hideKeyboard(this);
                checkRecordPermission();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX() - 0;
                float y = event.getY() - 0;
                int offsetX = 0;
                if (Math.abs(x) > Math.abs(y)) {
                    offsetX = x > 0 ? 1 : ((x == 0) ? 0 : -1);
                } else {
                    if (y > 0) {
                        
                    } else if (!cancelRecordFlag) {
                        cancelRecordFlag = true;
                        if (keyboard.voicePag.isPlaying()) {
                            keyboard.voicePag.stop();
                        }
                        keyboard.voiceUpButton.setBackgroundResource(R.drawable.green_btn);
                        keyboard.timeText.setText("00:00");
                        keyboard.timeText.setVisibility(View.GONE);
                        mediaKit.stopRecord();
                        ToastUtils.show("Cancel send voice");
                        //  cancel send voice 
                    }
                }

                break;
            // Releasing does not stop at once: stopRecord runs 500 ms later, so about half a
            // second after release is still recorded. A zero-length result is not uploaded.
            case MotionEvent.ACTION_UP:
                recordingFlag = false;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (!cancelRecordFlag) {
                            if (keyboard.voicePag.isPlaying()) {
                                keyboard.voicePag.stop();
                            }
                            keyboard.voiceUpButton.setBackgroundResource(R.drawable.green_btn);
                            // stop record & get the length
                            long length = mediaKit.stopRecord();
                            if (length > 0) {
                                uploadVoice(length);
                            }
                        }
                    }
                }, 500);

                break;
        }
        return false;
    }

    /**
     * Shows the timer, switches the button background and plays voice.pag. A repeat count of 0
     * makes libpag loop it until the stop calls in onVoiceTouch. Recording begins last, after the
     * animation has started.
     */
    private void startVoiceRecording() {

        keyboard.timeText.setVisibility(View.VISIBLE);
        keyboard.voiceUpButton.setBackgroundResource(R.drawable.green);
        PAGFile pagFile = PAGFile.Load(this.getAssets(), "voice.pag");
        keyboard.voicePag.setComposition(pagFile);
        keyboard.voicePag.setRepeatCount(0);
        keyboard.voicePag.play();
        mediaKit.startRecord();
    }

    /**
     * Turns the picked Uri into a local file path named upload_img.jpg and passes it on. Picker
     * errors never reach this method.
     */
    private class PhotoPickCallback extends ImagePickCallback {

        @Override
        public void onImagePicked(Uri uri) {
            String filePath =
                    ImageUrls.resolveFilePath(ChatActivity.this, uri, "upload_img.jpg");
            uploadImage(filePath);
        }
    }

    /**
     * A null path shows a toast and nothing is sent. Otherwise the file is rotated by its EXIF
     * data and compressed in place on the calling thread before it is attached.
     */
    private void uploadImage(String filepath) {

        if (filepath == null) {
            ToastUtils.show(R.string.upload_image_inaccessible);
            return;
        }

        // Form fields are "type" 4 and "photo" naming the file part "photo_file". The reply's
        // "photo" URL is then sent as a type-2 message, so sendMessage's gates only run after the
        // upload has succeeded.
        RequestParams params = new RequestParams();
        params.put("type", 4);

        Log.i(TAG, "image file path:" + filepath);
        params.put("photo", "photo_file");
        File originBitmap = new File(filepath);
        FileUtils.rotateImageFileByExif(originBitmap);
        FileUtils.compressImage(originBitmap);
        try {
            params.put("photo_file", originBitmap);
        } catch (IOException e) {
            Log.e(TAG, "Load image file failed.", e);
            ToastUtils.show(R.string.upload_image_inaccessible);
            return;
        }

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject json) {
                String url = json.optString("photo");
                sendMessage(url, 2, null);
            }

            // Upload failures are only logged, and the user sees no message in this case.
            @Override
            public void onError(JSONObject json) {
                Log.e(TAG, "Upload image file failed." + json);
            }
        };

        ApiClient.getInstance().postWithContext(this, "base/upload_img", params, callback);
    }

    /**
     * Uploads audio_rec.amr to the same endpoint as images, with type 5 and a part named
     * "audio_file". The reply's voice_id is sent as a type-3 message carrying the clip length.
     */
    private void uploadVoice(long duration) {

        RequestParams params = new RequestParams();
        params.put("type", 5);

        params.put("voice", "audio_file");
        File originAudio = FileUtils2.getImageFile("audio_rec.amr", ChatActivity.this);
        try {
            params.put("audio_file", originAudio);
        } catch (IOException e) {
            Log.e(TAG, "Load audio file failed.", e);
            ToastUtils.show(R.string.upload_error);
            return;
        }

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {

            @Override
            public void onSuccess2(JSONObject json) {

                String voiceId = json.optString("voice_id");
                Map<String, String> extra = new HashMap<>();
                extra.put("voice_length", DateUtils.toSeconds(duration));
                sendMessage(voiceId, 3, extra);
                // The timer is reset only after a successful upload. After an error it keeps the
                // last recorded time.
                keyboard.timeText.setText("00:00");
                keyboard.timeText.setVisibility(View.GONE);
            }

            @Override
            public void onError(JSONObject json) {

                Log.e(TAG, "Upload audio file failed." + json);
            }
        };

        ApiClient.getInstance().postWithContext(this, "base/upload_img", params, callback);
    }

    private void selectBottom() {
        messageList.setSelection(messageList.getBottom());
    }

    /**
     * Any result other than SENDED_FAIL saves a stranger as a friend. It then marks the resent
     * message in the local database by its id, using flag 1.
     */
    private void onResendStatus(MessageHolder holder, ChatMessage.Status st) {
        if (st != ChatMessage.Status.SENDED_FAIL) {
            if (!BBWinkApp.getChatDatabase().hasFriend(friend.getId())) {
                addFriendIfNeeded();
            }

            BBWinkApp.getChatDatabase().markMessageRead(Long.valueOf(holder.message.getId()).toString(), 1);
        }
    }

    /**
     * This method and the two below all just scroll down. Each caller has its own named method to
     * pass as a delayed Runnable.
     */
    private void scrollToBottomLater() {
        scrollToBottom();
    }

    private void scrollToBottomOnResume() {
        scrollToBottom();
    }

    private void scrollToBottomAfterNew() {
        scrollToBottom();
    }

    /**
     * Time is read as a date in UTC, so only minute and second fields are shown,
     * e.g. 75000 ms gives "01:15"; a recording past an hour wraps back to 00.
     */
    public void updateRecordTime(long time) {

        Calendar txmMSecCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        txmMSecCalendar.setTime(new Date(time));

        double minute = txmMSecCalendar.get(Calendar.MINUTE);
        double sec = txmMSecCalendar.get(Calendar.SECOND);
        java.text.DecimalFormat df=new java.text.DecimalFormat("00");
        keyboard.timeText.setText(df.format(minute) + ":" + df.format(sec));
    }

    /**
     * Request code 901; a true return means the permission is already granted. When the system
     * dialog has to be shown, this press does not record, and the user has to press again after
     * granting.
     */
    private void checkRecordPermission() {
        if (permissionRequested || PermissionRequester.request(ChatActivity.this,
                Manifest.permission.RECORD_AUDIO, R.string.record_perm_deny_tip,
                901)) {
            // permission has been granted already
            permissionRequested = true;
            startVoiceRecording();
        }
    }

    /**
     * Asks for READ_MEDIA_IMAGES and CAMERA together through XXPermissions. The gallery opens only
     * when all are granted. Permanent denial shows an options dialog titled "Photos and Camera",
     * and ordinary denial does nothing.
     */
    private void requestPhotoPermission() {

        String[] params = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA};
        XXPermissions.with(this).permission((params))
                .request(new OnPermissionCallback() {

                    @Override
                    public void onDenied(List<String> notGrantedPermissions, boolean hasPermanentDenied) {
                        // show alert dialog if set hasPermanentDenied as true
                        if (hasPermanentDenied) {

                            AppHelper.showOptionsDialog(notGrantedPermissions, "Photos and Camera");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissionName, boolean allGranted) {
                        if (allGranted) {
                            selectPhoto();
                        }
                    }
                });
    }

    /**
     * Dialog button callback that closes the chat screen. onFinishConfirm below does the same
     * thing.
     */
    private void finishOnConfirm(DialogInterface dialog, int btn) {

        finish();
        return;
    }

    private void showTimeChangedDialog() {

        Dialogs.showDialogCore(
                this,
                getResources().getString(R.string.sys_time_changed),
                false,
                R.string.close,
                (dialog, which) -> onFinishConfirm(dialog, which),
                R.string.cancel,
                null);
    }

    /**
     * Always saves the friend locally. Only non-VIP users also report the new friend to
     * base/add_friend; a success reply is ignored, and error 997 shows the time-changed dialog.
     */
    private void addFriendIfNeeded() {
        BBWinkApp.getChatDatabase().saveFriend(friend);

        if (!UserProfileManager.getInstance().getUserInfo().isVip()) {
            RequestParams params = new RequestParams();
            params.put("friend_id", friend.getId());
            params.put("date", DateUtils.format(new Date(), DateTimeUtils.isoDateFormat));

            ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {

                @Override
                public void onSuccess2(JSONObject json) {

                }

                @Override
                public void onError(JSONObject json) {

                    int errorCode = json.optInt("error_code");
                    if (errorCode == 997) {
                        showTimeChangedDialog();
                    }
                }
            };

            ApiClient.getInstance().postWithoutContext("base/add_friend", params, callback);
        }
    }

    /**
     * The context is cast to Activity, so it must be an Activity. The keyboard is hidden only when
     * some view has focus, because its window token is needed.
     */
    private void hideKeyboard(Context context) {
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                if (((Activity) context).getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            ((Activity) context).getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    private void onFinishConfirm(DialogInterface dialog, int btn) {

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the "user" extra is missing, a toast is shown and the activity finishes before
        // registering with EventBus. Android then skips onStart and onResume, which would
        // otherwise read the null conversation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_chat);
        mediaPicker.setCropEnabled(false);

        Intent intent = getIntent();
        friend = (Friend) intent.getSerializableExtra("user");
        optionFlag = intent.getBooleanExtra("option", false);

        if (AppHelper.isEmptyValue(friend)) {
            ToastUtils.show("Error occurred.");
            finish();
            return;
        }
        // Chat starts locked only when the intent's "locked" flag (default true) is set and
        // neither side is VIP. For example: no extra, own account not VIP, friend VIP, gives
        // false.
        lockedFlag = getIntent().getBooleanExtra("locked", true)
                && !UserProfileManager.getInstance().getUserInfo().isVip() && !friend.isVip() ;

        sessionId = UUID.randomUUID().toString();

        // The isRegistered check avoids the exception EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Both branches produce the manager's shared conversation for this friend. messageItems
        // must point at its list before initViews creates the adapter.
        if (ConversationManager.getInstance().hasConversation(friend.getId())) {
            conversation = ConversationManager.getInstance().getConversation(friend.getId());
        } else {
            conversation = ConversationManager.getInstance().getOrCreateConversation(friend);
        }
        messageItems = conversation.getMessageList();

        // loadHistory follows initViews because its callback uses messageAdapter. initKeyboard
        // comes last, and the list's scroll listener reads keyboard only later.
        handler = new ActivityHandler(this);
        initViews();
        initMediaKit();
        loadHistory();
        initKeyboard();
    }

    /**
     * If the history mark for this friend is the string "true", local history is loaded only when
     * the list is still empty. Otherwise a history request goes to the IM server, and if it cannot
     * be sent the IM service is restarted.
     */
    private void loadHistory() {

        if ("true".equals(UserProfileManager.getInstance().getHistoryMark(friend.getId()))) {
            // use local chat history
            if (messageItems.size() == 0) {
                HistoryLoadTask task = new HistoryLoadTask();
                task.setCallback(list -> onHistoryLoaded(list));
                task.execute(friend.getId());
            }

        } else {
            Log.i(TAG, "Load chat history from IM server for " + friend.getNickname());

            // load history from server
            if (!ChatIqHelper.sendHistoryLoad(
                    ServerConnection.getInstance().getConnection(),
                    friend.getId())) {
                Log.i(TAG, "XMPP connection is closed unexpectedly, restart message service.");
                BBWinkApp.getImService().start2();
            }
        }
    }

    /**
     * Runs on the main thread from HistoryLoadTask. The loaded rows go into the conversation, and
     * the adapter is redrawn.
     */
    private void onHistoryLoaded(Object obj) {

        List<ChatMessage> list = (List<ChatMessage>) obj;
        conversation.addAllMessages(list);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls down whenever a keyboard function panel opens, so the newest message stays visible
     * above it.
     */
    @Override 
    public void OnFuncPop(int height) {
        scrollToBottom();
    }

    @Override 
    public void OnFuncClose() {

        
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.more:
                showMoreDialog();
                break;
            case R.id.report_options_report:
                AppHelper.openReport(this, friend.getId());
                break;
            case R.id.report_options_block:
                AppHelper.blockUser(this, friend.getId(), friend.getNickname());
                break;
            case R.id.chat_no_net_close:
                onBackPressed();
                break;
            // Hides the panel and runs the network and block check again. The panel comes back if
            // the check fails the same way.
            case R.id.chat_no_net_try_again:
                noNetView.setVisibility(View.GONE);
                checkNetworkAndBlock();
                break;
            case R.id.chat_top_btn:
                showTopConfirmDialog();
                break;
            // Shows the rating dialog, hides the gift button and stores the time under
            // flags/show_chat_rating. shouldShowRating then returns false for the next day.
            case R.id.chat_gift_btn:
                new RatingDialog2(this).show(friend.getId());
                giftButton.setVisibility(View.GONE);
                BBWinkApp.getPreferenceStore().putLong(
                        "flags",
                        "show_chat_rating",
                        System.currentTimeMillis());
                break;
            case R.id.photobtn:
                resetVoiceButton();
                UserProfileManager.getInstance().setPickingMedia(true);
                takePhoto();
                break;
            case R.id.picbtn:
                resetVoiceButton();
                UserProfileManager.getInstance().setPickingMedia(true);
                requestPhotoPermission();
                break;
            // Toggles the voice panel using the app-wide BBWinkApp.showingWelcome flag as its
            // visible state, so another screen that changes the flag changes what this toggle
            // does. The 200 ms delayed scroll lets the panel change size first.
            case R.id.voicebtn:
                hideKeyboard(this);
                if (keyboard.faceFuncShown) {
                    keyboard.reset();
                }
                if (BBWinkApp.showingWelcome) {
                    keyboard.voiceImage.setImageResource(R.mipmap.key_voice);
                    keyboard.voiceLayout.setVisibility(View.GONE);
                    BBWinkApp.showingWelcome = false;
                } else {
                    keyboard.voiceImage.setImageResource(R.mipmap.key_voice_sel);
                    keyboard.voiceLayout.setVisibility(View.VISIBLE);
                    BBWinkApp.showingWelcome = true;
                }
                messageList.postDelayed(ChatActivity.this::scrollToBottomLater, 200);
                break;
            // The quick-reply text is the first child TextView of the tapped layout. It is sent as
            // type 1 through all of sendMessage's gates.
            case R.id.hi:
            case R.id.hey:
            case R.id.see_you:
                sendMessage(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString(), 1, null);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the voice panel and resets the shared flag, but only if the panel is showing.
     */
    private void resetVoiceButton() {

        if (BBWinkApp.showingWelcome) {
            keyboard.voiceImage.setImageResource(R.mipmap.key_voice);
            keyboard.voiceLayout.setVisibility(View.GONE);
            BBWinkApp.showingWelcome = false;
        }
    }

    /**
     * With the soft keyboard up, Back only collapses the keyboard; the next Back leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {

        if (keyboard.isSoftKeyboardPop()) {
            keyboard.reset();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every result goes to mediaPicker, which completes camera and gallery picks through
     * photoCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        mediaPicker.onActivityResult(this, requestCode, resultCode, data);
    }

    /* Event Listener */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChanged(VipStatusEvent event) {
        lockedFlag = lockedFlag && !UserProfileManager.getInstance().getUserInfo().isVip();
        messageAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDealEventMessage(Tag event) {
        needsRefresh = true;
    }

    /**
     * Runs on the posting thread at priority 2. POSTING mode is required because EventBus allows
     * cancelEventDelivery only there, and cancelling keeps lower-priority subscribers from also
     * receiving the event.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.POSTING)
    public void onStickTopDone(Idler event) {

        topButton.setVisibility(View.GONE);
        ChatIqHelper.stickTop(friend.getId());
        ConversationManager.getInstance().pinConversation(friend.getId());

        EventBus.getDefault().cancelEventDelivery(event);
    }

    /**
     * The server history reply is handled elsewhere; this screen only redraws its rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryReceive(Hollow event) {

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * A locked tap shows the rating dialog when shouldShowRating allows it, and records the time
     * and hides the gift button. Otherwise it logs an analytics event and opens VipActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickLockMessage(LockedMessageClickEvent event) {

        if (shouldShowRating(imdpFlag)) {
            new RatingDialog2(this).show(friend.getId());
            BBWinkApp.getPreferenceStore().putLong(
                    "flags",
                    "show_chat_rating",
                    System.currentTimeMillis());
            giftButton.setVisibility(View.GONE);
        } else {
            AnalyticsLogger.logEvent("unlock_chat_message_vip", new Bundle());
            launchActivity(this, VipActivity.class);
        }
    }

    /**
     * Unlocks only when the event's value equals this friend's id. An unlock for another chat is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockMessage(ValueHolder event) {

        if (friend != null && AppHelper.objectsEqual(event.value, friend.getId())) {
            lockedFlag = false;
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The event's name is the message content and its count is the message type. ds 0 means the
     * stored request's status is not rewritten.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendReq(NamedCount event) {
        Map<String, String> extra = new HashMap<>();
        sendMessageTo(friend, event.name, event.count, extra, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedByUser(StringHolder event) {

        if (friend.getId().equals(event.value)) {
            checkDeletedByUser();
        }
    }

    /**
     * The matching message's failed state is already stored on it, so only a redraw is needed for
     * this friend.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageSentFail(NamedMessage event) {

        if (friend.getId().equals(event.name)) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * needsRefresh is set for every new message, including those for other friends. The 500 ms
     * delayed scroll gives the list time to lay out the new row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {

        needsRefresh = true;

        // Only messages for this friend while the screen is in the foreground are shown and marked
        // read by its server id; an id of 0 is not marked.
        if (friend.getId().equals(event.userId) && conversation.isChating()) {
            // update chat list
            messageAdapter.notifyDataSetChanged();
            messageList.postDelayed(ChatActivity.this::scrollToBottomAfterNew, 500);
            if (event.id > 0) {
                markSingleRead(event.id);
            }
        }
    }

    /**
     * A missing stanza id is rebuilt and written to every list entry with the same local id, and
     * to the event's message. Any pending status task for that stanza id is cancelled, and the
     * message is sent again with onResendStatus as its result callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageResend(MessageHolder event) {
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("unlock", (UserProfileManager.getInstance().getUserInfo().isVip()) ? "1" : "0");
        if (AppHelper.isEmptyValue(event.message.getStanzaId())) {
            String id = ChatIqHelper.buildMessageId(UserProfileManager.getInstance().getUserInfo().getId(), friend.getId());
            for (ChatMessage msg : messageItems) {
                if (msg.getId() == event.message.getId()) {
                    msg.setStanzaId(id);
                }
            }
            event.message.setStanzaId(id);
        }
        MessageStatusManager.getInstance().cancelTask(event.message.getStanzaId());

        ConversationManager.getInstance().sendMessage(event.message, sessionId, extra, status -> onResendStatus(event, status));
    }

    /**
     * The event's position field carries the new deal status, not a list index. dealApprove is
     * posted so it runs after any pending layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApprove(PositionedMessage event) {

        messageList.post(() -> dealApprove(event));
    }

    /**
     * indexOf returns -1 when the message is no longer in the list. get(-1) then throws, and the
     * catch logs it without changing anything.
     */
    private void dealApprove(PositionedMessage event) {
        try {
            int pos = conversation.getMessageList().indexOf(event.message);
            ChatMessage cm = (ChatMessage)conversation.getMessageList().get(pos);
            cm.setDeal_status(event.position);
            conversation.getMessageList().set(pos, cm);
            messageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "deal error", e);
        }
    }

    /**
     * Same pattern as onApprove: the event's index is written as the message's voice status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadVoice(IndexedMessage event) {

        messageList.post(() -> dealVoiceRead(event));
    }

    /**
     * An absent message follows the same path as in dealApprove: the exception is logged and the
     * list stays as it is.
     */
    private void dealVoiceRead(IndexedMessage event) {
        try {
            int pos = conversation.getMessageList().indexOf(event.message);
            ChatMessage cm = (ChatMessage)conversation.getMessageList().get(pos);
            cm.setVoice_status(event.index);
            conversation.getMessageList().set(pos, cm);
            messageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "deal error", e);
        }
    }

    /**
     * Forwarding to EasyPermissions is what makes takePhoto and selectPhoto run again after codes
     * 1001 and 1006 are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Marking the conversation as active is what lets onNewMessage draw and mark incoming
     * messages. The block and deleted checks run on every start, including returns from other
     * screens.
     */
    @Override
    public void onStart() {

        super.onStart();
        conversation.setChating(true);
        if (conversation.getUnreadMessageNumber() > 0) {
            markAllRead();
        }
        checkNetworkAndBlock();
        checkDeletedByUser();
    }

    @Override
    public void onStop() {

        super.onStop();
        // From here until the next onStart, onNewMessage neither redraws this list nor marks
        // messages read.
        conversation.setChating(false);
    }

    /**
     * Stops any recording and voice playback when the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaKit != null) {
            mediaKit.stopRecord();
            mediaKit.stopVoicePlaying(null);
        }
    }

    /**
     * A conversation with a friend who was never saved, because no message went through, is
     * removed from ConversationManager on exit, and Marker2 is posted so chat lists refresh.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (friend != null && !BBWinkApp.getChatDatabase().hasFriend(friend.getId())) {
            ConversationManager.getInstance().removeChat(friend.getId(), true, false, false);
            EventBus.getDefault().post(new Marker2());
        }
    }

    /**
     * Reads the verify status again on every resume so sendMessage's gates use the current value.
     * When a reload is pending, the conversation is fetched again, the list is refilled, and local
     * history is loaded if the list is still empty.
     */
    @Override
    protected void onResume() {
        super.onResume();

        selfVerifyStatus = UserProfileManager.getInstance().getUserInfo().getVerifyStatus();
        if (needsRefresh) {
            // reload message list
            conversation = null;
            messageItems.clear();
            if (ConversationManager.getInstance().hasConversation(friend.getId())) {
                conversation = ConversationManager.getInstance().getConversation(friend.getId());
            } else {
                conversation = ConversationManager.getInstance().getOrCreateConversation(friend);
            }
            messageItems.addAll(conversation.getMessageList());
            if (messageItems.size() == 0) {
                HistoryLoadTask loadTask = new HistoryLoadTask();
                loadTask.setCallback(list -> onInitialHistoryLoaded(list));
                loadTask.execute(friend.getId());
            }
            // update chat list
            messageList.postDelayed(ChatActivity.this::scrollToBottomOnResume, 500);
            needsRefresh = false;
        }
    }

    /**
     * Same as onHistoryLoaded, but used by the onResume reload path.
     */
    private void onInitialHistoryLoaded(Object obj) {

        List<ChatMessage> list = (List<ChatMessage>) obj;
        conversation.addAllMessages(list);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * True only when all of these hold: isBlack, the chat is locked, more than ONE_DAY_MILLIS has
     * passed since the stored last show, and the current user id is not the one literal id in the
     * code. Last shown 23 hours ago gives false; 25 hours ago can give true.
     */
    private boolean shouldShowRating(boolean isBlack) {

        long ts = System.currentTimeMillis();
        long lastShow = BBWinkApp.getPreferenceStore().getLong("flags",
                "show_chat_rating");
        return isBlack
                && lockedFlag && (ts - lastShow > ONE_DAY_MILLIS
                        && !"2240788".equals(UserProfileManager.getInstance().getUserInfo().getId()));
    }

    /**
     * Posts the friend for removal elsewhere and closes the chat.
     */
    private void onDeleteConfirm(DialogInterface dialog, int btn) {

        FriendHolder holder = new FriendHolder(friend);
        EventBus.getDefault().post(holder);
        finish();
    }

    /**
     * The more and top dialogs can be dismissed with Back or by tapping outside. The limit and
     * verification dialogs below cannot be dismissed that way.
     */
    private void showMoreDialog() {
        Dialog dialog = new FriendReportDialog(this, friend);
        if (dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showTopConfirmDialog() {
        Dialog dialog = new BoostTopDialog(this, friend);
        if (dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showLimitDialog() {
        Dialog dialog = new AvatarDeleteDialog(this);
        if (dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showUnverifiedDialog() {
        Dialog dialog = new VerifyPendingDialog(this);
        if (dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showVerifyRequiredDialog() {
        Dialog dialog = new VerifyRequestDialog(this);
        if (dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Public entry point that allows the gift button. It appears only if shouldShowRating also
     * passes right now.
     */
    public void enableRating() {

        ratingState = 1;
        updateRatingButton();
    }

    /**
     * Only ever shows the button; hiding happens in onClick and onClickLockMessage.
     */
    private void updateRatingButton() {
        if (shouldShowRating(imdpFlag)) {
            if (ratingState == 1) {
                giftButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the recorder and player created in onCreate, or null if called before onCreate has
     * run.
     */
    public MediaKit getMediaKit() {
        return mediaKit;
    }

    /**
     * Visible only for a conversation not yet pinned (topTime 0), not a support account, and a
     * friend already saved locally. It is decided once at creation, and onStickTopDone hides it
     * after pinning.
     */
    private void initTopButton() {

        topButton = findViewById(R.id.chat_top_btn);
        topButton.setVisibility(
                (friend.getTopTime() == 0
                        && !AppHelper.isSupportAccount(friend.getId(), friend.getNickname())
                        && BBWinkApp.getChatDatabase().hasFriend(friend.getId())) ?
                        View.VISIBLE : View.GONE);
        topButton.setOnClickListener(this);
    }

    /**
     * Returns the ActivityHandler, not messageHandler, so senders use its codes: 1 takes a photo,
     * 2 requests photo permissions and then opens the gallery.
     */
    public Handler getMessageHandler() {

        return handler;
    }
}

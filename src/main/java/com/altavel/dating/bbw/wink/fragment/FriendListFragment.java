/*
 * Shows the user's chat contacts as a sorted, swipeable RecyclerView list, with a notification
 * header, a photo-request badge, a search pane and a notification-permission tip. loadFriends
 * refills the shared friends list from ConversationManager, and refreshList then sorts it in place
 * and pushes it through the adapter built in setupFriendList, so each reload calls loadFriends
 * before refreshList. EventBus events drive reloads, deletes and pin changes on the main thread;
 * they are registered in onCreateView and dropped in onDestroyView. Tapping the top button stores
 * selectedFriendId, and the later pin and unpin events act on that stored id.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.chat.ServerConnection;
import com.altavel.dating.bbw.wink.data.AliasHolder;
import com.altavel.dating.bbw.wink.data.Blank;
import com.altavel.dating.bbw.wink.data.Dummy;
import com.altavel.dating.bbw.wink.data.FriendEntry;
import com.altavel.dating.bbw.wink.data.FriendHolder;
import com.altavel.dating.bbw.wink.data.Gap;
import com.altavel.dating.bbw.wink.data.Idler;
import com.altavel.dating.bbw.wink.data.KeyHolder;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.dialog.BoostTopDialog;
import com.altavel.dating.bbw.wink.dialog.FriendActionDialog;
import com.altavel.dating.bbw.wink.dialog.MarkReadDialog;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.NotificationListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.RequestActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.SwipeMenuLayout;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.adapter.BaseListAdapter;
import com.altavel.dating.bbw.wink.adapter.ViewHolder;
import com.altavel.dating.bbw.wink.ui.adapter.HeaderWrapperAdapter;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendListFragment extends Fragment implements View.OnClickListener {

    /**
     * The adapter and MarkReadDialog both get this one list instance. It is only cleared and
     * refilled, never reassigned, so both keep seeing its current contents.
     */
    private List<Friend> friends = new ArrayList<>();
    private BaseListAdapter<Friend> adapter;
    /**
     * Written when a row's top button is tapped, and read later by onStickTopDone and
     * onStickUnTopDone.
     */
    private String selectedFriendId, selectedNickname;
    private FrameLayout searchContainer;
    private TextView searchView;
    private View ntfTipView, popView;
    private RelativeLayout requestMessageLayout;
    private TextView requestCountView;
    private ImageView readAllButton;
    /**
     * Counts the reconnect attempts made by loadFriends. Nothing in this class resets it, so at
     * most three reconnects happen for each fragment instance.
     */
    private int loginRetryCount = 0;
    private RecyclerView recyclerView;
    private HeaderWrapperAdapter wrapperAdapter;
    /**
     * Created in onCreateView before updateRequestBadge, which posts the delayed hide of the pop
     * view to it.
     */
    private Handler handler;

    /**
     * Replaces the list contents with ConversationManager's current contacts. If the service is
     * not connected, it tries a reconnect (up to three times). If it is connected but has no
     * contacts, it asks the server for contacts with a 0L time; the scroll listener instead passes
     * the last row's message time to page older ones. It does not touch the UI, so callers follow
     * it with refreshList.
     */
    private void loadFriends() {
        friends.clear();
        friends.addAll(ConversationManager.getInstance().getContacts());

        // retry when not logged in
        if (!BBWinkApp.getImService().isConnected()) {
            // Example: on the first three disconnected calls, counts 0, 1 and 2 are logged and
            // start2 runs each time; a fourth disconnected call does nothing.
            if (loginRetryCount < 3) {
                Log.w("FriendListFragment", "Message service is not authenticated yet, Reconnect for " + loginRetryCount + " time.");
                BBWinkApp.getImService().start2();
                loginRetryCount++;
            }
        } else {
            // The server is asked only when the local cache is empty, so a connected reload that
            // already has contacts makes no request.
            if (friends.size() == 0)
                BBWinkApp.getImService().requestContacts(0L);
        }
    }

    private void refreshList() {
        sortAndNotify();
    }

    private void showFriendActionDialog(int pos, int action, Friend user) {
        Dialog dialog = new FriendActionDialog(getActivity(), pos, action, user);
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Reads the photo-request count and the "req_pop" preference flag. A flag of 0 means the pop
     * view has not been shown yet: it is shown once, the flag is set to 1 so later calls skip it,
     * and the handler hides it after 6000 ms. This needs bindViews and the handler to have run
     * first, which onCreateView ensures.
     */
    private void updateRequestBadge() {
        int requestCount = UserProfileManager.getInstance().getBadge().getPhotoRequestCount();
        int pop = BBWinkApp.getPreferenceStore().getInt("profile", "req_pop");

        if (requestCount > 0) {
            if (pop == 0) {
                if (popView != null)
                    popView.setVisibility(View.VISIBLE);

                // The flag is written before the delayed hide, so the pop is not shown again even
                // if the view goes away before the 6 seconds pass.
                BBWinkApp.getPreferenceStore().putInt("profile", "req_pop", 1);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // popView is null-checked each time because findViewById returns null when
                        // the layout has no R.id.pop view.
                        if (popView != null)
                            popView.setVisibility(View.GONE);
                    }
                }, 6000);
            }

            requestCountView.setVisibility(View.VISIBLE);
            // Prefixing "" turns the count into text; passing a bare int to setText would be read
            // as a string resource id.
            requestCountView.setText("" + requestCount);
        } else {
            requestCountView.setVisibility(View.GONE);

            if (popView != null)
                popView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the pin dialog. It is reached from the top button while that button's label reads
     * "Top".
     */
    private void showFriendMenu(Friend user) {
        Dialog dialog = new BoostTopDialog(getActivity(), user);
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Sorts the shared list in place, sets up the adapter if needed, optionally re-adds the notification
     * header and then refreshes. adapter is dereferenced at the end without a null check;
     * setupFriendList always assigns it just before, so the check above only guards the header
     * step.
     */
    private void sortAndNotify() {
        // sort: pinned first, then by last message time, newest first
        Collections.sort(friends, (firstUser, secondUser) -> {
            // A missing user or last message leaves the date null, which becomes 0 below. So
            // contacts without messages sink below others with the same top time.
            Date first = null, second = null;

            if (firstUser != null && firstUser.getLastMessage() != null) {
                first = DateUtils.parseDate(firstUser.getLastMessage().getTime());
            }

            if (secondUser != null && secondUser.getLastMessage() != null) {
                second = DateUtils.parseDate(secondUser.getLastMessage().getTime());
            }

            long firstTime = 0, secondTime = 0, firstTopTime = 0, secondTopTime = 0;

            // If a user is null, getTopTime throws and the exception is caught; any top times not
            // yet read stay 0 for that comparison.
            try {
                firstTime = first == null ? 0 : first.getTime();
                secondTime = second == null ? 0 : second.getTime();
                firstTopTime = firstUser.getTopTime();
                secondTopTime = secondUser.getTopTime();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: A has topTime 0 and message time 100, B has topTime 5 and time 50, so B
            // comes first. If both had topTime 0, Long.compare(50, 100) returns -1 and A comes
            // first.
            if (secondTopTime > firstTopTime) {
                return 1;
            } else if (firstTopTime > secondTopTime) {
                return -1;
            }

            return Long.compare(secondTime, firstTime);
        });

        // On the first call, or when the RecyclerView holds another adapter, this builds the
        // adapter; otherwise it only notifies the wrapper.
        setupFriendList();

        if (adapter != null) {
            if (friends.size() > 0) {
                // The header is added on a refresh only when there are friends and a notification
                // message is stored.
                if (!AppHelper.isEmptyValue(BBWinkApp.getPreferenceStore().getString("profile", "ntf_message"))) {
                    showNotificationHeader();
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Inflates a new header view on each call and fills it with the unread notification count and
     * the stored time and message. A tap hides the indicator and opens NotificationListActivity
     * with request code 2005. The wrapper then gets removeHeaderView followed by addHeaderView
     * with this view.
     */
    private void showNotificationHeader() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.header, null, false);
        TextView notifIndicator = (TextView) view.findViewById(R.id.notif_indicator);
        TextView notifTime = (TextView) view.findViewById(R.id.notif_time);
        TextView notifMessage = (TextView) view.findViewById(R.id.notif_message);
        RelativeLayout layoutItem = (RelativeLayout) view.findViewById(R.id.item);

        int notificationCount = UserProfileManager.getInstance().getBadge().getNewNotificationCount();
        // A count of zero or less hides the indicator and clears its text, so an old number is not
        // left behind.
        if (notificationCount > 0) {
            notifIndicator.setVisibility(View.VISIBLE);
            notifIndicator.setText("" + notificationCount);
        } else {
            notifIndicator.setVisibility(View.GONE);
            notifIndicator.setText("");
        }

        notifTime.setText(BBWinkApp.getPreferenceStore().getString("profile", "ntf_time"));
        notifMessage.setText(BBWinkApp.getPreferenceStore().getString("profile", "ntf_message"));
        layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifIndicator.setVisibility(View.GONE);
                ((BaseActivity) getActivity()).launchIntentForResult(new Intent(getActivity(), NotificationListActivity.class), 2005, 1);
            }
        });

        view.setTag("n_t_f");
        wrapperAdapter.removeHeaderView(view);
        wrapperAdapter.addHeaderView(view);
    }

    /**
     * Clears the history in three places: on the server through the clear-history IQ, in memory
     * (the message list and the contact's last message) and in the local chat database. It then
     * reloads so the row shows no preview.
     */
    private void deleteConversation(String userId) {
        ChatIqHelper.sendClearHistory(ServerConnection.getInstance().getConnection(), userId);

        Conversation conversation = ConversationManager.getInstance().getConversation(userId);
        if (conversation != null) {
            conversation.getMessageList().clear();
            // With the last message set to null, the row shows an empty preview and time, and the
            // comparator treats its time as 0.
            conversation.getContact().setLastMessage(null);
        }

        BBWinkApp.getChatDatabase().clearChatHistory(userId);

        loadFriends();
        refreshList();
    }

    /**
     * Puts ContactSearchFragment into the search container. The search tap in onClick shows that
     * container and hideSearch hides it.
     */
    private void addSearchFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.contact_list_search_fr, new ContactSearchFragment());
        transaction.commit();
    }

    /**
     * Must run before any other code reads the view fields. It makes this fragment the click
     * listener for the five controls handled in onClick.
     */
    private void bindViews(View view) {
        ntfTipView = view.findViewById(R.id.contact_list_ntf_tip_fr);
        popView = view.findViewById(R.id.pop);
        requestMessageLayout = (RelativeLayout) view.findViewById(R.id.req_message);
        searchContainer = (FrameLayout) view.findViewById(R.id.contact_list_search_fr);
        requestCountView = (TextView) view.findViewById(R.id.req_num);
        readAllButton = (ImageView) view.findViewById(R.id.read_all);
        searchView = (TextView) view.findViewById(R.id.search_ed);
        recyclerView = (RecyclerView) view.findViewById(R.id.contact_list);

        readAllButton.setOnClickListener(this);
        searchView.setOnClickListener(this);
        requestMessageLayout.setOnClickListener(this);
        view.findViewById(R.id.contact_list_ntf_tip_close).setOnClickListener(this);
        view.findViewById(R.id.contact_list_ntf_allow).setOnClickListener(this);
    }

    private void showNtfTip() {
        ntfTipView.setVisibility(View.VISIBLE);
    }

    // handles events
    @Subscribe(threadMode = ThreadMode.MAIN)
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void Clear(FriendEntry entry) {
        // The codes match the action values passed to FriendActionDialog: 1 from the delete
        // button, 2 from clear, 3 from the top button on a pinned row. Case 3 posts Dummy, which
        // this fragment's own onStickUnTopDone receives, so unpinning acts on the stored
        // selectedFriendId. Other codes are ignored.
        switch (entry.row) {
            case 1:
                deleteFriend(entry.friend);
                break;
            case 2:
                deleteConversation(entry.friend.getId());
                break;
            case 3:
                EventBus.getDefault().post(new Dummy());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeUpdate(Gap event) {
        updateRequestBadge();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.read_all:
                // The dialog is given the shared friends list itself, not a copy.
                Dialog dialog = new MarkReadDialog(getActivity(), friends);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                break;
            case R.id.search_ed:
                searchContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.req_message:
                // The count is hidden before RequestActivity opens with request code 6005. The
                // next Gap event runs updateRequestBadge, which shows it again if the count is
                // still positive.
                requestCountView.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), RequestActivity.class);
                ((BaseActivity) getActivity()).launchIntentForResult(intent, 6005, 1);
                break;
            case R.id.contact_list_ntf_tip_close:
                ntfTipView.setVisibility(View.GONE);
                break;
            case R.id.contact_list_ntf_allow:
                AppHelper.openNotificationSettings(getActivity());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactUpdate(Marker2 event) {
        loadFriends();
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_friend_list, container, false);

        // EventBus throws when one subscriber is registered twice, so the check keeps a re-created
        // view from failing here.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // A Handler built with no arguments binds to the current thread's Looper, which is the
        // main thread in onCreateView.
        handler = new Handler();

        bindViews(view);

        // Runs after bindViews and after the handler is created, since it uses both.
        updateRequestBadge();

        addSearchFragment();

        // First load; refreshList reaches setupFriendList, which builds the adapter on this first
        // pass.
        loadFriends();
        refreshList();
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteContact(FriendHolder event) {
        deleteFriend(event.friend);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters together with the view, so no events reach a fragment whose views are gone;
        // onCreateView registers again.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkUnread(Blank event) {
        loadFriends();
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // AppHelper decides whether the callback runs. The callback only makes the tip visible;
        // its close and allow buttons are handled in onClick.
        AppHelper.showNotificationTip(() -> showNtfTip());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStickTopBy(KeyHolder event) {
        Dialogs.showTopTip(getActivity(), event.key, 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStickTopDone(Idler event) {
        // update local
        if (!AppHelper.isEmptyValue(selectedFriendId)) {
            // Acts only when a top-button tap has stored an id. The id is not cleared afterwards,
            // so a later event reuses the last one.
            ChatIqHelper.stickTop(selectedFriendId);
            ConversationManager.getInstance().pinConversation(selectedFriendId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStickUnTopBy(AliasHolder event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStickUnTopDone(Dummy event) {
        // update local
        if (!AppHelper.isEmptyValue(selectedFriendId)) {
            // Mirrors onStickTopDone for unpinning. The new order shows on the next refresh, since
            // nothing here refreshes the list.
            ChatIqHelper.unstickTop(selectedFriendId);
            ConversationManager.getInstance().unpinConversation(selectedFriendId);
        }
    }

    public void hideSearch() {
        // The null check lets this be called before onCreateView has bound the views.
        if (searchContainer != null) {
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * user must be non-null, since its id is read right away. After removal through
     * ConversationManager, the list is reloaded and redrawn.
     */
    public void deleteFriend(Friend user) {
        ConversationManager.getInstance().removeChat(user.getId(), true, true, true);
        loadFriends();
        refreshList();
    }

    /**
     * Builds an adapter around the shared list once per list view, then wraps it for headers; later
     * calls only refresh the attached adapter. The scroll listener is set through
     * setOnScrollListener, so only one is active.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void setupFriendList() {
        // A new adapter is built only when none exists or the RecyclerView holds something other
        // than the current wrapper.
        if (adapter != null && wrapperAdapter != null && recyclerView.getAdapter() == wrapperAdapter) {
            wrapperAdapter.notifyDataSetChanged();
            return;
        }

        // The adapter wraps the same friends object, so in-place sorts and refills reach it
        // without copying.
        adapter = new BaseListAdapter<Friend>(getActivity(), friends, R.layout.l_friend_list_item) {
            @RequiresApi(api = Build.VERSION_CODES.R)
            @Override
            public void bindItem(ViewHolder holder, Friend user, int pos) {
                SwipeMenuLayout swipeMenu = (SwipeMenuLayout) holder.getView(R.id.contact_list_item_swipe_menu);

                ImageView avatarView = (ImageView) holder.getView(R.id.contact_list_item_avatar);
                TextView nickname = (TextView) holder.getView(R.id.contact_list_item_nickname);
                ImageView vipBadge = (ImageView) holder.getView(R.id.contact_list_item_vip);
                ImageView verifyBadge = (ImageView) holder.getView(R.id.contact_list_item_verify);
                ImageView matchBadge = (ImageView) holder.getView(R.id.match);
                TextView lastMessageView = (TextView) holder.getView(R.id.contact_list_item_last_message);
                TextView lastMessageTimeView = (TextView) holder.getView(R.id.contact_list_item_last_message_time);
                TextView unreadMsgNumView = (TextView) holder.getView(R.id.contact_list_item_unread_num);
                View deleteButton = holder.getView(R.id.contact_list_item_delete_btn);
                View clearButton = holder.getView(R.id.contact_list_item_clear_btn);
                Button topButton = (Button) holder.getView(R.id.contact_list_item_top_btn);
                View mainFrame = holder.getView(R.id.contact_list_item_main_fr);

                // Avatars are chosen in this order: the fixed drawable for the support account,
                // then the remote head image, then a gender placeholder (1 gives the woman icon,
                // anything else the man icon).
                if (AppHelper.isSupportAccount(user.getId(), user.getNickname())) {
                    avatarView.setImageResource(R.drawable.bb);
                } else if (!AppHelper.isEmptyValue(user.getHeadImage())) {
                    ImageLoaderHelper.displayPlain(FriendListFragment.this.getActivity(), ImageUrls.getImageUrl(user.getHeadImage(), 1, user.getId()), avatarView, 2131230945, false);
                } else {
                    if (user.getGender() == 1) {
                        avatarView.setImageResource(R.mipmap.woman_icon);
                    } else {
                        avatarView.setImageResource(R.mipmap.man_icon);
                    }
                }

                // Availability above 0 shows the plain nickname; 0 or less appends
                // "(Unavailable)".
                if (user.getAvailable() > 0) {
                    nickname.setText(user.getNickname());
                } else {
                    nickname.setText(user.getNickname() + "(Unavailable)");
                }

                matchBadge.setVisibility(user.getIs_match() > 0 ? View.VISIBLE : View.GONE);
                vipBadge.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
                verifyBadge.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);

                if (!AppHelper.isEmptyValue(user.getLastMessage())) {
                    String dateString = DateUtils.formatMessageTime(FriendListFragment.this.getActivity(), user.getLastMessage().getTime());
                    lastMessageTimeView.setText(dateString);

                    // isSelf decides whose nickname fills the message templates below.
                    boolean isSelf = AppHelper.isCurrentUser(user.getLastMessage().getSender());
                    String displayName = isSelf ? UserProfileManager.getInstance().getUserInfo().getNickname() : user.getNickname();

                    // The preview is replaced by R.string.new_message only when all of these hold:
                    // the friend is locked, the friend sent the message, the friend is not VIP,
                    // the friend is not the support account, the current user is not VIP, and the
                    // type is not 4, 5 or 6. Example: a locked, non-VIP friend's photo (type 2) to
                    // a non-VIP user shows the placeholder, while type 5 shows the req_approve
                    // text.
                    if (user.isLocked() && !isSelf && user.isVip() == false && !AppHelper.isSupportAccount(user.getId(), "") && UserProfileManager.getInstance().getUserInfo().isVip() == false
                            && user.getLastMessage().getType() != 4 && user.getLastMessage().getType() != 5 && user.getLastMessage().getType() != 6) {
                        // Hidden
                        lastMessageView.setText(R.string.new_message);
                        lastMessageView.setTextColor(FriendListFragment.this.getResources().getColor(R.color.reply));
                    } else {
                        String messageText;
                        // Types 2 to 6 fill a string template with displayName; any other type
                        // shows the raw message text.
                        switch (user.getLastMessage().getType()) {
                            case 2:
                                messageText = FriendListFragment.this.getResources().getString(R.string.photo_msg, displayName);
                                break;
                            case 3:
                                messageText = FriendListFragment.this.getResources().getString(R.string.voice_msg, displayName);
                                break;
                            case 4:
                                messageText = FriendListFragment.this.getResources().getString(R.string.req, displayName);
                                break;
                            case 5:
                                messageText = FriendListFragment.this.getResources().getString(R.string.req_approve, displayName);
                                break;
                            case 6:
                                messageText = FriendListFragment.this.getResources().getString(R.string.req_reject, displayName);
                                break;
                            default:
                                messageText = user.getLastMessage().getMessage();
                                break;
                        }
                        lastMessageView.setText(messageText);

                        if (user.getIs_match() > 0) {
                            // matched users are highlighted
                            lastMessageView.setTextColor(FriendListFragment.this.getResources().getColor(R.color.green));
                        } else {
                            lastMessageView.setTextColor(FriendListFragment.this.getResources().getColor(R.color.f1a1a1a));
                        }
                    }
                } else {
                    // With no last message, both fields are blanked so no text from an earlier
                    // bind stays.
                    lastMessageTimeView.setText("");
                    lastMessageView.setText("");
                }

                // The count text is set only when it is positive; a hidden badge keeps its old
                // text.
                unreadMsgNumView.setVisibility(user.getUnreadNumber() > 0 ? View.VISIBLE : View.GONE);
                if (user.getUnreadNumber() > 0) {
                    unreadMsgNumView.setText(Integer.valueOf(user.getUnreadNumber()).toString());
                }

                // Support-account rows cannot be swiped, so their delete, clear and top buttons
                // cannot be reached.
                swipeMenu.setSwipeEnable(!AppHelper.isSupportAccount(user.getId(), ""));
                // Pinned rows (topTime above 0) get main_color_bg, matching the comparator that
                // puts them first.
                mainFrame.setBackgroundColor(FriendListFragment.this.getResources().getColor(user.getTopTime() > 0 ? R.color.main_color_bg : R.color.white));
                mainFrame.setOnClickListener(view -> openChat(user, view));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        swipeMenu.smoothClose();
                        showFriendActionDialog(pos, 1, user);
                    }
                });
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        swipeMenu.smoothClose();
                        showFriendActionDialog(pos, 2, user);
                    }
                });

                // The label also serves as state: onTopButtonClicked compares it with "Top" to
                // choose between pinning through BoostTopDialog and unpinning through
                // FriendActionDialog with action 3.
                String text = user.getTopTime() > 0 ? "Untop" : "Top";
                topButton.setText(text);
                topButton.setOnClickListener(view -> onTopButtonClicked(swipeMenu, user, topButton, pos, view));
            }

            private void onTopButtonClicked(SwipeMenuLayout swipeMenu, Friend user, Button topButton, int pos, View view) {
                swipeMenu.smoothClose();

                // Stored before any dialog opens, so the later stick-top or untop events know
                // which contact to act on.
                selectedFriendId = user.getId();
                selectedNickname = user.getNickname();
                if (topButton.getText().toString().equals("Top")) {
                    FriendListFragment.this.showFriendMenu(user);
                } else {
                    showFriendActionDialog(pos, 3, user);
                }
            }

            // The Friend goes into the intent as an extra together with its locked flag. The cast
            // requires the host context to be a BaseActivity.
            private void openChat(Friend user, View view) {
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("locked", user.isLocked());

                ((BaseActivity) getContext()).launchIntent(intent);
            }

            @Override
            public long getItemId(int position) {
                // The stable id is the friend id parsed as a long, so ids must be numeric strings
                // or parseLong throws NumberFormatException. With stable ids on, the RecyclerView
                // can match rows across the notifyDataSetChanged after a re-sort.
                return Long.parseLong(FriendListFragment.this.friends.get(position).getId());
            }

            @Override
            public int getItemViewType(int position) {
                // Each position gets its own view type, so a holder is rebound only to the same
                // position.
                return position;
            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) FriendListFragment.this.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();

                    // Example: with 30 friends and last visible position 26, diff is 4, so
                    // contacts older than the last row's message time are requested, provided the
                    // service reports a remaining count above 0. Every scroll event that meets the
                    // condition sends another request.
                    int diff = friends.size() - lastPosition;
                    // near the end of the list: load older conversations
                    if (diff < 5 && BBWinkApp.getImService().getRemainingCount() > 0 && !friends.isEmpty()) {
                        Friend user = friends.get(friends.size() - 1);

                        // No page is requested when the last friend has no message or its time
                        // does not parse.
                        if (user.getLastMessage() != null) {
                            String time = user.getLastMessage().getTime();

                            if (!AppHelper.isEmptyValue(time)) {
                                Date date = DateUtils.parseDate(time);
                                if (date != null) {
                                    BBWinkApp.getImService().setStatus(-1);
                                    BBWinkApp.getImService().requestContacts(date.getTime());
                                }
                            }
                        }
                    }
                }
            }
        });

        // The wrapper holds the notification header in front of the inner adapter's rows. Stable
        // ids are switched on before the wrapper is attached.
        wrapperAdapter = new HeaderWrapperAdapter(adapter);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(wrapperAdapter);
    }
}

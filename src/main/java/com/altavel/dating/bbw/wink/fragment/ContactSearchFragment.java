/*
 * Searches the user's contacts by keyword, shows the matches in a list and opens a chat when one
 * is tapped. The search field's Enter or search action calls startSearch, which shows a loading
 * view and starts a ContactSearchTask. The result arrives later as a FriendList event on the
 * default EventBus. onContactSearched removes duplicates and puts the matches into the shared
 * friends list that ContactAdapter reads from. The fragment is registered on the bus only while
 * its view exists, from onCreateView to onDestroyView.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.data.FriendList;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.task.ContactSearchTask;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ToastUtils;
import com.altavel.dating.bbw.wink.image.ImageLoaderHelper;
import com.altavel.dating.bbw.wink.image.ImageUrls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.altavel.dating.bbw.wink.tool.KeyboardUtils;
public class ContactSearchFragment extends Fragment {
    private EditText searchInput;
    private RecyclerView resultList;
    private View loadingView;
    private TextView cancelButton;

    /**
     * Backing list for ContactAdapter; each result clears and refills it in place, so the adapter
     * keeps reading the same list object.
     */
    private List<Friend> friends = new ArrayList<>();
    private ContactAdapter adapter;

    /**
     * Drops duplicates through a HashSet, so equality is decided by Friend's equals and hashCode,
     * and the result follows the set's iteration order rather than the input order. An empty input
     * returns a new empty list without building a set.
     */
    private static List<Friend> uniqueFriends(List<Friend> friends) {
        List<Friend> uniques = new ArrayList<>();
        if (friends.size() > 0) {
            Set<Friend> friendSet = new HashSet<>();
            friendSet.addAll(friends);
            uniques.addAll(friendSet);
        }
        return uniques;
    }

    private void setupList() {
        // Cancel hides the keyboard and asks the parent to close search; the parent must be a
        // FriendListFragment or the cast fails.
        cancelButton.setOnClickListener((v) -> {
            KeyboardUtils.hide(getActivity());
            ((FriendListFragment) getParentFragment()).hideSearch();
        });
        searchInput.setOnEditorActionListener(this::handleEditorAction);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        resultList.setLayoutManager(linearLayoutManager);
        adapter = new ContactAdapter();
        resultList.setAdapter(adapter);
    }

    /**
     * Action id 0 is the unspecified action some keyboards send for Enter. A soft-keyboard action
     * arrives with a null event, while a hardware Enter arrives as a down then an up event and
     * only the up starts a search, so one press searches once. Returning true consumes every
     * action, including ones that start nothing.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == 0 || actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                startSearch(searchInput.getText().toString());
            }
        }
        return true;
    }

    private void startSearch(String keyword) {
        // Blank input only shows a toast; the loading view stays hidden and no task starts.
        if (AppHelper.isEmptyValue(keyword)) {
            ToastUtils.show(R.string.keyword_empty);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            new ContactSearchTask().execute(keyword);
        }
    }

    /**
     * Runs on the main thread so it can touch the views. Earlier results are cleared first, so an
     * empty or missing friend list leaves the list empty and the loading view hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactSearched(FriendList friendList) {
        loadingView.setVisibility(View.GONE);
        friends.clear();
        if (!AppHelper.isEmptyValue(friendList.friends)) {
            friends.addAll(uniqueFriends(friendList.friends));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fr_contact_search, container, false);
        // EventBus throws when the same subscriber is registered twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        searchInput = contentView.findViewById(R.id.contact_search_input);
        resultList = contentView.findViewById(R.id.contact_search_result);
        loadingView = contentView.findViewById(R.id.contact_search_loading);
        cancelButton = contentView.findViewById(R.id.contact_search_cancel_btn);

        // Must run after the views are found, since it wires listeners onto them.
        setupList();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering together with the view means a result posted after the view is gone is not
        // delivered here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private static class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nickView;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.contact_search_item_avatar);
            nickView = itemView.findViewById(R.id.contact_search_item_nick);
        }
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {
        /**
         * The host context must be a BaseActivity, which launches the chat with the friend and its
         * locked flag as extras.
         */
        private void openChat(Friend user, View view) {
            KeyboardUtils.hide(getActivity());
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.putExtra("user", user);
            intent.putExtra("locked", user.isLocked());
            ((BaseActivity) getContext()).launchIntent(intent);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            Friend friend = friends.get(position);
            holder.nickView.setText(friend.getNickname());

            // The avatar is chosen in this order: the support icon for a support account, then the
            // friend's head image loaded from its URL with the default chat icon as placeholder,
            // then a gender icon where gender 1 gets the woman icon and any other value the man
            // icon.
            if (AppHelper.isSupportAccount(friend.getId(), friend.getNickname())) {
                holder.avatarView.setImageResource(R.mipmap.support);
            } else if (!AppHelper.isEmptyValue(friend.getHeadImage())) {
                ImageLoaderHelper.displayFaded(
                        getActivity(),
                        ImageUrls.getImageUrl(friend.getHeadImage(), 1, friend.getId()),
                        holder.avatarView,
                        100,
                        R.drawable.default_chat_icon,
                        false
                );
            } else if (friend.getGender() == 1) {
                holder.avatarView.setImageResource(R.mipmap.woman_icon);
            } else {
                holder.avatarView.setImageResource(R.mipmap.man_icon);
            }

            // Set on every bind so a recycled row opens the friend now shown in it.
            holder.itemView.setOnClickListener((view) -> openChat(friend, view));
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ContactViewHolder(
                    LayoutInflater
                            .from(getActivity())
                            .inflate(R.layout.v_search_contact_item, null));
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }
    }

}

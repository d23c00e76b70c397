/*
 * Feeds users to a card stack in arrival order and tracks each user through three lists: pending,
 * shown and swiped. enqueue adds to the pending queue. nextCard takes the head of that queue,
 * records it as shown and wraps it in a new UserCardView. removeShown moves a user from shown to
 * swiped. The swiped list is kept only so enqueue can refuse repeats, until clear empties
 * everything.
 */
package com.altavel.dating.bbw.wink.presentation.view.card;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.LinkedList;

public class CardStack {
    private Context context;
    /**
     * FIFO queue: offer adds at the tail and poll takes from the head, so cards come out in the
     * order users were enqueued.
     */
    private LinkedList<User> pendingUsers = new LinkedList<>();
    private ArrayList<User> shownUsers = new ArrayList<>();
    /**
     * Never counted by size; enqueue checks it to block repeats.
     */
    private ArrayList<User> swipedUsers = new ArrayList<>();

    public CardStack(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Skips a user already pending, shown or swiped, by equals, so duplicates never get a second
     * card, even when a load-more is answered before the last swipe reaches the server.
     */
    public void enqueue(User user) {
        if (shownUsers.contains(user) || pendingUsers.contains(user) || swipedUsers.contains(user)) {
            return;
        }
        pendingUsers.offer(user);
    }

    /**
     * After this a previously swiped user can be enqueued again.
     */
    public void clear() {
        pendingUsers.clear();
        shownUsers.clear();
        swipedUsers.clear();
    }

    public void removeShown(User user) {
        shownUsers.remove(user);
        // The add is unconditional, so any user passed here is blocked from later enqueue even if
        // it was not in shownUsers.
        swipedUsers.add(user);
    }

    public int size() {
        // Example: 3 pending, 2 shown and 10 swiped give 5.
        return pendingUsers.size() + shownUsers.size();
    }

    public View nextCard() {
        // poll gives null once the queue is empty; when AppHelper.isEmptyValue accepts the polled
        // value, nothing is recorded and null is returned.
        User next = pendingUsers.poll();

        if (AppHelper.isEmptyValue(next))
            return null;
        // The user moves from pending to shown, so size() is unchanged by this call.
        shownUsers.add(next);
        UserCardView userCardView = new UserCardView(context);
        userCardView.setContent(next);
        return userCardView;
    }
}

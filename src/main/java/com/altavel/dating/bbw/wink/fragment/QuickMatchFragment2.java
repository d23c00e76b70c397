/*
 * Runs a swipe-card matching screen that loads candidate users and reports each like or dislike to
 * the server. onCreateView registers for EventBus and checks location permission; showSearch then
 * sends SHOW_CARD to a background HandlerThread, whose handler calls loadPlayers to POST
 * "search/play". The response fills the CardStack and sends SHOW_CARD, SHOW_EMPTY or SHOW_LOCATION
 * to the main-thread MatchHandler, which swaps the card view with a searching or empty-state child
 * fragment. Taps, EventBus events and card swipes go through handleSwipe and onSwipe, which share
 * the skipNextAction flag and the play limit kept by UserProfileManager.
 */
package com.altavel.dating.bbw.wink.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.ActionCallback;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.data.AnimationRequestEvent;
import com.altavel.dating.bbw.wink.data.Idle;
import com.altavel.dating.bbw.wink.data.MatchEvent;
import com.altavel.dating.bbw.wink.data.Nil;
import com.altavel.dating.bbw.wink.data.TextHolder;
import com.altavel.dating.bbw.wink.data.UrlHolder;
import com.altavel.dating.bbw.wink.model.Guide;
import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.VipActivity;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.UrlImageView;
import com.altavel.dating.bbw.wink.presentation.view.card.CardQueueView;
import com.altavel.dating.bbw.wink.presentation.view.card.CardStack;
import com.altavel.dating.bbw.wink.presentation.view.card.SwipeAction;
import com.altavel.dating.bbw.wink.presentation.view.card.SwipeListener;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.altavel.dating.bbw.wink.tool.ToastUtils;
/**
 * Acts as the touch listener for the like and pass icons and as the card view's SwipeListener, so
 * card events from CardQueueView arrive in the overridden callbacks below.
 */
public class QuickMatchFragment2 extends Fragment implements View.OnTouchListener, SwipeListener {
    /**
     * These codes are shared by both handlers: on loadHandler SHOW_CARD means "load players",
     * while on uiHandler it means "show the loaded cards".
     */
    private static final int SHOW_CARD = 10001;
    private static final int SHOW_EMPTY = 10002;
    private static final int SHOW_LOCATION = 10003;
    private CardQueueView cardView;
    private CardStack cardAdapter;

    private ImageView likeIcon;
    private ImageView passIcon;
    private LinearLayout actionFrame;
    private UrlImageView actionIcon;

    /**
     * Each child fragment is created once per fragment instance and is swapped in and out of the
     * same container, quick_match_searching_frame.
     */
    private SearchingFragment searchingFragment = new SearchingFragment();
    public NoResultFragment noResultFragment = new NoResultFragment();

    /**
     * loadThread and loadHandler run loadPlayers off the main thread, and uiHandler receives its
     * result messages; setupLoadThread rebuilds all three each time the view is created.
     */
    private HandlerThread loadThread;
    private Handler uiHandler;
    private Handler loadHandler;
    /**
     * Set only by checkLocationPermission once both location permissions are held, and never
     * reset.
     */
    private boolean permissionGranted = false;
    /**
     * Set just before the app settings screen is opened, so that onResume checks the permission
     * again when the user comes back.
     */
    private boolean returnFromSettings = false;
    /**
     * When true, the next onSwipe is ignored entirely: no "search/action" request is sent and the
     * play count is not updated.
     */
    private boolean skipNextAction = false;

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        initCardView(view);
        likeIcon = view.findViewById(R.id.quick_match_like);
        likeIcon.setOnTouchListener(this);
        passIcon = view.findViewById(R.id.quick_match_pass);
        passIcon.setOnTouchListener(this);
        actionFrame = view.findViewById(R.id.quick_match_action_frame);
        actionIcon = view.findViewById(R.id.match_action_icon);
    }

    /**
     * Positive-button handler of the permission dialog. When a rationale is due, it opens the app
     * settings and flags the return; otherwise it asks for both permissions with request code 904,
     * which onRequestPermissionsResult and the annotation on showSearch both expect.
     */
    private void handlePermissionDialog(boolean shouldGoSettings, String[] perms, DialogInterface dialog, int which) {
        if (shouldGoSettings) {
            returnFromSettings = true;
            AppHelper.openAppSettings(getActivity(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        } else {
            EasyPermissions.requestPermissions(QuickMatchFragment2.this, getString(R.string.need_your_location), 904, perms);
        }
    }

    /**
     * checkLocationPermission attaches this handler only in the settings branch; in the other
     * branch Cancel has no listener.
     */
    private void onLocationDialogNegative(DialogInterface dialog, int which) {
        // Refuse to update location / return
        uiHandler.sendEmptyMessage(SHOW_LOCATION);
    }

    /**
     * Runs as the fade-in callback, so the top card's buttons are laid out when their positions
     * are read; the first-usage mark is set right after the guide is shown, so the guide appears
     * once.
     */
    private void showGuideIfNeeded() {
        if (AppHelper.shouldShowFirstUsage()) {
            showUserGuide();
            AppHelper.markFirstUsageDone();
        }
    }

    private void setupLoadThread() {
        // MatchHandler uses the default Handler constructor, so it binds to the looper of the
        // calling thread, which is the main thread when this is called from onCreateView.
        uiHandler = new MatchHandler(this);
        // Start load thread
        if (loadThread != null) {
            // Quits the thread left by an earlier view creation, so only one load thread is live
            // per fragment.
            loadThread.quit();
        }
        loadThread = new HandlerThread("quick-match-load");
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only SHOW_CARD is acted on here; any other message reaching this handler is
                // ignored.
                if (msg.what == SHOW_CARD) {
                    Log.i("QuickMatchSpark", "load quick match");
                    loadPlayers(false);
                }
            }
        };
    }

    private void handleSwipe(SwipeAction direction) {
        // Only non-dislike actions are limited: a dislike always swipes, but a like after the play
        // limit opens VipActivity and the card stays in place.
        if (direction != SwipeAction.DISLIKE && UserProfileManager.getInstance().hasReachedPlayLimit()) {
            AnalyticsLogger.logEvent("square_scroll_limit_vip", new Bundle());
            ((BaseActivity) getActivity()).launchActivityWithTransition(getActivity(), VipActivity.class, 2);
        } else
            cardView.swipeCard(direction, true);
    }

    private void updateActionIcon(SwipeAction direction) {
        switch (direction) {
            case LIKE:
                actionIcon.setImageResource(0);
                break;
            case DISLIKE:
                actionIcon.setImageResource(0);
                break;
        }
    }

    private void openChat(User user) {
        // Reached from the match-success dialog built in onSwipe; the host activity must be a
        // BaseActivity.
        ChatIqHelper.openChat((BaseActivity) getActivity(), user);
    }

    /**
     * Show searching fragment
     */
    private void showSearchingFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.quick_match_searching_frame, searchingFragment);
        // commitAllowingStateLoss does not throw if a handler message arrives after the state is
        // saved, but the change can be lost if the fragment is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds three guide steps from the window coordinates of the top card's dislike, like and
     * say-hi buttons; the say-hi step gets width 0. The host must be a HomeActivity, and nothing
     * is shown while the stack has no top card.
     */
    private void showUserGuide() {
        if (cardView.getTopCard() != null) {
            List<Guide> guides = new ArrayList<>();
            // A single array is reused: each getLocationInWindow call overwrites both entries
            // before the next Guide copies them.
            int[] location = new int[2];
            cardView.getTopCard().getUnLikeButton().getLocationInWindow(location);
            guides.add(new Guide(R.layout.l_user_guide_1, location[0], location[1], cardView.getTopCard().getUnLikeButton().getWidth()));
            cardView.getTopCard().getLikeButton().getLocationInWindow(location);
            guides.add(new Guide(R.layout.l_user_guide_2, location[0], location[1], cardView.getTopCard().getLikeButton().getWidth()));
            cardView.getTopCard().getSayHiButton().getLocationInWindow(location);
            guides.add(new Guide(R.layout.l_user_guide_3, location[0], location[1], 0));
            ((HomeActivity) getActivity()).showGuides(guides);
        }
    }

    /**
     * Always asks for 15 users of type 1 for the current user id; replaceAnother picks between
     * appending and replacing the stack in the callbacks.
     */
    private void loadPlayers(final boolean replaceAnother) {
        SearchFilter filters = UserProfileManager.getInstance().getSearchFilter("search_preference");
        RequestParams params = new RequestParams();
        params.put("uid", UserProfileManager.getInstance().getUserInfo().getId());
        params.put("num", 15);
        params.put("type", 1);

        Location location = BBWinkApp.getLocationService().currentLocation();
        // A stored filter longitude of 0 counts as "no saved location", and the device location is
        // sent instead; for example, longitude 2.35 and latitude 48.85 go out as lx=2.35 and
        // ly=48.85. If the device has no location either, the location prompt is shown and no
        // request is made.
        if (filters.getLongitude() == 0) {
            // Not available location
            if (location == null) {
                uiHandler.sendEmptyMessage(SHOW_LOCATION);
                return;
            }
            params.put("lx", location.getLongitude());
            params.put("ly", location.getLatitude());
        }
        // The filter adds its own fields after the location, so it can override lx and ly if it
        // writes those keys.
        filters.fillRequestParams(params);
        ApiClient.getInstance().postWithoutContext("search/play", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                JSONArray matches = response.optJSONArray("match");
                // replaceAnother=true (from onPlayMore) appends to the existing stack and fills its
                // empty places. false replaces the stack and then shows either cards or the empty
                // state.
                if (!replaceAnother) {
                    cardAdapter.clear();
                }
                boolean empty = AppHelper.isEmptyValue(matches);
                if (!empty) { // Not empty
                    for (int i = 0; i < matches.length(); i++) {
                        JSONObject jsonUser = matches.optJSONObject(i);
                        User user = new User();
                        ProfileHelper.populateFromJson(user, jsonUser);
                        user.setAge(ProfileHelper.calculateAge(user.getBirthday()));
                        user.setAddr(jsonUser.optString("addr"));
                        // The server sends seconds and User stores milliseconds, so 60 becomes
                        // 60000; the long literal keeps the product in long arithmetic.
                        user.setLast_login_time(jsonUser.optLong("last_login_time") * 1000L);
                        // A missing or non-numeric distance defaults to 1000.
                        user.setDistance(jsonUser.optDouble("distance", 1000));
                        cardAdapter.enqueue(user);
                    }
                }
                if (replaceAnother) {
                    // In append mode no SHOW message is sent: the card view's onMoreLoaded runs on
                    // the main thread instead, even when nothing was added.
                    uiHandler.post(cardView::onMoreLoaded);
                } else {
                    if (empty) {
                        uiHandler.sendEmptyMessage(SHOW_EMPTY);
                    } else {
                        // Has the same effect as sendEmptyMessage(SHOW_CARD), which MatchHandler
                        // turns into showCardView followed by startCardQueue.
                        Message message = new Message();
                        message.what = SHOW_CARD;
                        uiHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onError(JSONObject result) {
                // A failed append (replaceAnother) keeps the stack, which is empty only if no card
                // is left. A failed full load clears the stack and shows the empty state.
                if (replaceAnother) {
                    uiHandler.post(cardView::onMoreLoaded);
                } else {
                    cardAdapter.clear();
                    uiHandler.sendEmptyMessage(SHOW_EMPTY);
                }
            }
        });
    }

    /**
     * Maps a swipe to the server's "option" value; any action other than LIKE or DISLIKE is sent
     * as "like".
     */
    private String actionName(SwipeAction action) {
        String actionName = "like";
        switch (action) {
            case LIKE:
                actionName = "like";
                break;
            case DISLIKE:
                actionName = "unlike";
                break;
        }
        return actionName;
    }

    /**
     * Both overlays are removed in one transaction, whichever of them is currently in the
     * container, so the card view shows through.
     */
    private void removeFragments() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(searchingFragment);
        transaction.remove(noResultFragment);
        transaction.commitAllowingStateLoss();
    }

    private void initCardView(View view) {
        cardView = view.findViewById(R.id.quick_match_card_view);
        cardView.setParentFragment(this);
        // The adapter is created with the activity context, and this fragment becomes the listener
        // for swipes, empty stack and load events.
        cardAdapter = new CardStack(getActivity());
        cardView.setAdapter(cardAdapter);
        cardView.setCardEventListener(this);
    }

    private void startCardQueue() {
        // Start card queue logic
        cardView.reloadCards();
        cardView.fadeInCards(this::showGuideIfNeeded);
    }

    /**
     * Static, holding the fragment only through a WeakReference, so queued messages do not keep
     * the fragment reachable.
     */
    private static class MatchHandler extends Handler {
        private final WeakReference<QuickMatchFragment2> fragmentRef;

        public MatchHandler(QuickMatchFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QuickMatchFragment2 fragment = fragmentRef.get();
            switch (msg.what) {
                case SHOW_CARD:
                    // The overlays are removed before the queue reloads, so the cards fade in over
                    // an empty container.
                    fragment.showCardView();
                    fragment.startCardQueue();
                    break;
                case SHOW_EMPTY:
                    // The "try again" button calls showSearch, which reloads a full batch through
                    // the load thread.
                    fragment.showEmptyState(R.drawable.empty_found_zero, R.string.no_people, R.string.play_match_no_result, R.string.try_again, () -> fragment.showSearch());
                    break;
                case SHOW_LOCATION:
                    // The button opens the app settings, and the returnFromSettings flag makes
                    // onResume run checkLocationPermission again when the user comes back.
                    fragment.showEmptyState(R.drawable.empty_find_location, R.string.enable_location, R.string.need_your_location, R.string.turn_on_location, () -> {
                        fragment.returnFromSettings = true;
                        AppHelper.openAppSettings(fragment.getActivity(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    });
                    break;
            }

        }
    }

    /**
     * Plays a pop-and-shrink on the action icon by driving its "width" and "height" properties
     * with ObjectAnimator. Both the end and cancel callbacks hide the icon, so it never stays
     * visible once the set stops.
     */
    public void animateActionIcon(SwipeAction direction) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                actionIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                actionIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // From hidden, the icon grows to 160 dp over 0–300 ms, holds until 400 ms, then shrinks to
        // 3 px by 700 ms; all four animators start together, and the shrink waits through its
        // start delay.
        if (actionIcon.getVisibility() == View.GONE) {
            actionIcon.setVisibility(View.VISIBLE);
            updateActionIcon(direction);
            ObjectAnimator widthAnimator = ObjectAnimator.ofInt(actionIcon, "width", AppHelper.convertDpToPx(getActivity(), 160));
            widthAnimator.setDuration(300);
            widthAnimator.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator heightAnimator = ObjectAnimator.ofInt(actionIcon, "height", AppHelper.convertDpToPx(getActivity(), 160));
            heightAnimator.setDuration(300);
            heightAnimator.setInterpolator(new AccelerateInterpolator());

            ObjectAnimator widthAnimator1 = ObjectAnimator.ofInt(actionIcon, "width", 3);
            widthAnimator1.setDuration(300);
            widthAnimator1.setStartDelay(400);
            widthAnimator1.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator heightAnimator1 = ObjectAnimator.ofInt(actionIcon, "height", 3);
            heightAnimator1.setDuration(300);
            heightAnimator1.setStartDelay(400);
            heightAnimator1.setInterpolator(new AccelerateInterpolator());
            animatorSet.playTogether(widthAnimator, heightAnimator, widthAnimator1, heightAnimator1);
        } else {
            ObjectAnimator widthAnimator1 = ObjectAnimator.ofInt(actionIcon, "width", 3);
            widthAnimator1.setDuration(300);
            widthAnimator1.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator heightAnimator1 = ObjectAnimator.ofInt(actionIcon, "height", 3);
            heightAnimator1.setDuration(300);
            heightAnimator1.setInterpolator(new AccelerateInterpolator());
            animatorSet.playTogether(widthAnimator1, heightAnimator1);
        }
        animatorSet.start();
    }

    /**
     * Only the card view is shown here; actionFrame keeps whatever visibility showSearch or
     * showEmptyState gave it.
     */
    public void showCardView() {
        Log.i("QuickMatchSpark", "Show card view");
        cardView.setVisibility(View.VISIBLE);
        removeFragments();
    }

    /**
     * Puts noResultFragment in the shared container and configures it with the icon, texts and
     * button callback. The commit runs asynchronously, so configure is called before the
     * transaction has necessarily run.
     */
    public void showEmptyState(@DrawableRes int icon, @StringRes int title, @StringRes int desc, @StringRes int action, ActionCallback callback) {
        actionFrame.setVisibility(View.GONE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.quick_match_searching_frame, noResultFragment);
        transaction.commitAllowingStateLoss();
        noResultFragment.configure(icon, title, desc, action, callback);
    }

    /**
     * Sizes the icon in proportion to the drag: at density 2, 160 dp is 320 px, so a wFactor of
     * 0.5 gives a 160 px square. The new RelativeLayout params replace the previous ones and carry
     * no alignment rules.
     */
    public void moveActionIcon(SwipeAction direction, float wFactor) {
        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.bringToFront();
        updateActionIcon(direction);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams((int) (AppHelper.convertDpToPx(getActivity(), 160) * wFactor), (int) (AppHelper.convertDpToPx(getActivity(), 160) * wFactor));
        actionIcon.setLayoutParams(lp);
    }

    @Override
    public void onSwipe(User user, SwipeAction direction) {
        if (skipNextAction) {
            skipNextAction = false;
            return;
        }

        RequestParams params = new RequestParams();
        params.put("option", actionName(direction));
        params.put("uid", user.getId());
        ApiClient.getInstance().postWithoutContext("search/action", params, new ApiClient.ApiCallback() {
            private void showFlirtSuccess(User user) {
                ToastUtils.show(getResources().getString(R.string.flirted_success, user.getNickname()));
            }

            private void handleMatchAction(User user, int id, Object extra) {
                switch (id) {
                    case R.id.match_success_send_message:
                        openChat(user);
                        break;
                    case R.id.match_success_flirt:
                        AppHelper.sendFlirt(getActivity(), user.getId(), () -> showFlirtSuccess(user));
                        break;
                }
            }

            @Override
            public void onSuccess2(JSONObject response) {
                // match == 1 means a mutual match: a MatchEvent is posted and the match dialog
                // opens. A non-matching like only posts an animation request, and a non-matching
                // dislike does nothing.
                int match = response.optInt("match", 0);
                if (match == 1) {
                    EventBus.getDefault().post(new MatchEvent());
                    Dialogs.showMatchSuccessUser(getActivity(), user, (id, extra) -> handleMatchAction(user, id, extra));
                } else if (direction == SwipeAction.LIKE) {
                    EventBus.getDefault().post(new AnimationRequestEvent());
                }
            }

            @Override
            public void onError(JSONObject result) {
                Log.e("QuickMatchSpark", result.toString());
                // The error is only logged and shown; the card has already left the stack and is
                // not put back.
                Dialogs.showMessage(getActivity(), "Match action failed!");
            }
        });

        // Vip user does NOT have limits and count down
        if (UserProfileManager.getInstance().getUserInfo().isVip())
            return;
        // Counting runs right after the request is sent, without waiting for its response. Only
        // likes are counted, and the countdown dialog appears only when the remaining count equals
        // exactly 10 right after this increment.
        if (direction == SwipeAction.LIKE) {
            UserProfileManager.getInstance().incrementMatchPlayCount();
            // Count remaining search times
            if (UserProfileManager.getInstance().getRemainingMatchPlays() == 10) {
                Dialogs.showCountdown(getActivity(), 10);
            }
        }
    }

    @Override
    public void onStackEmpty() {
        uiHandler.sendEmptyMessage(SHOW_EMPTY);
    }

    @Override
    public void onCardShown() {
        // Raises the card view above its siblings each time a card is shown.
        cardView.bringToFront();
    }

    @Override
    public void onCardsLoaded() {
        // Puts the like and pass frame back above the cards once they have loaded.
        actionFrame.bringToFront();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAction(TextHolder holder) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set before handleSwipe so the onSwipe that this programmatic swipe triggers
                // skips its own search/action request. It is not set when the play limit blocks
                // the swipe, so the next real swipe is still sent.
                skipNextAction = !holder.text.equals("like") || !UserProfileManager.getInstance().hasReachedPlayLimit();
                if (holder.text.equals("like"))
                    handleSwipe(SwipeAction.LIKE);
                else
                    handleSwipe(SwipeAction.DISLIKE);
            }
        }, 850);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardRefresh(Idle idle) {
        showSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickAction(UrlHolder holder) {
        if (holder.url.equals("like"))
            handleSwipe(SwipeAction.LIKE);
        else
            handleSwipe(SwipeAction.DISLIKE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_quick_match_spark_l, container, false);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setupLoadThread();
        bindViews(view);
        // permissionGranted is only ever set true, so once granted, recreating the view no longer
        // checks the permission and starts the search directly.
        if (!permissionGranted) {
            checkLocationPermission();
        } else {
            showSearch();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Earlier threads are quit when the view is recreated; the current one is quit here.
        loadThread.quit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayMore(Nil nil) {
        // Do more play
        Log.i("QuickMatchSpark", "Do more play searching");
        loadPlayers(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions so that a grant of request 904 invokes
        // showSearch. A refusal, including the silent one after "don't ask again", shows the
        // location state, whose button opens the settings.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // hasPermissions is true only when all the requested permissions are held, so a partial
        // grant also shows the location state.
        if (requestCode == 904 && !EasyPermissions.hasPermissions(getActivity(), permissions)) {
            uiHandler.sendEmptyMessage(SHOW_LOCATION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (returnFromSettings) {
            checkLocationPermission();
            returnFromSettings = false;
        }
    }

    // action over likeIcon and passIcon icon
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && cardView != null) {
            switch (v.getId()) {
                case R.id.quick_match_like:
                    handleSwipe(SwipeAction.LIKE);
                    break;
                case R.id.quick_match_pass:
                    handleSwipe(SwipeAction.DISLIKE);
                    break;
            }
        }
        return true;
    }

    /**
     * Loads a new heart_beat animation on each call and plays it on the icon that matches the
     * direction; other directions play nothing.
     */
    public void playHeartAnimation(SwipeAction direction) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat);
        switch (direction) {
            case LIKE:
                likeIcon.startAnimation(animation);
                break;
            case DISLIKE:
                passIcon.startAnimation(animation);
                break;
        }
    }

    /**
     * EasyPermissions calls this method after request 904 is fully granted. It hides the cards and
     * the action frame, shows the searching overlay and hands the load to the background thread;
     * the result later arrives at MatchHandler.
     */
    @AfterPermissionGranted(904)
    public void showSearch() {
        cardView.setVisibility(View.GONE);
        actionFrame.setVisibility(View.GONE);
        showSearchingFragment();
        loadHandler.sendEmptyMessage(SHOW_CARD);
    }

    /**
     * Both fine and coarse location are required. Once they are held, the location is uploaded and
     * the search starts. Otherwise a dialog opens, passing false as its third argument: if Android
     * reports that a rationale is due, its positive button opens the settings and Cancel shows the
     * location state; if not, the positive button asks for the permissions and Cancel has no
     * listener.
     */
    public void checkLocationPermission() {
        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            permissionGranted = true;
            // Already have permission, do the thing
            AppHelper.uploadLocation();
            showSearch();
        } else {
            // Do not have permissions, ask the user first
            boolean shouldGoSettings = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            Dialogs.showDialogCore(getActivity(),
                    getString(R.string.location_perm_tip),
                    false,
                    shouldGoSettings ? R.string.go_settings : R.string.ok,
                    (dialog, which) -> handlePermissionDialog(shouldGoSettings, perms, dialog, which),
                    R.string.cancel,
                    shouldGoSettings ? (DialogInterface.OnClickListener) (dialog, which) -> onLocationDialogNegative(dialog, which) : null);
        }
    }

    /**
     * Hides the action icon at once; a running animateActionIcon set would also hide it when it
     * ends.
     */
    public void hideActionIcon() {
        actionIcon.setVisibility(View.GONE);
    }
}

/*
 * Hosts the main screen's five-tab bottom bar and shows the matching fragment in the home content
 * area as tabs change. The tab position is the shared index into tabFragments, tabTitles, both
 * icon arrays and the TAB_ constants, so all of them must keep the same order. onCreate finds the
 * views and registers the tab listener before building the tabs, so the initial selection already
 * shows its fragment. It then schedules a badge refresh, a once-a-day like/visitor tip and a
 * profile prompt on a Handler that onDestroy clears. EventBus events on the main thread refresh
 * the chat and tab badges, play the overlay animation or show a rating dialog, while activity
 * results and new intents are routed to the visible fragment or tab.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.SessionManager;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.data.AnimationRequestEvent;
import com.altavel.dating.bbw.wink.data.Marker2;
import com.altavel.dating.bbw.wink.data.MatchEvent;
import com.altavel.dating.bbw.wink.data.NewMessageEvent;
import com.altavel.dating.bbw.wink.data.TokenHolder;
import com.altavel.dating.bbw.wink.data.UnreadChangedEvent;
import com.altavel.dating.bbw.wink.data.Vacant;
import com.altavel.dating.bbw.wink.data.VipStatusEvent;
import com.altavel.dating.bbw.wink.model.Badge;
import com.altavel.dating.bbw.wink.model.Guide;
import com.altavel.dating.bbw.wink.presentation.activity.base.ActivityResultListener;
import com.altavel.dating.bbw.wink.presentation.activity.base.BaseActivity;
import com.altavel.dating.bbw.wink.presentation.view.UserGuide;
import com.altavel.dating.bbw.wink.presentation.view.dialog.Dialogs;
import com.altavel.dating.bbw.wink.presentation.view.dialog.PromptDialogs;
import com.altavel.dating.bbw.wink.tool.AnalyticsLogger;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;
import com.altavel.dating.bbw.wink.tool.WindowUtil;
import com.altavel.dating.bbw.wink.fragment.AccountFragment2;
import com.altavel.dating.bbw.wink.fragment.FriendListFragment;
import com.altavel.dating.bbw.wink.fragment.LinksFragment;
import com.altavel.dating.bbw.wink.fragment.MomentTabsFragment;
import com.altavel.dating.bbw.wink.fragment.QuickMatchFragment;
import com.altavel.dating.bbw.wink.fragment.SelectFragment;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
/**
 * The app main entry fragment TAB.
 */
public class HomeActivity extends BaseActivity implements TabLayout.OnTabSelectedListener,
    ActivityResultListener {
  private TabLayout tabLayout;
  private LottieAnimationView animationView;
  private UserGuide userGuide;
  /**
   * Set on every play; together with the check in onAnimationRequest it limits request events to
   * one play per activity instance.
   */
  private boolean animationShown = false;

  /**
   * Filled in setupTabs; selectTab uses its size as the tab count.
   */
  private LinkedList<String> tabTitles = new LinkedList<>();
  /**
   * Tab fragments by position; each is added to the container only on its first selection, then
   * shown and hidden.
   */
  private LinkedList<Fragment> tabFragments = new LinkedList<>();

  /**
   * Normal icons by tab position, in the same order as tabFragments; onTabUnselected restores
   * these.
   */
  private int[] tabIcons = new int[] {
      R.drawable.ico_nav_bar_qm,
      R.drawable.ico_nav_select,
      R.drawable.ico_nav_bar_chat,
      R.drawable.ico_nav_bar_links,
      R.drawable.ico_nav_bar_me};
  /**
   * Icons swapped in by resetTabIcon once the shrink animation of a newly selected tab ends.
   */
  private int[] tabSelectedIcons = new int[] {
      R.drawable.ico_nav_bar_qm_action,
      R.drawable.ico_nav_select_action,
      R.drawable.ico_nav_bar_chat_action,
      R.drawable.ico_nav_bar_links_action,
      R.drawable.ico_nav_bar_me_action};

  /**
   * True when the activity starts on tab 0; onTabSelected clears it after the first selection.
   */
  private boolean firstOpen = false;
  private Vibrator vibrator;

  /**
   * Runs the delayed start-up tasks; onDestroy removes all its callbacks so none fires after the
   * activity is gone.
   */
  private Handler handler;


  /**
   * Each tab carries its index as tag and an inflated custom view; adding with checked true
   * selects it, which fires onTabSelected because initViews set the listener before setupTabs
   * runs.
   */
  private void addTab(int index, boolean checked) {
    TabLayout.Tab tab = tabLayout.newTab();
    tab.setCustomView(createTabView(index));
    tab.setTag(index);
    tab.view.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    tabLayout.addTab(tab, checked);
  }

  private void showPromptIfNeeded() {
    // Skips when the saved completion date counts as recent or no profile questions are loaded;
    // loadQuestions is started at the end of onCreate, 15 s before this runs.
    if (UserProfileManager.getInstance().isProfileCompletionRecent() || !BBWinkApp.getProfileQuestions().hasQuestions()) {
      return;
    }

    PromptDialogs.showProfilePrompt(this);
    // Saving the date right after showing is what makes the first check return early on later
    // runs.
    UserProfileManager.getInstance().saveProfileCompletionDate();
  }

  private View createTabView(int index) {
    View homeView = LayoutInflater.from(this).inflate(R.layout.l_home_tab_item, null);
    ImageView imageView = homeView.findViewById(R.id.home_foot_tab_icon);
    imageView.setImageResource(tabIcons[index]);
    return  homeView;
  }

  /**
   * Tab positions; they must match the order in which setupTabs adds fragments, titles and icons.
   */
  private final int TAB_QUICK_MATCH = 0;
  private final int TAB_SELECT = 1;
  private final int TAB_CHAT = 2;
  private final int TAB_LINKS = 3;
  private final int TAB_ME = 4;

  /**
   * Init tab bar and the tab fragments.
   * @param initPage the initialized tab index, 0~4.
   */
  private void setupTabs(int initPage) {
    tabFragments.add(new QuickMatchFragment());
    tabFragments.add(new SelectFragment());
    tabFragments.add(new FriendListFragment());
    tabFragments.add(new LinksFragment());
    tabFragments.add(new AccountFragment2());

    tabTitles.add(getResources().getString(R.string.quick_match));
    tabTitles.add(getResources().getString(R.string.select));
    tabTitles.add(getResources().getString(R.string.chat));
    tabTitles.add(getResources().getString(R.string.links));
    tabTitles.add(getResources().getString(R.string.me));

    // One tab per fragment; only the tab at initPage is added as selected, so a value outside 0..4
    // selects none.
    for (int i = 0; i < tabFragments.size(); i++) {
      boolean checked = i == initPage;
      addTab(i, checked);
    }
  }

  private void initViews() {
    tabLayout = findViewById(R.id.home_foot_tabs);
    tabLayout.setTabMode(TabLayout.MODE_FIXED);
    tabLayout.setOnTabSelectedListener(this);

    userGuide = findViewById(R.id.user_guide);
    animationView = findViewById(R.id.home_animator);
  }

  /**
   * true picks page 1 of the links tab; false gives page 0, which selectTab does not forward, so
   * the links fragment keeps its current page.
   */
  private void selectLinksTab(boolean like) {
    selectTab(TAB_LINKS, like ? 1 : 0);
  }

  private void resetTabIcon(ImageView imageView, int position) {
    imageView.setImageResource(tabSelectedIcons[position]);
    // Second half of the selection animation: after shrinkTabIcon ends, the selected icon is
    // swapped in and grows back to full size over 150 ms.
    imageView.animate().scaleX(1.0f).scaleY(1.0f)
        .setDuration(150)
        .withLayer()
        .withEndAction(() -> imageView.animate().cancel())
        .start();
  }

  private void selectTab(int tabId, int pageId) {
    // Ignores calls before initViews or with an out-of-range tab, e.g. tabId 5 when there are five
    // titles.
    if (null == tabLayout || tabId < 0 || tabId >= tabTitles.size()) {
      return;
    }

    tabLayout.getTabAt(tabId).select();
    // Only the links tab has sub-pages; pageId is forwarded only when positive and once all
    // fragments exist, so selectTab(3, 1) selects links and then its page 1.
    if (tabId == TAB_LINKS && tabFragments.size() == tabTitles.size() && pageId > 0) {
      ((LinksFragment)tabFragments.get(tabId)).selectTabAt(pageId);
    }
  }

  private void showLikeVisitorTip() {
    // Holds the ISO date on which the tip was last shown; if it equals today the tip already
    // appeared today.
    String key = BBWinkApp.getPreferenceStore().getString("flags", "show_like_visitor_tip");
    String today = DateUtils.format(new Date(), DateTimeUtils.isoDateFormat);
    if (today.equals(key)) {
      return;
    }

    Badge badge = UserProfileManager.getInstance().getBadge();
    // The tip needs more than two new likes or more than two new visitors; e.g. 3 likes and 0
    // visitors shows it with like_tab true, so its action opens links page 1.
    final boolean like_tab = badge.getNewLikeMeCount() > 2;
    boolean visitor_tab = + badge.getNewViewedMeCount() > 2;
    if (!visitor_tab && !like_tab) {
      return;
    }

    Dialogs.showLikeVisitorTip(this, like_tab, () -> selectLinksTab(like_tab));
    // The date is stored only when the tip is shown, so a day with low counts can still show it on
    // a later start that day.
    BBWinkApp.getPreferenceStore().putString("flags", "show_like_visitor_tip", today);
  }

  private void shrinkTabIcon(ImageView imageView, int position) {
    // Shrinks the icon to zero over 120 ms, then resetTabIcon swaps the image and scales it back
    // up.
    imageView.animate().scaleX(0f).scaleY(0f)
        .setDuration(120)
        .withLayer()
        .withEndAction(() -> resetTabIcon(imageView, position))
        .start();
  }

  /**
   * Uses getTabAt on fixed positions, so it must run only after setupTabs; onCreate delays it 2 s
   * and a Vacant (badge changed) event triggers it later.
   */
  private void updateTabBadges() {
    // update links count.
    {
      int linkCount = UserProfileManager.getInstance().getBadge().getNewConnectionCount();
      View linkItem = tabLayout.getTabAt(TAB_LINKS).getCustomView();
      TextView linkBadge = linkItem.findViewById(R.id.home_foot_tab_icon_indicator);
      setBadgeCount(linkBadge, linkCount);
    }

    // update me count.
    {
      // The me badge sums photo requests and new notifications, e.g. 2 + 3 shows 5.
      int meCount = 0;
      meCount += UserProfileManager.getInstance().getBadge().getPhotoRequestCount();
      meCount += UserProfileManager.getInstance().getBadge().getNewNotificationCount();
      View meItem = tabLayout.getTabAt(TAB_ME).getCustomView();
      TextView meBadge = meItem.findViewById(R.id.home_foot_tab_icon_indicator);
      setBadgeCount(meBadge, meCount);
    }
  }

  private void updateChatBadge() {
    // Refreshed by Marker2, UnreadChangedEvent and NewMessageEvent events.
    int unreadCount = ConversationManager.getInstance().getUnreadCount();
    View chatItem = tabLayout.getTabAt(TAB_CHAT).getCustomView();
    TextView badgeView = chatItem.findViewById(R.id.home_foot_tab_icon_indicator);
    setBadgeCount(badgeView, unreadCount);
  }

  private void setBadgeCount(TextView badgeView, int count) {
    // Zero or negative counts hide the badge and leave its old text; positive counts are formatted
    // by AppHelper.formatBadgeCount.
    badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    if (count > 0) {
      badgeView.setText(AppHelper.formatBadgeCount(count));
    }
  }

  /**
   * return visible fragment.
   */
  public Fragment currentFragment() {
    // Relies on the selected tab position matching the tabFragments order.
    return tabFragments.get(tabLayout.getSelectedTabPosition());
  }

  /**
   * hide Fragment.
   */
  protected void hideFragment(int index) {
    Fragment hideFragment = tabFragments.get(index);

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    // A fragment whose tab was never selected was never added, so there is nothing to hide; the
    // transaction is committed either way.
    if (fragmentManager.getFragments().contains(hideFragment)) {
      transaction.hide(hideFragment);
    }

    transaction.commit();

    if (hideFragment instanceof MomentTabsFragment) {
      ((MomentTabsFragment)hideFragment).dismissPopup();
    }
  }

  public void refreshQuickMatch() {
    if (currentFragment() instanceof QuickMatchFragment) {
      ((QuickMatchFragment)currentFragment()).refreshSearch();
    }
  }

  /**
   * show Fragment.
   */
  protected void showFragment(int index) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    Fragment fragment = tabFragments.get(index);
    // The first selection adds the fragment into home_content; later selections show the same
    // instance again, keeping its state.
    if (!fragmentManager.getFragments().contains(fragment)) {
      transaction.add(R.id.home_content, fragment);
    } else {
      transaction.show(fragment);
    }

    transaction.commit();
  }

  public void showGuides(List<Guide> guides) {
    userGuide.setWizard(guides);
    // Starts the guide at its first step.
    userGuide.showGuide(0);
  }


  /**
   * Empty body: pressing back on the home screen does nothing.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  public void onResult(int requestCode, Intent data) {
    // Results go only to the visible fragment, and only if it implements ActivityResultListener.
    Fragment fragment = currentFragment();
    if (fragment instanceof ActivityResultListener) {
      ((ActivityResultListener) fragment).onResult(requestCode, data);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every activity result is also handed to the visible fragment, whatever its request code.
    currentFragment().onActivityResult(requestCode, resultCode, data);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onAnimationRequest(AnimationRequestEvent ev) {
    // Plays only while no play has happened yet in this activity and DateUtils.shouldShowAnimation
    // allows it.
    if (!animationShown
        && DateUtils.shouldShowAnimation()) {
      playHomeAnimation();
    }
  }

  /**
   * Plays the home_animator animation over the tabs once; the view hides again when it ends.
   */
  private void playHomeAnimation() {
    animationShown = true;
    animationView.setVisibility(View.VISIBLE);
    // Clearing old listeners first keeps repeated plays, such as several match events, from
    // stacking end listeners.
    animationView.removeAllAnimatorListeners();
    animationView.addAnimatorListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animationView.setVisibility(View.GONE);
      }
    });
    animationView.playAnimation();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBadgeChange(Vacant ev) {
    // A Vacant event recomputes the links and me badges.
    updateTabBadges();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The fade transition is set before the window content is created by setContentView.
    applyFadeTransition();
    super.onCreate(savedInstanceState);

    WindowUtil.setTransparentStatusBar(this);
    setContentView(R.layout.a_home);
    // The guard avoids a second register call, which EventBus rejects for an already registered
    // subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    // Tab to open first, 0 when the extra is absent.
    final int initPage = getIntent().getIntExtra("init_page", 0);

    handler = new Handler();
    firstOpen = (initPage == 0);
    // After recreation the fragment manager restores old tab fragments into home_content, but
    // tabFragments holds new instances; removing the old ones synchronously with commitNow before
    // setupTabs keeps showFragment from adding a second copy on top.
    if (null != savedInstanceState) {
      FragmentManager restoredManager = getSupportFragmentManager();
      FragmentTransaction restoredTransaction = restoredManager.beginTransaction();
      for (Fragment restored : restoredManager.getFragments()) {
        if (restored.getId() == R.id.home_content) {
          restoredTransaction.remove(restored);
        }
      }
      restoredTransaction.commitNow();
    }
    initViews();
    setupTabs(initPage);

    // On Android 13 and later posting notifications needs this runtime permission; 1000 is the
    // request code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1000);
    }

    if (!BBWinkApp.isConnected()) {
      AppHelper.checkNewVersion(this);
    }

    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


    //global initialization.
    ProfileHelper.refreshUserProfile();
    ProfileHelper.fetchLatestNotification();

    // Staggered start-up work: badges at 2 s, the like/visitor tip at 3 s, the profile prompt at
    // 15 s.
    handler.postDelayed(() ->updateTabBadges(), 2000);
    handler.postDelayed(() ->showLikeVisitorTip(), 3000);
    handler.postDelayed(() ->showPromptIfNeeded(), 15000);

    BBWinkApp.getProfileQuestions().loadQuestions();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (null != handler) {
      handler.removeCallbacksAndMessages(null);
    }
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    if (null != vibrator) {
      // Stops any vibration started by a match event.
      vibrator.cancel();
    }
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFriendUpdate(Marker2 ev) {
    updateChatBadge();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMarkUnread(UnreadChangedEvent ev) {
    updateChatBadge();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMatchEvent(MatchEvent ev) {
    // A new match buzzes briefly and plays the home animation.
    if (null != vibrator) {
      vibrator.vibrate(300);
    }
    playHomeAnimation();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A new intent without a stored auth token sends the user to the welcome screen instead of
    // switching tabs.
    if (AppHelper.isEmptyValue(AuthTokenStore.getToken())) {
      SessionManager.logoutToWelcome(this);
    } else {
      // setIntent makes later getIntent calls return this intent; its init_page and start_index
      // pick the tab and the links sub-page.
      setIntent(intent);
      selectTab(intent.getIntExtra("init_page", 0), intent.getIntExtra("start_index", 0));
    }

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNewMessage(NewMessageEvent ev) {
    updateChatBadge();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Location updates are stopped and restarted with this activity; both calls are skipped while
    // no location service exists.
    if (null != BBWinkApp.getLocationService()) {
      BBWinkApp.getLocationService().stopLocationUpdates();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (null != BBWinkApp.getLocationService()) {
      BBWinkApp.getLocationService().startLocationUpdates();
    }
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onShowRating(TokenHolder ev) {
    // The rating dialog receives the token carried by the event.
    AppHelper.showRatingDialog(this, ev.token);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Each start checks for a pending purchase; the callback posts VipStatusEvent for other
    // subscribers.
    BBWinkApp.getVipManager().verifyPendingPurchase(() -> EventBus.getDefault().post(new VipStatusEvent()));
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }


  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    // Starts the icon animation and shows the fragment, both keyed by tab position.
    shrinkTabIcon((ImageView)tab.getCustomView().findViewById(R.id.home_foot_tab_icon), tab.getPosition());
    showFragment(tab.getPosition());

    if (!firstOpen) {
      switch (tab.getPosition()) {
        default:
      }
    }
    // Cleared after the first selection, including the one made while setupTabs adds the tabs.
    firstOpen = false;

    // Logs one analytics event per selection, the initial one included.
    switch (tab.getPosition()) {
      case TAB_QUICK_MATCH:
        AnalyticsLogger.logEvent("quick_match", new Bundle());
        break;
      case TAB_SELECT:
        AnalyticsLogger.logEvent("select", new Bundle());
        break;
      case TAB_CHAT:
        AnalyticsLogger.logEvent("chat", new Bundle());
        break;
      case TAB_LINKS:
        AnalyticsLogger.logEvent("links", new Bundle());
        break;
      case TAB_ME:
        AnalyticsLogger.logEvent("my_center", new Bundle());
        break;
      default:
        break;

    }
  }



  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    // Cancels a running selection animation and restores full scale and the normal icon before
    // hiding the fragment, so a quick switch leaves no half-scaled icon.
    ImageView imageView = tab.getCustomView().findViewById(R.id.home_foot_tab_icon);
    imageView.animate().cancel();
    imageView.setScaleX(1.0f);
    imageView.setScaleY(1.0f);
    imageView.setImageResource(tabIcons[tab.getPosition()]);
    hideFragment(tab.getPosition());
  }

}

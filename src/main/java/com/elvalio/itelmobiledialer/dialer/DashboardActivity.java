/*
 * Runs the main dashboard screen. A drawer switches one swipe-locked ViewPager between a phone set
 * and a message set of fragment pages, and each set has its own TabLayout. A bottom bar shows the
 * balance and rotates through the subscribed packages. onCreate builds the views in a fixed order,
 * starts the dialer and contact services, and registers a local broadcast receiver through which
 * other components can switch views, refresh badges or show dialogs. Incoming VIEW intents and
 * intents with extras are turned into local "dialerguiintent" broadcasts. Subscribed packages go
 * from a background request into the database, then through a loader into loadedPackages, which a
 * 5-second timer shows one at a time.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.fragments.FragmentAdapter;
import com.elvalio.itelmobiledialer.autostart.VendorSettingsPrompt;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.AsyncDataLoader;
import com.elvalio.itelmobiledialer.customview.LockableViewPager;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.MissedCallCounter;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.dialer.refresh.DataRefreshListener;
import com.elvalio.itelmobiledialer.dialer.tabs.TabSelectionListener;
import com.elvalio.itelmobiledialer.home.AppContactsFragment;
import com.elvalio.itelmobiledialer.home.DashboardContactsFragment;
import com.elvalio.itelmobiledialer.home.FavoriteContactsFragment;
import com.elvalio.itelmobiledialer.home.HomeFragment;
import com.elvalio.itelmobiledialer.home.RecentCallsFragment;
import com.elvalio.itelmobiledialer.ims.ImFragment;
import com.elvalio.itelmobiledialer.interfaces.BackPressListener;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.Refreshable;
import com.elvalio.itelmobiledialer.invite.InviteFragment;
import com.elvalio.itelmobiledialer.invite.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.payment.PaymentFragment;
import com.elvalio.itelmobiledialer.profile.EditProfileFragment;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.promotions.PackageFragment;
import com.elvalio.itelmobiledialer.rates.RateListActivityKt;
import com.elvalio.itelmobiledialer.rates.RatesFragment;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.ContactManagerService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.FontManager;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.VersionComparator;
import app.logging.AppLogger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own click listener for the drawer rows and the tab listener for both tab
 * layouts. Fragments reach it as a Controllable to toggle delete mode. It also receives the loader
 * callbacks for package data and the ResponseCallback of the subscription request.
 */
public class DashboardActivity extends BaseActivity implements OnClickListener, LoaderManager.LoaderCallbacks<List>,
    TabLayout.OnTabSelectedListener, DataRefreshListener, TabSelectionListener, Controllable, ResponseCallback {
  /**
   * Set true at the end of onCreate and false in onDestroy. Because it is static, it reflects
   * whichever instance last ran those methods.
   */
  public static boolean isRunning;
  /**
   * Last position passed to selectNavigationItem. It starts at 1, the home page in that method's
   * switch.
   */
  public static int navPosition = 1;
  /**
   * Static list that PackageSubscriber fills. onResult with code 41 writes its contents to the
   * database.
   */
  static ArrayList<ServicePackage> packages = new ArrayList<>();
  private final int refreshIntervalMs = 5000;
  private DialerServiceHelper dialerServiceHelper = null;
  private int lastRequestCode = 0;
  private TextView greetingText = null;
  /**
   * Main-thread handler. It is created before initBottomAccountViews because the package timer
   * started there posts every tick through it.
   */
  private Handler handler;
  /**
   * The "MobileDialer" preferences file, holding first_launch, presence_status, shownewversion and
   * the auto-start protection keys.
   */
  private SharedPreferences preferences;
  /**
   * Four-thread pool for database work: the subscription request in loadProfileData and the
   * unseen-message count in refreshBadgeCounts. It is shut down in onDestroy.
   */
  private ExecutorService executor;
  /**
   * Registered in onCreate on two local actions and unregistered in onDestroy, so it keeps
   * receiving while the activity is stopped.
   */
  BroadcastReceiver messageReceiver;
  private BroadcastReceiver registeredReceiver;
  private MenuItem registerMenuItem = null;
  private CharSequence title;
  private DialogShowRunnable dialogRunnable = new DialogShowRunnable();
  private boolean restartPending = false;
  /**
   * Shared by the optional and the mandatory update dialogs, so only the latest one is tracked.
   * showUpdateDialog returns early while it is showing.
   */
  AlertDialog updateDialog = null;

  //----------Business Components----------
  Toolbar toolbar;
  TabLayout phoneTabLayout;
  TabLayout messageTabLayout;
  LockableViewPager viewPager;
  FloatingActionButton fab;
  CoordinatorLayout coordinatorLayout;

  //----------Account Info Components----------
  TextView freeMinutesText;
  TextView packageNameText;
  TextView packageMinText;
  LinearLayout balanceHolder;
  LinearLayout freeMinutesHolder;
  LinearLayout packageHolder;
  TextView balanceText;
  LinearLayout bottomAccountInfo;
  Button deleteButton;

  TabLayout.Tab messageTab;
  TabLayout.Tab phoneTab;

  TextView messageTabLabel;
  TextView phoneTabLabel;

  TextView unseenMessagesText;
  TextView unseenCallsText;

  TextView phoneTabBadge;
  ImageView phoneContactImage;
  TextView messageTabBadge;

  FragmentAdapter phoneAdapter;
  FragmentAdapter messageAdapter;

  RecentCallsFragment recentCallsFragment;
  FavoriteContactsFragment favoriteContactsFragment;
  DashboardContactsFragment homeContactsFragment;
  AppContactsFragment homeAppContactsFragment;
  ImFragment imFragment;

  /**
   * Null until the first switchView. getCurrentFragment treats any value other than PHONE_VIEW,
   * including null, as the message view.
   */
  ViewType viewType;
  SearchView searchView;
  DrawerLayout drawerLayout;
  TextView navTextPhone;
  TextView navTextMessage;

  RelativeLayout navPhoneLayout;
  RelativeLayout navMessageLayout;
  TextView navInviteFriends;
  TextView navRates;
  TextView navSettings;
  TextView navHelpAndSupport;
  LinearLayout viewProfileButton;
  /**
   * -1 means the dimension has not been read; resetNavItemsPosition reloads it in that case.
   */
  private float navBarWidthPx = -1;
  View onlineStatus;
  TextView onlineStatusText;
  /**
   * Tab index that onCreateOptionsMenu uses to decide whether the add action shows. onTabSelected
   * sets it, and switchView resets it to 0.
   */
  int menuTabPosition = 0;
  ProgressBar progressBarRef;
  /**
   * Rotation timer for the bottom package text. It is replaced on every startPackageTimer call and
   * cancelled in onDestroy.
   */
  Timer packageTimer = null;
  /**
   * One-shot 30-second timeout that hides the package spinner. A new showPackageLoader cancels and
   * replaces it.
   */
  Timer loaderTimer;
  /**
   * Ever-growing counter. PackageInfoRefreshTask takes it modulo the list size, so it is never
   * reset when the list changes.
   */
  int packageIndex = 0;
  /**
   * Null until the loader delivers, and null again on loader reset or a failed read. The refresh
   * task shows "no active packs" for null or empty.
   */
  ArrayList<ServicePackage> loadedPackages = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    // Created first because refreshBadgeCounts and loadProfileData, both called later in onCreate,
    // submit work to it.
    executor = Executors.newFixedThreadPool(4);
    startService(new Intent(DashboardActivity.this, DialerService.class));
    startService(new Intent(DashboardActivity.this, ContactManagerService.class));
    dialerServiceHelper = (new DialerServiceHelper(this)).start();
    AppLogger.debug("Is IM Supported" + SIPProvider.getStunInfo().IM + " " + UserSession.isPartnerUser());
    TestRunTracker.TimerTracker.stop(TimerType.SIGN_UP_TO_DASHBOARD_ON_CREATE);
    TestRunTracker.TimerTracker.stop(TimerType.STARTING_OF_DASHBOARD_TO_SET_CONTENT_OF_DASHBOARD);
    TestRunTracker.TimerTracker.start(TimerType.DASHBOARD);
    // Times only the getSharedPreferences call and logs the elapsed milliseconds.
    final long start = System.currentTimeMillis();
    handler = new Handler();
    preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
    final long diff = System.currentTimeMillis() - start;
    AppLogger.info("pref loading time: " + diff);
    navBarWidthPx = getResources().getDimensionPixelSize(R.dimen.navBarWidth);
    // Order matters. initToolbar must come before initDrawer because the drawer toggle uses the
    // toolbar. initNavigation must come before initViewPager because switchView updates the drawer
    // row selection. initTabs must come before initViewPager and refreshBadgeCounts, which read
    // the tab labels and badges it creates.
    initBottomAccountViews();
    coordinatorLayout = findViewById(R.id.homeHolder);
    initToolbar();
    initFab();
    initDrawer();
    initVersionInfo();
    initNavigation();
    initTabs();
    initViewPager();
    // Listeners are cleared first so the activity is registered only once per layout. Both layouts
    // report to the same onTabSelected.
    phoneTabLayout.clearOnTabSelectedListeners();
    phoneTabLayout.addOnTabSelectedListener(this);
    messageTabLayout.clearOnTabSelectedListeners();
    messageTabLayout.addOnTabSelectedListener(this);
    refreshBadgeCounts();
    title = getTitle();

    // Acts on the first extra key that matches in the chain below, so a broadcast carrying several
    // keys only triggers the earliest one. Broadcasts without extras are ignored.
    messageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
          if (bundle.containsKey("exit")) {
            closeActivity();
          } else if (bundle.containsKey("app.intent.call")) {
            switchToPhoneView();
          } else if (bundle.containsKey("check_for_update")) {
            checkForUpdate();
          } else if (bundle.containsKey("show_topup")) {
            showTopUp();
          } else if (bundle.containsKey("startcall")) {
            final String number = bundle.getString("startcall");
            sendGuiIntent("startcall", number);
          } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
            final String balance = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
            // A non-empty balance such as "4.50" is shown as "$4.50". An empty or missing value
            // hides the text but keeps its space (INVISIBLE, not GONE).
            if (!TextUtils.isEmpty(balance)) {
              balanceText.setVisibility(View.VISIBLE);
              balanceText.setText("$" + balance);
            } else {
              balanceText.setVisibility(View.INVISIBLE);
            }
          } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
            final boolean value = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
            // The registration flag only takes effect once onPrepareOptionsMenu has stored
            // registerMenuItem. Before that, the online indicator in the drawer is not updated
            // either.
            if (registerMenuItem != null) {
              if (value) {
                registerMenuItem.setIcon(R.drawable.green_circular_bg);
                registerMenuItem.setTitle(R.string.registered);
                onlineStatus.setVisibility(View.VISIBLE);
                onlineStatusText.setText(R.string.online);
              } else {
                registerMenuItem.setIcon(R.drawable.red_circular_bg);
                registerMenuItem.setTitle(R.string.unregistered);
                onlineStatus.setVisibility(View.GONE);
                onlineStatusText.setText(R.string.offline);
              }
            }
          } else if (bundle.containsKey("changestatus")) {
            if (onlineStatus != null) {
              // A missing presence_status reads as "offline". Any other stored value counts as
              // online.
              final String presenceStatus = preferences.getString("presence_status", "offline");
              if (presenceStatus.equals("offline")) {
                onlineStatus.setVisibility(View.GONE);
                onlineStatusText.setText(R.string.offline);
              } else {
                onlineStatus.setVisibility(View.VISIBLE);
                onlineStatusText.setText(R.string.online);
              }
            }
          } else if (bundle.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL") || bundle.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
            refreshBadgeCounts();
          } else if (bundle.containsKey("update_tabs")) {
            final boolean updateTab = bundle.getBoolean("update_tabs");
            if (updateTab) {
              // The rebuild is posted so it runs after this receive call returns. initViewPager
              // recreates every page and resets the pager to the phone view's first tab.
              handler.post(new Runnable() {
                public void run() {
                  initTabs();
                  initViewPager();
                }
              });
            }
          } else if (bundle.containsKey("TYPE_SHOW_LOADER_IN_PACKAGE")) {
            showPackageLoader();
          } else if (bundle.containsKey("TYPE_HIDE_LOADER_IN_PACKAGE")) {
            hidePackageLoader();
          } else if (bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
            loadContactImage();
          }
        }
      }
    };
    // One receiver listens on both the dashboard action and the dialpad action.
    final IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
    filter.addAction("com.elvalio.dialer.dialpad_intent_filter");
    LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);

    // On the very first launch the key is written synchronously and the speed-dial flag is set for
    // HomeFragment. Later launches skip this because the key exists.
    if (!preferences.contains("first_launch")) {
      preferences.edit().putBoolean("first_launch", false).commit();
      HomeFragment.isSpeedDialShown = true;
    }

    // Delayed 3000 ms so startup is not slowed. The picture is fetched only when no local file
    // exists and the opcode string resource has text. Any exception is logged.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          File profilePictureFile = ProfilePictureManager.getProfilePictureFile(DashboardActivity.this, null);
          if (!profilePictureFile.exists() && !getString(R.string.opcode).equals("")) {
            UserSession.getUserName();
            UserSession.getUserPin();
            ProfilePictureManager pictureManager = new ProfilePictureManager(DashboardActivity.this);
            ProfilePictureManager.getProfilePictureFile(DashboardActivity.this, null);
            pictureManager.fetchProfilePicture(null, null);
          }
        } catch (final Exception exception) {
          AppLogger.logException(exception);
        }
      }
    }, 3000);

    final String action = getIntent().getAction();
    // A VIEW intent carries a contact data URI. Its mime type decides the action: the call type
    // broadcasts startcall with the number, and the IM type switches to the message view and then
    // broadcasts startims. Other or missing mime types do nothing.
    if (action != null && action.equals(Intent.ACTION_VIEW)) {
      AppLogger.debug(getIntent().getDataString());
      final Uri uri = getIntent().getData();
      final ContactHelper.ContactInfo contactInfo = ContactHelper.lookup(this, uri);
      if (contactInfo != null) {
        AppLogger.debug("name: " + contactInfo.displayName + "number: " + contactInfo.number + "mimetype: " + contactInfo.mimeType + "summery: " + contactInfo.summary + "details: " + contactInfo.details);
        if (contactInfo.mimeType != null) {
          if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.airtel.airteltalk.mimetype_call"))
            sendGuiIntent("startcall", contactInfo.number);
          else if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.airtel.airteltalk.mimetype_im")) {
            switchToMessageView();
            sendGuiIntent("startims", contactInfo.number);
          }
        }
      }
    }

    // Only the first matching extra key acts. For an IM launch a non-empty group id wins: group id
    // "g1" sends startgroupims "g1", while a null or empty id sends startims with the number.
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if ((extras).containsKey("app.intent.im")) {

        final String number = extras.getString("app.intent_extra.number");
        final String groupId = extras.getString("app.intent_extra.group_id");

        AppLogger.debug("onResume - Phone number: " + number);

        // The service's recent-message list is cleared before the conversation is opened.
        if (DialerService.recentMessages != null)
          DialerService.recentMessages.clear();

        switchToMessageView();

        if (groupId == null || groupId.length() == 0)
          sendGuiIntent("startims", number);
        else
          sendGuiIntent("startgroupims", groupId);

      } else if (extras.containsKey("app.intent.call")) {
        switchToPhoneView();
      } else if (extras.containsKey("startcall")) {
        sendGuiIntent("startcall", extras.getString("startcall"));
      }
    }
    isRunning = true;
    TestRunTracker.TimerTracker.stop(TimerType.DASHBOARD);
    // Loader 0 is built in onCreateLoader. Its result reaches onLoadFinished, which fills
    // loadedPackages and restarts the rotation timer.
    getSupportLoaderManager().initLoader(0, null, this);
    loadProfileData();
    startService(new Intent(DashboardActivity.this, CommonDataLoaderService.class));
  }

  /**
   * On the executor, deletes the stored subscribed packages and then asks PackageSubscriber to
   * fetch them into the static packages list. The reply arrives through onResult, which saves that
   * list. Between the delete and that save, the database holds no packages, so a loader read in
   * that window can yield an empty list.
   */
  private void loadProfileData() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        DialerDatabase.getInstance(DashboardActivity.this).deleteSubscribedPackages();
        PackageSubscriber subscribePackaged = new PackageSubscriber(DashboardActivity.this, handler,
            UserSession.getUserName(),
            UserSession.getUserPin(),
            packages,
            DashboardActivity.this);
        subscribePackaged.startRequestSubscribedPackages();
      }
    });
  }

  /**
   * Binds the bottom account bar: balance, free minutes, the rotating package text, and the delete
   * button that replaces the bar in delete mode. It also starts the package timer and the
   * auto-start check, so it must run after handler and preferences exist.
   */
  private void initBottomAccountViews() {
    progressBarRef = findViewById(R.id.pbBottomPackageLoader);
    // Tints the spinner white by multiplying its drawable colours.
    progressBarRef.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    progressBarRef.setVisibility(View.GONE);
    bottomAccountInfo = findViewById(R.id.bottomAccountInfoHolder);
    balanceText = findViewById(R.id.balance_text_view);
    freeMinutesText = findViewById(R.id.free_minutes_text_view);
    packageNameText = findViewById(R.id.package_name_text_view);
    packageMinText = findViewById(R.id.package_min_text_view);
    balanceHolder = findViewById(R.id.balance_holder_layout);
    freeMinutesHolder = findViewById(R.id.free_minutes_holder_layout);
    packageHolder = findViewById(R.id.package_holder_layout);
    bottomAccountInfo.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(DashboardActivity.this, MyProfileActivity.class);
        startActivity(intent);

      }
    });
    balanceHolder.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(DashboardActivity.this, MyProfileActivity.class);
        startActivity(intent);

      }
    });
    ActivityTracker.trackBalanceView();
    balanceHolder.setVisibility(View.VISIBLE);

    ActivityTracker.trackPackageView();
    packageHolder.setVisibility(View.VISIBLE);
    packageHolder.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(DashboardActivity.this, MyProfileActivity.class);
        // With no packages loaded, the profile screen opens with go_to_tab 1. Otherwise it opens
        // on its default tab.
        if (loadedPackages == null || loadedPackages.isEmpty()) {
          ActivityTracker.trackPackageClick();
          intent.putExtra("go_to_tab", 1);
        }
        startActivity(intent);
      }
    });

    freeMinutesText.setText("0 Min");

    // Initial balance from SIPProvider, so "3.2" shows as "$3.2". Later values come through the
    // update_balance broadcast.
    if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
      balanceText.setVisibility(View.VISIBLE);
      balanceText.setText(String.format("$%s", SIPProvider.balance));
    } else
      balanceText.setVisibility(View.INVISIBLE);

    unseenCallsText = findViewById(R.id.tvUnseenCalls);
    unseenMessagesText = findViewById(R.id.tvUnseenMessages);

    deleteButton = findViewById(R.id.bDelete);
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Sends DELETE_CONTENT to the visible page of the current view, if that page is
        // Controllable.
        Fragment currentFragment = null;
        switch (viewType) {
          case PHONE_VIEW:
            currentFragment = phoneAdapter.getItem(viewPager.getCurrentItem());
            break;
          case MESSAGE_VIEW:
            currentFragment = messageAdapter.getItem(viewPager.getCurrentItem());
            break;
        }

        if (currentFragment != null && currentFragment instanceof Controllable)
          ((Controllable) currentFragment).onControlRequest(ControlRequestType.DELETE_CONTENT);
      }
    });
    // The first tick runs at once, so "no active packs" shows until the loader delivers data.
    startPackageTimer();

    checkFirstRunProtection();
  }

  /**
   * The prompt shows while key_is_first_run_protected is absent or true, and this method does not
   * write that key. It stores 200 under key_protected_is_destroyed with a synchronous commit on
   * every call.
   */
  private void checkFirstRunProtection() {
    SharedPreferences sharedPref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
    boolean firstRun = sharedPref.getBoolean("key_is_first_run_protected", true);
    if (firstRun) {
      new VendorSettingsPrompt().showAutoStartPrompt(this);
    }
    preferences.edit().putInt("key_protected_is_destroyed", 200).commit();
  }

  /**
   * Swaps the package text for the spinner and schedules an automatic hide after 30000 ms.
   * Cancelling the previous timer means each new call restarts the full 30-second window.
   */
  private void showPackageLoader() {
    ActivityTracker.trackPackageView();
    progressBarRef.setVisibility(View.VISIBLE);
    packageHolder.setVisibility(View.GONE);
    if (loaderTimer != null) {
      loaderTimer.cancel();
    }
    loaderTimer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // The timer fires on its own background thread, so the hide is passed to the UI thread,
        // where views may be changed.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hidePackageLoader();
          }
        });
      }
    };

    loaderTimer.schedule(timerTask, 30000);
  }

  /**
   * Reached from the hide broadcast or from the timeout. It does not cancel loaderTimer, so a
   * pending timeout later repeats the same visibility change.
   */
  private void hidePackageLoader() {
    ActivityTracker.trackPackageView();
    progressBarRef.setVisibility(View.GONE);
    packageHolder.setVisibility(View.VISIBLE);
  }

  private void openUrl(String url) {
    Intent intent;
    try {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
    }
  }


  @Override
  protected void onPause() {
    // The drawer is closed before pausing, so the dashboard reappears without it.
    if (drawerLayout.isDrawerOpen(GravityCompat.START))
      drawerLayout.closeDrawer(GravityCompat.START);

    super.onPause();
    AppLogger.debug("onPause");
  }

  @Override
  protected void onResume() {
    try {
      super.onResume();
      AppLogger.debug("onResume");
      // Returning to the phone view's first page counts as seeing the missed calls. The counter is
      // reset and the new count is broadcast so badges clear.
      if (viewPager.getCurrentItem() == 0 && viewType == ViewType.PHONE_VIEW) {
        MissedCallCounter.resetMissedCallCount();
        MissedCallCounter.broadcastMissedCallCount();
      }

      checkForUpdate();

      try {
        // The SIP restart broadcast goes out at most once per pending flag, because the flag is
        // cleared right after sending.
        if (restartPending) {
          sendRestartSipProvider();
          restartPending = false;
        }
      } catch (Exception e) {
        AppLogger.logException(e);
      }
      TestRunTracker.TimerTracker.stop(TimerType.SPLASH_TO_DASHBOARD);
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }

  /**
   * The check is posted to the main handler, and errors such as absent stun info are only logged.
   * Example: with mandatoryAutoUpdate false, a non-empty dialerVersion, shownewversion true (the
   * default) and the comparator returning a positive value against "2.2.2", the optional dialog
   * shows. With mandatoryAutoUpdate true, the preference is ignored and the mandatory dialog
   * shows.
   */
  private void checkForUpdate() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {

          if (!SIPProvider.getStunInfo().mandatoryAutoUpdate &&
              SIPProvider.getStunInfo().dialerVersion.length > 0 &&
              preferences.getBoolean("shownewversion", true)) {
            AppLogger.debug("version name: " + SIPProvider.getStunInfo().dialerVersion.toString() + " check value: " + new VersionComparator(SIPProvider.getStunInfo().dialerVersion.toString()).compare("2.2.2"));
            if (new VersionComparator(SIPProvider.getStunInfo().dialerVersion.toString()).compare("2.2.2") > 0) {
              showUpdateDialog();
            }
          } else if (SIPProvider.getStunInfo().mandatoryAutoUpdate &&
              SIPProvider.getStunInfo().dialerVersion.length > 0 &&
              new VersionComparator(SIPProvider.getStunInfo().dialerVersion.toString()).compare("2.2.2") > 0) {
            showMandatoryUpdateDialog();
          }
        } catch (Exception e) {
          AppLogger.logException(e);
        }

      }
    });
  }


  @Override
  protected void onDestroy() {
    AppLogger.error("onDestroy");
    try {
      // Message code 7 is sent to the service handler before the helper is shut down, so the
      // message is queued while the helper is still running.
      if (dialerServiceHelper != null && dialerServiceHelper.getServiceHandler() != null) {
        final Message message = dialerServiceHelper.getServiceHandler().obtainMessage();
        message.what = 7;
        dialerServiceHelper.getServiceHandler().sendMessage(message);
        dialerServiceHelper.shutdown();
      }
    } catch (Exception e) {
      AppLogger.logException(e);
    }
    getSupportLoaderManager().destroyLoader(0);
    // The receiver is unregistered before the executor shuts down, so no late broadcast can queue
    // a badge refresh into a pool that rejects new tasks.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    isRunning = false;
    // Cleared so the next onCreate decides again, from first_launch, whether speed dial counts as
    // shown.
    HomeFragment.isSpeedDialShown = false;
    if (packageTimer != null) {
      packageTimer.cancel();
      packageTimer = null;
    }
    if (loaderTimer != null) {
      loaderTimer.cancel();
      loaderTimer = null;
    }
    // shutdown lets queued tasks finish but accepts no new ones.
    executor.shutdown();
    AppLogger.error("Destroying app");
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    final String action = intent.getAction();
    if (action != null && action.equals(Intent.ACTION_VIEW)) {
      AppLogger.debug(intent.getDataString());
      final Uri uri = intent.getData();
      final ContactHelper.ContactInfo contactInfo = ContactHelper.lookup(this, uri);
      if (contactInfo != null) {
        AppLogger.debug("name: " + contactInfo.displayName + "number: " + contactInfo.number + "mimetype: " + contactInfo.mimeType + "summery: " + contactInfo.summary + "details: " + contactInfo.details);
        if (contactInfo.mimeType != null) {
          if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.airtel.airteltalk.mimetype_call"))
            sendGuiIntent("startcall", contactInfo.number);
          else if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.airtel.airteltalk.mimetype_im")) {
            switchToMessageView();
            sendGuiIntent("startims", contactInfo.number);
          }
        }

      }
    }

    final Bundle extras = intent.getExtras();
    if (extras != null) {
      if ((extras).containsKey("app.intent.im")) {

        final String number = extras.getString("app.intent_extra.number");
        final String groupId = extras.getString("app.intent_extra.group_id");

        AppLogger.debug("onResume - Phone number: " + number);

        if (DialerService.recentMessages != null)
          DialerService.recentMessages.clear();

        switchToMessageView();

        if (groupId == null || groupId.length() == 0)
          sendGuiIntent("startims", number);
        else
          sendGuiIntent("startgroupims", groupId);
      } else if (extras.containsKey("app.intent.call")) {
        switchToPhoneView();
      } else if (extras.containsKey("show_topup")) {
        showTopUp();
      } else if (extras.containsKey("startcall")) {
        sendGuiIntent("startcall", extras.getString("startcall"));
      }
    }
  }

  private void switchToMessageView() {
    try {
      switchView(ViewType.MESSAGE_VIEW);
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }

  private void switchToPhoneView() {
    try {
      switchView(ViewType.PHONE_VIEW);
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }

  /**
   * Sends a local broadcast on the GUI action with a single string extra; listeners on that action
   * react to the key.
   */
  private void sendGuiIntent(final String key, final String value) {
    final Intent guiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    guiIntent.putExtra(key, value);
    LocalBroadcastManager.getInstance(this).sendBroadcast(guiIntent);
  }

  /**
   * Posts the text as obj with what set to 1 to the dialer service's handler.
   */
  public final void sendServiceMessage(final String message, final int requestCode) {
    final Message svcMsg = dialerServiceHelper.getServiceHandler().obtainMessage();
    svcMsg.what = 1;
    svcMsg.obj = message;
    dialerServiceHelper.getServiceHandler().sendMessage(svcMsg);
  }

  public final void closeActivity() {
    finish();
  }

  @Override
  public final void selectNavigationItem(final int position) {
    DashboardActivity.navPosition = position;
    Fragment navFragment;
    switch (position) {
      case 0: {
        navFragment = EditProfileFragment.getInstance();
        title = getString(R.string.title_profile);
        break;
      }
      case 1: {
        navFragment = HomeFragment.newInstance();
        title = getString(R.string.title_home);
        break;
      }
      case 2: {
        navFragment = PaymentFragment.getInstance();
        title = getString(R.string.title_topup);
        break;
      }
      case 3: {
        navFragment = SupportFragment.getInstance();
        title = getString(R.string.title_support);
        break;
      }
      case 4: {
        navFragment = AboutFragment.getInstance();
        title = getString(R.string.title_about);
        break;
      }
      case 5: {
        navFragment = RatesFragment.getInstance();
        title = getString(R.string.title_rates);
        break;
      }
      case 6: {
        navFragment = InviteFragment.getInstance();
        title = getString(R.string.title_invite);
        break;
      }
      case 7: {
        navFragment = PackageFragment.getInstance();
        title = getString(R.string.title_package);
        break;
      }
      case 8: {
        navFragment = SettingsFragment.getInstance();
        title = getString(R.string.title_settings);
        break;
      }
      default:
        AppLogger.error("Invalid Navigation Drawer Position (" + position + ") Selected!");
        return;
    }

    replaceFragment(navFragment);
  }

  /**
   * The drawer's nine page rows (activity_home) call this; a row's place among them is its
   * position in selectNavigationItem.
   */
  public void onNavigationItemClick(final View view) {
    // The title is updated only after selectNavigationItem has set it. The drawer closes last.
    selectNavigationItem(((ViewGroup) view.getParent()).indexOfChild(view));
    updateActionBarTitle();
    drawerLayout.closeDrawer(GravityCompat.START);
  }

  /**
   * The drawer's pages cover the pager; the phone and message rows uncover it again.
   */
  private void closeNavigationPage() {
    // Removing the page uncovers the pager underneath. Nothing happens when no page is shown. The
    // commit is asynchronous.
    final Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
    if (page != null) {
      getSupportFragmentManager().beginTransaction().remove(page).commit();
    }
  }

  private void updateActionBarTitle() {
    final ActionBar actionBar = getSupportActionBar();
    // Re-enables the title that initToolbar hid. The action bar exists once setSupportActionBar
    // has run in initToolbar.
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setTitle(title);
  }

  public final void showTopUp() {
    // Position 2 maps to the payment page in selectNavigationItem.
    selectNavigationItem(2);
    updateActionBarTitle();
  }

  private Fragment getCurrentFragment() {
    // The pager position is used as the index into the active view's adapter. This holds because
    // the tabs and adapters are built in matching order.
    if (viewType == ViewType.PHONE_VIEW)
      return phoneAdapter.getItem(viewPager.getCurrentItem());
    else
      return messageAdapter.getItem(viewPager.getCurrentItem());
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.dashboard, menu);
    final MenuItem searchItem = menu.findItem(R.id.app_bar_search);

    final MenuItem action_add = menu.findItem(R.id.action_add);
    // Visibility of the add action by view and tab. Phone tabs 0 and 1 hide it. Message tab 0
    // shows it only when IM is enabled and the user is not a partner user. Every other combination
    // shows it, for example phone tab 2 or message tab 1.
    if (viewType == ViewType.PHONE_VIEW && menuTabPosition == 0) {
      action_add.setVisible(false);
    } else if (viewType == ViewType.PHONE_VIEW && menuTabPosition == 1) {
      ActivityTracker.trackTabSetup();
      action_add.setVisible(false);
    } else if (viewType == ViewType.MESSAGE_VIEW && menuTabPosition == 0) {
      if (!SIPProvider.getStunInfo().IM) {
        action_add.setVisible(false);
      } else {
        ActivityTracker.trackMessageMenu();
        if (UserSession.isPartnerUser()) {
          action_add.setVisible(false);
        } else {
          action_add.setVisible(true);
        }
      }
    } else {
      action_add.setVisible(true);
    }

    // Associate searchable configuration with the SearchView
    final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    // Reset before lookup so a menu without a search item leaves searchView null, which
    // hideKeyboard checks for.
    searchView = null;
    if (searchItem != null) {
      searchView = (SearchView) searchItem.getActionView();
    }

    if (searchView != null) {
      styleSearchButton();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setIconifiedByDefault(true);

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(final String s) {
          final Fragment currentFragment = getCurrentFragment();
          final ContactAddListener listener;

          if (currentFragment instanceof ContactAddListener)
            listener = (ContactAddListener) currentFragment;
          else
            listener = null;

          if (listener != null) {
            if (TextUtils.isEmpty(s))
              listener.applyFilter("");
            else
              listener.applyFilter(s);
          }

          return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String s) {
          return false;
        }
      });
    }

    return true;
  }

  /**
   * Replaces the icon of the AppCompat search button with the app's own drawable, when that view
   * is present.
   */
  private void styleSearchButton() {
    final ImageView v = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button);
    if (v != null) {
      v.setImageResource(R.drawable.ic_action_search);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The register item is display-only: disabled, not checkable, and its click handler consumes
    // the event. It is stored so the broadcast receiver can recolour it later. Its first state
    // comes from SIPProvider.registered.
    registerMenuItem = menu.findItem(R.id.action_register);
    if (registerMenuItem != null) {
      registerMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem mi) {
          return true;
        }
      });

      registerMenuItem.setCheckable(false);
      registerMenuItem.setEnabled(false);
      if (SIPProvider.registered) {
        registerMenuItem.setIcon(R.drawable.green_circular_bg);
        registerMenuItem.setTitle(R.string.registered);
      } else {
        registerMenuItem.setIcon(R.drawable.red_circular_bg);
        registerMenuItem.setTitle(R.string.unregistered);
      }
    }

    final MenuItem searchItem = menu.findItem(R.id.app_bar_search);
    searchView = (SearchView) searchItem.getActionView();
    getResources().getIdentifier("android:id/search_button", null, null);
    // Logs each child view id of the SearchView at error level.
    for (int i = 0; i < searchView.getChildCount(); i++)
      AppLogger.error(searchView.getChildAt(i).getId() + " " + i);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    // The add action asks the current page to refresh if it is Refreshable. Any other item returns
    // false for default handling.
    if (id == R.id.action_add) {
      final Fragment currentFragment = getCurrentFragment();

      if (currentFragment instanceof Refreshable)
        ((Refreshable) currentFragment).refresh();

      return true;
    }

    return false;
  }

  /**
   * Invalidating the menu lets visibility be recomputed for the new page. A commit failure, such
   * as an IllegalStateException after the state is saved, is logged instead of crashing.
   */
  private synchronized void replaceFragment(Fragment frag) {
    try {
      supportInvalidateOptionsMenu();
      getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }

  /**
   * super is never called, so back does not finish the activity from here. Only a current page
   * implementing BackPressListener reacts.
   */
  @Override
  public void onBackPressed() {

    DebugLog.log("dashboard onBackPressed");
    Fragment mFragment = getCurrentFragment();
    if (mFragment instanceof BackPressListener) {
      ((BackPressListener) mFragment).onBackButtonPressed();
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Returning true consumes back even when the current page has no BackPressListener, so back
    // never reaches the default handling here.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      DebugLog.log("dashboard onKeyDown KEYCODE_BACK ");
      Fragment mFragment = getCurrentFragment();
      if (mFragment instanceof BackPressListener) {
        ((BackPressListener) mFragment).onBackButtonPressed();
      }
      return true;
    }
    // Only the back key is consumed here; every other key falls through to the default handling.
    return super.onKeyDown(keyCode, event);
  }


  @Override
  public final void onControlRequest(final ControlRequestType requestType) {
    if (requestType == ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE) {
      if (bottomAccountInfo.getVisibility() == View.GONE) {
        bottomAccountInfo.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
      }
    } else if (requestType == ControlRequestType.CHANGE_GUI_TO_DELETE_MODE) {
      if (deleteButton.getVisibility() == View.GONE) {
        bottomAccountInfo.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
      }
    } else if (requestType == ControlRequestType.CANCEL_SELECTION) {
      if (deleteButton.getVisibility() == View.VISIBLE) {
        Fragment currentFragment = null;
        switch (viewType) {
          case PHONE_VIEW:
            currentFragment = phoneAdapter.getItem(viewPager.getCurrentItem());
            break;
          case MESSAGE_VIEW:
            currentFragment = messageAdapter.getItem(viewPager.getCurrentItem());
            break;
        }

        if (currentFragment != null && currentFragment instanceof Controllable)
          ((Controllable) currentFragment).onControlRequest(ControlRequestType.CANCEL_SELECTION);
      }
    } else if (requestType == ControlRequestType.SWITCH_TO_FIRST_TAB) {
      switchView(viewType);
    } else if (requestType == ControlRequestType.KILL) {
      try {
        closeActivity();
      } catch (Exception e) {
        AppLogger.logException(e);
      }
    } else if (requestType == ControlRequestType.INVALIDATE_OPTION_MENU) {
      invalidateOptionsMenu();
    }
  }

  @Override
  public final void onResult(final int requestCode) {
    // 41: subscribed packages have changed
    if (requestCode == 41) {
      DialerDatabase.getInstance(this).deleteSubscribedPackages();
      DialerDatabase.getInstance(this).saveSubscribedPackages(packages);
    }
    // The data-changed signal is sent for every result code, not only 41.
    IntentUtil.sendDataChanged(this);
  }

  @Override
  public final void onDataRefreshed() {
  }

  @Override
  public final void onError(int cause, String object) {

  }

  /**
   * Broadcasts the restart_sip_provider key on the GUI action, the same way sendGuiIntent does.
   */
  private synchronized void sendRestartSipProvider() {
    final Intent restartIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    restartIntent.putExtra("restart_sip_provider", "");
    LocalBroadcastManager.getInstance(this).sendBroadcast(restartIntent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    AppLogger.debug("onActivityResult in Dashboard activity (" + requestCode + "," + resultCode + "," + data);

    // Codes 10001 and 10002 go to the payment page's shared instance. 3232 shows a toast only on
    // RESULT_OK. 140 is swallowed. Anything else goes to super so fragments started through the
    // activity still get their results.
    switch (requestCode) {
      case 10001:
      case 10002:
        PaymentFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        break;
      case 3232:
        if (resultCode == RESULT_OK)
          showToast(getString(R.string.sent_successful));
        break;
      case 140:
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    AppLogger.debug("in onStart()");
  }

  @Override
  protected void onStop() {
    AppLogger.debug("in onStop()");
    // Only registeredReceiver is released here, and only when non-null. messageReceiver stays
    // registered until onDestroy.
    unregisterStateReceiver();
    super.onStop();
  }

  private void unregisterStateReceiver() {

    if (registeredReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(registeredReceiver);
    }
  }

  private void showToast(final String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  private void showUpdateDialog() {
    // Only one optional dialog at a time: a second call while it is visible does nothing.
    if (updateDialog != null && updateDialog.isShowing()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.dialogue_update_dialer, null);
    builder.setView(view);
    Button updateButton = view.findViewById(R.id.update_button);
    Button dontUpdateButton = view.findViewById(R.id.dont_update_button);
    CheckBox dontAskAgainBox = view.findViewById(R.id.dont_ask_again_button);
    // A non-empty reason from stun info replaces the layout's default message text.
    if (SIPProvider.getStunInfo().mandatoryUpdateReason.length > 0)
      ((TextView) view.findViewById(R.id.message)).setText(SIPProvider.getStunInfo().mandatoryUpdateReason.toString());

    updateDialog = builder.create();
    updateDialog.setCanceledOnTouchOutside(false);

    updateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openUrl(SIPProvider.getStunInfo().autoUpdateUrl.toString());
        updateDialog.dismiss();
      }
    });

    dontUpdateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        updateDialog.dismiss();
      }
    });

    dontAskAgainBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking "don't ask again" stores shownewversion false, which makes the optional path in
        // checkForUpdate skip from then on. Unticking stores true again.
        preferences.edit().putBoolean("shownewversion", !isChecked).apply();
      }
    });

    // Back can close this dialog, but a touch outside it cannot.
    updateDialog.setCancelable(true);
    updateDialog.show();
  }

  private void showMandatoryUpdateDialog() {
    // Any dialog already showing is dismissed so the mandatory one replaces it.
    if (updateDialog != null && updateDialog.isShowing()) {
      updateDialog.dismiss();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.dialogue_update_dialer_mandatory, null);
    builder.setView(view);
    Button updateButton = view.findViewById(R.id.update_button);
    Button dontUpdateButton = view.findViewById(R.id.dont_update_button);
    CheckBox dontAskAgainBox = view.findViewById(R.id.dont_ask_again_button);
    if (SIPProvider.getStunInfo().mandatoryUpdateReason.length > 0)
      ((TextView) view.findViewById(R.id.message)).setText(SIPProvider.getStunInfo().mandatoryUpdateReason.toString());

    updateDialog = builder.create();
    updateDialog.setCanceledOnTouchOutside(false);

    updateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openUrl(SIPProvider.getStunInfo().autoUpdateUrl.toString());
        updateDialog.dismiss();
      }
    });

    dontUpdateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        updateDialog.dismiss();
      }
    });

    dontAskAgainBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes the same shownewversion preference, which the mandatory path in checkForUpdate
        // does not read.
        preferences.edit().putBoolean("shownewversion", !isChecked).apply();
      }
    });

    // Not cancelable, so only its two buttons close it.
    updateDialog.setCancelable(false);
    updateDialog.show();
  }

  private void initDrawer() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // A transparent scrim leaves the content undimmed while it slides beside the drawer.
    drawerLayout.setScrimColor(ContextCompat.getColor(this, android.R.color.transparent));

    final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
        toolbar, R.string.drawer_open, R.string.drawer_close);
    // Syncs the toggle's indicator with the drawer's current open state.
    drawerToggle.syncState();

    ImageView logoView = (ImageView) findViewById(R.id.ivLogo);
    // The logo toggles the drawer according to whether it is visible at all, including part-way
    // open.
    logoView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
          drawerLayout.closeDrawer(GravityCompat.START);
        } else {
          drawerLayout
              .openDrawer(GravityCompat.START);
        }
      }
    });

    final NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
    final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

      @Override
      public void onDrawerClosed(View drawerView) {
        // Rows are moved back off-screen on close so the next opening can replay the entrance
        // animation.
        resetNavItemsPosition();
      }

      @Override
      public void onDrawerStateChanged(int newState) {
        // Any non-idle drawer state starts the entrance animation, unless the drawerLayout.isDrawerOpen()
        // check is true.
        if (newState != DrawerLayout.STATE_IDLE) {
          if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            animateNavItemsIn();
          }
        }
      }

      @Override
      public void onDrawerOpened(View drawerView) {
      }

      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        // Only the navigation view moves the content. For example, an offset of 0.5 with a 600 px
        // wide drawer shifts the content 300 px right.
        if (drawerView.getId() == R.id.nav_view) {
          // Slide the content along with the drawer and keep the navigation view in front
          coordinatorLayout.setTranslationX(slideOffset * navView.getWidth());
          drawerLayout.bringChildToFront(drawerView);
          drawerLayout.requestLayout();
        }
      }
    };

    drawerLayout.addDrawerListener(drawerToggle);
    drawerLayout.addDrawerListener(drawerListener);
  }

  /**
   * Undoes resetNavItemsPosition. The rows slide back to x offset 0, each starting 100 ms after
   * the one before (0 to 400 ms), and the two badges grow to full size after 600 and 700 ms.
   */
  private void animateNavItemsIn() {
    navPhoneLayout.animate().translationX(0).setDuration(250).setStartDelay(0);
    navMessageLayout.animate().translationX(0).setDuration(250).setStartDelay(100);
    navInviteFriends.animate().translationX(0).setDuration(250).setStartDelay(200);
    navSettings.animate().translationX(0).setDuration(250).setStartDelay(300);
    navHelpAndSupport.animate().translationX(0).setDuration(250).setStartDelay(400);

    unseenCallsText.animate().scaleX(1).setDuration(250).setStartDelay(600);
    unseenCallsText.animate().scaleY(1).setDuration(250).setStartDelay(600);

    unseenMessagesText.animate().scaleX(1).setDuration(250).setStartDelay(700);
    unseenMessagesText.animate().scaleY(1).setDuration(250).setStartDelay(700);
  }

  private void resetNavItemsPosition() {
    // Example: with navBarWidthPx 280, each row's x becomes -280, which places it just off the
    // drawer's left edge. The badges scale to 0 so they can pop in again.
    if (navBarWidthPx == -1)
      navBarWidthPx = getResources().getDimensionPixelSize(R.dimen.navBarWidth);

    navPhoneLayout.setX(navBarWidthPx * -1);
    navMessageLayout.setX(navBarWidthPx * -1);
    navInviteFriends.setX(navBarWidthPx * -1);
    navHelpAndSupport.setX(navBarWidthPx * -1);
    navSettings.setX(navBarWidthPx * -1);

    unseenCallsText.setScaleX(0);
    unseenCallsText.setScaleY(0);

    unseenMessagesText.setScaleX(0);
    unseenMessagesText.setScaleY(0);
  }

  private void initVersionInfo() {
    // Fills the drawer header with the formatted user number, a version label (production or
    // staging, from the build type), the profile picture and the online status.
    String phoneMsisdn = NumberFormatter.formatForDisplay(UserSession.getUserName());
    TextView navMsisdn = (TextView) findViewById(R.id.ivNavSignupNumber);
    navMsisdn.setText(phoneMsisdn);
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      TextView versionInfo = (TextView) findViewById(R.id.tvVersionInfo);
      if (ActivityTracker.buildType == DialerService.BuildType.PRODUCTION)
        versionInfo.setText("Version " + pInfo.versionName);
      else
        versionInfo.setText("Staging version " + pInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      AppLogger.logException(e);
    }

    phoneContactImage = findViewById(R.id.ivPhoneContactImage);
    loadContactImage();
    onlineStatus = findViewById(R.id.onlineStatus);
    onlineStatusText = findViewById(R.id.tvOnlineStaus);
    // The initial online state comes from SIPProvider.registered. Later changes arrive through the
    // receiver.
    if (!SIPProvider.registered) {
      onlineStatus.setVisibility(View.GONE);
      onlineStatusText.setText(R.string.offline);
    } else {
      onlineStatus.setVisibility(View.VISIBLE);
      onlineStatusText.setText(R.string.online);
    }
  }

  private void initNavigation() {
    navPhoneLayout = (RelativeLayout) findViewById(R.id.rlNavPhone);
    navTextPhone = (TextView) findViewById(R.id.navTextPhone);
    // The phone, message, invite, rates, settings, help and profile rows use onClick on this
    // activity. The debug and test rows have their own listeners.
    navPhoneLayout.setOnClickListener(this);
    navMessageLayout = (RelativeLayout) findViewById(R.id.rlNavMessage);
    navTextMessage = (TextView) findViewById(R.id.navTextMessage);
    navMessageLayout.setOnClickListener(this);
    navInviteFriends = (TextView) findViewById(R.id.tvNavInviteFriends);
    navInviteFriends.setOnClickListener(this);
    navRates = (TextView) findViewById(R.id.tvNavRates);
    navRates.setOnClickListener(this);
    navSettings = (TextView) findViewById(R.id.tvNavSettings);
    navSettings.setOnClickListener(this);
    navHelpAndSupport = (TextView) findViewById(R.id.tvNavHelpAndSupport);
    navHelpAndSupport.setOnClickListener(this);

    ActivityTracker.trackNavSetup();
    navHelpAndSupport.setVisibility(View.VISIBLE);

    viewProfileButton = (LinearLayout) findViewById(R.id.llViewProfileButton);
    viewProfileButton.setOnClickListener(this);
    TextView debugText = (TextView) findViewById(R.id.tvDebug);
    debugText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(DashboardActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class));
      }
    });

    TextView testText = (TextView) findViewById(R.id.tvTest);
    testText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showTestTimeDialog();
      }
    });

    // Starts the rows off-screen so the first drawer opening animates them in.
    resetNavItemsPosition();

  }

  private void showTestTimeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
    builder.setTitle("Select testing time");
    final String[] items = new String[19];
    // Builds 19 choices in half-minute steps: item 0 reads "0.5 Minute" and item 18 reads "9.5
    // Minute".
    for (int i = 0; i < items.length; i++)
      items[i] = ((i + 1) * 0.5) + " Minute";

    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // Stores milliseconds. Item 2 stores 3 × 30 × 1000 = 90000. The log divides as integers,
        // so it reports 90000 / 60000 = 1 minute.
        AppPreferences.putInt("TestTimeKey", (item + 1) * 30 * 1000);
        try {
          // Both sleeps run on the dialog's click thread, the UI thread. The finally blocks make
          // the activity finish even if a sleep is interrupted.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          AppLogger.logException(e);
        } finally {
          DebugLog.info("Testing time has set for " + AppPreferences.getInt("TestTimeKey") / 60000 + " minutes");
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            AppLogger.logException(e);
          } finally {
            finish();
          }
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void updateNavSelection() {
    // Any view other than PHONE_VIEW, including null, marks the message row.
    if (viewType == ViewType.PHONE_VIEW) {
      selectPhoneNav();
      return;
    }
    selectMessageNav();
  }

  private void selectPhoneNav() {
    // Exactly one row stays selected. The bold font moves to the label of the current view.
    navPhoneLayout.setSelected(true);
    navMessageLayout.setSelected(false);
    navInviteFriends.setSelected(false);
    navRates.setSelected(false);
    navSettings.setSelected(false);
    navHelpAndSupport.setSelected(false);
    FontManager.applyFont(navTextPhone, FontManager.FontType.ROBOTO_BOLD);
    FontManager.applyFont(navTextMessage, FontManager.FontType.ROBOTO_LIGHT);
  }

  private void selectMessageNav() {
    navPhoneLayout.setSelected(false);
    navMessageLayout.setSelected(true);
    navInviteFriends.setSelected(false);
    navRates.setSelected(false);
    navSettings.setSelected(false);
    navHelpAndSupport.setSelected(false);
    FontManager.applyFont(navTextPhone, FontManager.FontType.ROBOTO_LIGHT);
    FontManager.applyFont(navTextMessage, FontManager.FontType.ROBOTO_BOLD);
  }

  private void refreshBadgeCounts() {
    // The count is read on the executor and applied on the UI thread. A null or "0" message count
    // hides both badges. For example, "12" shows in full in the drawer but as "9+" on the tab,
    // because the tab keeps one character. Likewise 15 missed calls show "15" in the drawer and
    // "9+" on the tab.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        final String unseenCount = DialerDatabase.getInstance(DashboardActivity.this).getUnseenMessageCount();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (unseenCount != null && !unseenCount.trim().equals("0")) {
              unseenMessagesText.setVisibility(View.VISIBLE);
              unseenMessagesText.setText(unseenCount);
              messageTabBadge.setVisibility(View.VISIBLE);
              if (unseenCount.length() > 1)
                messageTabBadge.setText("9+");
              else
                messageTabBadge.setText(unseenCount);
            } else {
              unseenMessagesText.setVisibility(View.GONE);
              messageTabBadge.setVisibility(View.INVISIBLE);
            }

            final int missedCount = MissedCallCounter.getMissedCallCount();
            if (missedCount != 0) {
              unseenCallsText.setVisibility(View.VISIBLE);
              unseenCallsText.setText(String.format(Locale.ENGLISH, "%d", missedCount));
              phoneTabBadge.setVisibility(View.VISIBLE);
              if (missedCount <= 9)
                phoneTabBadge.setText(String.format(Locale.ENGLISH, "%d", missedCount));
              else
                phoneTabBadge.setText("9+");
            } else {
              unseenCallsText.setVisibility(View.GONE);
              phoneTabBadge.setVisibility(View.INVISIBLE);
            }
          }
        });
      }
    });
  }

  private void initFab() {
    fab = findViewById(R.id.fab);
    fab.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The floating button always opens the dialpad screen.
        startActivity(new Intent(DashboardActivity.this, DialpadActivity.class));
      }
    });
  }

  private void initToolbar() {
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The title stays hidden until updateActionBarTitle turns it on.
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  private void initViewPager() {
    viewPager = findViewById(R.id.viewPager);
    // Swiping is locked, so pages change only through the tabs or switchView.
    viewPager.setSwipeLocked(true);
    createFragments();
    initPhoneAdapter();
    initMessageAdapter();
    // A rebuild (update_tabs) must set the new adapters, so the view counts as not chosen yet.
    viewType = null;
    switchView(ViewType.PHONE_VIEW);
    // The offscreen limit is the larger adapter count, so every page stays alive. For example,
    // phone 4 and message 3 gives 4.
    viewPager.setOffscreenPageLimit((phoneAdapter.getCount() > messageAdapter.getCount() ? phoneAdapter : messageAdapter).getCount());
  }

  private void createFragments() {
    // Fresh instances on every rebuild. The contacts and app-contacts instances are shared by both
    // adapters.
    recentCallsFragment = new RecentCallsFragment();
    favoriteContactsFragment = new FavoriteContactsFragment();
    homeContactsFragment = new DashboardContactsFragment();
    homeAppContactsFragment = new AppContactsFragment();
    imFragment = new ImFragment();
  }

  private void initPhoneAdapter() {
    // The page order must match the phone tabs built in initTabs, because a tab's position is used
    // as the page index. The fourth page is added under the same IM and non-partner condition as
    // the fourth tab.
    phoneAdapter = new FragmentAdapter(getSupportFragmentManager());
    phoneAdapter.addFragment(recentCallsFragment);
    ActivityTracker.trackTabSetup();
    phoneAdapter.addFragment(favoriteContactsFragment);
    phoneAdapter.addFragment(homeContactsFragment);
    if (SIPProvider.getStunInfo().IM && !UserSession.isPartnerUser()) {
      ActivityTracker.isAppContactTabAvailable();
      phoneAdapter.addFragment(homeAppContactsFragment);
    }
  }

  private void initMessageAdapter() {
    // Mirrors the message tabs: conversations, contacts, then app contacts under the same
    // condition as the third message tab.
    messageAdapter = new FragmentAdapter(getSupportFragmentManager());
    messageAdapter.addFragment(imFragment);
    messageAdapter.addFragment(homeContactsFragment);
    if (SIPProvider.getStunInfo().IM && !UserSession.isPartnerUser()) {
      ActivityTracker.isAppContactTabAvailable();
      messageAdapter.addFragment(homeAppContactsFragment);
    }
  }

  /**
   * Switching views cancels any open selection, resets the missed-call count for the phone view,
   * then installs the other adapter and its tab layout. Requesting the view already shown just
   * selects its first tab. Any exception is logged.
   */
  private void switchView(ViewType type) {
    try {
      // The menu is recomputed from tab 0 because every switch lands on the first tab.
      menuTabPosition = 0;
      invalidateOptionsMenu();
      Fragment currentFragment = getCurrentFragment();
      // While delete mode is showing, the selection on the outgoing page is cancelled, so the
      // bottom bar can return through that page's own requests.
      if ((currentFragment instanceof ImFragment || currentFragment instanceof FavoriteContactsFragment
          || currentFragment instanceof RecentCallsFragment) && deleteButton.getVisibility() == View.VISIBLE) {
        ((Controllable) currentFragment).onControlRequest(ControlRequestType.CANCEL_SELECTION);
      }
      if (type == ViewType.PHONE_VIEW) {
        MissedCallCounter.resetMissedCallCount();
        MissedCallCounter.broadcastMissedCallCount();
      }
      if (type != viewType) {
        viewType = type;
        updateNavSelection();
        switch (type) {
          case PHONE_VIEW:
            phoneTabLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
            // Posted so the adapter swap and tab selection happen after the current call returns,
            // once the pager processes its queued message.
            viewPager.post(new Runnable() {
              @Override
              public void run() {
                viewPager.setAdapter(phoneAdapter);
                phoneTabLayout.setVisibility(View.VISIBLE);
                messageTabLayout.setVisibility(View.GONE);
                phoneTabLayout.getTabAt(0).select();
                viewPager.setCurrentItem(0, true);
              }
            });
            return;
          case MESSAGE_VIEW:
            messageTabLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
            viewPager.post(new Runnable() {
              @Override
              public void run() {
                viewPager.setAdapter(messageAdapter);
                phoneTabLayout.setVisibility(View.GONE);
                messageTabLayout.setVisibility(View.VISIBLE);
                messageTabLayout.getTabAt(0).select();
                viewPager.setCurrentItem(0, true);
              }
            });
            break;
          default:
            break;
        }
        return;
      }
      // Same view requested again: go back to its first tab
      switch (type) {
        case PHONE_VIEW:
          phoneTabLayout.getTabAt(0).select();
          return;
        case MESSAGE_VIEW:
          messageTabLayout.getTabAt(0).select();
          break;
        default:
          break;
      }
    } catch (Exception e) {
      AppLogger.logException(e);
    }
  }

  private void initTabs() {
    // removeAllTabs lets this run again on an update_tabs rebuild. The first tab of each layout
    // uses the badge layout, and the extra app-contacts tab follows the same condition as the
    // adapters.
    phoneTabLayout = findViewById(R.id.tabLayoutPhone);
    messageTabLayout = findViewById(R.id.tabLayoutMessage);
    phoneTabLayout.removeAllTabs();
    phoneTab = phoneTabLayout.newTab();
    phoneTab.setCustomView(R.layout.badge_tab_layout);
    phoneTabLayout.addTab(phoneTab);
    ActivityTracker.trackTabSetup();
    phoneTabLayout.addTab(phoneTabLayout.newTab().setText(R.string.tab_favourites));
    phoneTabLayout.addTab(phoneTabLayout.newTab().setText(R.string.tab_contacts));
    AppLogger.info("handleTabs: SIPProvider.getStunInfo().IM: " + SIPProvider.getStunInfo().IM
        + " UserDataManager.isPartnerUser(): " + UserSession.isPartnerUser() + " Config.isAppContactTabAvailable(): "
        + ActivityTracker.isAppContactTabAvailable());
    if (SIPProvider.getStunInfo().IM && !UserSession.isPartnerUser()) {
      ActivityTracker.isAppContactTabAvailable();
      phoneTabLayout.addTab(phoneTabLayout.newTab().setText(R.string.tab_airteltalk_contacts));
    }
    messageTabLayout.removeAllTabs();
    messageTab = messageTabLayout.newTab();
    messageTab.setCustomView(R.layout.badge_tab_layout);
    messageTabLayout.addTab(messageTab);
    messageTabLayout.addTab(messageTabLayout.newTab().setText(R.string.tab_contacts));
    if (SIPProvider.getStunInfo().IM && !UserSession.isPartnerUser()) {
      ActivityTracker.isAppContactTabAvailable();
      messageTabLayout.addTab(messageTabLayout.newTab().setText(R.string.tab_airteltalk_contacts));
    }
    phoneTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    messageTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    phoneTabLayout.invalidate();
    messageTabLayout.invalidate();
    initTabLabels();
  }

  private void initTabLabels() {
    // Must run after initTabs because it reads the custom views of the tabs created there. The
    // message label starts grey until switchView turns it white.
    messageTabLabel = (TextView) messageTab.getCustomView().findViewById(R.id.tvTabLabel);
    messageTabLabel.setText("Message");
    messageTabLabel.setTextColor(ContextCompat.getColor(this, R.color.shadowGray));
    messageTabBadge = (TextView) messageTab.getCustomView().findViewById(R.id.tvTabBadge);
    phoneTabLabel = (TextView) phoneTab.getCustomView().findViewById(R.id.tvTabLabel);
    phoneTabLabel.setText("Recent");
    phoneTabBadge = (TextView) phoneTab.getCustomView().findViewById(R.id.tvTabBadge);
  }

  @Override
  public void onClick(final View view) {
    final int id = view.getId();
    switch (id) {
      case R.id.llViewProfileButton:
        startActivity(new Intent(this, MyProfileActivity.class));
        return;
      case R.id.rlNavMessage:
        // The phone and message rows remove any drawer page before switching, so the pager is
        // visible again. The other rows open separate activities and leave the drawer to onPause.
        closeNavigationPage();
        switchView(ViewType.MESSAGE_VIEW);
        drawerLayout.closeDrawer(Gravity.LEFT);
        return;
      case R.id.rlNavPhone:
        closeNavigationPage();
        switchView(ViewType.PHONE_VIEW);
        drawerLayout.closeDrawer(Gravity.LEFT);
        return;
      case R.id.tvNavInviteFriends:
        startActivity(new Intent(this, InviteFriendsActivity.class));
        return;
      case R.id.tvNavSettings:
        startActivity(new Intent(this, SettingsActivity.class));
        return;
      case R.id.tvNavRates:
        startActivity(new Intent(this, RateListActivityKt.class));
        return;
      case R.id.tvNavHelpAndSupport:
        sendSupportEmail();
        return;
    }
  }

  private void sendSupportEmail() {
    final String msisdn = UserSession.getUserName();
    final String phoneModel = Build.MODEL;
    final String manufacturer = Build.MANUFACTURER;
    final String osVersion = Build.VERSION.RELEASE;
    final int apiLevel = Build.VERSION.SDK_INT;

    // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The body starts with blank
    // lines for the user's own text, followed by the number and device details.
    final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.parse("mailto:" + getString(R.string.support_email_address)));
    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_address)});
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
    intent.putExtra(android.content.Intent.EXTRA_TEXT, "\r\n" + "\r\n" + "\r\n" + "\r\n" +
        "MSISDN: +" + msisdn + "\r\n" +
        "Phone Model: " + phoneModel + "\r\n" +
        "Phone Manufacturer: " + manufacturer + "\r\n" +
        "Android OS: " + osVersion + "(API Level: " + apiLevel + ")\r\n" +
        "App Version: 2.2.2(2020022)\r\n" +
        "App ID: com.example.dialer\r\n" +
        "Build Type: release\r\n");
    startActivity(Intent.createChooser(intent, getString(R.string.support_email_send_using)));
  }

  @Override
  public final void onTabSelected(final TabLayout.Tab tab) {
    // The position check makes programmatic selections that match the current page do nothing, for
    // example switchView selecting tab 0 while the pager is already on page 0.
    if (viewPager.getCurrentItem() != tab.getPosition()) {
      invalidateOptionsMenu();
      viewPager.setCurrentItem(tab.getPosition());
      menuTabPosition = tab.getPosition();
      updateTabTextColors();
      hideKeyboard();
    }
  }

  @Override
  public void onTabUnselected(final TabLayout.Tab tab) {
  }

  @Override
  public void onTabReselected(final TabLayout.Tab tab) {
  }

  private void hideKeyboard() {
    if (searchView != null) {
      searchView.clearFocus();
      final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      // Clears the search focus and hides a keyboard that was shown implicitly. Nothing happens
      // when no search view exists.
      im.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
  }

  private void updateTabTextColors() {
    // Only the first tab has a custom label, so only that label changes colour: white when
    // selected, grey otherwise.
    if (viewType == ViewType.PHONE_VIEW) {
      int curSelectedTab = phoneTabLayout.getSelectedTabPosition();
      if (curSelectedTab != 0)
        phoneTabLabel.setTextColor(ContextCompat.getColor(this, R.color.appGray));
      else
        phoneTabLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    if (viewType == ViewType.MESSAGE_VIEW) {
      int curSelectedTab = messageTabLayout.getSelectedTabPosition();
      if (curSelectedTab != 0)
        messageTabLabel.setTextColor(ContextCompat.getColor(this, R.color.appGray));
      else
        messageTabLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

  }

  private void loadContactImage() {
    // The picture path and the user name both go to ImageUtil.
    File file = ProfilePictureManager.getProfilePictureFile(DashboardActivity.this, null);
    ImageUtil.loadImage(this, file.getAbsolutePath(), phoneContactImage, UserSession.getUserName());
  }

  private void startPackageTimer() {
    // The old timer is cancelled so only one rotation runs. The new one fires immediately and then
    // every 5000 ms. packageIndex is kept, so with 2 packages and the index at 5, the next shown
    // is package 1.
    if (packageTimer != null) {
      packageTimer.cancel();
    }
    packageTimer = new Timer();
    packageTimer.schedule(new PackageInfoRefreshTask(), 0, 5000);
  }

  @Override
  public Loader<List> onCreateLoader(int i, Bundle bundle) {
    // Both load entry points read the subscribed packages from the database through the same
    // helper.
    return new AsyncDataLoader(this) {
      @Override
      public List loadInBackground() {
        return loadPackages();
      }

      @Override
      public List loadData() {
        return loadPackages();
      }

      // Returns null when the read throws, which the rotation task treats the same as no packages.
      private ArrayList loadPackages() {
        AppLogger.debug("Data load started");
        try {
          return DialerDatabase.getInstance(getContext()).getSubscribedPackages();
        } catch (SQLException e) {
          AppLogger.logException(e);
        } catch (Exception e) {
          AppLogger.logException(e);
        }
        return null;

      }
    };
  }

  @Override
  public void onLoadFinished(Loader<List> loader, List data) {
    AppLogger.debug("onLoadFinished");
    // The raw list is cast to a package list. The timer is restarted so the new data shows at
    // once.
    this.loadedPackages = (ArrayList<ServicePackage>) data;
    startPackageTimer();
  }

  @Override
  public void onLoaderReset(Loader<List> loader) {
    // Clearing the list makes the rotation show "no active packs" until new data arrives.
    loadedPackages = null;
  }

  public enum ViewType {
    PHONE_VIEW,
    MESSAGE_VIEW
  }

  private final class DialogShowRunnable implements Runnable {
    @Override
    public final void run() {
      // Calls the activity's showDialog with id 12.
      showDialog(12);
    }
  }

  // Cycles through the loaded packages and shows one of them at a time
  private final class PackageInfoRefreshTask extends TimerTask {
    @Override
    public void run() {
      // The timer runs on a background thread, so each tick posts its view updates to the main
      // handler.
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            if (loadedPackages == null || loadedPackages.isEmpty()) {
              packageNameText.setText(R.string.no_active_packs);
              packageMinText.setText(R.string.buy_now);
              return;
            }
            // Example: with 3 packages, ticks 0, 1, 2 and 3 show packages 0, 1, 2 and 0.
            ServicePackage servicePackage = loadedPackages.get(packageIndex % loadedPackages.size());
            packageIndex++;
            packageNameText.setText(servicePackage.getPackageName());

            // Type "1" shows unused balance formatted with "##.##", so "12.3456" becomes "12.35
            // credits left". Type "3" always reads unlimited. Any other type shows unused minutes.
            // When a value is empty, the line keeps its previous text.
            if (servicePackage.getPackageType().trim().equalsIgnoreCase("1")) {
              if (servicePackage.getUnUsedBalance() != null && servicePackage.getUnUsedBalance().length() != 0) {
                DecimalFormat decimalFormat = new DecimalFormat("##.##");
                String unUsedBalance = decimalFormat.format(Double.parseDouble(servicePackage.getUnUsedBalance())) + " credits left";
                packageMinText.setText(unUsedBalance);
              }
            } else if (servicePackage.getPackageType().trim().equalsIgnoreCase("3")) {
              packageMinText.setText("Unlimited mins left");
            } else {
              if (servicePackage.getUnUsedMin() != null && servicePackage.getUnUsedMin().length() != 0) {
                // All non-digit characters are removed, so "120 Min" becomes "120 mins left".
                String unUsedMin = servicePackage.getUnUsedMin().replaceAll("\\D+", "");
                unUsedMin += " mins left";
                packageMinText.setText(unUsedMin);
              }
            }

          } catch (Exception e) {
            // A malformed balance that Double.parseDouble rejects is logged, and the tick leaves
            // the previous text in place.
            AppLogger.logException(e);
          }
        }
      });
    }
  }
}

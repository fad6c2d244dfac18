/*
 * Runs the main screen: three swipeable tabs, a navigation drawer whose header holds a VPN on/off
 * switch, a footer banner area, and a connected panel that slides in over the tabs. Local
 * broadcasts from the VPN side update the header status and switch, post or cancel the ongoing VPN
 * notification, and ask for VPN permission. That permission result returns through
 * handleActivityResult, which starts VPNService or resets the switch. onStart and onStop register
 * and unregister the broadcast receivers, and onResume and onPause keep the IS_ACTIVE preference
 * and arm a delayed startup ad. A SplashAdManager created in initAdsAndNavigation gates the footer
 * banner, the overlay-permission popup and the account-hold check, which wait on its result
 * listeners, while fragment transactions are routed through a DeferredFragmentAction made in
 * onCreate.
 */
package com.valsalor.netoptimizer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvano.ads.applovin.ViewBackgroundUtils;
import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BGNUpdateTracker;
import com.syvano.core.BaseFragment;
import com.syvano.core.WindowFocusListener;
import com.syvano.core.debugpanel.DebugPanelSettings;
import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity;
import com.valsalor.netoptimizer.fragments.MainFragments.Tab1;
import com.valsalor.netoptimizer.fragments.MainFragments.Tab2;
import com.valsalor.netoptimizer.fragments.MainFragments.Tab3;
import com.valsalor.netoptimizer.fragments.MainFragments.connectedview.ConnectedFragment;
import com.valsalor.netoptimizer.fragments.MainFragments.connectedview.TouchableFrameLayout;
import com.valsalor.netoptimizer.services.VPNService;
import com.valsalor.netoptimizer.utils.NotificationPermissionHelper;
import com.valsalor.netoptimizer.utils.alertdialog.AlertDialogs;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;
import com.valsalor.netoptimizer.views.SwipeToggleDrawerLayout;
import com.valsalor.netoptimizer.views.SwipeToggleViewPager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import ads.AdEventListener;
import ads.AdHandler;
import ads.AdManager;
import ads.AdSize;
import app.dranero.DraneRoHelper;
import app.support2.AppUtils;
import app.support2.DeviceUtils;
import app.support2.OptionalValue;
import app.support2.PermissionChecker;
import app.support2.ViewHelper;
import intents.PendingIntents;
import y4.AppContext;
import app.consent.ConsentHandler;
import model.PingItem;
import purchase.RevenueCatPurchaseManager;
import app.core.SubscriptionState;
import app.splash.ResultListener;
import app.splash.SplashAdManager;
import app.splash.ConfigListener;
import app.splash.StartOnceRunner;
import ui.Toasts;
import v4.Prefs;
import v4.ReceiverHelper;
import app.support.AlertDialogStyler;
import app.support.DeferredFragmentAction;
import app.support.OverlayStateManager;
import app.support.RatingPrompt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * setupNavigationView registers the activity itself as the drawer's item listener, and
 * onFocusChanged2 from WindowFocusListener is overridden near the end of the class.
 */
public class MainActivity extends ResumeTrackingBaseActivity implements NavigationView.OnNavigationItemSelectedListener, WindowFocusListener {
    public static boolean pendingRefresh;
    public static boolean pendingReconnect;
    public static boolean pendingTabReset;
    public static boolean startupAdPending;
    /**
     * These flags are static, so every instance shares them, and they keep their values when this
     * activity is recreated.
     */
    public static boolean interstitialReady;
    public static boolean interstitialFailed;
    /**
     * onPause sets this unless skipStartupAd or overlaySettingsOpened is true. showStartupAd, its
     * timed runnables and an intent carrying from=after_settings_page clear it.
     */
    public static boolean skipAdOnResume;
    /**
     * onResume resets this to false, so it only suppresses arming the startup ad during the next
     * onPause.
     */
    public static boolean skipStartupAd;
    /**
     * requestOverlayPermissionFor sets this just before it opens the system overlay settings, so
     * the onPause that follows does not arm a startup ad. onResume clears it.
     */
    public static boolean overlaySettingsOpened;
    /**
     * The MidaFen button sets this. While it is true, onPause destroys the footer banner and
     * empties its container, and the next onResume rebuilds the banner and clears the flag.
     */
    public static boolean midaFenOpened;

    /**
     * This is created once in setupTabs and swaps each tab's icon between its normal and selected
     * drawable.
     */
    private TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener;
    private LinearLayout midaFenButton;
    private TextView vpnStatusText;
    private SwitchCompat vpnSwitch;
    private SwipeToggleDrawerLayout drawerLayout;
    private ViewGroup overlayContainer;
    private ViewGroup adSpacerView;
    private ViewGroup footerAdContainer;
    NavigationView navigationView;
    private FrameLayout proBanner;
    private SplashAdManager splashAdManager;
    private DeferredFragmentAction fragmentAction;
    /**
     * This value only passes through onSaveInstanceState and onRestoreInstanceState.
     */
    private boolean calledFromIntent = false;
    private boolean faqVisible = false;
    /**
     * It allows the account-hold screen to open at most once per activity instance.
     * onSaveInstanceState always stores it as false, so a recreated activity can show the screen
     * again.
     */
    private boolean accountHoldShown = false;
    /**
     * It limits the grace-period popup to once per activity instance. Both checkGracePeriod and
     * showGracePeriodPopup set it.
     */
    private boolean gracePeriodShown = false;
    private final boolean adsDisabled = false;
    /**
     * onCreate already calls initAdsAndNavigation, so onResume skips that call the first time and
     * makes it on every later resume.
     */
    private boolean firstResume = true;
    private boolean rateDialogShown = false;
    /**
     * OverlayPermitListener sets this, and OverlayCancelListener clears it. While it is true,
     * requestOverlayPermission returns without doing anything, so the popup cannot be queued again
     * while the user is in the settings screen.
     */
    boolean overlayRequestInProgress = false;
    /**
     * It stops scheduleOverlayPopup from queuing a second popup. Cancel, dismiss or a failed show
     * resets it.
     */
    boolean overlayPopupScheduled = false;
    /**
     * It holds the last result computed by updateFooterBannerVisibility. refreshAdBanner shows a
     * banner only while it is true.
     */
    private boolean footerBannerVisible = false;
    private String premiumSource = "";
    /**
     * It is true when initAdsAndNavigation sent the user to setup or the tutorial.
     * handleResumeState then does not register startOnceRunner with the splash manager.
     */
    private boolean firstLaunchHandled = false;
    /**
     * It is true from the moment switchPageMode requests the connected panel until
     * onConnectedPanelRemoved. While it is true the footer banner stays hidden.
     */
    private boolean connectedShowing = false;
    private boolean privacyNoteShowing = false;
    private boolean overlayPermissionAsked = false;
    private final boolean logEnabled = false;
    private final boolean testAdsEnabled = false;
    private final String screenName = "main activity";
    /**
     * handleActivityResult adds a request code here before it processes it, and onActivityResult
     * clears the set afterwards. A nested call for the same code during that window is therefore
     * ignored.
     */
    private final Set<Integer> handledRequestCodes = new HashSet<>(0);

    /**
     * This receiver handles main_activity_active_state. It shows the active colour and text, ticks
     * the switch without firing vpnSwitchListener, and makes the switch clickable again in case
     * switchDisableReceiver locked it.
     */
    private final BroadcastReceiver activeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vpnStatusText.setTextColor(ResourcesCompat.getColor(getResources(), 2131099864,
                    getTheme()));
            vpnStatusText.setText(getString(2131886117));
            setSwitchChecked(true);
            vpnSwitch.setClickable(true);
        }
    };

    /**
     * This receiver and switchEnableReceiver lock and unlock the drawer switch on the two
     * navigation_drawer_switch_clickable broadcasts.
     */
    private final BroadcastReceiver switchDisableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vpnSwitch.setClickable(false);
        }
    };

    private final BroadcastReceiver switchEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vpnSwitch.setClickable(true);
        }
    };

    /**
     * This receiver resets the text and switch to the inactive state. Unlike activeStateReceiver,
     * it leaves the switch's clickability unchanged.
     */
    private final BroadcastReceiver notActiveStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vpnStatusText.setTextColor(ResourcesCompat.getColor(getResources(), 2131100390,
                    getTheme()));
            vpnStatusText.setText(getString(2131886732));
            setSwitchChecked(false);
        }
    };

    /**
     * This receiver unticks the switch without changing the status text. It also bypasses
     * vpnSwitchListener, so no stop_service broadcast is sent.
     */
    private final BroadcastReceiver switchUncheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSwitchChecked(false);
        }
    };

    /**
     * This receiver builds and posts the ongoing VPN notification. Tapping it reopens this
     * activity, and its action button reopens the activity with action stopService, which
     * onNewIntent and handleIntentAction treat as a stop request.
     */
    private final BroadcastReceiver vpnNotificationShowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent disconnectIntent = new Intent(MainActivity.this, MainActivity.class);
            disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            disconnectIntent.setAction("stopService");
            PendingIntent pending = PendingIntents.getActivity(MainActivity.this, 0,
                    notificationIntent, 0);
            PendingIntent disconnectPending = PendingIntents.getActivity(MainActivity.this, 4, disconnectIntent, 0);
            NotificationCompat.Builder b = new NotificationCompat.Builder(MainActivity.this, "0")
                    .setContentTitle(MainActivity.this.getString(2131886746))
                    .setContentText(MainActivity.this.getString(2131886745))
                    .setSmallIcon(2131231332).setPriority(NotificationCompat.PRIORITY_HIGH).setSound(notification).setVibrate(new long[]{0, 250, 250, 250}).setContentIntent(pending).addAction(android.R.drawable.ic_delete,
                            MainActivity.this.getString(2131886246), disconnectPending);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                b.setPriority(4);
            else b.setPriority(NotificationCompat.PRIORITY_HIGH);
            Notification n = b.build();
            // The plain assignment replaces any flags that build() set instead of adding to them.
            n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR; // prevents swipe-dismiss
            NotificationManager nm = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id "0" matches the builder. On API 26 and later a notification is posted
            // only to an existing channel, and creating the same channel again on each broadcast
            // leaves the user's settings for it in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("0",
                        MainActivity.this.getString(2131886744), NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                nm.createNotificationChannel(channel);
            }
            // This uses notification id 0, the same id vpnNotificationCancelReceiver cancels. Id
            // 2, which handleLaunchIntent and handleResumeState cancel, is a separate
            // notification.
            nm.notify(0, n);
        }
    };

    private final BroadcastReceiver vpnNotificationCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }
    };

    /**
     * onCreate registers this receiver through ReceiverHelper and onDestroy unregisters it, so it
     * keeps listening while the activity is stopped, unlike the receivers registered in onStart.
     */
    private final BroadcastReceiver dialogChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDialogChangeBroadcast();
        }
    };

    AlertDialog loadingDialog;
    Context appContext;
    private AlertDialog gracePeriodDialog;
    Toolbar toolbar;
    /**
     * VpnService.prepare returns an Intent while user consent for the VPN is still needed and null
     * once it is granted. In both cases the flow ends in handleActivityResult with request code
     * 1234.
     */
    private final BroadcastReceiver changeServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent vpnIntent = VpnService.prepare(appContext);
            if (vpnIntent != null) {
                try {
                    MainActivity.this.startActivityForResult(vpnIntent, 1234);
                    BgnAnalytics.newEventForKey(MainActivity.this, "MainTab1_ConnectDialog_View").send();
                } catch (ActivityNotFoundException e) {
                    Toasts.show(MainActivity.this, R.string.error_vpn_permission);
                }
            } else {
                // Permission is already granted, so a successful result is simulated. The call
                // goes through onActivityResult, so handledRequestCodes is cleared afterwards just
                // as it is after a real result.
                onActivityResult(1234, Activity.RESULT_OK, null);
            }
        }
    };

    CompoundButton draneRoSwitch;

    /**
     * showStartupAd uses this controller for the reward ad and the fallback action that closes the
     * loading dialog early.
     */
    app.ads.AdManager startupAdController = new app.ads.AdManager(this);
    private ConnectedFragment connectedFragment;

    /**
     * handleResumeState adds this runner as a splash result listener, so the main screen is
     * recorded as opened once the splash outcome is known.
     */
    private final StartOnceRunner startOnceRunner = new StartOnceRunner(this, () -> markMainScreenOpened());

    /**
     * It is passed to AdManager.showBanner when no banner view was ready. When an ad loads it
     * re-runs refreshAdBanner, so the loaded banner can be placed in the footer.
     */
    private final AdEventListener bannerListener = new AdEventListener() {
        @Override
        public void onAdLoaded(String adId) {
            super.onAdLoaded(adId);
            refreshAdBanner();
        }
    };

    /**
     * The listener is detached first so that a programmatic change does not run vpnSwitchListener.
     * That listener would otherwise broadcast stop_service or a connect request.
     */
    private void setSwitchChecked(boolean checked) {
        vpnSwitch.setOnCheckedChangeListener(null);
        vpnSwitch.setChecked(checked);
        vpnSwitch.setOnCheckedChangeListener(vpnSwitchListener);
    }

    private ConsentHandler getConsentHandler() {
        NetOptimizer provider = getApplicationAs(NetOptimizer.class);
        return provider.getHelper();
    }

    /**
     * The grace-period popup is checked before the account-hold screen. Each is limited to one
     * showing per instance by its own flag.
     */
    private void refreshAccountState() {
        checkGracePeriod();
        showAccountHold(RevenueCatPurchaseManager.INSTANCE.getSubscribedProductId());
    }

    /**
     * The subscribed product id is sent to AccountHoldActivity as the intent action. The flag is
     * set only once the screen has actually been started.
     */
    private void showAccountHold(String warning) {
        if (accountHoldShown) {
            return;
        }

        boolean accountHold = RevenueCatPurchaseManager.INSTANCE.getPurchaseState() == SubscriptionState.ACCOUNT_HOLD;
        if (accountHold) {
            startActivity(new Intent(this, AccountHoldActivity.class).setAction(warning));
            accountHoldShown = true;
        }
    }

    /**
     * Both animators run for 300 ms until closeConnectedPanel or showConnectedPanel reset their
     * range and duration. The hide animator's end callback triggers the fragment removal and then
     * hides the view.
     */
    private void setupDrawerSlideAnimation(int offsetX) {
        if (connectedView == null) return;
        // This is the same colour that refreshAdBanner applies behind the footer banner.
        connectedView.setBackgroundColor(0xFF313438);
        connectedView.setTranslationX(offsetX);
        showAnimator = ObjectAnimator.ofFloat(connectedView, "translationX", offsetX, 0f)
                .setDuration(300);

        hideAnimator = ObjectAnimator.ofFloat(connectedView, "translationX", 0f, offsetX)
                .setDuration(300);

        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The view is made visible at the start of the animation, so a panel left GONE by
                // an earlier hide becomes visible before it slides.
                if (connectedView != null) connectedView.setVisibility(View.VISIBLE);
            }
        });
        hideAnimator.setInterpolator(new DecelerateInterpolator());
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onConnectedPanelHidden has to run before the view is hidden, because it queues
                // removal of the connected fragment. It does nothing when connectedShowing is
                // already false.
                onConnectedPanelHidden();
                ViewHelper.setGone(connectedView);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (connectedView != null) connectedView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This callback runs its action on the next fragment resume reported by the manager, whichever
     * fragment that is, and then stops listening.
     */
    private static class RunOnceLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
        private final Runnable action;

        RunOnceLifecycleCallbacks(MainActivity owner, Runnable action) {
            this.action = action;
        }

        @Override
        public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
            // The callback unregisters itself before running the action, so a resume triggered by
            // the action cannot run it a second time.
            manager.unregisterFragmentLifecycleCallbacks(this);
            action.run();
        }
    }

    /**
     * Accepting the note marks it as shown, refreshes Tab1's installed-app labels and, when an
     * AdHandler instance exists, starts an ad load before the dialog closes.
     */
    private void onPrivacyAccept(DialogInterface dialog, int which) {
        BgnAnalytics.newEventForKey(getApplicationContext(), "Home_privacy_note_CFF_click").send();
        PrivacyPrefs.markPrivacyNoteShown();
        OptionalValue.of(AppUtils.firstInstance(getSupportFragmentManager().getFragments(), Tab1.class)).ifPresent(Tab1::updateInstalledAppLabels);
        OptionalValue.of(AdHandler.getInstance()).ifPresent(this::onSettingsUpdated);
        dialog.dismiss();
    }

    /**
     * The note is not dismissed here. The builder in showPrivacyNote disables auto-dismiss for
     * this button.
     */
    private void onPrivacyUpgrade(DialogInterface dialog, int which) {
        BgnAnalytics.newEventForKey(getApplicationContext(), "Home_privacy_note_upgrade_click").send();
        premiumSource = "privacy_note";
        startActivity(new Intent(MainActivity.this, PremiumActivity.class));
    }

    /**
     * Clearing this flag lets showPrivacyNote open the note again later.
     */
    private void onPrivacyDismiss(DialogInterface dialog) {
        privacyNoteShowing = false;
    }


    /**
     * This adapts a splash ResultListener, which receives a success flag, to a plain Runnable. The
     * task runs whatever the outcome.
     */
    private static void runRunnable(Runnable task, boolean ignored) {
        task.run();
    }

    /**
     * It returns true when it has redirected the user. Setup opens unless both isFirstOpening and
     * privacyCheck are true, and otherwise the tutorial opens while isTutorialShowed is false. For
     * example, isFirstOpening=true, privacyCheck=false opens setup, and true, true with no
     * tutorial flag opens the tutorial.
     */
    private boolean handleFirstLaunch() {
        if (!(Prefs.getBoolean(this, "isFirstOpening", false) && Prefs.getBoolean(this, "privacyCheck", false))) {
            // isFirstOpening is written before setup launches, so afterwards only privacyCheck
            // decides whether setup opens again.
            Prefs.putBoolean(this, "isFirstOpening", true);
            startActivity(new Intent(this, NewSetupWizardActivity.class));
            return true;
        }
        // This read uses the Prefs overload without a Context, while the other keys here are read
        // through the context overload.
        boolean isTutorialShowed = Prefs.getBoolean("isTutorialShowed", false);
        if (!isTutorialShowed) {
            startActivity(new Intent(this, TutorialActivity.class));
            return true;
        }
        // This point is reached only when the tutorial flag is already true, so both writes
        // confirm values that are already stored.
        Prefs.putBoolean(this, "isTutorialShowed", true);
        Prefs.putBoolean(this, "isFirstOpening", true);
        return false;
    }

    /**
     * This closes only the start-side drawer, and only when it is open.
     */
    final void closeConnectedPanelDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * The Bundle argument is not used here. handleIntentAction runs immediately, unless the device
     * is a test device and consent is missing or opted out, in which case it waits for the consent
     * listener.
     */
    private void runAfterConnectionCheck(Intent newIntent, Bundle state, boolean result) {
        Runnable runnable = () -> handleIntentAction(newIntent, result);

        NetOptimizer provider = getApplicationAs(NetOptimizer.class);
        ConsentHandler helper = provider.getHelper();
        if ((helper.isOptedOut() || !helper.hasUserConsent()) && helper.isTestDevice()) {
            helper.addListener(false, 4, runnable::run);
        } else {
            runnable.run();
        }
    }

    /**
     * Every Tab1 instance held by the fragment manager is reset, not only the one on screen.
     */
    private void onDialogChangeBroadcast() {
        AppUtils.forEachInstance(getSupportFragmentManager().getFragments(), Tab1.class, MainActivity::resetTab);
    }

    private static void resetTab(Tab1 tab1) {
        tab1.resetUi();
        tab1.resetDisplay();
    }

    /**
     * The fragment is skipped when it is not added, because updateInstalledAppLabels could then
     * run on a detached fragment.
     */
    private static void refreshTab(Tab1 tab1) {
        if (tab1.isAdded())
            tab1.updateInstalledAppLabels();
    }

    /**
     * The popup waits for the splash manager's result, so it does not overlap the splash ad. The
     * scheduled flag prevents a second copy from being queued before the first one closes.
     */
    private void scheduleOverlayPopup(boolean startOptimizeAfter) {
        Runnable showTask = () -> showOverlayPopup(startOptimizeAfter);
        if (overlayPopupScheduled) return;

        AppUtils.ifNotNull(splashAdManager, ads -> runAfterAds(showTask, ads));
        overlayPopupScheduled = true;
    }

    private static void runAfterAds(Runnable task, SplashAdManager adsManager) {
        adsManager.addResultListener(success -> runRunnable(task, success));
    }

    /**
     * The analytics key records whether the popup came from turning on the switch
     * (startOptimizeAfter=true) or from the home screen. If the dialog fails to show, the
     * scheduled flag is reset so a later request can try again.
     */
    private void showOverlayPopup(boolean startOptimizeAfter) {
        try {
            AlertDialogs.AlertDialogBuilder builder = AlertDialogs.newActivityBuilder(MainActivity.this)
                    .setTitle(2131886817)
                    .setMessage(2131886767)
                    .setPositiveButton(2131886775, new OverlayPermitListener(this, startOptimizeAfter))
                    .setNegativeButton(com.tapjoy.sdk.R.string.cancel, new OverlayCancelListener(this, startOptimizeAfter))
                    .setCancelableOnTouch(false)
                    .setDismissListener(new OverlayDismissListener(this));
            builder.show();
            BgnAnalytics.newEventForKey(getHostActivity(), startOptimizeAfter
                    ? "Settings_overlay_popup_show" : "Home_overlay_popup_show").send();
        } catch (Exception e) {
            overlayPopupScheduled = false;
        }
    }

    /**
     * Allow sends the user to the system overlay settings and records an OverlayStateManager state
     * for which popup asked. overlayRequestInProgress stays true so that no new popup is queued
     * meanwhile.
     */
    private static class OverlayPermitListener implements DialogInterface.OnClickListener {
        private final MainActivity owner;
        private final boolean startOptimizeAfter;

        OverlayPermitListener(MainActivity owner, boolean startOptimizeAfter) {
            this.owner = owner;
            this.startOptimizeAfter = startOptimizeAfter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            owner.overlayRequestInProgress = true;
            BgnAnalytics.newEventForKey(owner.getHostActivity(), startOptimizeAfter
                    ? "Settings_overlay_popup_CFF" : "Home_overlay_popup_CFF").send();
            requestOverlayPermissionFor(owner.getHostActivity(),
                    startOptimizeAfter ? "Settings_overlay_popup_allow_access" : "Home_overlay_popup_allow_access",
                    startOptimizeAfter
                            ? OverlayStateManager.OverlayState.SETTINGS_OVERLAY_POPUP_PENDING
                            : OverlayStateManager.OverlayState.HOME_OVERLAY_POPUP_PENDING);
            dialog.dismiss();
        }
    }

    /**
     * Cancel sets the switch to the opposite of startOptimizeAfter without running
     * draneRoSwitchListener: off for the popup raised by turning the switch on, on for the home
     * popup. A null switch is tolerated by setCheckedSilently.
     */
    private static class OverlayCancelListener implements DialogInterface.OnClickListener {
        private final MainActivity owner;
        private final boolean startOptimizeAfter;

        OverlayCancelListener(MainActivity owner, boolean startOptimizeAfter) {
            this.owner = owner;
            this.startOptimizeAfter = startOptimizeAfter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setCheckedSilently(owner.draneRoSwitch, !startOptimizeAfter,
                    owner.draneRoSwitchListener);
            owner.overlayRequestInProgress = false;
            owner.overlayPopupScheduled = false;
            dialog.dismiss();
        }
    }

    /**
     * Dismissal always runs, including after Allow or Cancel, so overlayPopupScheduled is false
     * whenever no popup is on screen.
     */
    private static class OverlayDismissListener implements DialogInterface.OnDismissListener {
        private final MainActivity owner;

        OverlayDismissListener(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            owner.overlayPopupScheduled = false;
        }
    }

    /**
     * One analytics event accumulates the outcome. It starts with rate=-1, Maybe later sets 0, and
     * the builder is sent once, when the dialog is dismissed.
     */
    private void showRateUsDialog() {
        if (isFinishing()) return;

        BgnAnalytics.EventBuilder analyticsBuilder = BgnAnalytics.newEventForKey(MainActivity.this,
                "NavDrawerRateUs").addParam("rate", -1);
        // The key listener records whether Back was pressed before a cancel. The cancel handler
        // uses that flag to log either a back-press or an outside-touch event.
        AtomicBoolean didPressBackButton = new AtomicBoolean(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        View rateUsLayout = getLayoutInflater().inflate(2131558512, null);

        TextView rateUsTitleView = (TextView) rateUsLayout.findViewById(2131362954);

        TextView maybeLaterTextView = (TextView) rateUsLayout.findViewById(2131362973);

        RatingBar mainRatingBar = (RatingBar) rateUsLayout.findViewById(2131362706);

        builder.setView(rateUsLayout);
        final AlertDialog rateUsDialog = builder.create();

        // The cancel listener removes itself before dismissing, so the dismiss triggered here
        // cannot reach this handler again.
        rateUsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                analyticsBuilder.addParam("rate", -1);
                rateUsDialog.setOnCancelListener(null);
                rateUsDialog.dismiss();
                if (didPressBackButton.get()) {
                    BgnAnalytics.newEventForKey(getHostActivity(), "NavDrawer_rate_us_back_press").send();
                } else {
                    BgnAnalytics.newEventForKey(getHostActivity(), "NavDrawer_rate_us_outside_touch").send();
                }
            }
        });

        // The dismiss listener removes itself after sending, so the event built above is sent at
        // most once per dialog.
        rateUsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                analyticsBuilder.send();
                rateUsDialog.setOnDismissListener(null);
            }
        });

        rateUsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                didPressBackButton.set(didPressBackButton.get() || keyCode == KeyEvent.KEYCODE_BACK);
                return false;
            }
        });

        rateUsDialog.show();
        RatingPrompt.bindRatingBar(mainRatingBar, this, rateUsDialog, analyticsBuilder, null, null);
        setupMaybeLaterButton(maybeLaterTextView, rateUsDialog, analyticsBuilder);
        rateDialogShown = true;
        BgnAnalytics.newEventForKey(this, "NavDrawer_rate_us_view").send();
    }

    /**
     * The rate parameter is set to 0 before dismissing, because dismissing sends the builder.
     */
    private void setupMaybeLaterButton(TextView laterTextView, AlertDialog rateUsDialog, BgnAnalytics.EventBuilder analyticsBuilder) {
        laterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsBuilder.addParam("rate", 0);
                rateUsDialog.dismiss();
                BgnAnalytics.newEventForKey(getHostActivity(), "NavDrawer_rate_us_maybe_later_click").send();
            }
        });
    }

    private void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.setAction("from_main_screen");
        startActivity(intent);
    }

    private void openFaq() {
        Intent intent = new Intent(this, FAQActivity.class);
        startActivity(intent);
    }

    /**
     * The raw resource is copied one byte at a time. An IOException partway through returns
     * whatever was read up to then, and toString() decodes the bytes with the platform default
     * charset.
     */
    private String readLicenseText() {
        InputStream inputStream = getResources().openRawResource(2131820562);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }

        return byteArrayOutputStream.toString();
    }

    /**
     * Any active network counts, whether or not it actually reaches the internet.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * The flag is read and reset in one step: it returns the value onDestroy last stored, and
     * later calls return false until onDestroy stores it again.
     */
    public static boolean consumeReturnConnectedFlag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean returnConnected = preferences.getBoolean("com.example.netoptimizer.RETURN_CONNECTED_ACTIVE", false);
        preferences.edit().putBoolean("com.example.netoptimizer.RETURN_CONNECTED_ACTIVE", false).apply();
        return returnConnected;
    }

    /**
     * The answer comes only from the vpnServiceStatus preference, which defaults to false.
     */
    private boolean isServiceRunning(String serviceName) {
        return Prefs.getBoolean(this, "vpnServiceStatus", false);
    }

    private void showVpnPermissionDialog(FragmentManager manager) {
        AlertDialogs.createOkDialog(MainActivity.this)
                .setTitle(2131886774)
                .setMessage(2131887123)
                .show();
        BgnAnalytics.newEventForKey(this, "Home_vpn_permission_popup_view").send();
    }

    /**
     * It waits until the pager settles on a page, then runs the action on Tab1 if Tab1 is not
     * animating, and removes itself after its first idle event.
     */
    private static class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        private final MainActivity owner;
        private final AppUtils.Consumer<Tab1> tabAction;

        TabPageChangeListener(MainActivity owner, AppUtils.Consumer<Tab1> tabAction) {
            this.owner = owner;
            this.tabAction = tabAction;
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                Tab1 tab1 = AppUtils.firstInstance(owner.getSupportFragmentManager().getFragments(), Tab1.class);
                if (tab1 != null && !tab1.isAnimatingState())
                    tabAction.run(tab1);

                // The removal is posted rather than done directly, so the pager's listener list is
                // not changed while it is still dispatching this event.
                owner.viewPager.post(this::removeSelf);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        private void removeSelf() {
            if (owner.viewPager != null)
                owner.viewPager.removeOnPageChangeListener(this);
        }
    }

    /**
     * The VPN is stopped at once when Tab1 is resumed. Otherwise the stop is deferred to the next
     * fragment resume, and the first tab is selected so that Tab1 becomes the current, resumed
     * page.
     */
    private void handleTabResume(Tab1 tab1) {
        Runnable stopVpnService = this::stopVpn;
        if (tab1.isResumed())
            stopVpnService.run();
        else {
            // The callback is registered before the tab switch, so it catches the resume that the
            // switch produces.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new RunOnceLifecycleCallbacks(MainActivity.this, stopVpnService), false);

            closeConnectedPanelDrawer();
            tabLayout.getTabAt(0).select();
        }
    }

    /**
     * The panel is closed first. The stop_service broadcast is sent synchronously, so receivers
     * run before reconnect is marked as not pending.
     */
    private void stopVpn() {
        closeConnectedPanel();
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcastSync(new Intent("stop_service"));
        VPNService.setReconnectPending(false);
    }

    /**
     * While Tab1 is animating, the connection-change extra is removed and setIntent is called
     * again, so later reads of getIntent() no longer treat the launch as coming from that
     * notification. The application-level flag is reset as well.
     */
    private void clearConnectionChangeFlag(Tab1 tab1) {
        if (tab1.isAnimatingState()) {
            if (getIntent() != null) {
                getIntent().removeExtra("isCalledFromConnectionChange");
                setIntent(getIntent());
            }
            getApplicationAs(NetOptimizer.class).resetConnectionChangeFlag();
        }
    }

    /**
     * This handles a stopService action arriving while no stop is requested right away. An
     * animating Tab1 is left alone, and when Tab1 does not exist yet, the stop waits for the pager
     * to settle on the first tab.
     */
    private void handleTabPageChange() {
        Tab1 tab1 = AppUtils.firstInstance(getSupportFragmentManager().getFragments(), Tab1.class);
        AppUtils.Consumer<Tab1> closeVpn = this::handleTabResume;
        if (tab1 != null) {
            if (!tab1.isAnimatingState()) {
                closeVpn.run(tab1);
            }
        } else {
            viewPager.addOnPageChangeListener(new TabPageChangeListener(this, closeVpn));
            closeConnectedPanelDrawer();
            tabLayout.getTabAt(0).select();
        }
    }

    private void requestNotificationPermission() {
        boolean permissionNotShowed = !Prefs.getBoolean("isNotificationPermissionShowed", false);
        // Shown at most once ever, and only on API 33+ while the permission is not granted.
        if (permissionNotShowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // The flag is stored before the helper screen starts, so the prompt is not offered
            // again even if the user leaves it without deciding.
            Prefs.putBoolean("isNotificationPermissionShowed", true);
            Intent setupIntent = new Intent(MainActivity.this, NotificationPermissionHelper.class);
            startActivity(setupIntent);
        }
    }

    private boolean isPrivacyChecked() {
        return Prefs.getBoolean(this, "privacyCheck", false);
    }

    /**
     * This must run before setupTabs, which links the tab strip to this pager and its adapter.
     */
    private void setupViewPager() {
        SectionPagerAdapter mSectionsPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
        viewPager = (SwipeToggleViewPager) findViewById(2131363006);
        viewPager.setAdapter(mSectionsPagerAdapter);
        updateOffscreenPageLimit();
    }

    /**
     * The title uses the app_name string resource taken from the com.tapjoy.sdk R class.
     */
    private void setupToolbar() {
        toolbar.setTitle(getString(com.tapjoy.sdk.R.string.app_name));
        setSupportActionBar(toolbar);
    }

    /**
     * The account-hold screen opens only while the activity is resumed and its window has focus,
     * so it does not start over another screen.
     */
    private void refreshAccountHold() {
        boolean isResumedState = isInForeground();
        boolean isInForeground = hasWindowFocus();
        if (isResumedState && isInForeground) {
            showAccountHold(RevenueCatPurchaseManager.INSTANCE.getSubscribedProductId());
        }
    }

    /**
     * startOptimizer registers this callback and onDestroy unregisters it. When the config loads,
     * it preloads the config ad and rebuilds the footer banner, and a failed load does nothing.
     */
    private final ConfigListener splashConfigCallback = new ConfigListener() {
        @Override
        public void onConfigLoaded() {
            NetOptimizer netOptimizer = (NetOptimizer) getBgnApplication();

            AdManager.preloadAd(MainActivity.this, AppContext.getConfigAdId(), null);

            refreshAdBanner();
        }

        @Override
        public void onConfigFailed() {
        }
    };

    /**
     * The pixel distance becomes milliseconds, capped at 300. For example, moving from -120 px to
     * 0 takes 120 ms, and from 0 to -1080 px takes 300 ms.
     */
    private long computeAnimationDuration(float start, float end) {
        return (long) Math.max(0.0F, Math.min(Math.abs(start - end), 300.0F));
    }

    /**
     * The new layout fills its parent and takes the requested id, and it is recorded as
     * connectedView when that id is the connected-panel container.
     */
    private FrameLayout createTouchableLayout(int container) {
        TouchableFrameLayout layout = new TouchableFrameLayout(this);
        layout.setId(container);
        layout.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));
        layout.setClickable(false);
        layout.setFocusable(false);
        registerConnectedView(layout, container);
        return layout;
    }

    /**
     * Only the connected-panel container id is tracked. Other ids are removed from the view tree
     * but leave connectedView unchanged.
     */
    private void clearContainerView(int containerView) {
        if (containerView == 2131362172) {
            connectedView = null;
        }
    }

    private void registerConnectedView(View container, int containerId) {
        if (containerId == 2131362172) {
            connectedView = container;
        }
    }

    /**
     * This runs when the removal transaction commits. Clearing connectedShowing here lets
     * updateFooterBannerVisibility bring the footer banner back for non-subscribers.
     */
    private void onConnectedPanelRemoved() {
        connectedFragment = null;
        connectedShowing = false;
        updateFooterBannerVisibility(!RevenueCatPurchaseManager.INSTANCE.isActive());
    }

    private void attachSwitchListener() {
        vpnSwitch.setOnCheckedChangeListener(vpnSwitchListener);
    }

    /**
     * The action string passed here is the one dialogChangeReceiver reacts to.
     */
    private void registerDialogChangeReceiver() {
        ReceiverHelper.register(this, "dialogChangeReceiver", dialogChangeReceiver, new IntentFilter("main_activity_dialog_change"));
    }

    private void unregisterDialogChangeReceiver() {
        ReceiverHelper.unregister(this, "dialogChangeReceiver", dialogChangeReceiver);
    }

    /**
     * These receivers use the app-wide LocalBroadcastManager and are registered in onStart, so
     * status updates reach the drawer only while the activity is started.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(appContext).registerReceiver(activeStateReceiver, new IntentFilter("main_activity_active_state"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(notActiveStateReceiver, new IntentFilter("main_activty_not_active_state"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(switchDisableReceiver, new IntentFilter("navigation_drawer_switch_clickable_false"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(switchEnableReceiver, new IntentFilter("navigation_drawer_switch_clickable_true"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(vpnNotificationShowReceiver, new IntentFilter("notification_vpn_show"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(vpnNotificationCancelReceiver, new IntentFilter("notification_vpn_cancel"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(changeServiceReceiver, new IntentFilter("main_activity_change_service"));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(switchUncheckReceiver, new IntentFilter("navigation_drawer_switch_checket_false"));
    }

    /**
     * The list mirrors registerReceivers, and onStop calls this, so each onStart registration is
     * matched once.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(activeStateReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(notActiveStateReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(switchDisableReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(switchEnableReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(vpnNotificationShowReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(vpnNotificationCancelReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(changeServiceReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(switchUncheckReceiver);
    }

    private void setConnectedFragment(ConnectedFragment fragment) {
        connectedFragment = fragment;
    }

    /**
     * The container is added first and hideConnectedPanelOffscreen places it off screen. The
     * fragment's ViewShownListener then calls showConnectedPanel to slide it in.
     */
    private void showConnectedFragment(boolean startOptimizeAfter, FragmentManager container) {
        addViewById(2131362172, this::hideConnectedPanelOffscreen);
        ConnectedFragment.ViewShownListener showConnectedPanel = () -> MainActivity.this.showConnectedPanel();
        ConnectedFragment newFragment = ConnectedFragment.newInstance(getToolbarPaddingTop(), startOptimizeAfter,
                AdManager.getAdObject(AppContext.getAdPlacement(startOptimizeAfter)), showConnectedPanel);
        // The fragment is added only when none with its class-name tag exists, which stops
        // repeated calls from stacking panels. connectedFragment is set only once the transaction
        // commits.
        if (container.findFragmentByTag(newFragment.className) == null) {
            container.beginTransaction()
                    .add(2131362172, newFragment, newFragment.className)
                    .runOnCommit(() -> setConnectedFragment(newFragment))
                    .commit();
            // Pager swipes and drawer swipes stay off until showConnectedFragmentSwap re-enables
            // them.
            disablePaging();
        }
    }

    /**
     * This is called when the hide animation ends, or directly when there is no animator. The
     * fragment is removed only while the panel is still marked as showing.
     */
    private void onConnectedPanelHidden() {
        if (!connectedShowing)
            return;
        fragmentAction.runWhenReady(this::showConnectedFragmentSwap);
    }

    private void showConnectedFragmentSwap(FragmentManager container) {
        BaseFragment fragment = connectedFragment;
        if (fragment != null) {
            // The lifecycle callback is registered before the removal, so it observes the
            // fragment's view and fragment being destroyed and clears connectedFragment.
            container.registerFragmentLifecycleCallbacks(new MainLifecycleCallbacks(MainActivity.this), false);
            container.beginTransaction()
                    .remove(connectedFragment)
                    .runOnCommit(MainActivity.this::onConnectedPanelRemoved)
                    .commit();
            enablePaging();
        }
    }

    /**
     * It returns false when there is no connected fragment, which lets onBackPressed continue to
     * the drawer and tab handling. The slide starts from the current offset.
     */
    final boolean closeConnectedPanel() {
        if (connectedFragment == null) {
            return false;
        }

        if (hideAnimator != null) {
            if (showAnimator != null) {
                showAnimator.cancel();
            }
            if (connectedView != null) {
                float start = connectedView.getTranslationX();
                // The target is one full container width to the left. For example, with a
                // container 1080 px wide and the panel at 0, the panel slides to -1080 over the
                // capped 300 ms.
                float end = -overlayContainer.getWidth();
                hideAnimator.setFloatValues(start, end);
                hideAnimator.setDuration(computeAnimationDuration(start, end));
                hideAnimator.start();
            }
        } else {
            // Without animators the panel jumps off screen and the removal is requested straight
            // away.
            if (connectedView != null) {
                connectedView.setTranslationX(-overlayContainer.getWidth());
            }
            onConnectedPanelHidden();
        }

        return true;
    }

    /**
     * The panel slides from its current offset back to 0, and any hide still in progress is
     * cancelled first so the two animations do not fight.
     */
    private void showConnectedPanel() {
        if (showAnimator != null) {
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            if (connectedView != null) {
                float start = connectedView.getTranslationX();
                showAnimator.setFloatValues(start, 0);
                showAnimator.setDuration(computeAnimationDuration(start, 0));
                showAnimator.start();
            }
        } else if (connectedView != null) {
            connectedView.setTranslationX(0);
        }
    }

    /**
     * The offset is taken from the container's current width, so a container that has not been
     * laid out yet gives 0 and the panel starts in place.
     */
    private void hideConnectedPanelOffscreen() {
        setupDrawerSlideAnimation(-overlayContainer.getWidth());
    }

    final Activity getHostActivity() {
        return this;
    }

    private void setupMidaFenButton() {
        midaFenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,
                        MidaFenActivity.class);
                // The LAUNCH_FROM_IN_APP extra is set and midaFenOpened is marked, so onPause and
                // onResume tear down and rebuild the footer banner around the visit.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("LAUNCH_FROM_IN_APP", true);
                startActivity(intent);
                midaFenOpened = true;
            }
        });
    }

    /**
     * This runs for each new intent. If first-launch handling redirects the user, nothing else
     * happens. Otherwise a connection-change launch starts the detailed scan, and any other launch
     * goes through the consent-gated intent handling.
     */
    private void handleLaunchIntent(Intent intent) {
        if (handleFirstLaunch()) {
            return;
        }

        boolean calledFromConnection = intent.getBooleanExtra("isCalledFromConnectionChange", false);
        if (calledFromConnection) {
            Tab1 tab1 = AppUtils.firstInstance(getSupportFragmentManager().getFragments(), Tab1.class);
            if (tab1 != null) {
                // This clears Tab1's interstitial flag before the scan starts, when Tab1 already
                // exists.
                tab1.setInterstitialShowing(false);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2);
            // The scan starts 500 ms later on the main looper.
            new Handler().postDelayed(new DetailedScanStartRunnable(this), 500);
            // The extra is reset on the intent that was passed in, so that intent is not treated
            // as a connection-change launch again.
            intent.putExtra("isCalledFromConnectionChange", false);
        } else {
            runAfterConnectionCheck(intent, null, false);
        }
    }

    /**
     * Registered before the connected fragment is removed. It does not check which fragment an
     * event is for, and it unregisters itself on the first fragment destroy it sees.
     */
    private static class MainLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
        private final MainActivity owner;

        MainLifecycleCallbacks(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager manager, Fragment fragment) {
            owner.connectedFragment = null;
        }

        @Override
        public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
            manager.unregisterFragmentLifecycleCallbacks(this);
        }
    }

    private void markMainScreenOpened() {
        SplashAdManager.recordMainScreenOpened(this);
    }

    /**
     * This first runs from onCreate and again on every resume after the first. Only the first run
     * creates the splash manager and decides whether to show the splash; later runs only re-check
     * the privacy note.
     */
    private void initAdsAndNavigation() {
        if (DeviceUtils.hasInternetConnection(this)) {
            onInternetAvailable();
        }

        if (splashAdManager != null) {
            showPrivacyNote();
            return;
        }

        splashAdManager = new SplashAdManager(this,
                (ViewGroup) findViewById(2131362828));
        // A launch from recents can carry a stale intent, so the connection-change extra is
        // removed and that launch is not treated as coming from the notification.
        if (getIntent() != null && (getIntent().getFlags()
                & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            getIntent().removeExtra("isCalledFromConnectionChange");
        }
        boolean fromNotification = getIntent() != null && getIntent().getBooleanExtra("isCalledFromConnectionChange", false);
        boolean fromStopService = getIntent() != null && "stopService".equals(getIntent().getAction());
        // handleFirstLaunch may open setup or the tutorial here. In that case the splash is ended
        // at once and firstLaunchHandled keeps startOnceRunner from being registered.
        boolean firstLaunch = handleFirstLaunch();
        if (firstLaunch) {
            firstLaunchHandled = true;
            splashAdManager.forceFinish();
            return;
        }

        // Notification and disconnect launches skip the splash ad entirely.
        if (fromNotification || fromStopService) {
            splashAdManager.forceFinish();
            return;
        }

        // When showSplash returns false, the privacy note decides whether ads are initialized.
        if (!splashAdManager.showSplash()) {
            showPrivacyNote();
            return;
        }

        getApplicationAs(NetOptimizer.class).initializeAds(this);
        // The footer banner is hidden while the splash runs, and onAccountAdsReady asks for it
        // again once the splash result arrives.
        updateFooterBannerVisibility(false);
        splashAdManager.addResultListener(this::onAccountAdsReady);
    }

    private void onAccountAdsReady(boolean ads) {
        updateFooterBannerVisibility(true);
    }

    /**
     * The note appears only when PrivacyPrefs asks for it, none is already open, and there is no
     * internet connection. Otherwise ads are initialized instead.
     */
    private void showPrivacyNote() {
        if (PrivacyPrefs.needsPrivacyDialog() && !privacyNoteShowing && !DeviceUtils.hasInternetConnection(this)) {
            privacyNoteShowing = true;

            // The negative button does not auto-dismiss, so the note
            // stays open behind the premium screen.
            AlertDialogs.newActivityBuilder(this).addCustomView(2131558511)
                    .setTitle(2131886796)
                    .setMessage(2131886794)
                    .setButtonLayout(AlertDialogs.ButtonLayout.VERTICAL_BUTTONS)
                    .setGravity(Gravity.BOTTOM)
                    .setDimBackground(true)
                    .setCancelableOnTouch(false)
                    .setScrollable()
                    .setNegativeButtonColor(Color.WHITE)
                    .setPositiveButton(2131886465, this::onPrivacyAccept)
                    .setNegativeButton(2131886593, this::onPrivacyUpgrade)
                    .setIcon(2131231213, 0)
                    .disableAutoDismissNegative()
                    .setDismissListener(this::onPrivacyDismiss)
                    .setCornerStyle(AlertDialogs.CornerStyle.NO_CORNERS)
                    .setCornerRadius(0)
                    .show();
            BgnAnalytics.newEventForKey(getApplicationContext(), "Home_privacy_note_view").send();
        } else {
            getApplicationAs(NetOptimizer.class).initializeAds(this);
        }
    }

    /**
     * This handles the parts of resume that wait for consent on test devices: the
     * connection-change scan, the update check once privacy is accepted, a one-time overlay
     * permission request, and splash result tracking.
     */
    private void handleResumeState() {
        boolean calledFromConnectionChange = getIntent().getBooleanExtra("isCalledFromConnectionChange", false);
        if (calledFromConnectionChange) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2);
            new Handler().postDelayed(new DetailedScanStartRunnable(this), 500);
            getIntent().putExtra("isCalledFromConnectionChange", false);
        }
        if (isPrivacyChecked()) {
            BGNUpdateTracker.checkForUpdates(this, this);
        }

        // The request is made at most once per activity instance, only on API 29 and later, only
        // when the DraneRo feature is enabled and overlays are not yet allowed.
        if (!overlayPermissionAsked && DraneRoHelper.isDraneRoEnabled(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !canDrawOverlays(this)) {
            requestOverlayPermission(false);
            overlayPermissionAsked = true;
        }

        if (!firstLaunchHandled)
            AppUtils.ifNotNull(splashAdManager, adsManager -> adsManager.addResultListener(startOnceRunner));
    }

    /**
     * It is true only when a Tab1 exists and reports an animating state. refreshAdBanner and
     * onPurchaseUpdated use it to keep the footer banner away while connecting.
     */
    private boolean isTab1Connected() {
        Tab1 tab1 = AppUtils.firstInstance(getSupportFragmentManager().getFragments(), Tab1.class);
        return tab1 != null && tab1.isAnimatingState();
    }

    private boolean isOnboardingPending(boolean ignored) {
        return false;
    }

    /**
     * On API 29 and later, without the overlay permission, the popup is queued behind the splash
     * result. Nothing happens while an earlier Allow is still pending.
     */
    private void requestOverlayPermission(boolean startOptimizeAfter) {
        if (overlayRequestInProgress) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !canDrawOverlays(this)) {
            scheduleOverlayPopup(startOptimizeAfter);
        }
    }

    /**
     * Spacing is updated whenever ads are initialized, even when no banner is shown, so the layout
     * keeps its insets consistent with the subscription state.
     */
    private void refreshAdBanner() {
        boolean adsInitialized = getApplicationAs(NetOptimizer.class).isAdsInitialized();

        if (adsInitialized) {
            updateAdSpacing();
        }

        if (footerAdContainer == null || !isAlive())
            return;


        // A banner is shown only when the user is not subscribed, the footer is marked visible and
        // Tab1 is not animating. In every other case the footer is emptied.
        boolean canShowBanners = !RevenueCatPurchaseManager.INSTANCE.isActive() && footerBannerVisible && !isTab1Connected();
        if (canShowBanners) {


            ViewGroup bannerView = AdManager.createBanner(AdSize.ADAPTIVE, AppContext.getBannerId(), true);

            boolean bannerAvailable = bannerView != null && footerAdContainer != null;
            // A banner view that is ready replaces whatever the footer held, so repeated refreshes
            // do not stack banners.
            if (bannerAvailable) {
                ViewBackgroundUtils.applyBackground(bannerView, Color.parseColor("#313438"));
                footerAdContainer.removeAllViews();
                footerAdContainer.addView(bannerView);
            } else if (bannerView == null && adsInitialized) {
                if (footerAdContainer != null && footerAdContainer.getChildCount() == 0)
                    AdManager.showBanner(getApplicationContext(), AppContext.getBannerId(), AdSize.NORMAL, 0, false, bannerListener);

            }
        } else if (footerAdContainer.getChildCount() > 0) {
            footerAdContainer.removeAllViews();
        }
    }

    /**
     * For non-subscribers, a spacer the height of a normal banner is reserved, and the navigation
     * view is lifted by that height plus 24 dp. Subscribers get zero height and zero margins.
     */
    private void updateAdSpacing() {
        boolean showAds = !RevenueCatPurchaseManager.INSTANCE.isActive();
        if (showAds) {
            int bannerHeight = AdManager.getBannerHeight(AdSize.NORMAL);
            int spacing = ViewHelper.dpToPx(this, 24.0F);
            ViewHelper.setHeight(adSpacerView, bannerHeight);
            ViewHelper.setBottomMargin(navigationView, bannerHeight + spacing);
            ViewHelper.setBottomMargin(adSpacerView, spacing);
        } else {
            ViewHelper.setHeight(adSpacerView, 0);
            ViewHelper.setBottomMargin(navigationView, 0);
            ViewHelper.setBottomMargin(adSpacerView, 0);
        }
        // Tab1's labels depend on the subscription state as well, so they are refreshed now, or
        // when Tab1 first attaches if it does not exist yet.
        Tab1 tab1 = AppUtils.firstInstance(getSupportFragmentManager().getFragments(), Tab1.class);
        if (tab1 != null) {
            tab1.updateInstalledAppLabels();
        } else {
            // Tab1 may not be attached yet; this one-shot listener refreshes its premium labels on
            // attach and then removes itself.
            getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
                @Override
                public void onAttachFragment(FragmentManager manager, Fragment fragment) {
                    if (fragment instanceof Tab1) {
                        ((Tab1) fragment).updateInstalledAppLabels();
                        MainActivity.this.getSupportFragmentManager().removeFragmentOnAttachListener(this);
                    }
                }
            });
        }
    }

    private void setupProBanner() {
        proBanner = (FrameLayout) findViewById(2131362698);
        // The banner view is optional in the layout, so no listener is attached when it is absent.
        if (proBanner != null) {
            proBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    premiumSource = "pro";
                    startActivity(new Intent(MainActivity.this, PremiumActivity.class));
                }
            });
        }
    }

    public void openRemoveAdsPremium() {
        premiumSource = "remove_ads";
        startActivity(new Intent(this, PremiumActivity.class));
    }

    private void openPrivacyPolicy(View v) {
        BgnAnalytics.newEventForKey(this, "About_PrivacyPolicy_click").send();
        AppUtils.openUrl(this, "https://www.company.example/privacy/", false);
    }

    /**
     * The view passed here opens the license text read from the raw resource. In showAboutDialog
     * this is the view found as privacyPolicyTextView.
     */
    private void setupLicensesLink(TextView privacyPolicyTextView) {
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                View ppLayout = getLayoutInflater().inflate(2131558508, null);

                TextView titleTextView = (TextView) ppLayout.findViewById(2131362983);

                TextView privacyTextView = (TextView) ppLayout.findViewById(2131362982);

                View cancelTextView = (TextView) ppLayout.findViewById(2131362979);
                // The text is read each time the view is clicked, so every dialog shows a fresh
                // copy of the resource.
                privacyTextView.setText(readLicenseText());

                builder.setView(ppLayout);
                final AlertDialog privacyDialog = builder.create();

                privacyDialog.show();
                cancelTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        privacyDialog.dismiss();
                    }
                });
                BgnAnalytics.newEventForKey(MainActivity.this, "About_licenses_click")
                        .send();
            }
        });
    }

    /**
     * In showAboutDialog the view found as licensesTextView is passed here, and clicking it opens
     * the privacy policy page.
     */
    private void setupPrivacyLink(TextView licensesTextView) {
        licensesTextView.setOnClickListener(view -> openPrivacyPolicy(view));
    }

    private void setupDrawerToggle() {
        ActionBarDrawerToggle b = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 2131886720, 2131886717);
        // The hamburger indicator is turned off and replaced with a custom icon. The click
        // listener below toggles the drawer itself and logs whether it opened or closed.
        b.setDrawerIndicatorEnabled(false);
        b.setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(), 2131231402, getTheme()));
        drawerLayout.addDrawerListener(b);
        b.syncState();
        b.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    BgnAnalytics.newEventForKey(MainActivity.this, "navigation_view_closed").send();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                    BgnAnalytics.newEventForKey(MainActivity.this, "navigation_view_opened").send();
                }
            }
        });
    }

    /**
     * Each of the three tabs first gets its normal icon. The tab currently selected then gets its
     * selected variant, and the listener swaps the icons as the selection changes.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(2131362862);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0)
                .setIcon(ResourcesCompat.getDrawable(getResources(), 2131231378,
                        getTheme()));
        tabLayout.getTabAt(1)
                .setIcon(ResourcesCompat.getDrawable(getResources(), 2131231392,
                        getTheme()));
        tabLayout.getTabAt(2)
                .setIcon(ResourcesCompat.getDrawable(getResources(), 2131231396,
                        getTheme()));
        // Position 0 takes the first branch, 1 the second, and any other value falls to the third
        // tab's selected icon.
        int tabPos = tabLayout.getSelectedTabPosition();
        if (tabPos == 0) {
            tabLayout.getTabAt(0)
                    .setIcon(ResourcesCompat.getDrawable(getResources(), 2131231379, getTheme()));
        } else {
            if (tabPos == 1) {
                tabLayout.getTabAt(1).setIcon(ResourcesCompat.getDrawable(getResources(), 2131231393, getTheme()));
            } else {
                tabLayout.getTabAt(2).setIcon(ResourcesCompat.getDrawable(getResources(), 2131231397, getTheme()));
            }
        }
        if (tabSelectedListener == null) {
            // Extending ViewPagerOnTabSelectedListener keeps the pager switching pages through the
            // super calls. The overrides only change the icons.
            tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    int pos = tab.getPosition();
                    if (pos == 0)
                        tab.setIcon(ResourcesCompat.getDrawable(getResources(), 2131231379, getTheme()));
                    else if (pos == 1) {
                        tab.setIcon(ResourcesCompat.getDrawable(getResources(), 2131231393, getTheme()));
                    } else {
                        tab.setIcon(ResourcesCompat.getDrawable(getResources(), 2131231397, getTheme()));
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    super.onTabUnselected(tab);
                    int pos = tab.getPosition();
                    if (pos == 0)
                        tab.setIcon(ResourcesCompat.getDrawable(getResources(), 2131231378, getTheme()));
                    else if (pos == 1) {
                        tab.setIcon(ResourcesCompat.getDrawable(getResources(), 2131231392, getTheme()));
                    } else {
                        tab.setIcon(ResourcesCompat.getDrawable(getResources(), 2131231396, getTheme()));

                    }
                }
            };
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * This also runs from onPurchaseUpdated to refresh the header. It finds the status views again
     * and syncs the switch without running its listener, so it must run before
     * attachSwitchListener in onCreate.
     */
    private void setupNavigationView() {
        String appName = getString(com.tapjoy.sdk.R.string.app_name);
        navigationView = (NavigationView) findViewById(2131362614);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        TextView naveDrawerTextView = (TextView) header.findViewById(2131362977);
        naveDrawerTextView.setText(appName);
        vpnStatusText = (TextView) header.findViewById(2131362976);
        vpnSwitch = (SwitchCompat) header.findViewById(2131362615);
        if (isServiceRunning(VPNService.class.getName())) {
            vpnStatusText.setTextColor(ResourcesCompat.getColor(getResources(), 2131099864,
                    getTheme()));
            vpnStatusText.setText(getString(2131886117));
            setSwitchChecked(true);
        } else {
            vpnStatusText.setTextColor(ResourcesCompat.getColor(getResources(), 2131100390,
                    getTheme()));
            vpnStatusText.setText(getString(2131886732));
            setSwitchChecked(false);
        }

        TextView subscriptionTitleView = (TextView) header.findViewById(2131362223);
        ImageView subscriptionInfoView = (ImageView) header.findViewById(2131362364);
        TextView subscriptionStateView = (TextView) header.findViewById(2131362847);

        final RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
        int stateColor;
        // The subscription state text gets one colour when the state is PAUSED and the other
        // colour for every other state. The colour is only set when it differs from the current
        // one.
        if (purchaseManager.getPurchaseState() == SubscriptionState.PAUSED) {
            stateColor = ContextCompat.getColor(this, 2131099864);
        } else {
            stateColor = ContextCompat.getColor(this, 2131100390);
        }
        if (subscriptionStateView != null && subscriptionStateView.getTextColors().getDefaultColor() != stateColor) {
            subscriptionStateView.setTextColor(stateColor);
        }
        String stateTitle = purchaseManager.getPurchaseState().getTitle(this);
        // The info icon is hidden for the UNKNOWN state. When it is visible, a tap shows the
        // state's title and message in an OK dialog.
        if (purchaseManager.getPurchaseState() == SubscriptionState.UNKNOWN) {
            subscriptionInfoView.setVisibility(View.GONE);
        } else {
            subscriptionInfoView.setVisibility(View.VISIBLE);
        }
        subscriptionTitleView.setText(stateTitle);
        subscriptionInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogs.AlertDialogBuilder builder = AlertDialogs.createOkDialog(MainActivity.this);
                RevenueCatPurchaseManager manager = RevenueCatPurchaseManager.INSTANCE;
                builder.setTitleText(manager.getPurchaseState().getTitle(MainActivity.this))
                        .setMessage(manager.getPurchaseState().getMessageRes()).show();
            }
        });

        TextView proVersionButton = (TextView) header.findViewById(2131362534);

        // The pro button follows isBillable and opens the purchase screen.
        if (purchaseManager.isBillable()) {
            proVersionButton.setVisibility(View.VISIBLE);
        } else {
            proVersionButton.setVisibility(View.GONE);
        }

        proVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RevenueCatPurchaseManager.INSTANCE.openPurchaseScreen(MainActivity.this, true);
            }
        });
    }

    /**
     * The rate menu item is hidden once isRateCompleted is stored. It is never shown again here.
     */
    private void hideRateMenuItemIfRated() {
        boolean userRated = Prefs.getBoolean("isRateCompleted", false);
        if (userRated) {
            MenuItem rateItem = navigationView.getMenu().findItem(2131362620);
            rateItem.setVisible(false);
        }
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * The share text is a string resource followed by a store listing link built from this app's
     * package name.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String storeLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(2131886486) + "\n"
                + storeLink);
        startActivity(Intent.createChooser(shareIntent, getString(2131886842)));
    }

    /**
     * Cancel dismisses the dialog, ignoring any exception, and logs the product id. Fix it opens
     * the purchase screen and leaves the dialog open.
     */
    private void setupGracePeriodButtons(View dialogView, AlertDialog dialog, String skuName) {
        View cancelTextView = dialogView.findViewById(com.valsalor.netoptimizer.R.id.cancel_button);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ignore) {
                }

                BgnAnalytics.newEventForKey(MainActivity.this, "GracePeriod_PopUp_Cancel_click")
                        .addParam("sku_name", skuName)
                        .send();
            }
        });
        View fixItTextView = dialogView.findViewById(2131362880);
        fixItTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RevenueCatPurchaseManager.INSTANCE.openPurchaseScreen(MainActivity.this, true);

                BgnAnalytics.newEventForKey(MainActivity.this, "GracePeriod_PopUp_FixIt_click")
                        .send();
            }
        });
    }

    /**
     * The popup is shown only for the GRACE_PERIOD state, and at most once per instance.
     */
    private void checkGracePeriod() {
        if (gracePeriodShown) {
            return;
        }
        final RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
        final boolean inGrace = purchaseManager.getPurchaseState() == SubscriptionState.GRACE_PERIOD;
        if (inGrace) {
            showGracePeriodPopup(purchaseManager.getSubscribedProductId());
            gracePeriodShown = true;
        }
    }

    /**
     * The dialog is inflated with a themed inflater, made non-cancelable and kept in
     * gracePeriodDialog, so dismissGracePopup can close it when the purchase state leaves the
     * grace period.
     */
    private void showGracePeriodPopup(String skuName) {
        if (gracePeriodShown) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(this, 2131952320));

        ViewGroup contentView = (ViewGroup) getWindow().getDecorView();
        View dialogView = inflater.inflate(2131558544, contentView, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create();
        gracePeriodDialog = dialog;
        setupGracePeriodButtons(dialogView, dialog, skuName);

        AlertDialogStyler.styleDialog(dialog);

        gracePeriodShown = true;
        BgnAnalytics.newEventForKey(this, "GracePeriod_PopUp_view").send();
    }

    /**
     * The loading dialog appears at once. The reward ad is tried 3000 ms later, and the dialog is
     * dismissed 4000 ms after that, about 7 s in all, unless the controller's fallback closes it
     * earlier. Any exception is logged.
     */
    private void showStartupAd() {
        try {
            if (startupAdPending && startupAdController.canShowAd()
                    && !RevenueCatPurchaseManager.INSTANCE.isActive()) {
                showLoadingDialog();
                showAdHandler = new Handler();
                dismissHandler = new Handler();
                dismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        showAdHandler.removeCallbacks(showAdRunnable);
                        startupAdPending = false;
                    }
                };
                showAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startupAdController.showRewardIfReady();
                        startupAdPending = false;
                        dismissHandler.postDelayed(dismissRunnable, 4000L);
                    }
                };
                // onPause removes both runnables, so leaving the screen during the delay cancels
                // the pending show and dismiss.
                showAdHandler.postDelayed(showAdRunnable, 3000L);
                // The fallback cancels the scheduled dismiss and closes the dialog at once, so the
                // dialog does not stay up for the full delay when the ad does not run.
                startupAdController.setFallbackAction(new Runnable() {
                    @Override
                    public void run() {
                        dismissHandler.removeCallbacks(dismissRunnable);
                        loadingDialog.dismiss();
                    }
                });
            }

        } catch (Exception e) {

            Log.e("MainActivity", e.getLocalizedMessage());
        }
    }

    /**
     * This requests the startup interstitial before showing a non-cancelable loading dialog, which
     * the caller's runnables or onPause dismiss.
     */
    private void showLoadingDialog() {
        AdManager.showInterstitial(this, AppContext.getStartupAdId());

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                2131951972);
        builder.setView(2131558683);
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }


    /**
     * The pager keeps 2 off-screen pages when no privacy dialog is pending and 1 when one is. With
     * three tabs, a limit of 2 keeps every tab alive. It is only changed when it differs.
     */
    private void updateOffscreenPageLimit() {
        int limit = !PrivacyPrefs.shouldShowPrivacyDialog() ? 2 : 1;
        int current = viewPager != null ? viewPager.getOffscreenPageLimit() : limit;
        if (current != limit) {
            if (!PrivacyPrefs.shouldShowPrivacyDialog()) {
                viewPager.setOffscreenPageLimit(2);
            } else {
                viewPager.setOffscreenPageLimit(1);
            }
        }
    }


    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    /**
     * connectedView is the container for the connected fragment, set and cleared by
     * registerConnectedView and clearContainerView. The two animators slide it in and out.
     */
    private View connectedView;
    /**
     * 0 means no mode yet, 1 means the panel was opened for a connection, and 2 means it was
     * opened otherwise. switchPageMode will not reopen the panel in the mode already recorded, and
     * only onNewIntent resets the value to 0.
     */
    private int connectedMode = 0;
    Handler showAdHandler;
    Handler dismissHandler;
    Runnable showAdRunnable;
    Runnable dismissRunnable;
    SwipeToggleViewPager viewPager;
    TabLayout tabLayout;
    /**
     * While Tab1 is animating, the toggle is undone silently. Otherwise the choice is logged and
     * stored, and turning it on asks Tab1 to connect while turning it off stops the VPN.
     */
    private final CompoundButton.OnCheckedChangeListener vpnSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (AppUtils
                    .mapNonNullOr(
                            AppUtils.firstInstance(getSupportFragmentManager().getFragments(),
                                    Tab1.class), Boolean.FALSE,
                            Tab1::isAnimatingState)) {
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(!isChecked);
                buttonView.setOnCheckedChangeListener(this);
            } else {
                BgnAnalytics.newEventForKey(MainActivity.this, "Navigation_switch")
                        .addParam("user_choice", isChecked)
                        .send();
                Prefs.edit(MainActivity.this)
                        .putBoolean("NO_DraneRo_Status", isChecked)
                        .apply();
                if (isChecked) {
                    // A connect request is broadcast only when the service is not marked as
                    // running and a network exists. The first tab is selected so Tab1 can handle
                    // it.
                    if (!isServiceRunning(VPNService.class.getName()) && isNetworkAvailable()) {
                        closeConnectedPanelDrawer();
                        try {
                            tabLayout.getTabAt(0).select();
                        } catch (Exception ignore) {
                        }
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("navigation_drawer_switch_controler"));
                    } else if (!isNetworkAvailable()) {
                        drawerLayout.closeDrawer(Gravity.START);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("navigation_drawer_switch_controler"));
                        setSwitchChecked(false);
                    }
                } else {
                    closeConnectedPanelDrawer();
                    try {
                        tabLayout.getTabAt(0).select();
                    } catch (Exception ignore) {
                    }
                    // The stop is broadcast synchronously, so it is handled before this callback
                    // returns.
                    LocalBroadcastManager.getInstance(appContext).sendBroadcastSync(new Intent("stop_service"));
                }
            }
        }
    };
    /**
     * Turning this switch on for API 29 and later without overlay permission starts the permission
     * flow rather than enabling the feature. PermissionChecker enables it later once the
     * permission is granted.
     */
    final CompoundButton.OnCheckedChangeListener draneRoSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !canDrawOverlays(MainActivity.this)) {
                requestOverlayPermission(true);
            } else {
                DraneRoHelper.setDraneRo(MainActivity.this, isChecked);
            }
        }
    };

    /**
     * The switch changes only when it differs from the target. The listener is detached during the
     * change, so the owner's callback does not run again. A null switch is ignored.
     */
    static void setCheckedSilently(CompoundButton v, boolean checked,
                                   CompoundButton.OnCheckedChangeListener listener) {
        if (v != null && v.isChecked() != checked) {
            v.setOnCheckedChangeListener(null);
            v.setChecked(checked);
            v.setOnCheckedChangeListener(listener);
        }
    }

    @TargetApi(29)
    public static void requestOverlayPermissionFor(Activity activity, String eventName, OverlayStateManager.OverlayState overlayState) {
        if (!Settings.canDrawOverlays(activity)) {
            BgnAnalytics.newEventForKey(activity, eventName).send();
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + activity.getPackageName()));
            try {
                // This flag is set before the settings screen starts, so the onPause that the
                // launch causes already sees it.
                overlaySettingsOpened = true;
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (overlayState != null) {
                    OverlayStateManager.applyState(activity, overlayState);
                }
                // When PermissionChecker reports the permission as granted along with an intent to
                // return to, the feature is enabled, that intent is started, and the DraneRo
                // switch is ticked silently when the caller is a MainActivity.
                PermissionChecker.create(activity, new PermissionChecker.Callback() {
                    @Override
                    public void onResult(boolean granted, Intent returnIntent) {
                        if (granted && returnIntent != null) {
                            DraneRoHelper.setDraneRo(activity, true);
                            activity.startActivity(returnIntent);
                            if (activity instanceof MainActivity) {
                                setCheckedSilently(((MainActivity) activity).draneRoSwitch, true,
                                        ((MainActivity) activity).draneRoSwitchListener);
                            }
                        }
                    }
                });
            } catch (ActivityNotFoundException e) {
                Intent detailsIntent = new Intent();
                detailsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                detailsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (overlayState != null) {
                    OverlayStateManager.applyState(activity, overlayState);
                }
            }
        }
    }

    private void onSettingsUpdated(AdHandler a) {
        a.loadAd(MainActivity.this);
    }

    private void showAboutDialog() {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View aboutLayout = getLayoutInflater().inflate(2131558507, null);

        View secretView = aboutLayout.findViewById(2131362416);

        TextView versionTextView = (TextView) aboutLayout.findViewById(2131362953);

        TextView titleTextView = (TextView) aboutLayout.findViewById(2131362993);

        TextView licensesTextView = (TextView) aboutLayout.findViewById(2131362986);

        TextView privacyPolicyTextView = (TextView) aboutLayout.findViewById(2131362984);

        // The view registered for secret taps is assumed to open the debug panel through
        // DebugPanelSettings. The dialog's title is set to a fixed string.
        DebugPanelSettings.registerSecretTap(this, secretView);

        titleTextView.setText("1385-3r");

        // Each view is wired to what its method opens. The view found as licensesTextView opens
        // the privacy policy and privacyPolicyTextView opens the license text.
        setupPrivacyLink(licensesTextView);
        setupLicensesLink(privacyPolicyTextView);

        builder.setView(aboutLayout);
        builder.create().show();
    }

    /**
     * The NO_DraneRo_Status preference is set to whether the DraneRo service is running,
     * overwriting any value that vpnSwitchListener stored earlier. onStart calls this each time.
     */
    private void updateOptimizeStatus() {
        SharedPreferences.Editor e = Prefs.edit(this);

        boolean serviceRunning = DraneRoHelper.isServiceRunning(this);
        e.putBoolean("NO_DraneRo_Status", serviceRunning).apply();
    }

    private void handleIntentAction(Intent intent, boolean startAfter) {
        // An ad can show only for non-subscribers, and only when there is no splash manager or the
        // splash has dispatched its open.
        boolean canShowAd = !RevenueCatPurchaseManager.INSTANCE.isActive() && (splashAdManager == null || splashAdManager.isOpenDispatched());
        // A null intent or a null action becomes the empty string, which takes the final branch.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        if ("fromNotification".equals(action)) {
            BgnAnalytics.newEventForKey(this,
                    "OngoingNotify_click").send();
            updateFooterBannerVisibility(canShowAd);
        } else if ("fromConnectionChangeNotification".equals(action)) {
            BgnAnalytics.newEventForKey(this, "DraneRoNotification_click").send();
            updateFooterBannerVisibility(canShowAd);
        } else if ("stopService".equals(action)) {
            // When startAfter is true, the VPN is stopped at once and a reconnect is marked as
            // pending. Otherwise the stop goes through the first tab.
            if (startAfter) {
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(
                        "stop_service"));
                VPNService.setReconnectPending(true);
            } else {
                handleTabPageChange();
            }
        } else {
            updateFooterBannerVisibility(canShowAd);
        }
    }

    /**
     * Below API 29 it reports true, so callers treat overlays as allowed there. An exception from
     * the platform check counts as not allowed.
     */
    public static boolean canDrawOverlays(Context activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        try {
            return Settings.canDrawOverlays(activity);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first added Tab1 found has its ad counter reset.
     */
    public void refreshTab1() {
        for (Fragment element : getSupportFragmentManager().getFragments()) {
            if (element instanceof Tab1 && element.isAdded()) {
                ((Tab1) element).resetAdCounter();
                break;
            }
        }
    }

    /**
     * Despite its name, this method and hideFooterBanner only show and hide the MidaFen button.
     * The ad footer is handled by refreshAdBanner.
     */
    public void showFooterBanner() {
        View view = midaFenButton;
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    public void hideFooterBanner() {
        View view = midaFenButton;
        if (view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Pager swipes and drawer swipes are switched off together, so neither can move the screen
     * while the connected panel is open.
     */
    public void disablePaging() {
        viewPager.disablePaging();
        drawerLayout.disableSwipe();
    }

    public void enablePaging() {
        viewPager.enablePaging();
        drawerLayout.enableSwipe();
    }

    public void removeViewById(int containerId) {
        removeViewById(containerId, null);
    }

    /**
     * Removal needs a parent that implements ViewManager. The connected-view reference is cleared
     * and the callback runs even when no view with that id was found.
     */
    public void removeViewById(int containerId, Runnable onRemoved) {
        View v = findViewById(containerId);
        if (v != null && v.getParent() instanceof ViewManager) {
            ((ViewManager) v.getParent()).removeView(v);
        }

        clearContainerView(containerId);
        if (onRemoved != null) {
            onRemoved.run();
        }
    }

    public void addViewById(int connectedContainer) {
        addViewById(connectedContainer, null);
    }

    /**
     * A new touchable container is added only when no view with this id exists. The callback runs
     * either way, so showConnectedFragment always re-prepares the off-screen animation.
     */
    public void addViewById(int connectedContainer, Runnable onAdded) {
        if (findViewById(connectedContainer) == null) {
            if (overlayContainer == null) {
                overlayContainer = (ViewGroup) findViewById(2131362735);
            }

            overlayContainer.addView(createTouchableLayout(connectedContainer));
        }
        if (onAdded != null) {
            onAdded.run();
        }
    }

    /**
     * When billable is true, the pro banner fades out or hides and the remove-ads menu item is
     * hidden. When it is false and the banner is hidden, the banner fades in, gets its click
     * handler back once visible, and the item reappears. Tab1 labels and the page limit are then
     * refreshed.
     */
    public void updateProBanner(boolean billable, boolean shouldAnimate) {
        NavigationView navigationView = (NavigationView) findViewById(2131362614);
        if (billable) {
            if (proBanner != null && proBanner.getVisibility() == View.VISIBLE) {
                if (shouldAnimate) {
                    // The click handler is removed as soon as the fade starts, so a tap during the
                    // fade does not open the premium screen.
                    proBanner.animate().alphaBy(1f).alpha(0f).withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            proBanner.setOnClickListener(null);
                        }
                    }).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            proBanner.setVisibility(View.GONE);
                        }
                    }).start();
                } else {
                    proBanner.setOnClickListener(null);
                    proBanner.setVisibility(View.GONE);
                }
            }
            if (navigationView != null) {
                MenuItem removeAdsMenuItem = navigationView.getMenu().findItem(2131362619);
                if (removeAdsMenuItem != null && removeAdsMenuItem.isVisible()) {
                    removeAdsMenuItem.setVisible(false);
                }
            }
        } else {
            // The banner fades in only when animation is requested. Without animation a hidden
            // banner stays hidden.
            if (proBanner != null && proBanner.getVisibility() == View.GONE && shouldAnimate) {
                proBanner.setAlpha(0f);
                proBanner.setVisibility(View.VISIBLE);
                proBanner.animate().alphaBy(0).alpha(1f).withEndAction(new Runnable() {
                    private void openPremium(View v) {
                        premiumSource = "pro";
                        startActivity(new Intent(MainActivity.this, PremiumActivity.class));
                    }

                    @Override
                    public void run() {
                        proBanner.setOnClickListener(this::openPremium);
                    }
                }).start();
            }
            if (navigationView != null) {
                MenuItem removeAdsMenuItem = navigationView.getMenu().findItem(2131362619);
                if (removeAdsMenuItem != null && !removeAdsMenuItem.isVisible()) {
                    removeAdsMenuItem.setVisible(true);
                }
            }
        }
        AppUtils.forEachInstance(getSupportFragmentManager().getFragments(), Tab1.class, MainActivity::refreshTab);
        updateOffscreenPageLimit();
    }

    /**
     * It returns true when it starts showing the panel. That needs no panel showing and a mode
     * different from the last one. For example, a first call with true gives mode 1 against 0,
     * shows the panel and returns true. A repeat call while the panel is showing returns false and
     * hides the footer banner.
     */
    public boolean switchPageMode(boolean showConnected) {
        int mode = showConnected ? 1 : 2;
        boolean alreadyShowingConnected = connectedShowing;
        boolean shouldUpdateState = !alreadyShowingConnected && mode != connectedMode;

        if (shouldUpdateState) {
            connectedShowing = true;
            connectedMode = mode;
            fragmentAction.runWhenReady(fm -> showConnectedFragment(showConnected, fm));
            return true;
        } else {
            // When the panel is not showing, the footer banner is requested. When it is already
            // showing, the banner is hidden.
            updateFooterBannerVisibility(!alreadyShowingConnected);
            return false;
        }
    }

    /**
     * The container is looked up lazily only when onCreate did not find one.
     */
    public View getConnectedContainer() {
        if (overlayContainer == null) {
            overlayContainer = (ViewGroup) findViewById(2131362736);
        }

        return overlayContainer;
    }

    public int getToolbarPaddingTop() {
        return toolbar != null ? toolbar.getPaddingTop() : 0;
    }

    public View getTabLayoutView() {
        return findViewById(2131362862);
    }

    public Menu getNavMenu() {
        return navigationView.getMenu();
    }

    public View getFooterView() {
        return findViewById(2131362922);
    }

    /**
     * Every Tab1 instance is reset, and the page callback is added 200 ms later, after the reset
     * has applied.
     */
    public void showTabAndRun(PingItem row) {
        AppUtils.forEachInstance(getSupportFragmentManager().getFragments(), Tab1.class, tab -> prepareTabAndRun(row, tab));
    }

    private void prepareTabAndRun(PingItem row, Tab1 tab) {
        tab.resetUi();
        tab.resetDisplay();
        postToUiDelayed(() -> addPageCallback(row), 200L);
    }

    private void addPageCallback(PingItem row) {
        addPageChangeCallback(row);
    }

    public void onOptimizationStarted() {
    }

    public void onOptimizationFinished() {
    }

    /**
     * Shared entry for real activity results and for changeServiceReceiver's direct call. Code
     * 1234 must match the startActivityForResult request there. On
     * denial the switch is turned off silently and the VPN permission dialog is queued.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (handledRequestCodes.contains(requestCode)) {
            return;
        }

        // The code is recorded before any work, so a broadcast that leads back here for the same
        // code during this call returns early.
        handledRequestCodes.add(requestCode);
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                startService(new Intent(appContext, VPNService.class));
            } else {
                // On denial, Tab1 is told that the user came back from settings, paging is
                // re-enabled, and the permission dialog waits for the fragment manager.
                AppUtils.forEachInstance(getSupportFragmentManager().getFragments(), Tab1.class, Tab1::markReturnFromSettings);
                enablePaging();

                fragmentAction.runWhenReady(manager -> showVpnPermissionDialog(manager));
                AppUtils.ifNotNull(vpnSwitch, switchCompat -> {
                    if (switchCompat.isChecked()) {
                        switchCompat.setOnCheckedChangeListener(null);
                        switchCompat.setChecked(false);
                        switchCompat.setOnCheckedChangeListener(vpnSwitchListener);
                    }
                });
            }
        }
    }

    /**
     * Tab1 starts the connect flow for the row once the pager comes to rest on it, unless Tab1 is
     * animating. The listener then removes itself.
     */
    public void addPageChangeCallback(PingItem row) {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Tab1 tab = AppUtils.firstInstance(getSupportFragmentManager().getFragments(), Tab1.class);
                    if (tab != null && !tab.isAnimatingState())
                        tab.startConnectFlow(row);

                    viewPager.post(this::removeSelf);
                }
            }

            private void removeSelf() {
                if (viewPager != null)
                    viewPager.removeOnPageChangeListener(this);
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
        // This is read before the tab is selected. When the first tab is already current,
        // selecting it causes no scroll and no idle event, so the idle handler is called directly.
        boolean alreadyOnFirstTab = viewPager.getCurrentItem() == 0;
        closeConnectedPanelDrawer();
        tabLayout.getTabAt(0).select();
        if (alreadyOnFirstTab)
            pageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
    }

    /**
     * It is true when the user has opted out or has not given consent.
     */
    public boolean isOptimizerIdle() {
        ConsentHandler mgr = getConsentHandler();
        return mgr.isOptedOut() || !mgr.hasUserConsent();
    }

    private class SectionPagerAdapter extends FragmentPagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab reach resumed.
            // handleTabResume relies on that when it switches to the first tab and waits for a
            // resume.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return Fragment.instantiate(appContext, Tab1.class.getName());
                case 1:
                    return Fragment.instantiate(appContext, Tab2.class.getName());
                case 2:
                    return Fragment.instantiate(appContext, Tab3.class.getName());
                default:
                    return SectionFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Window focus changes are passed on to every BaseFragment the manager holds.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment)
                ((BaseFragment) fragment).onWindowFocusChanged(hasFocus);
        }

    }

    /**
     * Each menu item logs its own event and opens its screen or dialog. Unknown ids do nothing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 2131362623) {
            BgnAnalytics.eventFor(this, this, "Navigation_submitfeedback").send();
            startActivity(new Intent(this, FeedBackActivity.class));
        } else if (itemId == 2131362619) {
            BgnAnalytics.newEventForKey(this, "Navigation_ProVersion_click").send();
            premiumSource = "nav_view";
            startActivity(new Intent(this, PremiumActivity.class));
        } else if (itemId == 2131362620) {
            BgnAnalytics.eventFor(this, this, "Navigation_rateus_click").send();
            showRateUsDialog();
        } else if (itemId == 2131362622) {
            BgnAnalytics.eventFor(this, this, "Navigation_share_click").send();
            shareApp();
        } else if (itemId == 2131362616) {
            BgnAnalytics.eventFor(this, this, "Navigation_about_click").send();
            showAboutDialog();
        } else if (itemId == 2131362618) {
            BgnAnalytics.eventFor(this, this, "Navigation_help_click").send();
            openTutorial();
        } else if (itemId == 2131362617) {
            BgnAnalytics.eventFor(this, this, "Navigation_FAQ_click").send();
            openFaq();
        } else if (itemId == 2131362621) {
            BgnAnalytics.eventFor(this, this, "Navigation_Settings_click").send();
            openSettings();
        }
        // Returning true for every id marks the event as consumed.
        return true;
    }

    /**
     * Losing or gaining focus stores IS_ACTIVE as false, and clears the connection-change flag on
     * each Tab1 that is animating.
     */
    @Override
    public void onFocusChanged2(boolean hasFocus) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.example.netoptimizer.IS_ACTIVE", false)
                .apply();
        AppUtils.forEachInstance(getSupportFragmentManager().getFragments(), Tab1.class, this::clearConnectionChangeFlag);
    }

    public void updateFooterBannerVisibility(boolean needFooterAd) {
        // The banner can show only when it is requested, the user is not subscribed, no connected
        // panel is showing, and the splash result has been dispatched or there is no splash. For
        // example, a request made while the panel is showing yields false.
        boolean canShow = needFooterAd && !RevenueCatPurchaseManager.INSTANCE.isActive()
                && !connectedShowing && (splashAdManager == null || splashAdManager.isResultDispatched());
        // refreshAdBanner runs only when the computed visibility changes, so repeated calls with
        // the same result do nothing.
        boolean changed = footerBannerVisible != canShow;
        if (changed) {
            new StringBuilder().append("setFooterBannerVisibility: Changed. isVisible: ").append(needFooterAd);
            new Throwable();
            footerBannerVisible = canShow;
            refreshAdBanner();
        }
    }

    public static void startOptimizerFor(MainActivity activity, boolean settingsActivityOpened) {
        activity.startOptimizer(settingsActivityOpened);
    }

    /**
     * The optimize interstitial is requested, and splashConfigCallback is registered to preload
     * the config ad and refresh the banner once config loads.
     */
    private void startOptimizer(boolean settingsActivityOpened) {
        AdManager.showInterstitial(this, AppContext.getOptimizeAdId());
        getApplicationAs(NetOptimizer.class).addListener(splashConfigCallback);
    }

    /**
     * Once a splash manager exists, the account-hold check waits for its result so the screen does
     * not open over the splash. Without one, it runs immediately.
     */
    @Override
    public void onAccountHoldDetected() {
        super.onAccountHoldDetected();
        Runnable refreshAccountHold = this::refreshAccountHold;
        if (splashAdManager != null) {
            splashAdManager.addResultListener(success -> runAfterAccountHold(refreshAccountHold, success));
        } else {
            refreshAccountHold.run();
        }
    }

    private static void runAfterAccountHold(Runnable task, boolean ignored) {
        task.run();
    }

    /**
     * The popup opens only when the activity is started. Otherwise onStart's refreshAccountState
     * picks it up through checkGracePeriod.
     */
    @Override
    public void onGracePeriodDetected() {
        super.onGracePeriodDetected();
        if (isStarted()) {
            showGracePeriodPopup(RevenueCatPurchaseManager.INSTANCE.getSubscribedProductId());
        }
    }

    /**
     * onPurchaseUpdated calls this when the purchase state is no longer GRACE_PERIOD.
     */
    private void dismissGracePopup() {
        if (gracePeriodDialog != null && gracePeriodDialog.isShowing()) {
            gracePeriodDialog.dismiss();
        }
    }

    protected void onInitialized() {
    }

    protected boolean isScreenTracked() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
        // The set is cleared after each result, so the same request code can be handled again next
        // time.
        handledRequestCodes.clear();
    }

    /**
     * Back is handled in this order: pop a fragment back stack entry, close the connected panel,
     * close the drawer, return to the first tab, and only then finish the splash manager and
     * leave.
     */
    @Override
    public void onBackPressed() {
        AtomicBoolean handled = new AtomicBoolean(false);
        fragmentAction.runWhenReady(fm -> popBackStackIfAny(handled, fm));
        // The flag is read right after runWhenReady returns, so a pop counts here only if the
        // action ran during that call.
        if (handled.get()) {
            return;
        }

        if (closeConnectedPanel()) {
            return;
        }

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(2131362236);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {

            if (viewPager != null && viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0, true);
            } else {

                // The splash manager is finished before the default back handling closes the
                // activity.
                splashAdManager.finish();
                super.onBackPressed();
            }
        }
    }

    /**
     * The back stack is popped only when it has entries, and the shared flag reports this to
     * onBackPressed.
     */
    private static void popBackStackIfAny(AtomicBoolean handled, FragmentManager fragmentManager) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            handled.set(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623938, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (footerAdContainer != null) {
            // A pre-draw listener kept in the footer's tag is removed, so the view tree observer
            // no longer references this activity.
            ViewTreeObserver.OnPreDrawListener preDrawListener = (ViewTreeObserver.OnPreDrawListener) footerAdContainer.getTag(2131362329);
            if (preDrawListener != null) {
                footerAdContainer.getViewTreeObserver()
                        .removeOnPreDrawListener(preDrawListener);
                footerAdContainer.setTag(2131362329, null);
            }
        }
        if (viewPager != null)
            viewPager.clearOnPageChangeListeners();
        // Whether the VPN service is running is saved for consumeReturnConnectedFlag, and
        // IS_ACTIVE is cleared, before the activity goes away.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.example.netoptimizer.RETURN_CONNECTED_ACTIVE",
                        Tab1.isVpnServiceRunning(this))
                .putBoolean("com.example.netoptimizer.IS_ACTIVE", false)
                .apply();
        unregisterDialogChangeReceiver();
        getApplicationAs(NetOptimizer.class).removeListener(splashConfigCallback);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The toast text is decoded from an embedded Base64 constant each time a new intent
        // arrives, before the intent itself is handled.
        byte[] messageBytes = Base64.decode("ICDvvKHvvLDvvKvvvKjvvY/vvY3vvYXvvI7vvY7vvYXvvZQgICA=", Base64.DEFAULT);
        Toast.makeText(this, new String(messageBytes), Toast.LENGTH_LONG).show();
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        // A return from settings cancels the startup ad that the preceding onPause armed.
        String fromString = intent.getStringExtra("from");
        if (fromString != null && fromString.equals("after_settings_page")) {
            startupAdPending = false;
        }

        // A connection-change or disconnect launch cancels any pending panel request and resets
        // the panel state when no connected fragment exists yet. Otherwise it closes the open
        // panel.
        if (fragmentAction != null && (intent.getBooleanExtra("isCalledFromConnectionChange", false) ||
                AppUtils.getAction(intent).equals("stopService"))) {
            if (connectedFragment == null) {
                fragmentAction.setCancelled(true);
                connectedShowing = false;
                connectedMode = 0;
            } else {
                closeConnectedPanel();
            }
        }

        Runnable handleLaunchIntent = () -> handleLaunchIntent(intent);

        // With consent given, the intent is handled at once. Without consent, it waits for the
        // consent listener only when onboarding is pending.
        ConsentHandler mgr = getApplicationAs(NetOptimizer.class).getHelper();
        if (!mgr.isOptedOut() && mgr.hasUserConsent()) {
            handleLaunchIntent.run();
        } else {
            boolean onboardingPending = isOnboardingPending(false);
            if (onboardingPending) {
                mgr.addListener(false, 3, handleLaunchIntent::run);
            } else {
                handleLaunchIntent.run();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pending startup ad runnables are cancelled and the loading dialog is closed, so they
        // cannot fire while the screen is paused.
        if (showAdRunnable != null)
            showAdHandler.removeCallbacks(showAdRunnable);
        if (dismissRunnable != null)
            dismissHandler.removeCallbacks(dismissRunnable);
        if (loadingDialog != null)
            loadingDialog.dismiss();
        // IS_ACTIVE stays true while this activity is launching another of its own screens.
        // Otherwise it is cleared.
        if (!isLaunchingActivity()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("com.example.netoptimizer.IS_ACTIVE", false)
                    .apply();
        }
        if (!skipStartupAd && !overlaySettingsOpened) {
            startupAdPending = true;
        }

        // After the MidaFen screen opens, the footer banner is destroyed and removed. onResume
        // rebuilds it.
        if (midaFenOpened) {
            AdManager.destroyAd(AppContext.getBannerId());
            footerAdContainer.removeAllViews();
        }
    }

    /**
     * This runs when the purchase state changes. It refreshes the pro banner, header and grace
     * popup, ends the splash when no privacy dialog is pending, then either closes dialogs for
     * subscribers or re-checks the privacy note, footer banner and seamless optimisation for
     * everyone else.
     */
    @Override
    public void onPurchaseUpdated() {
        RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
        updateProBanner(purchaseManager.isBillable(), true);
        setupNavigationView();
        if (purchaseManager.getPurchaseState() != SubscriptionState.GRACE_PERIOD)
            dismissGracePopup();
        if (splashAdManager != null) {
            if (!PrivacyPrefs.shouldShowPrivacyDialog()) {
                splashAdManager.forceFinish();
            }
        }
        if (purchaseManager.isActive()) {
            AlertDialogs.dismissDialogs(this);
        } else {
            showPrivacyNote();
        }

        // Subscribers lose a visible footer banner. Non-subscribers get one unless Tab1 is
        // animating.
        if (footerBannerVisible && purchaseManager.isActive()) {
            updateFooterBannerVisibility(false);
        } else if (!purchaseManager.isActive()) {
            updateFooterBannerVisibility(!isTab1Connected());
        }
        // seamlessOptimization is turned off whenever the subscription is not active.
        if (!purchaseManager.isActive()) {
            Prefs.putBoolean("seamlessOptimization", false);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The keys mirror those written in onSaveInstanceState.
        calledFromIntent = savedInstanceState.getBoolean("isCalledFromIntent");
        faqVisible = savedInstanceState.getBoolean("isFAQVisible");
        accountHoldShown = savedInstanceState.getBoolean("isAccountHoldShown");

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resume resets the one-shot ad flags, may show the startup ad, and turns off the DraneRo
     * preference when the overlay permission was revoked. It then syncs the switch and runs
     * handleResumeState now or after consent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        skipStartupAd = false;
        overlaySettingsOpened = false;

        showStartupAd();
        // On API 29 and later, losing the overlay permission clears the draneRo preference, so the
        // card below stays visible again.
        if (!canDrawOverlays(MainActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Prefs.putBoolean(this, "draneRo", false);
        }
        if (Prefs.getBoolean(this, "draneRo", false)) {
            ViewHelper.setGone((CardView) findViewById(2131361991));
        }
        if (midaFenOpened) {
            refreshAdBanner();
            midaFenOpened = false;
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.example.netoptimizer.IS_ACTIVE", true)
                .apply();

        Runnable handleResumeState = this::handleResumeState;

        if (isServiceRunning(VPNService.class.getName())) {
            vpnStatusText.setTextColor(ResourcesCompat.getColor(getResources(), 2131099864,
                    getTheme()));
            vpnStatusText.setText(getString(2131886117));
            setSwitchChecked(true);
        } else {
            vpnStatusText.setTextColor(ResourcesCompat.getColor(getResources(), 2131100390,
                    getTheme()));
            vpnStatusText.setText(getString(2131886732));
            setSwitchChecked(false);

        }

        // onCreate already ran initAdsAndNavigation, so only later resumes call it here.
        if (!firstResume)
            initAdsAndNavigation();
        firstResume = false;

        ConsentHandler mgr = getApplicationAs(NetOptimizer.class).getHelper();
        // && binds tighter than ||, so the work runs immediately unless the device is a test
        // device without valid consent. For example, a non-test device without consent still runs
        // it now.
        if (!mgr.isOptedOut() && mgr.hasUserConsent()
                || !mgr.isTestDevice()) {
            handleResumeState.run();
        } else {

            mgr.addListener(false, 2, handleResumeState::run);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isCalledFromIntent", calledFromIntent);
        outState.putBoolean("isFAQVisible", faqVisible);
        // isAccountHoldShown is always stored as false, so after recreation onRestoreInstanceState
        // lets the account-hold screen open again.
        outState.putBoolean("isAccountHoldShown", false);

        super.onSaveInstanceState(outState);
    }

    /**
     * Start marks the screen active, registers the status receivers, syncs the DraneRo status
     * preference and pro banner, and runs the account checks once privacy is accepted.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.example.netoptimizer.IS_ACTIVE", true)
                .apply();

        registerReceivers();
        updateOptimizeStatus();
        updateProBanner(RevenueCatPurchaseManager.INSTANCE.isBillable(), false);
        if (Prefs.getBoolean(this, "privacyCheck", false)) {
            refreshAccountState();
        }
    }

    @Override
    public void onStop() {
        // Receivers are unregistered before super.onStop, matching registration in onStart.
        // rateDialogShown is set to true each time the activity stops.
        unregisterReceivers();
        rateDialogShown = true;


        super.onStop();
    }

    public void setRateDialogShown(boolean rateDialogShown) {
        this.rateDialogShown = rateDialogShown;
    }

    /**
     * This requires the splash manager, which initAdsAndNavigation creates during onCreate.
     */
    public void addAdCallback(ResultListener listener) {
        splashAdManager.addResultListener(listener);
    }

    /**
     * The views and helpers are set up in order. The layout comes first, then appContext and
     * fragmentAction for later receivers and transactions. The pager comes before the tabs, the
     * header before the switch listener, and the splash manager before the launch intent is
     * handled.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        fragmentAction = new DeferredFragmentAction(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (SwipeToggleDrawerLayout) findViewById(R.id.drawer_layout);
        overlayContainer = (ViewGroup) findViewById(R.id.overlay_container);
        adSpacerView = (ViewGroup) findViewById(R.id.ad_spacer);
        footerAdContainer = (ViewGroup) findViewById(R.id.footer_container);
        midaFenButton = (LinearLayout) findViewById(R.id.private_browser_button);
        setupToolbar();
        setupDrawerToggle();
        setupViewPager();
        setupTabs();
        setupNavigationView();
        attachSwitchListener();
        hideRateMenuItemIfRated();
        setupProBanner();
        setupMidaFenButton();
        registerDialogChangeReceiver();
        requestNotificationPermission();
        initAdsAndNavigation();
        runAfterConnectionCheck(getIntent(), bundle, false);
    }

    /**
     * This fragment serves positions beyond the third page. It inflates a fixed layout and stores
     * the 1-based position under section_number.
     */
    public static class SectionFragment extends Fragment {
        public static SectionFragment newInstance(int i) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(2131558686, container,
                    false);

            return rootView;
        }
    }
}

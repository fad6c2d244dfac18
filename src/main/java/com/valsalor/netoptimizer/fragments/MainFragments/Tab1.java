/*
 * Drives the optimizer page, switching it between idle, connecting-animation and connected layouts
 * as local broadcasts from the VPN service and other screens arrive. A connect goes through a
 * broadcast handshake: startVpnConnection asks whether the scan page is searching, and the
 * not-searching reply runs startDnsScan. That method pings the DNS list in the background, picks
 * the lowest-latency entry in connectWithDns, saves it and starts the VPN service after system
 * consent. Interstitials are requested through requestAd with an AdLoadCallback that writes back
 * showWhenReady, adShowing and returnFromAd and calls resetState on dismissal. Animation flags
 * survive recreation through the saved state, and receivers live from onViewCreated to
 * onDestroyView.
 */
package com.valsalor.netoptimizer.fragments.MainFragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.ActionThrottle;
import com.syvano.core.BaseFragment;
import com.syvano.core.LifecycleAdapter;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.crosspromotions.CrossPromotionLauncher;
import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.FAQActivity;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.services.VPNService;
import com.valsalor.netoptimizer.utils.alertdialog.AlertDialogs;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;

import app.dranero.DraneRoHelper;
import app.support.OverlayStateManager;
import app.support.RatingPrompt;
import app.support2.AppUtils;
import app.support2.PermissionChecker;
import app.support2.ViewHelper;
import ui.animation.AnimationCallbacks;
import ui.animation.AnimationData;
import ui.animation.AnimationType;
import ui.animation.AnimatorManager;
import ui.animation.FragmentAnimationManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ads.AdManager;
import ads.AdSize;
import app.splash.DeferredStarter;
import app.splash.ConfigListener;
import app.splash.ResultListener;
import ping.PingTask;
import v4.Prefs;
import v4.ReceiverHelper;
import ui.Toasts;
import model.PingItem;
import y4.AppContext;
import purchase.RevenueCatPurchaseManager;
import app.core.SubscriptionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

//Fragment that controls net optimizer page
public class Tab1 extends BaseFragment implements AnimationCallbacks {
    private ViewGroup topPanel;
    private ViewGroup cardPanel;
    private ViewGroup tipPanel;
    private ViewGroup bottomBar;
    private ViewGroup dnsPanel;
    private View rootView;
    private Animation fadeInAnim;
    private Animation slideAnim;
    private Animation slideBackAnim;
    private Animation rotateAnim;
    private Animation spinAnim;
    private ImageView spinnerIcon;
    private ImageView connectedStatusIcon;
    private ImageView statusIconRingInner;
    private ImageView statusIconRingOuter;
    private ImageView textIconFirst;
    private ImageView textIconSecond;
    private ImageView textIconThird;
    private ImageView textIconFifth;
    private ImageView lowerIconRight;
    private TextView textInfoFirst;
    private TextView textInfoSecond;
    private TextView textInfoThird;
    private TextView textInfoFourth;
    private TextView textInfoFifth;
    private TextView titleText;
    private Button connectButton;
    private ImageView textIconFourth;
    private ImageView lowerIconLeft;

    private TextView connectionStatusText;
    private ImageView faqButton;

    private Button optimizeButton;
    private Button extraButton;
    private CardView draneRoCard;
    private CardView seamlessCard;

    /**
     * Built in bindViews only when hosted by MainActivity; it moves the main panel, DNS panel, tab
     * bar and footer into the connected container, and the methods that call it unguarded assume
     * that host.
     */
    private AnimatorManager tutorialSequence;
    /**
     * Latest ping results: written by LoadDnsListTask from its background thread and by
     * startConnectFlow with a single item, then read by pickBestDns and refreshDnsList.
     */
    private List<PingItem> pingItems;

    private View premiumView;
    private boolean viewsBound = false;

    private Context context;

    /**
     * Set from the start of the connecting animation until the DNS result arrives or the layout
     * resets; while it is true, connect requests only lock and close the navigation drawer.
     */
    private boolean isAnimating = false;
    /**
     * isTextAnimating and textHidden are shared with the text animation listeners; textHidden, set
     * by resetTextViews, stops the row chain at its next fade-out.
     */
    boolean isTextAnimating = false;
    boolean textHidden = false;

    /**
     * When true, the connected layout appears without the completion row; onDnsListLoaded clears
     * it so the next showConnectedInfo plays row 4 once and sets it back.
     */
    private boolean stopAnimFromService = true;
    /**
     * Marks a VPN restart for a new DNS: the next not-active broadcast is absorbed instead of
     * drawing the idle layout, and isReverseAllowed refuses to reverse.
     */
    private boolean isChangingDns = false;
    /**
     * Refreshed in onResume as the inverse of shouldShowPrivacyDialog; when true, the premium view
     * is left alone during restore.
     */
    private boolean noAdConsent = false;
    /**
     * Set by markReturnFromSettings so the next onForwardStart skips the page-mode switch;
     * onForwardStart clears it at its end.
     */
    private boolean navigatingBack = false;

    private String tabKey = "tab1";
    private ViewGroup boostPanelOne;
    private ViewGroup boostPanelTwo;
    private ViewGroup boostPanelThree;
    private String afterConnectState = "after_connect";

    private PingTask pingTask;

    /**
     * Ids from the last request that reached showInterstitial; waitForInterstitial polls these
     * fields rather than the ids it was started with.
     */
    private String interstitialId = "";
    private String bannerId = "";

    /**
     * Ad flags shared with AdLoadCallback: showWhenReady asks it to show on load, adShowing blocks
     * a second show, and returnFromAd allows a deferred show in showOrFallback.
     */
    boolean showWhenReady = false;
    boolean adShowing = false;
    boolean returnFromAd = false;

    private boolean receiversRegistered = false;
    private boolean restoreFlag = false;
    private boolean uiReady = false;
    private boolean tabFlag = false;
    /**
     * Set when the spinner fade-in is requested while the icon is hidden;
     * setIconsVisibility(VISIBLE) plays the fade-in and clears the flag.
     */
    private boolean fadeInPending = false;

    /**
     * Row currently fading in (1 to 5); it is saved so a recreated view resumes the text chain at
     * the same row.
     */
    private int textInfoIndex = 0;

    private Runnable pendingRunnable = null;

    /**
     * Set when the not-active broadcast arrives and cleared by layout resets and onReverseEnd.
     * isReverseAllowed reads it with getAndSet, so one pending event blocks exactly one reverse of
     * the DNS panel.
     */
    private final AtomicBoolean activeFlag = new AtomicBoolean();

    /**
     * Delay before showing a ready ad. Each use reads it and restores 2000 via getAndSet;
     * active-state broadcasts, resetAdCounter and the showInterstitial path in requestAd set it to
     * 0 so the next show is immediate.
     */
    final AtomicInteger adDelayMillis = new AtomicInteger(2000);

    /**
     * Cached in onViewCreated only when the host is MainActivity; some paths use this cache and
     * others call getMainActivity, so both are null-checked.
     */
    private MainActivity mainActivity = null;

    private BroadcastReceiver activeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped while connecting, because that path reaches the connected layout through
            // onDnsListLoaded; the alternative interstitial is still requested with a zero delay
            // and show-on-ready.
            if (!isAnimating) {

                showConnectedState();

            }
            adDelayMillis.set(0);
            requestAdIfNeeded(AppContext.getAltInterstitialId(), AppContext.getAltBannerId(), true);
        }
    };
    private BroadcastReceiver notActiveStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The flag is set first so that an isReverseAllowed check during the 100 ms wait
            // already sees the disconnect.
            activeFlag.set(true);

            // The short delay lets a DNS-change restart register: if isChangingDns is set, it is
            // consumed and the idle layout is skipped because the service is about to start again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isChangingDns) {

                        updateConnectionUi(true, true);

                    } else {
                        isChangingDns = false;
                    }
                }
            }, 100);
        }
    };

    private BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startVpnConnection();

        }
    };

    /**
     * Answers another page's question about whether the connecting animation is running by
     * broadcasting one of two reply actions.
     */
    private BroadcastReceiver animatingQueryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAnimating) {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("detailed_scan_page_check_net_booster_animating"));
            } else {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("detailed_scan_page_check_net_booster_not_animating"));
            }
        }
    };
    private BroadcastReceiver searchingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // broadcast receiver who checks if detailed scan page is searching, or not
            // If it is searching, sends a message to navigation drawer, to change the switch state to
            // off, since we are not connecting
            LocalBroadcastManager.getInstance(Tab1.this.context).sendBroadcast(new Intent("navigation_drawer_switch_checket_false"));
            if (Tab1.this.isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                Toasts.show(Tab1.this.getActivity(), R.string.detailed_scan_error);
            }
        }
    };
    /**
     * Reply to the query sent by startVpnConnection: the scan page is not searching, so the DNS
     * scan may begin.
     */
    private final BroadcastReceiver notSearchingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            startDnsScan();
        }
    };

    /**
     * Handed to MainActivity as its ad callback on each resume.
     */
    private final ResultListener vpnStateListener = new DeferredStarter(this, "BoostTab_view");
    /**
     * Re-added after each ad dismissal and removed in onDestroyView. On config load it preloads
     * the placement that matches whether the VPN service runs, but only for an attached fragment
     * with a host and no active subscription.
     */
    final ConfigListener netOptimizerListener = new ConfigListener() {
        @Override
        public void onConfigFailed() {

        }

        @Override
        public void onConfigLoaded() {
            if (!isAdded())
                return;

            if (RevenueCatPurchaseManager.INSTANCE.isActive())
                return;

            if (getBaseActivity() == null)
                return;

            AdManager.preloadAd(getActivity(), AppContext.getAdPlacement(!Tab1.isVpnServiceRunning(getActivity())), null);
        }
    };


    /**
     * Loads the page animations. isAnimatingState reads rotateAnim, slideAnim and slideBackAnim,
     * so it returns false until this has run.
     */
    private void startIconAnimations() {
        spinAnim = AnimationUtils.loadAnimation(context, R.anim.anim_rotate_fast);
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in);
        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.anim_rotate_again);
        slideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_to_center);
        slideBackAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_back_center);
        spinAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_to_center);
        if (spinnerView != null) {
            spinnerView.startAnimation(spinAnim);
        }

    }

    private ImageView spinnerView;

    /**
     * Panels and lower icons are toggled together, and each layout sets them opposite to the
     * status cluster in setIconsVisibility.
     */
    private void setLowerPanelsVisibility(int visibility) {
        boostPanelOne.setVisibility(visibility);
        boostPanelTwo.setVisibility(visibility);
        boostPanelThree.setVisibility(visibility);
        lowerIconLeft.setVisibility(visibility);
        lowerIconRight.setVisibility(visibility);

    }


    /**
     * Connects using the best ping result. A null list means the ping failed (LoadDnsListTask
     * returns null on any exception), so the page is reset with a no-internet message. A usable
     * entry is saved as the last DNS; a running service is restarted through a stop broadcast with
     * isChangingDns set, otherwise VPN consent is requested.
     */
    private void connectWithDns(List<PingItem> pingItems) {

        if (pingItems != null) {

            // An entry is unusable when its latency equals either ping error string. The check
            // is repeated here because pickBestDns falls back to index 0 even when every entry
            // failed.
            PingItem bestDns = pickBestDns(pingItems);
            if (bestDns != null && bestDns.getLatency() != null && !bestDns.getLatency().equals(context.getString(R.string.ping_error)) && !bestDns.getLatency().equals(context.getString(R.string.no_answer))) {
                Prefs.putString("lastConnectedDns", bestDns.getName());
                Prefs.putString("lastDns", bestDns.getAddress());
                BgnAnalytics.newEventForKey(context, "dns_optimized").send();
                Prefs.putLong("connectionStartTime", SystemClock.uptimeMillis());

                if (isVpnRunning()) {
                    isChangingDns = true;
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_service_for_change"));

                } else {

                    Intent intentVpn;
                    try {
                        // prepare returns an Intent while the user still has to consent; null
                        // means consent exists, so the result handler is called directly with
                        // request 1234 and RESULT_OK to start the service.
                        intentVpn = VpnService.prepare(context);
                        if (intentVpn != null) {
                            try {
                                startActivityForResult(intentVpn, 1234);
                            } catch (ActivityNotFoundException ignored) {
                                Toasts.show(getActivity(), R.string.error_vpn_permission);
                            }

                        } else onActivityResult(1234, Activity.RESULT_OK, null);
                    } catch (Exception ignored) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing())
                            Toasts.show(getActivity(),
                                    R.string.error_vpn_permission);
                    }
                }

            } else {

                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    Toasts.show(getActivity(), R.string.msg_cannot_use_dns);
                    updateConnectionUi(false, true);
                }
            }
            // Re-enables the button and drawer switch that showConnecting locked, after either
            // outcome of the non-null path.
            connectButton.setClickable(true);

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_switch_clickable_true"));
        } else {

            if (isAdded())
                resetUi();

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_switch_clickable_true"));

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("main_activty_not_active_state"));
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                resetDisplay();
                Toasts.show(getActivity(), R.string.no_internet_access);

            }

        }

    }


    /**
     * Reverse guard for the DNS panel in the tutorial sequence: it refuses during a DNS change and
     * otherwise allows only when the service is down and no not-active event is pending.
     */
    private boolean isReverseAllowed() {
        if (isChangingDns)
            return false;
        boolean vpnRunning = isVpnRunning();
        boolean wasActive = activeFlag.getAndSet(false);
        return !vpnRunning && !wasActive;
    }

    /**
     * Connected layout: hides the DNS panel, plays or queues the spinner fade-in, sets the
     * coloured status and the disconnect button. When called mid-animation it also reverses the
     * tutorial sequence and restores panels, footer banner and card.
     */
    private void showConnectedState() {
        if (!isAdded())
            return;

        ViewHelper.setInvisible(dnsPanel);
        new Throwable();
        startSpinnerFadeIn();
        updateStatusText();
        showConnectedInfo();
        if (isAnimating) {

            tutorialSequence.tryReverse();
            isChangingDns = false;
            setLowerPanelsVisibility(View.VISIBLE);
            setIconsVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);

            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null)
                mainActivity.updateFooterBannerVisibility(!RevenueCatPurchaseManager.INSTANCE.isActive());
            if (this.mainActivity != null)
                this.mainActivity.showFooterBanner();
            // Card rule used across this page: draneRoCard is shown while the draneRo preference
            // is false and is left as it is when true.
            boolean draneRo = Prefs.getBoolean("draneRo", false);
            if (!draneRo)
                ViewHelper.show(draneRoCard);

        }

        connectedStatusIcon.setVisibility(View.INVISIBLE);

    }

    /**
     * Toggles the idle status cluster. Making it visible also plays a fade-in that
     * startSpinnerFadeIn left pending; hiding it stops the spinner's animation.
     */
    private void setIconsVisibility(int visibility) {
        statusIconRingOuter.setVisibility(visibility);
        statusIconRingInner.setVisibility(visibility);
        connectedStatusIcon.setVisibility(visibility);
        spinnerIcon.setVisibility(visibility);
        connectionStatusText.setVisibility(visibility);
        if (fadeInPending && visibility == View.VISIBLE) {
            spinnerIcon.startAnimation(fadeInAnim);
            fadeInPending = false;
        } else if (spinnerIcon.getVisibility() == View.INVISIBLE)
            spinnerIcon.clearAnimation();

    }

    private void setupFaqClick() {
        if (faqButton != null) {
            faqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BgnAnalytics.newEventForKey(v.getContext().getApplicationContext(), "BoostTab_FAQ_Clicked").send();
                    startActivity(new Intent(context, FAQActivity.class));
                }
            });
        }
    }

    /**
     * The status string is expected to hold a label and a state separated by a newline. Only the
     * part from the newline on is coloured, green when the service runs and red otherwise.
     */
    private void updateStatusText() {
        String statusText;
        int statusColor;
        if (isVpnRunning()) {
            statusText = context.getString(R.string.status_connected);
            statusColor = Color.parseColor("#43A047");
        } else {
            statusText = context.getString(R.string.status_disconnected);
            statusColor = Color.parseColor("#E53935");
        }
        try {
            SpannableString spannable = new SpannableString(statusText);
            // With no newline indexOf gives -1, setSpan throws, and the catch colours the whole
            // text instead.
            int start = statusText.indexOf('\n');
            int end = statusText.length();
            spannable.setSpan(new ForegroundColorSpan(statusColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (connectionStatusText != null) {
                // The label part keeps a dark default colour; only the span gets the status
                // colour.
                connectionStatusText.setTextColor(Color.parseColor("#232323"));
                connectionStatusText.setText(spannable);
            }
        } catch (Exception ignored) {
            if (connectionStatusText != null) {
                connectionStatusText.setText(statusText);
                connectionStatusText.setTextColor(statusColor);
            }
        }
    }

    /**
     * Connect button: a running service is stopped by broadcast. Otherwise the one-time VPN
     * explanation is shown first. From the second attempt on, until a rating is completed, the
     * rate dialog comes first, and the connection starts only if it closes without a positive
     * rating.
     */
    private void setupConnectButton() {
        if (connectButton != null) {
            connectButton.setOnClickListener(new View.OnClickListener() {

                private void onRateDialogDismissed(DialogInterface ignored) {
                    startVpnConnection();
                }

                @Override
                public void onClick(View v) {
                    if (!(getActivity() instanceof MainActivity))
                        return;

                    if (!isAdded())
                        return;

                    // The throttle drops repeated taps before any state changes.
                    if (ActionThrottle.getInstance("btnNetBooster").isThrottled())
                        return;

                    if (isVpnRunning()) {
                        // sendBroadcastSync delivers the stop request before onClick returns.
                        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("stop_service"));
                        BgnAnalytics.newEventForKey(v.getContext(), "BoostTab_Disconnect_Clicked").send();
                    } else {
                        if (!Prefs.getBoolean(getActivity(), "vpnExplanation", false)) {
                            AlertDialogs.createOkFragmentDialog(Tab1.this)
                                    .setTitle(R.string.explanation)
                                    .setMessage(R.string.vpn_explanation_message)
                                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @SuppressLint("Range")
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Prefs.putBoolean(getActivity(), "vpnExplanation", true);
                                            // The preference is saved before the re-click so the
                                            // second pass skips this dialog and proceeds to
                                            // connect.
                                            connectButton.callOnClick();
                                            BgnAnalytics.newEventForKey(getActivity(), "Home_VPN_explanation_popup_GotIt_click").send();
                                        }
                                    })
                                    .setCloseListener(new DialogInterface.OnClickListener() {
                                        @SuppressLint("Range")
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BgnAnalytics.newEventForKey(getActivity(), "Home_VPN_explanation_popup_close_click").send();
                                        }
                                    })
                                    .showCloseButton()
                                    .setCancelableOnTouch(false)
                                    .show();
                            BgnAnalytics.newEventForKey(getActivity(), "Home_VPN_explanation_popup_view").send();
                            BgnAnalytics.newEventForKey(v.getContext(), "BoostTab_Connect_Clicked").send();
                            // Nothing connects here; the dialog's positive button re-enters
                            // onClick.
                            return;
                        }
                        BgnAnalytics.newEventForKey(v.getContext(), "BoostTab_Connect_Clicked").send();
                        int launchCount = Prefs.getInt(context, "launchCount", 0);
                        boolean isRateCompleted = Prefs.getBoolean(context, "isRateCompleted", false);
                        if (launchCount >= 1 && !isRateCompleted) {
                            showRateDialog(getActivity(), this::onRateDialogDismissed);
                        } else {
                            startVpnConnection();
                        }
                    }
                }
            });
        }
    }


    /**
     * Starts a connect attempt when VPNService reports a network. It bumps launchCount, which the
     * rate-dialog rule reads, checks whether Tab2 is scanning, and broadcasts the searching query
     * whose reply decides whether startDnsScan runs.
     */
    private void startVpnConnection() {
        if (VPNService.isNetworkConnected(getActivity())) {

            int launchCount = Prefs.getInt(context, "launchCount", 0);
            Prefs.putInt(context, "launchCount", launchCount + 1);
            // detects whether or not detailed scan page is running
            boolean isScan = false;
            if (getBaseActivity() != null) {
                // A missing Tab2 counts as not scanning.
                Tab2 page = AppUtils.firstInstance(getBaseActivity().getSupportFragmentManager().getFragments(), Tab2.class);
                isScan = page != null && page.isScanning();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("detailed_scan_page_is_searching"));

            if (connectButton != null) {
                connectButton.setEnabled(true);
            }
            // With the privacy preference allowing ads and no scan running, the tutorial sequence
            // plays at once and the footer banner is hidden.
            if (PrivacyPrefs.shouldShowPrivacyDialog() && !isScan) {

                tutorialSequence.refresh();
                tutorialSequence.playNow();

                MainActivity mainActivity = getMainActivity();

                if (mainActivity != null) mainActivity.updateFooterBannerVisibility(false);
            }
        } else
            Toasts.show(getActivity(), R.string.no_internet_access);
    }

    /**
     * Explains the overlay permission; the positive button opens the system overlay settings
     * through requestOverlayPermission, which calls callback only when a grant is reported.
     */
    private void showOverlayPermissionDialog(AppUtils.Consumer<Boolean> callback) {
        AlertDialogs.newFragmentBuilder(this)
                .setTitle(R.string.auto_optimize)
                .setMessage(R.string.auto_optimize_explanation_overlay_permission)
                .setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestOverlayPermission(requireActivity(), callback);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BgnAnalytics.newEventForKey(getActivity(), "Auto_opt_overlay_popup_cancel_click").send();
                    }
                })
                .setCancelableOnTouch(false)
                .show();
        BgnAnalytics.newEventForKey(getActivity(), "Auto_opt_overlay_popup_show").send();
    }

    /**
     * Hides the first three text rows and icons and drops their animations. textHidden makes
     * TextFadeOutListener stop the chain instead of advancing, and isTextAnimating is cleared at
     * once, before any pending listener runs. AdLoadCallback calls this after a dismissal.
     */
    final void resetTextViews() {

        textHidden = true;
        isTextAnimating = false;
        if (isAdded()) {
            textInfoFirst.setVisibility(View.INVISIBLE);
            textInfoSecond.setVisibility(View.INVISIBLE);
            textInfoThird.setVisibility(View.INVISIBLE);

            textIconFirst.setVisibility(View.INVISIBLE);
            textIconSecond.setVisibility(View.INVISIBLE);
            textIconThird.setVisibility(View.INVISIBLE);

            //Clear animations to return to idle
            textInfoFirst.setAnimation(null);
            textInfoSecond.setAnimation(null);
            textInfoThird.setAnimation(null);

            textIconFirst.setAnimation(null);
            textIconSecond.setAnimation(null);
            textIconThird.setAnimation(null);
        }

    }


    private void startSpinnerFadeIn() {
        if (isAdded()) {
            if (spinnerIcon.getVisibility() == View.VISIBLE) {
                spinnerIcon.startAnimation(fadeInAnim);
            } else {
                // Start the fade-in once the icon becomes visible
                fadeInPending = true;
            }
        }
    }


    /**
     * Entry from the not-searching reply. While animating it only locks and closes the drawer, and
     * a running service just refreshes the layout. Otherwise it starts a PingTask over the DNS
     * array plus a LoadDnsListTask waiting on it, then either plays the tutorial or hides the
     * button, DNS panel and cards.
     */
    private void startDnsScan() {

        if (!isAnimating) {
            if (isVpnRunning()) {
                resetDisplay();
            } else if (isNetworkAvailable()) {
                pingTask = new PingTask(context, context.getResources().getStringArray(R.array.dns_list), false);
                // pingTask must be assigned before LoadDnsListTask starts, because that task calls
                // pingTask.get().
                pingTask.execute("1");
                new LoadDnsListTask().execute();

                if (PrivacyPrefs.shouldShowPrivacyDialog()) {

                    tutorialSequence.refresh();
                    tutorialSequence.playNow();

                    MainActivity mainActivity = getMainActivity();
                    if (mainActivity != null) mainActivity.updateFooterBannerVisibility(false);
                } else {

                    connectButton.setVisibility(View.GONE);
                    ViewHelper.setInvisible(dnsPanel);
                    ViewHelper.setGone(draneRoCard);
                    ViewHelper.setGone(seamlessCard);

                    if (mainActivity != null) mainActivity.hideFooterBanner();
                    new Throwable();
                }
            } else if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                //If user pressed VPN button and there is a network issue, displays a message
                //stating that VPN couldn't start because of no internet access
                Toasts.show(getActivity(), R.string.no_internet_access);
            }
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_switch_clickable_false"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_close"));
        }


    }


    /**
     * Waits in the background for pingTask's list. onPreExecute shows the connecting animation,
     * and onPostExecute passes the list to onDnsListLoaded; the list is null on any failure,
     * including cancellation.
     */
    private class LoadDnsListTask extends AsyncTask<Boolean, List<PingItem>, List<PingItem>> {
        @Override
        protected List<PingItem> doInBackground(Boolean... rebuild) {
            try {
                pingItems = new ArrayList<PingItem>();
                // The result is also kept in the field so refreshDnsList and pickBestDns read the
                // same list.
                pingItems = pingTask.get();
                return pingItems;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PingItem> result) {
            super.onPostExecute(result);

            onDnsListLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showScanConnecting();
        }
    }


    /**
     * The scan path uses the "connecting" label; startConnectFlow passes true for "optimizing".
     */
    private void showScanConnecting() {

        showConnecting(false);

    }

    /**
     * End of the connecting animation: stops the text chain, clears isAnimating and arms the
     * completion row for the next connected layout, then connects with the list.
     */
    private void onDnsListLoaded(List<PingItem> pingItems) {
        resetTextViews();
        stopAnimFromService = false;
        isAnimating = false;


        if (isAdded()) {
            connectButton.setClickable(true);

            connectWithDns(pingItems);


        }

    }

    /**
     * Enters the connecting state: sets isAnimating, labels row 1, plays the panel animations and
     * text row 1, and makes the button unclickable. The drawer switch is locked only when no
     * service runs, and connectWithDns unlocks it.
     */
    private void showConnecting(boolean seamless) {
        if (!isAdded())
            return;

        isAnimating = true;

        if (seamless)
            textInfoFirst.setText(R.string.optimizing);
        else
            textInfoFirst.setText(R.string.connecting);

        showConnectingAnimation(true);
        animateTextInfo(1);
        textHidden = false;
        if (isAdded())
            connectButton.setClickable(false);
        if (!isVpnRunning()) {

            // If VPN service is not running, disables navigation drawer switch
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_switch_clickable_false"));
        }
    }

    /**
     * Returns the entry whose latency parses to the smallest value, skipping entries equal to either
     * ping error string. The first valid entry must parse above 0 to seed the minimum; later ones
     * replace it only when strictly smaller. For values "err", "40", "25" index 2 is picked. With
     * no valid entry, index 0 is returned unchecked.
     */
    private PingItem pickBestDns(List<PingItem> pingItems) {

        int bestIndex = 0;
        float min = 0;
        boolean isFirst = true;
        // loop through dns manufacturers which errors are eliminated, finds min value of ping,
        // returns that dns manufacturer to connect
        for (int j = 0; j < pingItems.size(); j++) {
            // The error check reads the field while values are parsed from the parameter; both
            // callers pass the field's own list, so they agree.
            if (!this.pingItems.get(j).getLatency().equals(context.getString(R.string.ping_error)) && !this.pingItems.get(j).getLatency().equals(context.getString(R.string.no_answer))) {
                if (isFirst) {
                    // A first valid entry of 0 or less does not seed the minimum, so the next
                    // valid entry seeds instead; e.g. "0", "30", "20" seeds at index 1 and then
                    // picks index 2.
                    if (Float.parseFloat(pingItems.get(j).getLatency()) > 0) {

                        min = Float.parseFloat(pingItems.get(j).getLatency());
                        bestIndex = j;
                        isFirst = false;
                    }

                } else {

                    if (Float.parseFloat(pingItems.get(j).getLatency()) < min) {


                        min = Float.parseFloat(pingItems.get(j).getLatency());
                        bestIndex = j;
                    }
                }

            }
        }
        return pingItems.get(bestIndex);


    }

    /**
     * Animating layout: the status cluster is hidden, the boost panels are shown and animated, and
     * the cards and footer banner are hidden. The three panel animations started here are the ones
     * isAnimatingState checks.
     */
    private void showConnectingAnimation(boolean animate) {
        if (!isAdded())
            return;

        setIconsVisibility(View.INVISIBLE);
        setLowerPanelsVisibility(View.VISIBLE);
        // noAdConsent was set in onResume as the inverse of this same call, so the DNS panel is
        // hidden here only if that answer changed since the last resume.
        if (!noAdConsent && !PrivacyPrefs.shouldShowPrivacyDialog()) {
            ViewHelper.setInvisible(dnsPanel);
            new Throwable();
        }
        ViewHelper.setGone(draneRoCard);
        ViewHelper.setGone(seamlessCard);
        if (mainActivity != null)
            mainActivity.hideFooterBanner();

        // The spinner is stopped and held at 45 degrees until resetConnectView or resetUi restarts
        // it.
        spinnerView.clearAnimation();
        spinnerView.setRotation(45);

        lowerIconRight.startAnimation(rotateAnim);

        boostPanelOne.startAnimation(slideAnim);
        boostPanelTwo.startAnimation(slideBackAnim);


    }

    /**
     * Fades in one text row with its icon. The text's listener continues the chain: rows 1 to 3
     * fade out and advance, and rows 4 and up end it. Any index other than 1 to 4 uses the fifth
     * row, e.g. updateConnectionUi passes 5.
     */
    final void animateTextInfo(int current) {

        if (!isAdded())
            return;


        isTextAnimating = true;
        this.textInfoIndex = current;

        TextView txtView = null;
        ImageView imgView = null;
        if (current == 1) {
            txtView = textInfoFirst;
            imgView = textIconFirst;
        } else if (current == 2) {
            txtView = textInfoSecond;
            imgView = textIconSecond;
        } else if (current == 3) {
            txtView = textInfoThird;
            imgView = textIconThird;
        } else if (current == 4) {
            txtView = textInfoFourth;
            imgView = textIconFourth;
        } else {
            txtView = textInfoFifth;
            imgView = textIconFifth;
        }

        Animation textFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in_fast);
        Animation iconFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in_slow);
        // The icon fades in after 4 s and fades out 1 s after that ends; the 5 s fade-out is
        // handed to the text listener. fillAfter keeps the faded frame.
        iconFadeInAnim.setStartOffset(4000);
        Animation iconFadeAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out_fade_fast);
        iconFadeAnim.setStartOffset(5000);
        iconFadeAnim.setFillAfter(true);
        Animation iconFadeAnim2 = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out_fade_fast);
        iconFadeAnim2.setStartOffset(1000);
        iconFadeAnim2.setFillAfter(true);

        // Only rows 1 to 3 animate an icon here; row 4's icon is animated in showConnectedInfo.
        if (current < 4) {
            final ImageView iconView = imgView;
            imgView.startAnimation(iconFadeInAnim);
            iconFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    iconView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isAdded()) {
                        iconView.startAnimation(iconFadeAnim2);
                        iconView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }

        final TextView textView = txtView;
        txtView.startAnimation(textFadeInAnim);
        txtView.setVisibility(View.VISIBLE);
        // The listener keeps the index so the chain knows whether to advance.
        textFadeInAnim.setAnimationListener(new TextAnimationListener(this, current, textView, iconFadeAnim));

    }


    /**
     * Maps a promoted package to its analytics label; any other package gives an empty label.
     */
    private String getAnalyticsLabelForPackage(String packageName) {

        switch (packageName) {
            case "com.syvano.hypervpn":
                return "NO_Home_findbestdns_to_HV";

            case "com.valsalor.dnschanger":
                return "NO_Home_findbestdns_to_DC";
        }

        return "";
    }

    /**
     * Normally it only sets the disconnect button, shown unless the panel animations still run.
     * After a fresh scan (stopAnimFromService false) it re-arms the flag, shows row 4 with its
     * icon fade-in, and then starts the fade-out that ends in resetConnectView.
     */
    private void showConnectedInfo() {
        if (!isAdded())
            return;

        if (stopAnimFromService) {
            if (!isAnimatingState())
                connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(getString(R.string.disconnect));
        } else {
            stopAnimFromService = true;
            textInfoFourth.setVisibility(View.VISIBLE);
            resetTextViews();
            Animation iconFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in_slow);
            Animation iconFadeAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out_fade_fast);
            iconFadeAnim.setStartOffset(4500);
            iconFadeAnim.setFillAfter(true);
            textIconFourth.startAnimation(iconFadeInAnim);
            // The wait equals the fade-in duration so the fade-out starts when it ends; its own
            // 4500 ms offset then delays the visible fade.
            getBaseActivity().postToUiDelayed(() -> startTextFade(iconFadeAnim), iconFadeInAnim.getDuration());
        }
    }

    /**
     * Analytics key for the promotion button; empty for unknown packages.
     */
    private String getFastestButtonEvent(String packageName) {

        switch (packageName) {
            case "com.syvano.hypervpn":
                return "Home_Connect_Fastest_Vpn_Button_click";

            case "com.valsalor.dnschanger":
                return "Home_Connect_Fastest_Dns_Button_click";

        }

        return "";
    }

    /**
     * Leaves the animating layout: restores the status cluster and spinner and stops panel
     * animations. With a running service it also shows the disconnect button and hides the DNS
     * panel. If the tutorial sequence cannot reverse, the activity's page mode and footer banner
     * are updated instead.
     */
    private void resetConnectView() {
        setIconsVisibility(View.VISIBLE);
        setLowerPanelsVisibility(View.INVISIBLE);


        spinnerView.startAnimation(spinAnim);
        spinnerView.setAnimation(spinAnim);


        lowerIconRight.clearAnimation();
        boostPanelOne.clearAnimation();
        boostPanelTwo.clearAnimation();


        if (isVpnRunning()) {

            titleText.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(getString(R.string.disconnect));
            ViewHelper.setInvisible(dnsPanel);
            new Throwable();

            boolean draneRo = Prefs.getBoolean("draneRo", false);
            if (!draneRo)
                ViewHelper.show(draneRoCard);

            else {
                boolean seamlessOpt = Prefs.getBoolean(requireContext(), "seamlessOptimization", false);
            }

            if (mainActivity != null)
                mainActivity.showFooterBanner();
        }

        textInfoFourth.clearAnimation();
        textInfoFourth.setVisibility(View.INVISIBLE);

        if (!tutorialSequence.tryReverse()) {

            MainActivity mainActivity = getMainActivity();

            if (mainActivity != null) {

                mainActivity.switchPageMode(isVpnRunning());

                mainActivity.updateFooterBannerVisibility(false);


            }
        }
        isChangingDns = false;


    }

    /**
     * Assumes a MainActivity host; a detached fragment gives null.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Guarded by receiversRegistered, which registerReceivers sets, so each registration is undone
     * once.
     */
    private void unregisterReceivers() {
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(activeStateReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notActiveStateReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(navigationReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(animatingQueryReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(searchingReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notSearchingReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * Plays the same fade-out on row 4's icon and text, then restores the layout after its offset
     * plus duration, e.g. 4500 ms plus the resource's duration.
     */
    private void startTextFade(Animation iconFadeAnim2) {
        textIconFourth.startAnimation(iconFadeAnim2);
        textInfoFourth.startAnimation(iconFadeAnim2);
        if (isAdded()) {
            getBaseActivity().postToUiDelayed(this::resetConnectView, (iconFadeAnim2.getStartOffset() + iconFadeAnim2.getDuration()));
        }
    }

    /**
     * Reruns the post-scan path with the current list; startConnectFlow schedules it after putting
     * a single item in the list.
     */
    private void refreshDnsList() {
        onDnsListLoaded(pingItems);
    }

    /**
     * The package is inferred from the button label set in updateInstalledAppLabels. The premium
     * label, or any failure, gives an empty string, which the click handler treats as a premium
     * request.
     */
    private String getSelectedPackage() {
        if (getView() == null) return "";
        try {
            String button = ((TextView) getView().findViewById(R.id.seeBestDnsButton)).getText()
                    .toString();
            if (button.equals(getString(R.string.label_connect_fastest_vpn)))
                return "com.syvano.hypervpn";

            if (button.equals(getString(R.string.label_connect_fastest_dns)))
                return "com.valsalor.dnschanger";
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Central update for the not-connected side. With calledFromReceiver, a network, ads allowed
     * and no interstitial ready, it restarts the connecting animation on row 5 and an ad request
     * that waits for the interstitial. Otherwise it draws the idle layout, clears isAnimating and,
     * for calledFromService, switches the page to disconnected mode. The final block applies the
     * animating or idle panel visibility.
     */
    private void updateConnectionUi(boolean calledFromService, boolean calledFromReceiver) {
        if (isAdded()) {
            boolean adReady = false;
            titleText.setVisibility(View.INVISIBLE);

            // An ad counts as ready only when it can be shown and AdManager is initialized.
            if (AdManager.canShowInterstitial(getActivity(), AppContext.getInterstitialId()) && AdManager.isInitialized())
                adReady = true;
            if (calledFromReceiver && isNetworkAvailable() && PrivacyPrefs.shouldShowPrivacyDialog() && !adReady) {
                isAnimating = true;

                showConnectingAnimation(true);
                animateTextInfo(5);

                // Waiting requests end in resetState once the interstitial wait finishes.
                requestAd(AppContext.getInterstitialId(), AppContext.getBannerId(), true, true);
                tutorialSequence.refresh();
                tutorialSequence.playNow();
                MainActivity activity = getMainActivity();
                if (activity != null) activity.updateFooterBannerVisibility(false);
            } else {
                // While textHidden is set, the button's visibility is left unchanged.
                if (!textHidden)
                    connectButton.setVisibility(View.VISIBLE);


                connectButton.setText(getString(R.string.connect));


                ViewHelper.show(dnsPanel);

                boolean draneRo = Prefs.getBoolean("draneRo", false);
                if (!draneRo)
                    ViewHelper.show(draneRoCard);

                else {
                    boolean seamlessOpt = Prefs.getBoolean(requireContext(), "seamlessOptimization", false);
                }
                if (this.mainActivity != null)
                    this.mainActivity.showFooterBanner();

                activeFlag.set(false);

                tutorialSequence.resetViews();
                if (!textHidden || adReady) {
                    ViewHelper.show(dnsPanel);
                    tutorialSequence.resetViews();
                    activeFlag.set(false);
                }

                new Throwable();

                updateStatusText();
                isAnimating = false;


                spinnerIcon.clearAnimation();

                textInfoFifth.clearAnimation();

                textInfoFifth.setVisibility(View.INVISIBLE);
                // Only disconnects reported by the service switch the page mode back.
                if (calledFromService) {

                    MainActivity mainActivity = getMainActivity();
                    if (mainActivity != null) {
                        mainActivity.switchPageMode(false);
                        mainActivity.updateFooterBannerVisibility(false);
                    }
                }
            }
            // Still true here only after the first branch, since the idle branch cleared it.
            if (isAnimating) {
                setLowerPanelsVisibility(View.VISIBLE);
                setIconsVisibility(View.INVISIBLE);
                connectedStatusIcon.setVisibility(View.INVISIBLE);
                connectButton.setVisibility(View.INVISIBLE);

                ViewHelper.setGone(draneRoCard);

                if (mainActivity != null) mainActivity.hideFooterBanner();
                // The restore path (calledFromService false) keeps the DNS panel shown; the
                // service path leaves it to the tutorial sequence.
                if (!calledFromService) {
                    ViewHelper.show(dnsPanel);
                    new Throwable();
                }


                tutorialSequence.playNow();
                isChangingDns = false;
            } else {
                connectedStatusIcon.setVisibility(View.VISIBLE);
                MainActivity mainActivity = getMainActivity();
                if (mainActivity != null)
                    mainActivity.updateFooterBannerVisibility(!RevenueCatPurchaseManager.INSTANCE.isActive());
                if (this.mainActivity != null)
                    this.mainActivity.showFooterBanner();

                boolean draneRo = Prefs.getBoolean("draneRo", false);
                if (!draneRo)
                    ViewHelper.show(draneRoCard);
            }

        }

    }

    private void setupOptimizeButton() {

        optimizeButton.setOnClickListener(this::onOptimizeClicked);
    }

    /**
     * onResume redraws the layout only when neither the panels nor the text chain are animating.
     */
    private boolean isIdle() {
        return !isAnimating && !isTextAnimating;
    }

    /**
     * A package counts as installed when it has a launch intent.
     */
    private boolean isPackageInstalled(PackageManager mgr, String packageName) {
        if (mgr == null)
            return false;

        Intent intent = mgr.getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    /**
     * Checks only that an active network exists, not that it reaches the internet.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    private boolean isVpnRunning() {
        return context != null && isVpnServiceRunning(context);
    }

    /**
     * When ReceiverHelper reports the stop-service flag, the cached preference is returned
     * unchanged. Otherwise the running-service list is searched for VPNService; a match takes its
     * result from ReceiverHelper.checkFlag, and no match gives false.
     */
    public static boolean isVpnServiceRunning(Context context) {
        boolean isRunning;
        if (ReceiverHelper.isFlagSet(context, "stopServiceReceiver"))
            return Prefs.getBoolean(context, "vpnServiceStatus", false);
        else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String className = VPNService.class.getName();
            isRunning = false;
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
            if (list != null) {
                for (ActivityManager.RunningServiceInfo info : list) {
                    if (className.equals(info.service.getClassName())) {
                        isRunning = ReceiverHelper.checkFlag(context, "stop_service", "notification_service_unlocke_notification");
                        break;
                    }
                }
            }
        }
        // Only the lookup path writes the cache, so the flagged path returns the last looked-up
        // result.
        Prefs.putBoolean(context, "vpnServiceStatus", isRunning);
        return isRunning;
    }

    /**
     * Turns on the draneRo feature through DraneRoHelper, logs it and hides its card. Only a
     * granted overlay permission restarts MainActivity with CLEAR_TOP and a marker extra; with
     * false the page stays.
     */
    private void onDraneRoEnabled(Boolean granted) {
        BgnAnalytics.newEventForKey(requireActivity(), "DraneRo_EnableButton_Click").send();
        DraneRoHelper.setDraneRo(requireActivity(), true);
        BgnAnalytics.newEventForKey(requireContext(), "auto_optimize_open").addParam("from", "card_in_home_screen").send();
        ViewHelper.setGone(draneRoCard);
        boolean draneRo = Prefs.getBoolean("draneRo", false);
        boolean seamlessOpt = false;
        if (draneRo)
            seamlessOpt = Prefs.getBoolean("seamlessOptimization", false);

        if (granted) {


            Intent intent = new Intent(requireContext(), MainActivity.class);
            intent.putExtra("from", "after_settings_page");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }
    }

    private void onOptimizeClicked(View v) {
        AppUtils.Consumer<Boolean> onGranted = this::onDraneRoEnabled;

        // Overlay permission is asked only on Android 10 and later; otherwise, or when already
        // held, the feature is enabled directly with false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.canDrawOverlays(getActivity())) {
            showOverlayPermissionDialog(onGranted);
        } else {
            onGranted.run(false);
        }

    }

    /**
     * Cancels the ping only while it runs; pending or finished tasks are left alone.
     */
    private static void cancelDnsTask(PingTask pingTask) {
        if (pingTask.getStatus() == AsyncTask.Status.RUNNING) {
            pingTask.cancel(true);
        }
    }


    private void showAd(final String adId) {
        AdManager.showAppOpen(getBaseActivity(), adId);
        showWhenReady = false;
    }

    private void setCardVisibility(boolean visible) {
        if (getView() != null) {
            View card = getView().findViewById(R.id.connectedCard);
            if (visible)
                ViewHelper.show(card);
            else
                ViewHelper.setGone(card);
        }

    }

    /**
     * Applies the connected-card visibility now if the view exists, or else on the next view
     * creation through a one-shot callback.
     */
    public void runWhenViewReady(boolean vpnConnected) {
        Runnable runnable = () -> setCardVisibility(vpnConnected);

        // If view is ready, just run
        if (isAdded() && getView() != null) {
            runnable.run();
            return;
        }

        addLifecycleCallbacks(new LifecycleCallbacks<BaseFragment>() {
            @Override
            public void onViewCreated(BaseFragment fragment) {
                LifecycleCallbacks.super.onStart(fragment);
                runnable.run();
                fragment.removeLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Restores the idle status cluster and stops panel animations; resetDisplay then sets the
     * connect label and rebuilds the idle layout from the service state.
     */
    public void resetUi() {
        if (isAdded()) {
            setIconsVisibility(View.VISIBLE);
            setLowerPanelsVisibility(View.INVISIBLE);
            connectedStatusIcon.setVisibility(View.INVISIBLE);
            spinnerView.startAnimation(spinAnim);
            lowerIconRight.clearAnimation();
            boostPanelOne.clearAnimation();
            boostPanelTwo.clearAnimation();
            titleText.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(getString(R.string.disconnect));


            boolean draneRo = Prefs.getBoolean("draneRo", false);
            if (!draneRo)
                ViewHelper.show(draneRoCard);

            else {
                boolean seamlessOpt = Prefs.getBoolean(requireContext(), "seamlessOptimization", false);
            }
            if (this.mainActivity != null)
                this.mainActivity.showFooterBanner();


            textInfoFourth.clearAnimation();
            textInfoFourth.setVisibility(View.INVISIBLE);
            resetDisplay();
        }
    }

    /**
     * Connects to one given DNS entry: like startDnsScan but with no ping. It shows the
     * "optimizing" animation, makes the item the only list entry and runs the post-scan path
     * later.
     */
    public void startConnectFlow(PingItem item) {

        if (!isAnimating) {
            if (isVpnRunning())
                resetDisplay();
            else {
                if (isNetworkAvailable()) {
                    showConnecting(true);

                    if (PrivacyPrefs.shouldShowPrivacyDialog()) {

                        tutorialSequence.refresh();
                        tutorialSequence.playNow();

                        MainActivity mainActivity = getMainActivity();

                        if (mainActivity != null)
                            mainActivity.updateFooterBannerVisibility(false);
                    } else {

                        connectButton.setVisibility(View.GONE);
                        ViewHelper.setInvisible(dnsPanel);
                        new Throwable();
                    }

                    pingItems = AppUtils.listOf(item);
                    // The 1.5 s delay gives the connecting animation time to run before
                    // connectWithDns.
                    new Handler(Looper.getMainLooper()).postDelayed(this::refreshDnsList, 1500);
                } else if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    //If user pressed VPN button and there is a network issue, displays a message
                    //stating that VPN couldn't start because of no internet access
                    Toasts.show(getActivity(), R.string.no_internet_access);
                }
            }
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_switch_clickable_false"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("navigation_drawer_close"));
        }
    }

    /**
     * Calls updateConnectionUi without receiver semantics, so its ad-restart branch never runs
     * from here.
     */
    public void resetDisplay() {
        updateConnectionUi(false, false);
    }

    /**
     * True only while all three panel animations from showConnectingAnimation are between start
     * and end; false before they are loaded.
     */
    public boolean isAnimatingState() {
        return rotateAnim != null && rotateAnim.hasStarted() && !rotateAnim.hasEnded() &&
                slideBackAnim != null && slideBackAnim.hasStarted() && !slideBackAnim.hasEnded() &&
                slideAnim != null && slideAnim.hasStarted() && !slideAnim.hasEnded();
    }

    @Override
    public void onForwardEnd() {

    }

    @Override
    public void onForwardStart() {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.enablePaging();

            // switchPageMode reports whether the mode changed; only then is the footer banner
            // hidden.
            if (!navigatingBack &&
                    activity.switchPageMode(isVpnRunning())) {

                activity.updateFooterBannerVisibility(false);
            }
        }

        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }

        navigatingBack = false;
    }

    @Override
    public void onReverseStart() {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).disablePaging();
    }

    /**
     * Once a reverse has finished, a pending not-active event no longer matters.
     */
    @Override
    public void onReverseEnd() {
        activeFlag.set(false);
    }

    /**
     * The next ad show skips the default 2 s delay.
     */
    public void resetAdCounter() {
        adDelayMillis.set(0);
    }

    /**
     * Lets AdLoadCallback show an ad even when the panels are not animating.
     */
    public void markAdPending() {
        returnFromAd = true;
    }

    /**
     * On return from settings: reverses the tutorial sequence and stops the next onForwardStart
     * from switching the page mode.
     */
    public void markReturnFromSettings() {
        navigatingBack = true;
        if (tutorialSequence != null) {
            tutorialSequence.tryReverse();
        }
        isChangingDns = false;
    }

    /**
     * Sets up listeners and animations, then picks the starting layout. A fresh start with a
     * running service and no pending reconnect shows the connected layout. Otherwise, if
     * MainActivity reports the optimizer busy, updateConnectionUi runs with the reconnect flag as
     * calledFromReceiver. The startup-ad skip is cleared at the end.
     */
    public void restoreScreen(Bundle savedInstanceState) {
        setupConnectButton();
        setupFaqClick();
        startIconAnimations();
        onPostViewInit();
        updateStatusText();
        boolean handledReset = VPNService.consumeReconnectPending();
        if (savedInstanceState == null && isVpnRunning() && !handledReset && getActivity() != null) {
            showConnectedState();
        } else if (!getMainActivity().isOptimizerIdle()) {
            updateConnectionUi(false, handledReset);
        }
        MainActivity.skipStartupAd = false;
    }

    /**
     * Without ad consent the premium area is hidden. Otherwise package checks run in the
     * background and the label is set on the main thread: it promotes the first of the two
     * packages that is missing, else it takes the premium branch, which hides the button for an
     * active subscription.
     */
    public void updateInstalledAppLabels() {
        if (!PrivacyPrefs.shouldShowPrivacyDialog()) {
            ViewHelper.setGone(premiumView);
        } else {
            try {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Context activity = getActivity();
                            if (activity == null)
                                return;

                            PackageManager manager = activity.getPackageManager();
                            if (manager == null)
                                return;

                            final boolean isHypervpnInstalled = isPackageInstalled(manager, "com.syvano.hypervpn");
                            final boolean isDnsChangerInstalled = isPackageInstalled(manager, "com.valsalor.dnschanger");

                            Runnable show = () -> updateLabels(isHypervpnInstalled, isDnsChangerInstalled);
                            AppUtils.runOnMain(show);
                        } catch (Throwable ignored) {
                        }
                    }

                    private void updateLabels(boolean isHypervpnInstalled, boolean isDnsChangerInstalled) {
                        // The fragment may have lost its view before the background check posts
                        // back.
                        if (getView() == null) return;

                        TextView btnChoose = (TextView) getView().findViewById(R.id.seeBestDnsButton);

                        if (!isAdded()
                                || btnChoose == null)
                            return;

                        if (!isHypervpnInstalled) {
                            btnChoose.setText(R.string.label_connect_fastest_vpn);
                            ViewHelper.show(getView().findViewById(R.id.labelInstallVpn));
                            ViewHelper.show(btnChoose);
                        } else if (!isDnsChangerInstalled) {
                            btnChoose.setText(R.string.label_connect_fastest_dns);
                            ViewHelper.show(getView().findViewById(R.id.labelInstallVpn));
                            ViewHelper.show(btnChoose);
                        } else {
                            RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
                            if (purchaseManager.isActive()) {
                                ViewHelper.setGone(btnChoose);
                            } else {
                                if (purchaseManager.getPurchaseState() == SubscriptionState.ACCOUNT_HOLD || purchaseManager.getPurchaseState() == SubscriptionState.PAUSED) {
                                    ViewHelper.setGone(btnChoose);
                                } else {
                                    btnChoose.setText(R.string.go_premium);
                                }
                                ViewHelper.show(btnChoose);
                                ViewHelper.setGone(getView().findViewById(R.id.labelInstallVpn));
                            }
                        }
                        ViewHelper.show(premiumView);

                    }
                });
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * Restore runs here because restoreScreen reads MainActivity state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreScreen(savedInstanceState);
    }

    /**
     * Every result is forwarded to MainActivity first. For request 1234, the VPN consent code also
     * used directly by connectWithDns, RESULT_OK starts VPNService, as a foreground service from
     * Android 8 on; any other result resets the page. The connected event is logged before the
     * result is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).handleActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234) {
            if (getActivity() != null) {
                BgnAnalytics.newEventForKey(getActivity(), "BoostTab_Connected").send();
            }
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //use a foreground service
                    context.startForegroundService(new Intent(context, VPNService.class));
                } else
                    //use a background service
                    context.startService(new Intent(context, VPNService.class));
            } else if (isAdded())
                resetUi();
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //this is the context of the entire parent activity
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_children_tab1, container, false);
    }

    /**
     * Undoes what view setup and ad requests attached: the config listener, a running ping, the
     * broadcast receivers and the ad listener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getBaseActivity() != null)
            getBaseActivity().getApplicationAs(NetOptimizer.class).removeListener(netOptimizerListener);
        AppUtils.ifNotNull(pingTask, (task -> cancelDnsTask(task)));
        unregisterReceivers();
        AdManager.setAdListener(null, null);
    }

    /**
     * Refreshes consent and labels and registers the ad callback. When idle and the tutorial has
     * not reversed, it redraws the connected or idle layout from the service state.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean draneRo = Prefs.getBoolean("draneRo", false);
        if (!draneRo)
            trackDraneRoCard();
        boolean seamlessOpt = false;
        if (draneRo)
            seamlessOpt = Prefs.getBoolean("seamlessOptimization", false);


        // Recomputed on each resume so consent changes take effect.
        noAdConsent = !PrivacyPrefs.shouldShowPrivacyDialog();

        updateInstalledAppLabels();

        if (getMainActivity() != null) getMainActivity().addAdCallback(vpnStateListener);

        if (isIdle() && tutorialSequence != null && !tutorialSequence.hasReversed()) {
            if (isVpnRunning()) {
                showConnectedState();
            } else {
                resetDisplay();
            }
        }

    }

    /**
     * onViewStateRestored reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("isAnimating", isAnimating);
        outState.putBoolean("isTextAnimating", isTextAnimating);
        outState.putInt("numberOfTextInfo", textInfoIndex);
        outState.putBoolean("stopAnimFromService", stopAnimFromService);
        outState.putBoolean("isChangingDns", isChangingDns);
        super.onSaveInstanceState(outState);
    }


    /**
     * Views are bound and receivers registered before anything can broadcast to them. The draneRo
     * card is hidden once draneRo is set; the seamless card is hidden when draneRo is off or
     * seamlessOptimization is on.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        registerReceivers();
        boolean draneRo = Prefs.getBoolean(requireActivity(), "draneRo", false);
        if (draneRo) {
            ViewHelper.setGone(draneRoCard);
        } else {
            ViewHelper.show(draneRoCard);
            ViewHelper.setGone(seamlessCard);

        }
        boolean seamlessOpt = Prefs.getBoolean(requireActivity(), "seamlessOptimization", false);
        if (seamlessOpt) {
            ViewHelper.setGone(seamlessCard);

        }
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        setupOptimizeButton();
    }

    /**
     * Registers the six page receivers once; the flag pairs this with unregisterReceivers.
     */
    private void registerReceivers() {
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(activeStateReceiver, new IntentFilter("net_booster_page_active_state"));
            LocalBroadcastManager.getInstance(context).registerReceiver(notActiveStateReceiver, new IntentFilter("net_booster_page_not_active_state"));
            LocalBroadcastManager.getInstance(context).registerReceiver(navigationReceiver, new IntentFilter("navigation_drawer_switch_controler"));
            LocalBroadcastManager.getInstance(context).registerReceiver(animatingQueryReceiver, new IntentFilter("net_booster_page_is_animating"));
            LocalBroadcastManager.getInstance(context).registerReceiver(searchingReceiver, new IntentFilter("net_booster_if_detailed_scan_searching"));
            LocalBroadcastManager.getInstance(context).registerReceiver(notSearchingReceiver, new IntentFilter("net_booster_if_detailed_scan_not_searching"));
            receiversRegistered = true;
        }
    }

    /**
     * Restored values replace the field defaults. A running animation re-enters the animating
     * layout and resumes the text chain at the saved row, or shows row 4 if the chain had ended.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            isAnimating = savedInstanceState.getBoolean("isAnimating");
            isTextAnimating = savedInstanceState.getBoolean("isTextAnimating");
            textInfoIndex = savedInstanceState.getInt("numberOfTextInfo");
            stopAnimFromService = savedInstanceState.getBoolean("stopAnimFromService");
            isChangingDns = savedInstanceState.getBoolean("isChangingDns");
        }
        if (isAnimating) {
            showConnectingAnimation(false);
            if (isTextAnimating) {
                animateTextInfo(textInfoIndex);
            } else
                textInfoFourth.setVisibility(View.VISIBLE);
        }


        // Idle restore lays out the connected or disconnected views from the live service state.
        if (!isAnimating && isAdded()) {

            connectButton.setVisibility(View.VISIBLE);

            if (isVpnRunning()) {
                if (!noAdConsent) ViewHelper.setInvisible(premiumView);
                ViewHelper.setInvisible(dnsPanel);
                new Throwable();
                titleText.setVisibility(View.VISIBLE);

                connectButton.setText(getString(R.string.disconnect));


                boolean draneRo = Prefs.getBoolean("draneRo", false);
                if (!draneRo)
                    ViewHelper.show(draneRoCard);

                else {
                    boolean seamlessOpt = Prefs.getBoolean(requireContext(), "seamlessOptimization", false);
                }
                if (this.mainActivity != null)
                    this.mainActivity.showFooterBanner();
                if (!noAdConsent) ViewHelper.show(premiumView);

            } else {

                connectButton.setText(getString(R.string.connect));


                if (!noAdConsent) ViewHelper.show(premiumView);
                ViewHelper.show(dnsPanel);
                boolean draneRo = Prefs.getBoolean("draneRo", false);
                if (!draneRo)
                    ViewHelper.show(draneRoCard);

                if (this.mainActivity != null)
                    this.mainActivity.showFooterBanner();
                else {
                    boolean seamlessOpt = Prefs.getBoolean(requireContext(), "seamlessOptimization", false);
                }
                new Throwable();
                titleText.setVisibility(View.INVISIBLE);

            }

        }


    }


    /**
     * Looks up every view and builds the tutorial sequence; a null view returns false. The
     * sequence needs MainActivity's containers, so under another host tutorialSequence stays null.
     */
    public boolean bindViews(@Nullable View v) {
        if (v != null) {

            topPanel = v.findViewById(R.id.mainPanelLayout);
            cardPanel = v.findViewById(R.id.cardPanel);
            tipPanel = v.findViewById(R.id.connectToDnsLayout);
            bottomBar = v.findViewById(R.id.buttonLayout);


            dnsPanel = v.findViewById(R.id.seeBestDnsLayout);

            rootView = v;
            boostPanelOne = v.findViewById(R.id.net_booster_top_panel);
            boostPanelTwo = v.findViewById(R.id.net_booster_middle_panel);
            boostPanelThree = v.findViewById(R.id.net_booster_bottom_panel);

            lowerIconRight = v.findViewById(R.id.net_booster_icon_two);
            lowerIconLeft = v.findViewById(R.id.net_booster_icon_one);

            textInfoFirst = v.findViewById(R.id.net_booster_text_one);
            textInfoSecond = v.findViewById(R.id.net_booster_text_two);

            textInfoThird = v.findViewById(R.id.net_booster_text_three);

            textInfoFourth = v.findViewById(R.id.net_booster_tex_four);
            textInfoFifth = v.findViewById(R.id.net_booster_text_five);

            textIconFirst = v.findViewById(R.id.animation_icon_one);
            textIconSecond = v.findViewById(R.id.animation_icon_two);
            textIconThird = v.findViewById(R.id.animation_icon_three);

            textIconFourth = v.findViewById(R.id.animation_icon_four);
            textIconFifth = v.findViewById(R.id.animation_icon_five);


            titleText = v.findViewById(R.id.title_text);

            connectButton = v.findViewById(R.id.connect_net_booster);
            faqButton = v.findViewById(R.id.btnNetBoosterFaq);
            premiumView = v.findViewById(R.id.seeBestDnsButtonLayout);
            connectedStatusIcon = v.findViewById(R.id.animation_icon_push_button);
            spinnerIcon = v.findViewById(R.id.net_booster_icon_three);
            spinnerView = v.findViewById(R.id.net_booster_icon_six);
            statusIconRingOuter = v.findViewById(R.id.net_booster_outer_icon_five);
            statusIconRingInner = v.findViewById(R.id.animation_icon_connected);
            connectionStatusText = v.findViewById(R.id.connection_status_text);

            optimizeButton = v.findViewById(R.id.btnOptimize);
            draneRoCard = v.findViewById(R.id.card);
            seamlessCard = v.findViewById(R.id.seamlessOptimization);
            extraButton = v.findViewById(R.id.btnSeamlessOptOpenSettings);
            viewsBound = true;
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();

                // Four elements move into the connected container; only the DNS panel has a
                // reverse guard, isReverseAllowed.
                tutorialSequence = FragmentAnimationManager.builder(this)
                        .add(new AnimationData(v.findViewById(R.id.net_booster_main_panel),
                                mainActivity.getConnectedContainer(),
                                AnimationType.MOVE_BOTTOM))

                        .add(new AnimationData(dnsPanel,
                                mainActivity.getConnectedContainer(),
                                AnimationType.MOVE_RIGHT,
                                null,
                                () -> isReverseAllowed()))

                        .add(new AnimationData(mainActivity.getTabLayoutView(),
                                mainActivity.getConnectedContainer(),
                                AnimationType.MOVE_TOP))
                        .add(new AnimationData(mainActivity.getFooterView(),
                                mainActivity.getConnectedContainer(),
                                AnimationType.MOVE_TOP))
                        .build();
                tutorialSequence.setCallbacks(this);
            }
            // Opens the promotion link for the package named by the label, or the premium screen
            // when the label matches neither package.
            v.findViewById(R.id.seeBestDnsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    String packageName = getSelectedPackage();

                    if (!TextUtils.isEmpty(packageName)) {
                        BgnAnalytics.newEventForKey(v1.getContext(), getFastestButtonEvent(packageName))
                                .logAction(getAnalyticsLabelForPackage(packageName));

                        openPackageLink(packageName);
                    } else if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).openRemoveAdsPremium();
                    }
                }
            });

            return true;
        }
        return false;
    }


    /**
     * Only the two promoted packages have links; any other package does nothing.
     */
    private void openPackageLink(String packageName) {

        if (getActivity() == null)
            return;
        String link = null;
        switch (packageName) {
            case "com.syvano.hypervpn":
                link = "https://promo-a.example/no_connect_fastest_vpn_button";
                break;

            case "com.valsalor.dnschanger":
                link = "https://promo-b.example/no_connect_fastest_dns_button";
                break;
        }
        if (!TextUtils.isEmpty(link)) {
            CrossPromotionLauncher.setProgressColor(Color.YELLOW);
            CrossPromotionLauncher.resolveLink(getBaseActivity(), link, null);
        }

    }

    private void onPostViewInit() {

    }

    /**
     * Shows the rating dialog and sets skipStartupAd so no startup ad covers it. The caller's
     * listener runs on dismissal only when no positive rating was recorded, e.g. after "maybe
     * later", back or an outside touch; RatingPrompt writes the rating into the AtomicReference.
     */
    public static void showRateDialog(final Activity activity, DialogInterface.OnDismissListener listener) {
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof MainActivity)
            MainActivity.skipStartupAd = true;

        // The holders are atomic so the anonymous listeners can update them.
        AtomicReference<Float> rating = new AtomicReference<>(0f);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final BgnAnalytics.EventBuilder rateEvent =
                BgnAnalytics.newEventForKey(activity, "BoostTab_RateUs_Dialog")
                        .addParam("rate", -1);
        final AtomicBoolean backPressed = new AtomicBoolean(false);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.rateme_layout, null));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel resets the rate parameter and logs whether back or an outside touch
                // closed the dialog.
                rateEvent.addParam("rate", -1);
                if (backPressed.get())
                    BgnAnalytics.newEventForKey(activity, "BoostTab_rate_us_back_press").send();
                else
                    BgnAnalytics.newEventForKey(activity, "BoostTab_rate_us_outside_touch").send();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface currentDialog) {
                rateEvent.send();
                if (rating.get() <= 0)
                    listener.onDismiss(currentDialog);
                // Clearing the listener keeps the event and callback to a single dismissal.
                dialog.setOnDismissListener(null);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Remembers any back key seen before cancel; returning false lets the dialog
                // handle the key itself.
                backPressed.set(backPressed.get() || keyCode == KeyEvent.KEYCODE_BACK);

                return false;
            }
        });
        dialog.show();
        // The dialog's views exist only after show(), so the lookups follow it.
        TextView maybeLater = (TextView) dialog.findViewById(R.id.maybelaterbutton);
        if (maybeLater != null) {
            maybeLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateEvent.addParam("maybe_later_clicked", true);
                    dialog.dismiss();
                    BgnAnalytics.newEventForKey(activity, "BoostTab_rate_us_maybe_later_click").send();
                }
            });
        }
        RatingBar userRate = dialog.findViewById(R.id.popup_rateus_rating);
        RatingPrompt.bindRatingBar(userRate, activity, dialog, rateEvent, rating, null);
        BgnAnalytics.newEventForKey(activity, "Rate_us_view").send();
    }

    /**
     * Full reset after an ad or a finished wait. It reverses the tutorial or updates the activity
     * directly, clears every animation flag, rebuilds the idle layout through resetUi and
     * updateConnectionUi, and hides row 5.
     */
    final void resetState() {
        if (!tutorialSequence.tryReverse()) {
            MainActivity mainActivity = getMainActivity();

            if (mainActivity != null) {
                mainActivity.switchPageMode(isVpnRunning());
                mainActivity.updateFooterBannerVisibility(false);
            }
        }
        isChangingDns = false;
        isAnimating = false;
        isTextAnimating = false;
        textHidden = false;

        resetUi();
        titleText.setVisibility(View.INVISIBLE);
        updateConnectionUi(false, false);
        textInfoFifth.setVisibility(View.INVISIBLE);
        textIconFifth.setVisibility(View.INVISIBLE);
    }

    /**
     * requestAd checks the same privacy condition again.
     */
    private void requestAdIfNeeded(String interstitialId, String bannerId, boolean showWhenReady) {
        if (PrivacyPrefs.shouldShowPrivacyDialog()) {
            requestAd(interstitialId, bannerId, showWhenReady, false);
        }
    }

    /**
     * Registers an AdLoadCallback for the id, removed when the fragment is destroyed, and picks a
     * path by interstitial availability. The listener and destroy hook are registered again on the
     * available path, so that path holds two.
     */
    private void requestAd(final String interstitialId, final String bannerId, boolean showWhenReady, final boolean waitForInterstitial) {

        Log.w("Tab1", "requestAd called, availability: " + AdManager.canShowInterstitial(getActivity(), interstitialId), new Throwable());
        if (!isAdded()) return;
        if (getActivity() == null) return;
        if (!PrivacyPrefs.shouldShowPrivacyDialog())
            return;
        this.showWhenReady = showWhenReady;


        AdLoadCallback callback = new AdLoadCallback(Tab1.this, waitForInterstitial, interstitialId);

        AdManager.pauseAd(interstitialId);
        AdManager.setAdListener(interstitialId, callback);
        Tab1.this.addLifecycleCallbacks(new LifecycleAdapter<BaseFragment>() {
            @Override
            public void onDestroy(BaseFragment baseFragment) {
                AdManager.removeListener(callback);
            }
        });

        if (getActivity() == null) return;

        // Not showable or last failed: an enabled ad is only cleared; otherwise the ids are
        // stored, showInterstitial is called and the banner is shown in test mode or preloaded.
        if (!AdManager.canShowInterstitial(getActivity(), interstitialId) || MainActivity.interstitialFailed) {
            if (AdManager.isAdEnabled(interstitialId)) {
                AdManager.clearAd(interstitialId);
                return;
            }
            Tab1.this.interstitialId = interstitialId;
            Tab1.this.bannerId = bannerId;
            MainActivity.interstitialFailed = false;

            AdManager.showInterstitial(getActivity(), interstitialId);
            // The next show of this ad comes without delay.
            adDelayMillis.set(0);

            if (!TextUtils.isEmpty(bannerId)) {
                if (getBaseActivity().getApplicationAs(NetOptimizer.class).isTestModeEnabled()) {
                    AdManager.showBanner(getActivity(), bannerId, AdSize.MEDIUM_RECTANGLE, 0, false, null);
                } else
                    AdManager.preloadAd(getActivity(), bannerId, null);
            }

            adShowing = false;
            Log.w("Tab1", "Ad requested successfully.");
            // Only waiting requests poll; the others clear the stored return-connected preference.
            if (waitForInterstitial)
                waitForInterstitial();
            else if (getActivity() != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("com.example.netoptimizer.RETURN_CONNECTED_ACTIVE", false)
                        .apply();
            }

            return;
        }

        if (!TextUtils.isEmpty(bannerId)) {
            if (getBaseActivity().getApplicationAs(NetOptimizer.class).isTestModeEnabled()) {
                AdManager.showBanner(getActivity(), bannerId, AdSize.MEDIUM_RECTANGLE, 0, false, null);
            } else
                AdManager.preloadAd(getActivity(), bannerId, null);
        }

        AdManager.pauseAd(interstitialId);
        AdManager.setAdListener(interstitialId, callback);
        Tab1.this.addLifecycleCallbacks(new LifecycleAdapter<BaseFragment>() {
            @Override
            public void onDestroy(BaseFragment baseFragment) {
                AdManager.removeListener(callback);
            }
        });

        final boolean available = AdManager.canShowInterstitial(getActivity(), interstitialId);
        if (available && showWhenReady) {
            // The delay is consumed and reset to 2000, as in AdLoadCallback.onReady.
            new Handler().postDelayed(() -> showAd(interstitialId), adDelayMillis.getAndSet(2000));
        } else if (AdManager.canShowRewarded(getActivity(), interstitialId)) {
            Tab1.this.showWhenReady = true;
            waitForInterstitial();
        } else {
            if (AdManager.isAdEnabled(interstitialId)) {
                AdManager.clearAd(interstitialId);
                return;
            }
            AdManager.showInterstitial(getActivity(), interstitialId);
            Tab1.this.showWhenReady = true;
            waitForInterstitial();
        }

    }

    /**
     * Opens the overlay settings when permission is missing; PermissionChecker reports back, and
     * callback gets TRUE only for a grant that comes with data. If that page cannot open, the app
     * details page opens instead and no callback is registered.
     */
    @TargetApi(29)
    private void requestOverlayPermission(Activity activity, AppUtils.Consumer<Boolean> callback) {
        if (!Settings.canDrawOverlays(activity)) {

            BgnAnalytics.newEventForKey(activity, "Auto_opt_overlay_popup_permit_click").send();
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            try {
                MainActivity.overlaySettingsOpened = true;
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                OverlayStateManager.applyState(activity, OverlayStateManager.OverlayState.AUTO_OPTIMIZE_OVERLAY_POPUP_PENDING);
                PermissionChecker.create(activity, new PermissionChecker.Callback() {
                    @Override
                    public void onResult(boolean granted, @Nullable Intent data) {
                        if (granted && data != null) {
                            callback.run(Boolean.TRUE);
                            MainActivity.startupAdPending = false;
                            ViewHelper.setGone(draneRoCard);
                            ViewHelper.setGone(seamlessCard);

                            Toast.makeText(requireContext(), requireContext().getString(R.string.open_auto_optimize_after_settings_page), Toast.LENGTH_SHORT).show();
                            BgnAnalytics.newEventForKey(requireContext(), "auto_optimize_open").addParam("from", "card_in_home_screen").send();

                        }
                    }
                });

            } catch (ActivityNotFoundException ignored) {
                // Fall back to the app details settings page
                final Intent fallback = new Intent();
                fallback.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                OverlayStateManager.applyState(activity, OverlayStateManager.OverlayState.AUTO_OPTIMIZE_OVERLAY_POPUP_PENDING);
            }
        }
    }

    /**
     * Polls every 200 ms on the main thread, up to 30 reposts (6000 ms). It stops quietly once the
     * interstitial can be shown and the banner is ready; a failed interstitial or the time limit
     * calls resetState. removeCallbacksAndMessages(null) on this new handler drops only its own
     * polls.
     */
    private void waitForInterstitial() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int elapsed = 0;

            private void finish() {
                Tab1.this.resetState();
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void run() {
                if (AdManager.canShowInterstitial(Tab1.this.getActivity(), interstitialId)
                        && AdManager.isAdReady(bannerId)) {
                    Log.w("Tab1", "Interstitial is ready.");
                    handler.removeCallbacksAndMessages(null);
                } else if (AdManager.canShowRewarded(Tab1.this.getActivity(), interstitialId) || AdManager.hasAd(bannerId)) {
                    if (elapsed < 6000) {
                        elapsed += 200;

                        handler.postDelayed(this, 200);
                    } else
                        finish();
                } else if (MainActivity.interstitialFailed) {
                    Log.w("Tab1", "Interstitial failed to load.");
                    finish();
                } else if (elapsed < 6000) {
                    elapsed += 200;
                    // Wait for only 6000 ms max.
                    handler.postDelayed(this, 200);
                } else {
                    Log.w("Tab1", "Interstitial has no state. There is no reason to loop anymore.");
                    finish();
                }
            }
        });
    }

    private void trackDraneRoCard() {
        BgnAnalytics.newEventForKey(requireContext(), "auto_optimize_card_view").addParam("place", "home_screen").send();
    }

    /**
     * showOrFallback reads this flag before showing another ad.
     */
    public void setInterstitialShowing(boolean showing) {
        this.adShowing = showing;
    }

    /**
     * Always marks a DNS change, so the next not-active broadcast is absorbed and reversal is
     * refused.
     */
    public void setAnimatingAndChanging(boolean show) {
        this.isAnimating = show;
        this.isChangingDns = true;

    }

}

/*
 * Listens to one interstitial request from the tab and keeps the tab's ad flags and MainActivity's
 * static ad flags in step with load, show, fail and dismiss events. Every dismissal goes through
 * onDismiss, which acts at most once per instance. It waits out whatever remains of one second
 * since construction, then runs the tab clean-up at once or defers it to the next view creation if
 * the fragment has not started.
 */
package com.valsalor.netoptimizer.fragments.MainFragments;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.valsalor.netoptimizer.NetOptimizer;
import com.valsalor.netoptimizer.activities.MainActivity;

import app.support2.AppUtils;

import ads.AdManager;
import ads.InterstitialAdBase;

class AdLoadCallback extends InterstitialAdBase {
    final Tab1 tab;
    final boolean waitForInterstitial;
    final String adId;
    private final String tag;
    private final long minDelayMillis;
    private long startTimeMillis;
    private boolean dismissScheduled;

    AdLoadCallback(Tab1 tab, boolean waitForInterstitial, String adId) {
        this.tab = tab;
        this.waitForInterstitial = waitForInterstitial;
        this.adId = adId;
        this.tag = "Tab1";
        this.minDelayMillis = 1000;
        this.startTimeMillis = SystemClock.elapsedRealtime();
        this.dismissScheduled = false;
    }

    /**
     * Clears the tab's ad and text state, starts log clean-up and re-adds the tab's config
     * listener so a later config load preloads another ad. shouldReset also returns the tab to its
     * idle layout through resetState.
     */
    private void handleDismiss(boolean shouldReset) {
        tab.adShowing = false;
        Log.w(tag, "onDismiss");
        tab.showWhenReady = false;
        tab.resetTextViews();

        if (tab.getActivity() != null) {
            ((NetOptimizer) tab.getActivity().getApplication()).cleanUpLogsAsync();
            if (tab.isAdded())
                tab.getBaseActivity()
                        .getApplicationAs(NetOptimizer.class)
                        .addListener(tab.netOptimizerListener);
        }

        if (shouldReset)
            tab.resetState();
    }

    private void runWhenFragmentReady(boolean shouldReset) {
        Runnable r = () -> handleDismiss(shouldReset);

        // A fragment that has not started gets the work deferred to its next view creation; a
        // detached fragment gets nothing.
        if (!tab.isFragmentStarted()) {
            if (tab.isAdded())
                tab.addLifecycleCallbacks(new AdLifecycleCallback(this, r));
        } else if (tab.isAdded()) {
            r.run();
        }
    }

    private void showOrFallback(final String id) {

        // Shows only when the tab is returning from an ad or its panels are animating, the ad
        // reports showable and none is showing; otherwise it goes straight to dismissal handling.
        if ((tab.getActivity() != null) && ((tab.returnFromAd || tab.isAnimatingState()) && AdManager.canShowInterstitial(tab.getBaseActivity(), id) && !tab.adShowing)) {
            AdManager.showAppOpen(tab.getBaseActivity(), id);

        } else
            onDismiss();
        tab.showWhenReady = false;
        tab.returnFromAd = false;
    }

    @Override
    public void onDismiss() {
        // The guard keeps dismissal handling to one run even if the dismiss event and the fallback
        // in showOrFallback both fire.
        if (dismissScheduled)
            return;

        dismissScheduled = true;
        // The delay is the rest of the one-second minimum; e.g. a dismiss 300 ms after
        // construction waits 1000 - 300 = 700 ms.
        AppUtils.runOnMainDelayed(minDelayMillis - (SystemClock.elapsedRealtime() - startTimeMillis), () -> runWhenFragmentReady(waitForInterstitial));
    }

    @Override
    public void onFail(String errorMessage) {
        super.onFail(errorMessage);
        Log.w(tag, "onFail: " + errorMessage);
        tab.adShowing = false;
        MainActivity.interstitialFailed = true;
        tab.showWhenReady = false;
    }

    @Override
    public void onReady(String id) {
        Log.w(tag, "onReady");
        MainActivity.interstitialReady = true;
        MainActivity.interstitialFailed = false;

        // All four must hold: the tab asked to show on load, it is attached, the activity is in
        // the foreground and the stored active flag is true.
        if (tab.showWhenReady
                && tab.getActivity() != null
                && tab.getBaseActivity().isInForeground()
                && PreferenceManager.getDefaultSharedPreferences(tab.getActivity()).getBoolean("com.example.netoptimizer.IS_ACTIVE", false)) {
            // getAndSet yields the current delay (0 after an active-state broadcast or
            // resetAdCounter) and restores 2000 for the next show.
            if (waitForInterstitial)
                new Handler().postDelayed(() -> showOrFallback(adId), tab.adDelayMillis.getAndSet(2000));
            else if (!MainActivity.skipStartupAd && (tab.returnFromAd || tab.isAnimatingState())) {
                AdManager.showAppOpen(tab.getBaseActivity(), adId);
            }
            // The startup-skip flag is consumed by this ready event, whichever branch ran.
            MainActivity.skipStartupAd = false;
            tab.showWhenReady = false;
        }
    }

    @Override
    public void onShow() {
        tab.adShowing = true;
        Log.w(tag, "onShow");
        tab.showWhenReady = false;
        MainActivity.startupAdPending = false;
    }
}

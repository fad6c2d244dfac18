/*
 * Wraps the library-level ads.AdManager for one Context. setBanner and setNative store a unit key
 * and container and start loading; refreshBanner and showNativeAd then put the returned views into
 * those containers. showInterstitialIfReady and showRewardIfReady show a full-screen unit and
 * attach a new listener each time. Both listener kinds share one failureCount and one
 * lastShownTime, and they run primaryAction or fallbackAction without null checks, so the matching
 * setter must be called before the first show. canShowAd keeps shows at least 5800 ms apart from
 * the last load callback.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.syvano.ads.applovin.ViewBackgroundUtils;
import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity;

import app.support2.AppUtils;
import app.support2.Pair;

import ads.AdEventListener;
import ads.AdLoadCallback;
import ads.AdSize;
import ads.InterstitialAdBase;

import y4.AppContext;

import purchase.RevenueCatPurchaseManager;

/**
 * Drives banner, native, interstitial and reward ads for one Context. Interstitial and reward
 * paths act only when that Context is a BgnBaseActivity.
 */
public class AdManager {
    private final Context context;

    /**
     * Number of reloads tried after load failures before the listener gives up and runs its
     * action.
     */
    private final int maxRetries = 3;

    private String tag = "AdManager";
    /**
     * Stamped by both listeners' onAdLoaded; starting at 0 lets the first canShowAd check pass.
     */
    private long lastShownTime = 0L;
    /**
     * A single counter shared by interstitial and reward listeners; it is reset to 0 only when the
     * retry limit is reached.
     */
    private int failureCount = 0;
    /**
     * Registered as the default listener and passed to showBanner; a show failure rebuilds the
     * banner through refreshBanner.
     */
    private final AdEventListener bannerListener = new AdEventListener() {
        @Override
        public void onAdFailedToShow(String reason) {
            super.onAdFailedToShow(reason);
            refreshBanner();
        }
    };

    /**
     * showNativeAd registers this when no native view is ready yet; onAdReady re-enters
     * showNativeAd to place the ad.
     */
    private final AdLoadCallback nativeListener = new AdLoadCallback() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdReady(Object nativeAd) {
            showNativeAd();
        }
    };

    /**
     * Run by the reward listener after the ad is hidden, one second after it is dismissed, or once
     * load retries are used up.
     */
    Runnable fallbackAction;
    /**
     * Run by the interstitial listener on load, on hide, or once load retries are used up.
     */
    Runnable primaryAction;

    /**
     * Unit keys passed to ads.AdManager; while null, loadBanner and loadNativeAd do nothing.
     */
    String bannerKey;
    String nativeKey;

    ViewGroup bannerContainer;
    ViewGroup nativeContainer;


    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a fresh listener per call, so every show registers its own instance, and all of them
     * share this manager's fields.
     */
    private InterstitialAdBase createInterstitialListener() {
        return new InterstitialAdBase() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Runs primaryAction, stamps the cooldown clock, then requests the next
                // interstitial so one is queued for later.
                primaryAction.run();
                lastShownTime = System.currentTimeMillis();
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(String reason) {
                super.onAdFailedToLoad(reason);
                // With maxRetries 3, counts 0, 1 and 2 each reload, so three reloads follow the
                // first failure; the fourth failure runs primaryAction and resets the count.
                if (failureCount < maxRetries) {
                    loadInterstitialAd();
                    failureCount++;
                } else {
                    primaryAction.run();
                    failureCount = 0;
                }
            }

            @Override
            public void onAdHidden(String adId) {
                super.onAdHidden(adId);
                primaryAction.run();
            }

            @Override
            public void onAdFailedToShow(String reason) {
                super.onAdFailedToShow(reason);
                // Casts context to Activity and BgnBaseActivity, so here it must be a BgnBaseActivity.
                if (ads.AdManager.canShowInterstitial((Activity) context, AppContext.getInterstitialId())) {
                    MidaFenActivity.interstitialShown = true;
                    ads.AdManager.showAppOpen((BgnBaseActivity) context,
                            AppContext.getInterstitialId());
                }
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                // Clears the MainActivity startup flag once the full-screen ad is dismissed.
                MainActivity.startupAdPending = false;
            }
        };
    }

    /**
     * Mirrors the interstitial listener but uses the reward unit id and fallbackAction.
     */
    private InterstitialAdBase createRewardListener() {
        return new InterstitialAdBase() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                lastShownTime = System.currentTimeMillis();
                loadRewardAd();
            }

            @Override
            public void onAdFailedToLoad(String reason) {
                super.onAdFailedToLoad(reason);
                if (failureCount < maxRetries) {
                    loadRewardAd();
                    failureCount++;
                } else {
                    fallbackAction.run();
                    failureCount = 0;
                }
            }

            @Override
            public void onAdHidden(String adId) {
                super.onAdHidden(adId);
                // Queues the next reward ad before running fallbackAction.
                loadRewardAd();
                fallbackAction.run();
            }

            @Override
            public void onAdFailedToShow(String reason) {
                super.onAdFailedToShow(reason);
                if (ads.AdManager.canShowInterstitial((Activity) context, AppContext.getRewardAdId())) {
                    ads.AdManager.showAppOpen((BgnBaseActivity) context,
                            AppContext.getRewardAdId());
                }
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                MainActivity.startupAdPending = false;
                // Hands fallbackAction to AppUtils.runOnMainDelayed with 1000 instead of running
                // it at once.
                AppUtils.runOnMainDelayed(1000, new Runnable() {
                    @Override
                    public void run() {
                        fallbackAction.run();
                    }
                });
            }
        };
    }

    private void loadRewardAd() {
        // Does nothing unless context is a BgnBaseActivity.
        if (context instanceof BgnBaseActivity) {
            ads.AdManager.showInterstitial((BgnBaseActivity) context,
                    AppContext.getRewardAdId());
        }
    }

    public void setFallbackAction(Runnable action) {
        fallbackAction = action;
    }

    public void setPrimaryAction(Runnable action) {
        primaryAction = action;
    }

    /**
     * Sets bannerListener as the default listener in ads.AdManager.
     */
    public void attachBannerListener() {
        ads.AdManager.setDefaultListener(bannerListener);
    }

    public void showInterstitialAd() {
        ads.AdManager.removeListener(createInterstitialListener());
    }

    public void showNativeAd() {

        if (nativeKey == null && nativeContainer == null) {
            if (RevenueCatPurchaseManager.INSTANCE.isActive()) {
                return;
            }
        }
        View v = null;
        if (nativeContainer.getChildCount() < 0) {
            nativeContainer.removeAllViews();

        }
        // loadNativeAds yields a Pair holder; its second element is cast to ViewGroup, or null
        // when nothing is available.
        v = ((ViewGroup) ads.AdManager.loadNativeAds(context, nativeKey)
                .map(Pair::getSecond)
                .orElse(null));
        if (v != null) {
            // The container is made visible and given the view, then another native ad is
            // preloaded for the next call.
            nativeContainer.setVisibility(View.VISIBLE);
            nativeContainer.addView(v);

            loadNativeAd();
        } else {
            // No view yet: register nativeListener so its onAdReady calls back here, then start a
            // preload.
            ads.AdManager.setLoadCallback(nativeKey, nativeListener);
            loadNativeAd();
        }
    }

    /**
     * Stores the key and container and loads right away; a null key makes loadBanner a no-op.
     */
    public void setBanner(String type, ViewGroup container) {
        this.bannerKey = type;
        this.bannerContainer = container;
        loadBanner();
    }

    public void setNative(String type, ViewGroup container) {
        this.nativeKey = type;
        this.nativeContainer = container;
        // Preloading waits until both a key and a container are present.
        if (nativeKey != null && nativeContainer != null)
            loadNativeAd();
    }

    public void loadBanner() {
        if (bannerKey != null) {
            // Requests an AdSize.NORMAL banner with bannerListener attached; refreshBanner also
            // falls back to this call.
            ads.AdManager.showBanner(context,
                    bannerKey,
                    AdSize.NORMAL,
                    0,
                    false,
                    bannerListener);
        }
    }

    /**
     * The interstitial listener calls this after a load and on retries to request the next unit.
     */
    public void loadInterstitialAd() {
        if (context instanceof BgnBaseActivity) {
            ads.AdManager.showInterstitial((BgnBaseActivity) context,
                    AppContext.getInterstitialId());
        }
    }

    public void loadNativeAd() {
        if (nativeKey != null) {
            // Preloads the native unit with a null third argument.
            ads.AdManager.preloadAd(context,
                    nativeKey, null);
        }
    }

    public boolean canShowAd() {
        // Example: lastShownTime 10000 and now 15000 give 5000 < 5800, so false; from 15800 on it
        // is true.
        return System.currentTimeMillis() - lastShownTime >= 5800;
    }

    public void showInterstitialIfReady() {
        new Throwable();
        if (context instanceof BgnBaseActivity) {
            // Ready and past the cooldown: show it, set the MidaFenActivity flag and attach a new
            // listener; ready but within the cooldown: do nothing; not ready: request a load.
            if (ads.AdManager.canShowInterstitial((Activity) context, AppContext.getInterstitialId())) {
                if (canShowAd()) {
                    ads.AdManager.showAppOpen((BgnBaseActivity) context,
                            AppContext.getInterstitialId());
                    MidaFenActivity.interstitialShown = true;
                    ads.AdManager.setAdListener(AppContext.getInterstitialId(), createInterstitialListener());
                }
            } else {
                loadInterstitialAd();
            }
        }
    }

    public void showRewardIfReady() {
        new Throwable();
        if (context instanceof BgnBaseActivity) {
            if (ads.AdManager.canShowInterstitial((Activity) context, AppContext.getRewardAdId())) {
                // Same gating as showInterstitialIfReady with the reward unit id, but without
                // setting the MidaFenActivity flag.
                if (canShowAd()) {
                    ads.AdManager.showAppOpen((BgnBaseActivity) context,
                            AppContext.getRewardAdId());
                    ads.AdManager.setAdListener(AppContext.getRewardAdId(), createRewardListener());
                }
            } else {
                loadRewardAd();
            }
        }
    }

    public void refreshBanner() {
        // Returns early only when both key and container are unset.
        if (bannerKey == null && bannerContainer == null)
            return;
        ViewGroup v;
        if (!RevenueCatPurchaseManager.INSTANCE.isActive()) {
            // Without an active RevenueCat entitlement, builds an adaptive banner, gives it a
            // background color and replaces whatever the container held.
            v = ads.AdManager.createBanner(AdSize.ADAPTIVE, bannerKey, true);
            if (v != null && bannerContainer != null) {
                ViewBackgroundUtils.applyBackground(v, Color.parseColor("#313438"));
                bannerContainer.removeAllViews();
                bannerContainer.addView(v);
            } else {
                if (v == null && bannerContainer != null) {
                    // No banner view came back and the container is empty, so request a normal
                    // banner through loadBanner.
                    if (bannerContainer.getChildCount() == 0) {
                        loadBanner();
                    }
                }
            }
        } else {
            // With an active entitlement, any banner already shown is removed.
            if (bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }
        }
    }
}

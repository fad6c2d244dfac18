package com.syvano.ads.applovin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdView;
import com.applovin.mediation.MaxInterstitialAd;
import com.applovin.mediation.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

import ads.AdEventListener;
import ads.AdHandler;
import ads.AdLoadCallback;
import ads.AdRequestManager;
import ads.AdSize;
import ads.AdViewFactory;
import ads.AdViewHolder;
import ads.InterstitialAdBase;
import ads.NativeAdBinder;
import app.support2.OptionalValue;
import app.support2.Pair;

/**
 * AdRequestManager on AppLovin MAX. A null unit id means the unit the builder registered for the
 * ad type of the call. Loads wait for the ad handler (SDK initialised), and loads and shows happen
 * only while the handler is ready (consent given, user not premium).
 * As the callers use them: showInterstitial loads a full-screen ad, preloadAppOpen shows it,
 * canShowInterstitial tells it is ready and canShowRewarded that it is still loading; preloadAd
 * loads a native ad, which loadNativeAds and getAdObject hand out once; its load callback hears of it once.
 */
public class ApplovinMaxAdLoader implements AdRequestManager {
    private final Application application;
    private final AdHandler adHandler;
    private final AdViewFactory viewFactory;
    private final Map<String, AdViewFactory> viewFactories;
    private final Map<AdType, String> adUnits;
    private final Map<String, String> metadata;
    private final NativeAdBinder nativeBinder;

    private final Map<String, FullScreenUnit> fullScreenUnits = new HashMap<>();
    private final Map<String, BannerUnit> banners = new HashMap<>();
    private final Map<String, NativeUnit> natives = new HashMap<>();
    private final Map<String, InterstitialAdBase> listeners = new HashMap<>();
    private final Map<String, AdLoadCallback> loadCallbacks = new HashMap<>();
    private final Map<String, String> adConfigs = new HashMap<>();
    private AdEventListener defaultListener;

    /**
     * The SDK key is not read here: AppLovinAdRequestHandler starts the SDK. A null nativeBinder
     * means NativeAdRenderer.
     */
    public ApplovinMaxAdLoader(Application application, String sdkKey, AdHandler adHandler, AdViewFactory viewFactory,
                               Map<String, AdViewFactory> viewFactories, Map<AdType, String> adUnits,
                               Map<String, String> metadata, @Nullable NativeAdBinder nativeBinder) {
        this.application = application;
        this.adHandler = adHandler;
        this.viewFactory = viewFactory;
        this.viewFactories = viewFactories;
        this.adUnits = adUnits;
        this.metadata = metadata;
        this.nativeBinder = nativeBinder != null ? nativeBinder : new NativeAdRenderer();
    }

    private String unit(@Nullable String unitId, AdType type) {
        return unitId != null ? unitId : adUnits.get(type);
    }

    /** Runs once the SDK is initialised, and only if ads may still be shown then. */
    private void whenReady(Runnable action) {
        adHandler.runWhenReady(() -> {
            if (adHandler.isReady()) action.run();
        });
    }

    // Full-screen ads (interstitial, rewarded).

    private FullScreenUnit fullScreen(@Nullable String unitId) {
        String id = unit(unitId, AdType.INTERSTITIAL);
        FullScreenUnit u = fullScreenUnits.get(id);
        if (u == null) {
            u = new FullScreenUnit(id);
            fullScreenUnits.put(id, u);
        }
        return u;
    }

    @Override
    public void showInterstitial(@NonNull Activity activity, @Nullable String unitId) {
        FullScreenUnit u = fullScreen(unitId);
        whenReady(() -> u.load(activity));
    }

    @Override
    public void preloadAppOpen(@NonNull ComponentActivity activity, @Nullable String unitId, boolean showOnLoad) {
        FullScreenUnit u = fullScreen(unitId);
        if (u.isReady() && adHandler.isReady()) {
            u.show();
        } else if (showOnLoad) {
            u.showOnLoad = true;
            whenReady(() -> u.load(activity));
        }
    }

    @Override
    public boolean canShowInterstitial(@NonNull Activity activity, @Nullable String unitId) {
        FullScreenUnit u = fullScreenUnits.get(unit(unitId, AdType.INTERSTITIAL));
        return u != null && u.isReady();
    }

    @Override
    public boolean canShowRewarded(@NonNull Activity activity, @Nullable String unitId) {
        FullScreenUnit u = fullScreenUnits.get(unit(unitId, AdType.INTERSTITIAL));
        return u != null && u.loading;
    }

    @Override
    public void setAdListener(@Nullable String unitId, @Nullable InterstitialAdBase adListener) {
        String id = unit(unitId, AdType.INTERSTITIAL);
        if (adListener == null) listeners.remove(id);
        else listeners.put(id, adListener);
    }

    @Override
    public void removeListener(@NonNull InterstitialAdBase adListener) {
        listeners.values().removeIf(l -> l == adListener);
    }

    private final class FullScreenUnit {
        final String unitId;
        MaxInterstitialAd interstitial;
        MaxRewardedAd rewarded;
        boolean loading;
        boolean showOnLoad;

        FullScreenUnit(String unitId) {
            this.unitId = unitId;
        }

        boolean isReady() {
            return interstitial != null ? interstitial.isReady() : rewarded != null && rewarded.isReady();
        }

        void load(Activity activity) {
            if (loading || isReady()) return;
            loading = true;
            if (unitId != null && unitId.equals(adUnits.get(AdType.REWARDED_VIDEO))) {
                if (rewarded == null) {
                    rewarded = MaxRewardedAd.getInstance(unitId, activity);
                    rewarded.setListener(new RewardedEvents(this).rewardedAdListener);
                }
                rewarded.loadAd();
            } else {
                if (interstitial == null) {
                    interstitial = new MaxInterstitialAd(unitId, activity);
                    interstitial.setListener(new InterstitialEvents(this).adListener);
                }
                interstitial.loadAd();
            }
        }

        void show() {
            showOnLoad = false;
            if (interstitial != null) interstitial.showAd();
            else rewarded.showAd();
        }

        void destroy() {
            if (interstitial != null) interstitial.destroy();
            if (rewarded != null) rewarded.destroy();
            interstitial = null;
            rewarded = null;
            loading = false;
        }

        InterstitialAdBase listener() {
            return listeners.get(unitId);
        }

        void loaded() {
            loading = false;
            InterstitialAdBase l = listener();
            if (l != null) l.onAdLoaded(unitId);
            if (showOnLoad && adHandler.isReady()) show();
        }

        void loadFailed(String error) {
            loading = false;
            showOnLoad = false;
            InterstitialAdBase l = listener();
            if (l != null) l.onAdFailedToLoad(error);
        }

        void shown() {
            InterstitialAdBase l = listener();
            if (l != null) l.onAdShown();
        }

        void hidden() {
            InterstitialAdBase l = listener();
            if (l != null) l.onAdHidden(unitId);
        }

        void showFailed(String error) {
            InterstitialAdBase l = listener();
            if (l != null) l.onAdFailedToShow(error);
        }
    }

    private static final class InterstitialEvents extends AppLovinInterstitialAdBase {
        private final FullScreenUnit unit;

        InterstitialEvents(FullScreenUnit unit) {
            this.unit = unit;
        }

        @Override void onMaxAdLoaded(MaxAd ad) {unit.loaded();}
        @Override public void onAdFailedToLoad(String error) {unit.loadFailed(error);}
        @Override public void onAdShown() {unit.shown();}
        @Override public void onAdDismissed() {unit.hidden();}
        @Override public void onAdFailedToShow(String error) {unit.showFailed(error);}
    }

    private static final class RewardedEvents extends AppLovinRewardedAdBase {
        private final FullScreenUnit unit;

        RewardedEvents(FullScreenUnit unit) {
            this.unit = unit;
        }

        @Override void handleAdLoaded(MaxAd ad) {unit.loaded();}
        @Override public void onAdFailedToLoad(String error) {unit.loadFailed(error);}
        @Override public void onAdShown() {unit.shown();}
        @Override public void onAdDismissed() {unit.hidden();}
        @Override public void onAdFailedToShow(String error) {unit.showFailed(error);}
    }

    // Banners.

    @Override
    public void showBanner(@NonNull Context activity, @Nullable String unitId, @NonNull AdSize size, int refreshTimeSec,
                           boolean loadBackup, @Nullable AdEventListener adDisplayListener) {
        String id = unit(unitId, AdType.BANNER);
        BannerUnit b = banners.get(id);
        if (b == null) {
            b = new BannerUnit(id, new MaxAdView(id, application));
            banners.put(id, b);
        }
        b.listener = adDisplayListener;
        BannerUnit banner = b;
        whenReady(banner::load);
    }

    /**
     * Gives the loaded banner for the unit, sized for size, or null when none has loaded. Without
     * retainExisting the banner is handed over and the next one must be loaded anew.
     */
    @Nullable
    @Override
    public ViewGroup createBanner(@NonNull AdSize size, @Nullable String unitId, boolean retainExisting) {
        String id = unit(unitId, AdType.BANNER);
        BannerUnit b = banners.get(id);
        if (b == null || !b.loaded || !adHandler.isReady()) return null;
        if (!retainExisting) banners.remove(id);
        if (b.view.getParent() instanceof ViewGroup) ((ViewGroup) b.view.getParent()).removeView(b.view);
        b.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBannerHeight(size)));
        return b.view;
    }

    @Override
    public int getBannerHeight(AdSize size) {
        int dp = size == AdSize.MEDIUM_RECTANGLE ? 250 : 50;
        return Math.round(dp * application.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setDefaultListener(@NonNull AdEventListener listener) {
        defaultListener = listener;
    }

    @Override
    public void pauseAd(@Nullable String unitId) {
        BannerUnit b = banners.get(unit(unitId, AdType.BANNER));
        if (b != null) b.view.stopAutoRefresh();
    }

    private interface BannerEvent {
        void on(AdEventListener listener);
    }

    private final class BannerUnit extends AppLovinBannerAdBase {
        final String unitId;
        final MaxAdView view;
        AdEventListener listener;
        boolean loading;
        boolean loaded;

        BannerUnit(String unitId, MaxAdView view) {
            this.unitId = unitId;
            this.view = view;
            view.setListener(adListener);
        }

        void load() {
            if (loading) return;
            loading = true;
            view.loadAd();
        }

        private void each(BannerEvent event) {
            if (listener != null) event.on(listener);
            if (defaultListener != null && defaultListener != listener) event.on(defaultListener);
        }

        @Override
        void onMaxAdLoaded(MaxAd ad) {
            loading = false;
            loaded = true;
            each(l -> l.onAdLoaded(unitId));
        }

        @Override
        public void onAdFailedToLoad(String adError) {
            loading = false;
            each(l -> l.onAdFailedToLoad(adError));
        }

        @Override
        public void onAdLoaded2() {
            each(AdEventListener::onAdLoaded2);
        }

        @Override
        public void onAdClosed() {
            each(AdEventListener::onAdClosed);
        }
    }

    // Native ads.

    private NativeUnit nativeUnit(String id) {
        NativeUnit n = natives.get(id);
        if (n == null) {
            n = new NativeUnit(id);
            natives.put(id, n);
        }
        return n;
    }

    @Override
    public void preloadAd(@NonNull Context activity, @Nullable String unitId, @Nullable AdLoadCallback callback) {
        String id = unit(unitId, AdType.NATIVE);
        if (callback != null) loadCallbacks.put(id, callback);
        NativeUnit n = nativeUnit(id);
        whenReady(n::load);
    }

    @Override
    public void setLoadCallback(@Nullable String adId, @Nullable AdLoadCallback loadCallback) {
        String id = unit(adId, AdType.NATIVE);
        if (loadCallback == null) loadCallbacks.remove(id);
        else loadCallbacks.put(id, loadCallback);
    }

    /** Hands out the loaded native ad of the unit (once), or null. */
    @Override
    public Object getAdObject(@Nullable String unitId) {
        NativeUnit n = natives.get(unit(unitId, AdType.NATIVE));
        if (n == null || n.ad == null || !adHandler.isReady()) return null;
        MaxAd ad = n.ad;
        n.ad = null;
        return ad;
    }

    @Override
    public OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAds(@NonNull Context context, @Nullable String unitId) {
        String id = unit(unitId, AdType.NATIVE);
        Object ad = getAdObject(id);
        if (ad == null) return OptionalValue.empty();
        return loadNativeAdWithBinder(context, ad, id);
    }

    @Override
    public OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAdWithBinder(@NonNull Context context, @NonNull Object nativeAd, @Nullable String unitId) {
        String id = unit(unitId, AdType.NATIVE);
        AdViewFactory factory = viewFactories.containsKey(id) ? viewFactories.get(id) : viewFactory;
        if (factory == null || !adHandler.isReady()) return OptionalValue.empty();
        AdViewHolder holder = factory.createViewHolder(context);
        ViewGroup view = nativeBinder.createNativeView(this, holder, id, nativeAd);
        if (view == null) return OptionalValue.empty();
        nativeUnit(id).shown = view;
        return OptionalValue.of(Pair.of(holder, view));
    }

    @Override
    public void removeAd(@Nullable String adId) {
        NativeUnit n = natives.remove(unit(adId, AdType.NATIVE));
        if (n != null) n.destroy();
    }

    private final class NativeUnit extends AppLovinNativeAdBase {
        final String unitId;
        MaxNativeAdLoader loader;
        boolean loading;
        MaxAd ad;
        ViewGroup shown;

        NativeUnit(String unitId) {
            this.unitId = unitId;
        }

        void load() {
            if (loading || ad != null) return;
            loading = true;
            if (loader == null) {
                loader = new MaxNativeAdLoader(unitId, application);
                loader.setNativeAdListener(adListener);
            }
            loader.loadAd();
        }

        void destroy() {
            if (loader != null) {
                loader.setNativeAdListener(null);
                if (ad != null) loader.destroy(ad);
                loader.destroy();
            }
            if (shown != null && shown.getParent() instanceof ViewGroup) ((ViewGroup) shown.getParent()).removeView(shown);
            loader = null;
            ad = null;
            shown = null;
            loading = false;
        }

        @Override
        public void onNativeAdAvailable(MaxAd ad) {
            loading = false;
            this.ad = ad;
            // Told once: a callback that takes the ad and preloads the next is not called again.
            AdLoadCallback c = loadCallbacks.remove(unitId);
            if (c != null) c.onAdReady(ad);
        }

        @Override
        public void onAdFailedToLoad(String error) {
            loading = false;
            AdLoadCallback c = loadCallbacks.get(unitId);
            if (c != null) c.onAdFailedToLoad(error);
        }

        @Override
        public void onAdLoaded() {
            AdLoadCallback c = loadCallbacks.get(unitId);
            if (c != null) c.onAdLoaded();
        }
    }

    // Any ad type.

    @Override
    public boolean isAdLoading(@Nullable String unitId) {
        FullScreenUnit f = fullScreenUnits.get(unit(unitId, AdType.INTERSTITIAL));
        BannerUnit b = banners.get(unit(unitId, AdType.BANNER));
        NativeUnit n = natives.get(unit(unitId, AdType.NATIVE));
        return (f != null && f.loading) || (b != null && b.loading) || (n != null && n.loading);
    }

    /** A loaded ad waits for the unit: full-screen ready, banner loaded or native not yet handed out. */
    @Override
    public boolean isAdReady(@Nullable String unitId) {
        FullScreenUnit f = fullScreenUnits.get(unit(unitId, AdType.INTERSTITIAL));
        BannerUnit b = banners.get(unit(unitId, AdType.BANNER));
        NativeUnit n = natives.get(unit(unitId, AdType.NATIVE));
        return (f != null && f.isReady()) || (b != null && b.loaded) || (n != null && n.ad != null);
    }

    /** Like isAdReady, and also true while a native ad of the unit is shown in a view. */
    @Override
    public boolean hasAd(@Nullable String unitId) {
        NativeUnit n = natives.get(unit(unitId, AdType.NATIVE));
        return isAdReady(unitId) || (n != null && n.shown != null);
    }

    @Override
    public boolean isInitialized() {
        return AppLovinSdk.getInstance(application).isInitialized();
    }

    @Override
    public void setMetadata(String key, String value) {
        metadata.put(key, value);
    }

    @Override
    public void setAdConfig(@NonNull String unitId, @Nullable String config) {
        adConfigs.put(unitId, config);
    }

    /** Destroys every ad of the unit: full-screen, banner and native. */
    @Override
    public void destroyAd(@Nullable String adId) {
        FullScreenUnit f = fullScreenUnits.remove(unit(adId, AdType.INTERSTITIAL));
        if (f != null) f.destroy();
        clearAd(adId);
    }

    @Override
    public void clearAd(@Nullable String unitId) {
        BannerUnit b = banners.remove(unit(unitId, AdType.BANNER));
        if (b != null) b.view.destroy();
        removeAd(unitId);
    }

    @Override
    public void destroy() {
        for (FullScreenUnit f : fullScreenUnits.values()) f.destroy();
        for (BannerUnit b : banners.values()) b.view.destroy();
        for (NativeUnit n : natives.values()) n.destroy();
        fullScreenUnits.clear();
        banners.clear();
        natives.clear();
        listeners.clear();
        loadCallbacks.clear();
    }

    @Override
    public Application getApplication() {
        return application;
    }
}

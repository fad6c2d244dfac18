/*
 * Loads, caches and hands out banner, native and interstitial ads from the Google Mobile Ads SDK,
 * keyed by ad unit id. Load requests made before initGate allows loading are queued with
 * runWhenInitialized and replayed later, and queries such as isBannerShowing answer false
 * meanwhile. Per-id maps hold the ads, one shared listener per type, caller callback sets, load
 * times and an AdState. BannerListener, NativeListener and InterstitialListener recover their id
 * by finding themselves in these maps and write results back into them. A null value under an id
 * in nativeAds or interstitialAds marks a load in flight, and cached ads are replayed through the
 * same listeners instead of loading again.
 */
package com.syvano.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class AdmobAdLoader implements adapi.AdProvider {
    /**
     * Lifetime of a pendingLoads entry set by scheduleDispatch. Within these 15 s (15,000 ms),
     * recordLoaded does not count the listener's replayed onAdLoaded as a new load; afterwards the
     * timeout runnable clears the entry.
     */
    private static final long LOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15);
    /**
     * Cached native and interstitial ads expire one hour (3,600,000 ms) after their load time; an
     * ad loaded at elapsedRealtime 5,000 is expired from 3,605,000 on.
     */
    private static final long AD_EXPIRY_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Gap required after lastShowTime before another interstitial may be shown; isInCooldown and
     * showInterstitial both compare against it.
     */
    private static final long AD_SHOW_COOLDOWN_MS = TimeUnit.SECONDS.toMillis(6);

    private final Application application;
    private final boolean debugLogging;
    /**
     * canLoadAds decides whether work runs now, runWhenInitialized queues work for later, and
     * createAdRequest builds every AdRequest this class sends.
     */
    private final AdInitializer initGate;
    private final ExecutorService executor = new com.syvano.common.ads.AdExecutorService();
    /**
     * Native video starts muted; nativeAdOptions carries this into every native AdLoader built by
     * buildAndLoadNative.
     */
    private final VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
    private final NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
    private final adapi.NativeAdViewFactory viewFactory;

    /**
     * One listener per id, created on first use by the getXListener methods and never replaced
     * here. Listeners find their id by reverse lookup in these maps, so an instance must not be
     * stored under two ids.
     */
    final Map<String, NativeAdListener> nativeListeners = new HashMap<>(0);
    final Map<String, InterstitialAdListener> interstitialListeners = new HashMap<>(0);
    final Map<String, BannerAdListener> bannerListeners = new HashMap<>(0);
    /**
     * In interstitialAds and nativeAds, a key with a null value means a load is in flight and a
     * non-null value means a ready ad. bannerViews keeps the AdView from creation on, whether or
     * not it has loaded.
     */
    final Map<String, InterstitialAd> interstitialAds = new HashMap<>(0);
    final Map<String, NativeAd> nativeAds = new HashMap<>(0);
    final Map<String, AdView> bannerViews = new HashMap<>(0);
    /**
     * Caller callbacks per id, notified by the listeners. Failure handlers clear the set, as do
     * banner close, native load and interstitial dismissal, so callers re-register after those.
     */
    final Map<String, Set<adapi.NativeAdCallback>> nativeCallbacks = new HashMap<>(0);
    final Map<String, Set<adapi.InterstitialCallback>> interstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<Object>> viewCallbackHolders = new HashMap<>(0);
    private final Map<String, Set<Object>> pendingBannerObjects = new HashMap<>(0);
    private final Map<String, Set<Object>> pendingNativeObjects = new HashMap<>(0);
    final Map<String, Set<adapi.BannerCallback>> bannerCallbacks = new HashMap<>(0);
    /**
     * SystemClock.elapsedRealtime of the last load per id. The interstitial and native maps feed
     * the expiry checks, where a missing entry reads as 0 and never expires.
     */
    final Map<String, Long> interstitialLoadTimes = new HashMap<>(0);
    final Map<String, Long> nativeLoadTimes = new HashMap<>(0);
    final Map<String, Long> bannerLoadTimes = new HashMap<>(0);

    /**
     * Running totals for the analytics log; each recordX method adds one, starting from 0 for an
     * unseen id.
     */
    private final Map<String, Integer> requestCounts = new HashMap<>(0);
    private final Map<String, Integer> loadCounts = new HashMap<>(0);
    private final Map<String, Integer> viewRequestCounts = new HashMap<>(0);
    private final Map<String, Integer> viewCounts = new HashMap<>(0);

    /**
     * Ids whose next onAdLoaded is a replay of a cached ad. The timeout runnable touches these
     * from a background post, hence the synchronized wrappers.
     */
    private final Set<String> pendingLoads = Collections.synchronizedSet(new HashSet<>(0));
    private final Map<String, Runnable> timeoutRunnables = Collections.synchronizedMap(new HashMap<>(0));
    private final Map<String, adapi.AdState> adStates = new HashMap<>(0);
    /**
     * Identity keys of interstitials already shown, so isInterstitialLoaded stops offering them
     * until removeInterstitial drops the key.
     */
    private final Set<String> shownInterstitials = new HashSet<>(0);
    /**
     * Keyed by CommonUtils.identityKey of an AdView, not by ad id. BannerListener and
     * BannerAttachListener set entries, and isBannerShowing reads them.
     */
    final Map<String, Boolean> visibleBanners = new HashMap<>(0);
    /**
     * The BannerAttachListener currently installed on each id's banner view, kept so a later load
     * can remove it before adding a new one.
     */
    final Map<String, View.OnAttachStateChangeListener> attachListeners = new HashMap<>(0);
    /**
     * elapsedRealtime of the last interstitial show, 0 before any. ActivityLifecycleObserver also
     * writes it when the activity resumes after the ad.
     */
    long lastShowTime = 0;

    public AdmobAdLoader(Application application, adapi.AdConfig config, adapi.NativeAdViewFactory viewFactory) {
        this.application = application;
        this.initGate = new AdInitializer(new adapi.AdConfigWrapper(config));
        this.viewFactory = viewFactory;
        this.debugLogging = com.syvano.utils.CommonUtils.isDebuggable(application);
    }

    @Override
    public Application getApplication() {
        return application;
    }

    /**
     * Used by the 2 s show watchdog: reports shown and then closed immediately, on the calling
     * thread.
     */
    private static void completeCallback(adapi.InterstitialCallback callback) {
        callback.onAdShown();
        callback.onAdClosed();
    }

    /**
     * Used when the ad object is null or the user is premium: shown is reported now, closed after
     * a main-thread post.
     */
    private static void notifyCallbackDispatch(adapi.InterstitialCallback callback) {
        callback.onAdShown();
        com.syvano.utils.CommonUtils.postOnMain(() -> callback.onAdClosed());
    }

    /**
     * Used when cooldown, a null activity or a background activity blocks the show, with the same
     * shown-now, closed-posted order.
     */
    private static void notifyAndDispatch(adapi.InterstitialCallback callback) {
        callback.onAdShown();
        com.syvano.utils.CommonUtils.postOnMain(() -> callback.onAdClosed());
    }

    /**
     * Runs the load on the current thread. If that throws, the same runnable is handed to
     * runOnMain, so a second attempt happens on the main thread.
     */
    private static void runOrPostLoad(Runnable loadRunnable, String adId) {
        try {
            loadRunnable.run();
            if (com.syvano.utils.CommonUtils.isDebugMode()) new StringBuilder().append(adId).append(": Load from background successful.");
        } catch (Exception e) {
            if (com.syvano.utils.CommonUtils.isDebugMode()) Log.e("BGNAdLoader", adId + ": Load from background failed. Redirecting to main thread.", e);
            com.syvano.utils.CommonUtils.runOnMain(loadRunnable);
        }
    }

    private static void collectRecyclerViewInto(helpers.ValueHolder<RecyclerView> out, View view) {
        if (view instanceof RecyclerView) {
            out.set((RecyclerView) view);
        }
    }

    /**
     * Passes every view that ViewUtils.visitViews reports from root to collectRecyclerViewInto.
     * The holder keeps the last RecyclerView seen, or null when there is none.
     */
    final RecyclerView findRecyclerView(View root) {
        helpers.ValueHolder<RecyclerView> result = new helpers.ValueHolder<>();
        com.syvano.utils.ViewUtils.visitViews(root, view -> collectRecyclerViewInto(result, view));
        return result.get();
    }

    private void postClearObject(Object rootObject) {
        com.syvano.utils.CommonUtils.postDelayedInBackground(2000L, () -> collectAllTargets(rootObject));
    }

    private void collectLoadTargets(Object rootObject, Context context, Set<Integer> accumulator) {
    }

    private void collectAllTargets(Object rootObject) {
        collectLoadTargets(rootObject, null, new HashSet<>());
    }

    private <T> void dispatchToCallbacks(Map<String, Set<T>> source, String adId, com.syvano.utils.CommonUtils.ItemConsumer<T> callback) {
        com.syvano.utils.CommonUtils.forEachSafe(source.get(adId), callback);
    }

    /**
     * Runs task through runOrPostLoad from runInBackground, going to the main thread only when
     * that attempt throws. The string argument appears only in log messages.
     */
    private void postOnMainThread(String adId, Runnable task) {
        com.syvano.utils.CommonUtils.runInBackground(() -> runOrPostLoad(task, adId));
    }

    private AdView createBannerView(Context context, String adId, com.syvano.common.ads.BannerAdType adType, int width, boolean forScrollableContent) {
        // Rejects MEDIUM_RECTANGLE for scrollable content before any view is created; the message
        // points callers to ADAPTIVE.
        if (adType == com.syvano.common.ads.BannerAdType.MEDIUM_RECTANGLE && forScrollableContent) {
            throw new IllegalArgumentException("BannerAdType.MEDIUM_RECTANGLE cannot be used with forScrollableContent, use BannerAdType.ADAPTIVE instead.");
        }
        // Swaps to the application context so the AdView kept in bannerViews holds no reference to
        // the calling activity; an Application is used as is.
        if (!(context instanceof Application) && context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        AdView adView = new AdView(context);
        // MEDIUM_RECTANGLE and NORMAL map to fixed SDK sizes. Any other type gets an adaptive size
        // for width, converted from pixels to dp: an interscroller size for scrollable content and
        // an anchored size otherwise.
        if (adType == com.syvano.common.ads.BannerAdType.MEDIUM_RECTANGLE) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else if (adType == com.syvano.common.ads.BannerAdType.NORMAL) {
            adView.setAdSize(AdSize.BANNER);
        } else if (forScrollableContent) {
            adView.setAdSize(AdSize.getCurrentOrientationInterscrollerAdSize(context,
                    com.syvano.utils.ViewUtils.pxToDp(context, width)));
        } else {
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context,
                    com.syvano.utils.ViewUtils.pxToDp(context, width)));
        }
        adView.setAdUnitId(adId);
        return adView;
    }

    private BannerAdListener createBannerListener() {
        return new BannerListener(this);
    }

    private InterstitialAdListener createInterstitialListener() {
        return new InterstitialListener(this);
    }

    private NativeAdListener createNativeListener() {
        return new NativeListener(this);
    }

    /**
     * True only when a view is cached for the id, its identity key is marked in visibleBanners
     * (set on attach and on a load in progress), AdState reports loaded, and the id is not paused.
     */
    public boolean isBannerShowing(String adId) {
        if (!initGate.canLoadAds()) {
            return false;
        }
        AdView bannerAd = bannerViews.get(adId);
        String viewHash = com.syvano.utils.CommonUtils.identityKey(bannerAd);
        return bannerAd != null
            && Boolean.TRUE.equals(visibleBanners.get(viewHash))
            && getAdState(adId).isLoaded()
            && !isBannerPaused(adId);
    }

    /**
     * Loading means no view yet, or a view whose SDK load runs while AdState has not completed,
     * and also either a cached view or a loading state. With no view and a state that is not
     * loading, the result is false, which lets requestBanner start a fresh load.
     */
    public boolean isBannerLoading(String adId) {
        if (!initGate.canLoadAds()) return false;
        AdView bannerAd = bannerViews.get(adId);
        boolean containsView = bannerViews.containsKey(adId);
        return (bannerAd == null || (bannerAd.isLoading() && !getAdState(adId).hasLoadCompleted())) && (containsView || getAdState(adId).isLoading()) && !isBannerPaused(adId);
    }

    public boolean isBannerPaused(String adId) {
        return false;
    }

    private void resetHooks() {
        onBeforeLoad();
        onAfterLoad();
        onAfterReset();
    }

    /**
     * Hands the three hooks to executor, in before-load, after-load, after-reset order, instead of
     * running them on the caller's thread.
     */
    public void runResetHooks() {
        executor.execute(() -> resetHooks());
    }

    public void onBeforeLoad() {
    }

    public void onAfterLoad() {
    }

    public void onAfterReset() {
    }

    public adapi.NativeAdBinder createNativeAdBinder() {
        return new AdmobNativeAdBinder();
    }

    /**
     * Called from the executor task just before the show is posted to the main thread.
     */
    public void onBeforeShowInterstitial(Context context) {
    }

    /**
     * Count lookups default to 0 for an unseen id. The recordX methods add one to the result, so
     * the first event for an id counts as 1.
     */
    private Integer getRequestCount(String adId) {
        return com.syvano.utils.CommonUtils.getOrDefault(requestCounts, adId, 0);
    }

    private Integer getLoadCount(String adId) {
        return com.syvano.utils.CommonUtils.getOrDefault(loadCounts, adId, 0);
    }

    private Integer getViewRequestCount(String adId) {
        return com.syvano.utils.CommonUtils.getOrDefault(viewRequestCounts, adId, 0);
    }

    private Integer getViewCount(String adId) {
        return com.syvano.utils.CommonUtils.getOrDefault(viewCounts, adId, 0);
    }

    // Runs when a scheduled dispatch was not followed by a load event in time.
    private Runnable createDispatchRunnable(String adId) {
        // Dropping the pendingLoads entry means recordLoaded counts the next onAdLoaded for this
        // id again.
        return () -> clearPendingLoad(adId);
    }

    /**
     * True while loadNativeAd's null placeholder sits under the id; a ready ad or no entry at all
     * gives false.
     */
    @Override
    public boolean isNativeAdLoading(String adId) {
        if (!initGate.canLoadAds()) return false;
        //noinspection ConstantConditions
        return nativeAds.containsKey(adId) && nativeAds.get(adId) == null;
    }

    @Override
    public NativeAd getNativeAd(String adId) {
        if (!initGate.canLoadAds()) return null;

        // For a premium user, every cached native ad and its load time is dropped, not just this
        // id.
        if (com.syvano.purchases.PurchaseManager.isUserPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");

            nativeAds.clear();
            nativeLoadTimes.clear();
            return null;
        }

        // Handing out an ad removes it and its load time, so each NativeAd is returned at most
        // once and a later loadNative starts a new load.
        if (nativeAds.get(adId) != null) {
            NativeAd nativeAd = nativeAds.get(adId);
            nativeAds.remove(adId);
            nativeLoadTimes.remove(adId);
            Log.i("BGNAdLoader", "Retrieved native ad with ID: " + adId);
            return nativeAd;
        }

        Log.w("BGNAdLoader", "No ads found with the ID queried. Returning a null optional. ID: " + adId);
        return null;
    }

    @Override
    public boolean isNativeAdLoaded(String adId) {
        // Does not consult initGate; an expired ad is evicted here, so the check doubles as
        // cleanup.
        if (isNativeExpired(adId)) {
            nativeAds.remove(adId);
            nativeLoadTimes.remove(adId);
            return false;
        }
        //noinspection ConstantConditions
        return nativeAds.containsKey(adId) && nativeAds.get(adId) != null;
    }

    public boolean isNativeExpired(String adId) {
        long loadTime = com.syvano.utils.CommonUtils.getOrDefault(nativeLoadTimes, adId, 0L);
        return loadTime > 0 && SystemClock.elapsedRealtime() >= loadTime + AD_EXPIRY_MS;
    }

    public boolean isInterstitialExpired(String adId) {
        long loadTime = com.syvano.utils.CommonUtils.getOrDefault(interstitialLoadTimes, adId, 0L);
        return loadTime > 0 && SystemClock.elapsedRealtime() >= loadTime + AD_EXPIRY_MS;
    }

    /**
     * Answers whether a ready, unexpired native ad is cached, via isNativeAdLoaded; loadNativeAd
     * uses it to skip a load that is no longer needed.
     */
    public boolean isNativeLoading(String adId) {
        if (!initGate.canLoadAds()) return false;
        return isNativeAdLoaded(adId);
    }

    /**
     * Height in pixels of the adaptive size the SDK picks for a width given in pixels:
     * interscroller for scrollable content, anchored otherwise, measured against the application
     * context.
     */
    public int getBannerHeight(int width, boolean forScrollableContent) {
        AdSize adSize;
        if (forScrollableContent) {
            adSize = AdSize.getCurrentOrientationInterscrollerAdSize(application,
                    com.syvano.utils.ViewUtils.pxToDp(application, width));
        } else {
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(application,
                    com.syvano.utils.ViewUtils.pxToDp(application, width));
        }
        return adSize.getHeightInPixels(application);
    }

    @Override
    public int getAdHeight(com.syvano.common.ads.BannerAdType adType) {
        // ADAPTIVE measures the anchored size at full screen width; MEDIUM_RECTANGLE is 250 dp and
        // any other type 50 dp, both converted to pixels.
        if (adType == com.syvano.common.ads.BannerAdType.ADAPTIVE) {
            return getBannerHeight(application.getResources().getDisplayMetrics().widthPixels, false);
        }

        if (adType == com.syvano.common.ads.BannerAdType.MEDIUM_RECTANGLE) {
            return com.syvano.utils.ViewUtils.dpToPx(application, 250.0F);
        }

        return com.syvano.utils.ViewUtils.dpToPx(application, 50.0F);
    }

    @Override
    public AdView getOrRequestBanner(Context context, String adId, com.syvano.common.ads.BannerAdType adType, int width, boolean forScrollableContent) {
        // Before initialization the request is queued and null is returned, so callers must ask
        // again or use requestBanner with a callback.
        if (!initGate.canLoadAds()) {
            initGate.runWhenInitialized(() -> getOrRequestBanner(context, adId, adType, width, forScrollableContent));
            return null;
        }

        // A showing banner is returned detached from its old parent, ready to be added to a new
        // one.
        AdView adView = (AdView) getBannerView(adType, adId, true);
        if (adView != null) {
            return detachFromParent(adView);
        }

        // Flags the id as requested by a caller who wants a view. requestBanner clears the flag
        // when it starts a fresh load, so the flag survives only when a load was already in
        // progress or nothing was started.
        getAdState(adId).setRequested(true);
        requestBanner(context, adId, adType, width, forScrollableContent, null);

        // After a fresh request this is the AdView still loading; it is null if none was created,
        // for example with a null context.
        return bannerViews.get(adId);
    }

    @Override
    public void requestBanner(Context context, String adId, com.syvano.common.ads.BannerAdType adType, int width, boolean forScrollableContent, adapi.BannerCallback callback) {
        if (!initGate.canLoadAds()) {
            initGate.runWhenInitialized(() -> requestBanner(context, adId, adType, width, forScrollableContent, callback));
            return;
        }

        // Three cases: neither showing nor loading starts a load, showing replays the load event,
        // and loading only registers the callback. A null context with neither state does nothing,
        // and the callback is not kept.
        boolean isLoaded = isBannerShowing(adId);
        boolean isLoading = isBannerLoading(adId);

        if (context != null && !isLoaded && !isLoading) {
            BannerAdListener listener = getBannerListener(adId);
            AdView bannerView = com.syvano.utils.CommonUtils.getOrPut(bannerViews, adId, () -> createBannerView(context, adId, adType, width, forScrollableContent));

            // A reused AdView may still sit in an old layout, so it is detached before loading.
            detachFromParent(bannerView);

            // True when the SDK is already initialized, in which case loadBanner skips its own log
            // because logLoadStart below already logs the load. Otherwise that call logs the
            // queueing, and loadBanner logs the real start when it runs.
            boolean isFirstBannerRequest = initGate.isInitialized();

            initGate.runWhenInitialized(() -> loadBanner(adId, isFirstBannerRequest, bannerView, listener));

            bannerViews.put(adId, bannerView);

            // Resets the state for the new load. Setting loading to true is what
            // BannerListener.onAdLoaded needs to treat the view as freshly loaded, and the
            // requested flag set by getOrRequestBanner is cleared.
            getAdState(adId).restart().setLoading(true).setRequested(false);

            logLoadStart("banner", adId);

            if (callback != null) {
                getBannerCallbacks(adId).add(callback);
            }
        } else if (isLoaded) {
            if (callback != null) {
                getBannerCallbacks(adId).add(callback);
            }

            AdView bannerView = bannerViews.get(adId);
            if (bannerView != null) {
                // Replays onAdLoaded without a new SDK load. loading=true keeps BannerListener
                // from ignoring the view, reloadPending makes it only call onBannerLoaded again,
                // and scheduleDispatch marks the id pending so recordLoaded does not count it.
                getAdState(adId).setLoading(true).setReloadPending(true);
                scheduleDispatch(adId, false, () -> getBannerListener(adId).onAdLoaded());
            }
        } else if (isLoading) {
            AdView bannerView = bannerViews.get(adId);

            // A loading state without a view means the earlier request never created one. The
            // state is restarted and the request repeated once; the RecursionGuard lock stops a
            // nested call from repeating it again.
            if (bannerView == null) {
                Log.w("BGNAdLoader", "Banner is supposed to be loading, but is not. Requesting again with ID: " + adId);
                getAdState(adId).restart();

                if (helpers.RecursionGuard.isLocked("loadBanner")) return;
                helpers.RecursionGuard.lock("loadBanner", 1);
                requestBanner(context, adId, adType, width, forScrollableContent, callback);
                helpers.RecursionGuard.unlock("loadBanner");
            } else {
                Log.i("BGNAdLoader", "Banner is loading with given ID: " + adId);

                if (callback != null) {
                    getBannerCallbacks(adId).add(callback);
                }
            }
        }
    }

    private void loadBanner(String adId, boolean isInitializing, AdView bannerView, BannerAdListener listener) {
        // Rechecked because this may run later from the initialization queue, by which time a
        // banner may already be showing.
        if (isBannerShowing(adId)) return;

        if (!isInitializing) {
            logLoadStart("banner", adId);
        }

        // The id's shared BannerListener receives the SDK events through its adListener, and the
        // request counter rises with each load call.
        bannerView.setAdListener(listener.adListener);
        bannerView.loadAd(buildAdRequest());

        recordRequest("banner", adId);
    }

    @Override
    public ViewGroup getBannerView(com.syvano.common.ads.BannerAdType adType, String adId, boolean loadedOnly) {
        if (!initGate.canLoadAds()) {
            return null;
        }
        // With loadedOnly, only a showing banner is returned; otherwise only one still loading, so
        // a showing banner with loadedOnly false gives null. Either view is detached from its
        // parent first.
        if (loadedOnly) {
            if (isBannerShowing(adId)) {
                return detachFromParent(bannerViews.get(adId));
            }
            return null;
        }
        if (isBannerLoading(adId)) {
            return detachFromParent(bannerViews.get(adId));
        }
        return null;
    }

    @Override
    public void loadNative(Context context, String adId, adapi.NativeAdCallback callback) {
        if (!initGate.canLoadAds()) {
            initGate.runWhenInitialized(() -> loadNative(context, adId, callback));
            return;
        }

        // Same three cases as requestBanner: start a load, replay a cached ad, or only register
        // the callback while loading. A null context with neither state does nothing.
        boolean isNative = isNativeAdLoaded(adId);
        boolean isLoading = isNativeAdLoading(adId);

        if (context != null && !isNative && !isLoading) {
            NativeAdListener onNativeAdLoadedListener = getNativeListener(adId);

            // As in requestBanner, this flag only decides whether loadNativeAd logs the load start
            // itself.
            boolean isFirstRequest = initGate.isInitialized();

            initGate.runWhenInitialized(() -> loadNativeAd(adId, isFirstRequest, context, onNativeAdLoadedListener));

            getAdState(adId).restart().setLoading(true);

            logLoadStart("native", adId);

            if (callback != null) {
                getNativeCallbacks(adId).add(callback);
            }
        } else {
            if (isNative) {
                if (callback != null) {
                    getNativeCallbacks(adId).add(callback);
                }

                // The cached ad is taken out and fed to NativeListener.onAdLoaded, which stores it
                // again with a fresh load time, so a replay restarts its one-hour expiry.
                // scheduleDispatch keeps the replay out of the load count.
                NativeAd nativeAd = nativeAds.remove(adId);

                if (nativeAd != null) {
                    scheduleDispatch(adId, false, () -> setNativeAd(adId, nativeAd));
                }
            } else if (isLoading) {
                Log.i("BGNAdLoader", "Native ad is loading with given ID: " + adId);

                if (callback != null) {
                    getNativeCallbacks(adId).add(callback);
                }
            }
        }
    }

    private void loadNativeAd(String adId, boolean isInitializing, Context context, NativeAdListener listener) {
        // Skips when a ready ad is already cached. Otherwise the null placeholder marks the load
        // in flight before the AdLoader is built through runOrPostLoad.
        if (isNativeLoading(adId)) return;

        if (!isInitializing) {
            logLoadStart("native", adId);
        }

        nativeAds.put(adId, null);
        postOnMainThread("loadNative", () -> buildAndLoadNative(context, adId, listener));
    }

    /**
     * Registers the id's NativeListener for both the loaded ad and the ad events, then counts the
     * request.
     */
    private void buildAndLoadNative(Context context, String adId, NativeAdListener listener) {
        new AdLoader.Builder(context, adId)
                .forNativeAd(listener.nativeAdLoadedListener)
                .withAdListener(listener.adListener)
                .withNativeAdOptions(nativeAdOptions)
                .build()
                .loadAd(buildAdRequest());
        recordRequest("native", adId);
    }

    /**
     * Ready means an ad object is cached, it has not been shown yet, AdState reports loaded, and
     * it is under an hour old.
     */
    @Override
    public boolean isInterstitialLoaded(Activity activity, String adId) {
        if (!initGate.canLoadAds()) {
            return false;
        }
        InterstitialAd ad = interstitialAds.get(adId);
        return ad != null
            && !shownInterstitials.contains(com.syvano.utils.CommonUtils.identityKey(ad))
            && getAdState(adId).isLoaded()
            && !isInterstitialExpired(adId);
    }

    /**
     * In flight means no ad object yet, with either startInterstitialLoad's null placeholder or a
     * loading state, and no expired load time recorded.
     */
    @Override
    public boolean isInterstitialLoading(Activity activity, String adId) {
        if (!initGate.canLoadAds()) {
            return false;
        }
        InterstitialAd ad = interstitialAds.get(adId);
        boolean containsAd = interstitialAds.containsKey(adId);
        return ad == null && (containsAd || getAdState(adId).isLoading()) && !isInterstitialExpired(adId);
    }

    @Override
    public void addInterstitialCallback(String adId, adapi.InterstitialCallback callback) {
        // A non-null callback is added for the id; a null callback clears that id's set, and null
        // for both arguments clears every set.
        if (callback != null) {
            getInterstitialCallbacks(adId).add(callback);
        } else if (adId != null) {
            getInterstitialCallbacks(adId).clear();
        } else {
            interstitialCallbacks.clear();
        }
    }

    @Override
    public boolean isInCooldown() {
        // With lastShowTime 10,000, this reports true through elapsedRealtime 16,000 inclusive.
        // With lastShowTime 0 (no show yet), it is true only in the first 6 s after boot.
        return lastShowTime + AD_SHOW_COOLDOWN_MS >= SystemClock.elapsedRealtime();
    }

    @Override
    public void loadInterstitial(Activity activity, String adId) {
        if (!initGate.canLoadAds()) {
            initGate.runWhenInitialized(() -> loadInterstitial(activity, adId));
            return;
        }

        // Starts a load only when no ad is ready or in flight. A ready ad is replayed through
        // putInterstitial after 1000 ms, and a load in flight is left alone.
        if (!isInterstitialLoaded(activity, adId) && !isInterstitialLoading(activity, adId)) {
            boolean isFirstRequest = initGate.isInitialized();
            initGate.runWhenInitialized(() -> startInterstitialLoad(activity, adId, isFirstRequest));
            logLoadStart("interstitial", adId);
            getAdState(adId).restart().setLoading(true);
        } else if (isInterstitialLoaded(activity, adId)) {
            Log.i("BGNAdLoader", "Interstitial with ID " + adId + " already loaded, dispatching...");
            InterstitialAd ad = interstitialAds.get(adId);
            if (ad != null) {
                // The replay goes through InterstitialListener.onAdLoaded, which refreshes the
                // load time and calls onAdLoaded on the callbacks; the pending mark keeps
                // recordLoaded from counting it.
                scheduleSuccessDispatch(adId, () -> putInterstitial(adId, ad));
            }
        }
    }

    private void startInterstitialLoad(Activity activity, String adId, boolean isInitializing) {
        // Rechecked because this may run from the initialization queue after another load has
        // finished.
        if (isInterstitialLoaded(activity, adId)) {
            return;
        }

        if (!isInitializing) {
            logLoadStart("interstitial", adId);
        }

        // Any previous ad for the id is dropped, along with its shown mark, before loading. The
        // SDK load uses the application, and the null placeholder then marks the load in flight.
        removeInterstitial(interstitialAds.get(adId));
        InterstitialAd.load(activity.getApplication(), adId, buildAdRequest(), getInterstitialListener(adId).loadCallback);
        interstitialAds.put(adId, null);
        recordRequest("interstitial", adId);
    }

    @Override
    public void showInterstitial(com.syvano.core.CoreActivity activity, String adId, String placement, boolean forceShow) {
        // Without initialization the callbacks are dropped unnotified. If no ready ad exists,
        // nothing is called and the callbacks stay registered.
        if (!initGate.canLoadAds()) {
            getInterstitialCallbacks(adId).clear();
            return;
        }

        if (isInterstitialLoaded(activity, adId)) {
            InterstitialAd ad = interstitialAds.get(adId);
            Set<adapi.InterstitialCallback> callbackSet = getInterstitialCallbacks(adId);
            // For example, lastShowTime 10,000 blocks shows while elapsedRealtime is below 16,000.
            boolean cooldownActive = lastShowTime + AD_SHOW_COOLDOWN_MS > SystemClock.elapsedRealtime();

            if (debugLogging && cooldownActive) {
                Log.w("BGNAdLoader", "Interstitial timeout is active, will not show the ad.");
            }

            if (ad != null && !com.syvano.purchases.PurchaseManager.isUserPremium()) {
                // The show is blocked in cooldown, with no activity, or when the activity is in
                // the background and forceShow is false (&& binds tighter than ||). Callers then
                // get shown and closed, and the ad stays cached for a later call.
                if (cooldownActive || activity == null || !forceShow && !activity.isInForeground()) {
                    com.syvano.utils.CommonUtils.forEachSafe(callbackSet, AdmobAdLoader::notifyAndDispatch);
                    return;
                }

                // The show is prepared on executor, while showing is set now so the watchdog has
                // state to test.
                executor.execute(() -> prepareAndShowInterstitial(activity, adId, ad));
                getAdState(adId).setShowing(true);

                // The 5 s clearShowing runs on this private Handler so checkShowTimeout can cancel
                // it with removeCallbacksAndMessages(null). After 2 s, an ad that never appeared
                // is reported closed and discarded.
                Handler handler = new Handler(Looper.getMainLooper());
                com.syvano.utils.CommonUtils.postDelayedOnMain(2000L, () -> checkShowTimeout(adId, handler, ad));
                handler.postDelayed(() -> clearShowing(adId), 5000L);
            } else {
                // For a premium user or a missing ad object, the callbacks complete at once and
                // the ad is discarded.
                com.syvano.utils.CommonUtils.forEachSafe(callbackSet, AdmobAdLoader::notifyCallbackDispatch);
                removeInterstitial(ad);
            }
        }
    }

    // Called when the ad was asked to show but has not appeared yet.
    private void checkShowTimeout(String adId, Handler handler, InterstitialAd ad) {
        adapi.AdState adState = getAdState(adId);
        // showInterstitial sets showing and InterstitialListener.onAdShown sets displayed. Showing
        // without displayed after 2 s means the full-screen content never appeared, for example
        // because showInterstitialNow threw.
        if (adState.isShowing() && !adState.isDisplayed()) {
            dispatchToCallbacks(interstitialCallbacks, adId, AdmobAdLoader::completeCallback);
            adState.setShowing(false).setDisplayed(false);
            handler.removeCallbacksAndMessages(null);
            removeInterstitial(ad);
        }
    }

    private void clearShowing(String adId) {
        getAdState(adId).setShowing(false);
    }

    private void prepareAndShowInterstitial(com.syvano.core.CoreActivity activity, String adId, InterstitialAd ad) {
        onBeforeShowInterstitial(activity);
        com.syvano.utils.CommonUtils.runOnMain(() -> showInterstitialNow(activity, adId, ad));
    }

    private void showInterstitialNow(com.syvano.core.CoreActivity activity, String adId, InterstitialAd ad) {
        try {
            // The observer is registered before show so it sees the pause that the full-screen ad
            // causes and the resume that follows.
            ActivityLifecycleObserver observer = new ActivityLifecycleObserver(this, adId);
            activity.addLifecycleCallbacks(observer);
            // recordViewRequest also resets the dismiss-handled flag, so this show's dismissal
            // will notify the callbacks.
            recordViewRequest("interstitial", adId);
            ad.setFullScreenContentCallback(getInterstitialListener(adId).fullScreenContentCallback);
            ad.show(activity);
            lastShowTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            // On failure the state stays showing and not displayed, so the 2 s checkShowTimeout
            // reports the ad closed and removes it.
            e.printStackTrace();
        }
    }

    @Override
    public void recordView(String adType, String adId) {
        // getOrPut seeds the count with getViewCount, which is 0 for a new id, so the first view
        // gives 1. An ad_view event is sent each time.
        int newCount = com.syvano.utils.CommonUtils.getOrPut(viewCounts, adId, () -> getViewCount(adId)) + 1;
        viewCounts.put(adId, newCount);
        com.syvano.analytics.AnalyticsLog.log(adType + " view with ID: " + adId + ", total count: " + newCount);
        com.syvano.analytics.AnalyticsManager.newEvent(application, "ad_view").put("ad_type", adType).put("ad_id", adId).send();
    }

    @Override
    public void recordViewRequest(String adType, String adId) {
        int newCount = com.syvano.utils.CommonUtils.getOrPut(viewRequestCounts, adId, () -> getViewRequestCount(adId)) + 1;
        viewRequestCounts.put(adId, newCount);
        com.syvano.analytics.AnalyticsLog.log(adType + " view request with ID: " + adId + ", total count: " + newCount);

        adapi.AdState adState = getAdState(adId);
        adState.setDismissHandled(false);

        com.syvano.analytics.AnalyticsManager.newEvent(application, "ad_view_request").put("ad_type", adType).put("ad_id", adId).send();
    }

    public void recordLoaded(String adType, String adId) {
        // A load replayed from cache is still pending, so it is neither counted nor marked loaded
        // and sends no ad_loaded event. The pending entry is consumed here.
        if (cancelPendingLoad(adId)) return;

        int newCount = com.syvano.utils.CommonUtils.getOrPut(loadCounts, adId, () -> getLoadCount(adId)) + 1;
        loadCounts.put(adId, newCount);
        com.syvano.analytics.AnalyticsLog.log(adType + " loaded with ID: " + adId + ", total count: " + newCount);

        adapi.AdState adState = getAdState(adId);
        adState.markLoaded();
        com.syvano.analytics.AnalyticsManager.newEvent(application, "ad_loaded").put("ad_type", adType).put("ad_id", adId).send();
    }

    public void recordRequest(String adType, String adId) {
        int newCount;
        // Synchronized because buildAndLoadNative can call this from the runInBackground path
        // while other loads call it elsewhere.
        synchronized (requestCounts) {
            newCount = com.syvano.utils.CommonUtils.getOrPut(requestCounts, adId, () -> getRequestCount(adId)) + 1;
            requestCounts.put(adId, newCount);
        }
        com.syvano.analytics.AnalyticsLog.log("Requesting " + adType + " with ID: " + adId + ", total count: " + newCount);

        com.syvano.analytics.AnalyticsManager.newEvent(application, "ad_request").put("ad_type", adType).put("ad_id", adId).send();
    }

    private void logLoadStart(String adType, String adId) {
        // Distinguishes a load that starts now from one queued until initialization.
        if (initGate.isInitialized()) {
            Log.i("BGNAdLoader", "Loading " + adType + " with ID: " + adId);
        } else {
            Log.i("BGNAdLoader", "Added " + adType + " load to initialize queue with ID: " + adId);
        }
    }

    /**
     * Feeds a cached ad to the listener as if the SDK had just loaded it.
     */
    private void setNativeAd(String adId, NativeAd nativeAd) {
        getNativeListener(adId).onAdLoaded(nativeAd);
    }

    private void putInterstitial(String adId, InterstitialAd ad) {
        getInterstitialListener(adId).onAdLoaded(ad);
    }

    final void markInterstitialShown(InterstitialAd ad) {
        if (ad != null) {
            shownInterstitials.add(com.syvano.utils.CommonUtils.identityKey(ad));
        }
    }

    final void removeInterstitial(InterstitialAd ad) {
        // Clears the shown mark and removes the entry found by reverse lookup, so the entry goes
        // only if the id still maps to this very ad.
        if (ad != null) {
            shownInterstitials.remove(com.syvano.utils.CommonUtils.identityKey(ad));
            removeWhenLifecycleEnds(interstitialAds, com.syvano.utils.CommonUtils.findKey(interstitialAds, ad));
        }
    }

    // Removes the entry and releases it once its owning activity or view is gone.
    final void removeWhenLifecycleEnds(Map<?, ?> map, Object key) {
        // A release happens only when a non-null value was stored; a null placeholder is removed
        // without one.
        if (key != null) {
            Object removed = map.remove(key);
            if (removed != null) {
                // releaseAction hands the value to postClearObject, which schedules
                // collectAllTargets on a background thread 2000 ms later.
                Runnable releaseAction = () -> postClearObject(removed);
                // An AppCompatActivity is released at its destroy event, or now if already
                // destroyed. Another live activity is released through application callbacks, and
                // a finishing or destroyed one is released now.
                if (removed instanceof Activity) {
                    Activity activity = (Activity) removed;
                    if (activity instanceof AppCompatActivity) {
                        Lifecycle lifecycle = ((AppCompatActivity) activity).getLifecycle();
                        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                            releaseAction.run();
                        } else {
                            lifecycle.addObserver(new DefaultLifecycleObserver() {
                                @Override
                                public void onDestroy(LifecycleOwner owner) {
                                    releaseAction.run();
                                }
                            });
                        }
                    } else if (!activity.isFinishing() && !activity.isDestroyed()) {
                        Application activityApplication = activity.getApplication();
                        helpers.ValueHolder<Runnable> unregisterHolder = new helpers.ValueHolder<>();
                        Application.ActivityLifecycleCallbacks lifecycleCallbacks = new app.splash.ActivityLifecycleListener() {
                            @Override
                            public void onActivityDestroyed(Activity destroyedActivity) {
                                if (removed == destroyedActivity) {
                                    // The holder is emptied after unregistering, so a destroy seen
                                    // later does not repost the task.
                                    Runnable unregister = unregisterHolder.getOr(null);
                                    if (unregister != null) {
                                        com.syvano.utils.CommonUtils.removeFromMain(unregister);
                                        com.syvano.utils.CommonUtils.postOnMain(unregister);
                                    }
                                    releaseAction.run();
                                }
                            }
                        };
                        // Unregisters the callbacks 1000 ms after registration, or right away when
                        // the activity is destroyed first. An exception is retried by reposting up
                        // to three times; on the fourth failure the holder is cleared without
                        // unregistering.
                        Runnable unregisterTask = new Runnable() {
                            private int attempts = 0;

                            @Override
                            public void run() {
                                try {
                                    activityApplication.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                                    unregisterHolder.clear();
                                    attempts = 0;
                                } catch (Exception e) {
                                    if (++attempts <= 3) {
                                        com.syvano.utils.CommonUtils.postOnMain(this);
                                    } else {
                                        unregisterHolder.clear();
                                    }
                                }
                            }
                        };
                        unregisterHolder.set(unregisterTask);
                        com.syvano.utils.CommonUtils.postDelayedOnMain(1000L, unregisterTask);
                        activityApplication.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    } else {
                        releaseAction.run();
                    }
                } else if (removed instanceof View) {
                    // An attached view is released on its next detach, which removing it from its
                    // parent triggers; a detached view is released now.
                    View view = (View) removed;
                    if (androidx.core.view.ViewCompat.isAttachedToWindow(view)) {
                        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View attachedView) {
                            }

                            @Override
                            public void onViewDetachedFromWindow(View detachedView) {
                                detachedView.removeOnAttachStateChangeListener(this);
                                releaseAction.run();
                            }
                        });
                        if (view.getParent() instanceof ViewGroup) {
                            try {
                                ((ViewGroup) view.getParent()).removeView(view);
                            } catch (Exception ignored) {}
                        }
                    } else {
                        releaseAction.run();
                    }
                } else {
                    releaseAction.run();
                }
            }
        }
    }

    private boolean cancelPendingLoad(String adId) {
        // Returns true only when the id was pending; its stored timeout, if any, is unscheduled
        // either way.
        boolean removed = pendingLoads.remove(adId);
        Runnable timeout = timeoutRunnables.remove(adId);
        if (timeout != null) {
            com.syvano.utils.CommonUtils.removeFromBackground(timeout);
        }
        return removed;
    }

    private void startLoadTimeout(String adId) {
        pendingLoads.add(adId);
        // One timeout runnable per id is reused, so removing and reposting it restarts a single 15
        // s window instead of stacking several.
        Runnable timeout = com.syvano.utils.CommonUtils.getOrPut(timeoutRunnables, adId, () -> createDispatchRunnable(adId));
        com.syvano.utils.CommonUtils.removeFromBackground(timeout);
        com.syvano.utils.CommonUtils.postDelayedInBackground(LOAD_TIMEOUT_MS, timeout);
    }

    private void scheduleSuccessDispatch(String adId, Runnable dispatchAction) {
        scheduleDispatch(adId, true, dispatchAction);
    }

    final void scheduleDispatchFail(String adId, Runnable dispatchAction) {
        // Waits whatever remains of 1000 ms after AdState's elapsed time: an elapsed time of 300
        // gives a 700 ms delay, and 1,500 gives -500.
        long delay = 1000L - getAdState(adId).getElapsedTime();
        new StringBuilder().append("Scheduling dispatch fail time with ").append(delay).append(" ms.");
        com.syvano.utils.CommonUtils.postDelayedOnMain(delay, dispatchAction);
    }

    private void scheduleDispatch(String adId, boolean delayed, Runnable dispatchAction) {
        // The id is marked pending before the action is posted, so the listener's recordLoaded
        // call sees the mark. Replays wait 1000 ms when delayed and none otherwise.
        startLoadTimeout(adId);
        long delay;
        if (delayed) {
            delay = 1000L;
        } else {
            delay = 0L;
        }
        new StringBuilder().append("Scheduling dispatch success time with ").append(delay).append(" ms.");
        com.syvano.utils.CommonUtils.postDelayedOnMain(delay, dispatchAction);
    }

    final adapi.AdState getAdState(String adId) {
        // Created on first use and never removed here, so the state carries over between loads of
        // the same id.
        return com.syvano.utils.CommonUtils.getOrPut(adStates, adId, () -> new adapi.AdState());
    }

    private NativeAdListener getNativeListener(String adId) {
        return com.syvano.utils.CommonUtils.getOrPut(nativeListeners, adId, this::createNativeListener);
    }

    private BannerAdListener getBannerListener(String adId) {
        return com.syvano.utils.CommonUtils.getOrPut(bannerListeners, adId, this::createBannerListener);
    }

    final InterstitialAdListener getInterstitialListener(String adId) {
        return com.syvano.utils.CommonUtils.getOrPut(interstitialListeners, adId, this::createInterstitialListener);
    }

    /**
     * Created empty on first use; the returned set is the live one, so adding to it registers a
     * callback.
     */
    final Set<adapi.InterstitialCallback> getInterstitialCallbacks(String adId) {
        return com.syvano.utils.CommonUtils.getOrPut(interstitialCallbacks, adId, () -> new HashSet<>());
    }

    final Set<adapi.NativeAdCallback> getNativeCallbacks(String adId) {
        return com.syvano.utils.CommonUtils.getOrPut(nativeCallbacks, adId, () -> new HashSet<>());
    }

    final Set<adapi.BannerCallback> getBannerCallbacks(String adId) {
        return com.syvano.utils.CommonUtils.getOrPut(bannerCallbacks, adId, () -> new HashSet<>());
    }

    private void clearPendingLoad(String adId) {
        // Timeout path: forgets the pending mark and the runnable without unscheduling it, since
        // this runs from that runnable.
        pendingLoads.remove(adId);
        timeoutRunnables.remove(adId);
    }

    private AdRequest buildAdRequest() {
        return initGate.createAdRequest();
    }

    private AdView detachFromParent(AdView view) {
        // Null-safe. Removal errors from the parent are ignored, and the same view is returned so
        // calls can chain.
        if (view == null) return null;
        if (view.getParent() instanceof ViewManager) {
            try {
                ((ViewManager) view.getParent()).removeView(view);
            } catch (Exception ignored) {}
        }
        return view;
    }

    @Override
    public com.syvano.utils.OptionalValue<helpers.Pair<adapi.NativeAdContainer, ViewGroup>> createNativeAdView(Context context, Object nativeAd, String adId) {
        // nativeAd must be a NativeAd, or the cast below throws ClassCastException. The ad is
        // removed from the cache by reverse lookup, so it is not handed out twice.
        if (!initGate.canLoadAds()) {
            return com.syvano.utils.OptionalValue.empty();
        }

        // Premium users get an empty result, and the whole native cache is dropped.
        if (com.syvano.purchases.PurchaseManager.isUserPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadTimes.clear();
            return com.syvano.utils.OptionalValue.ofNullable(null);
        }

        String existingKey = com.syvano.utils.CommonUtils.findKey(nativeAds, (NativeAd) nativeAd);
        if (!TextUtils.isEmpty(existingKey)) {
            nativeAds.remove(existingKey);
            nativeLoadTimes.remove(existingKey);
        }

        // The container comes from viewFactory and is paired with the view that
        // AdmobNativeAdBinder.bind returns for it.
        adapi.NativeAdContainer container = viewFactory.create(context);
        return com.syvano.utils.OptionalValue.ofNullable(helpers.Pair.of(container, createNativeAdBinder().bind(this, container, adId, nativeAd)));
    }

    @Override
    public void release() {
        // Reset hooks go to executor, and all callback sets are dropped, so no current caller
        // hears of later events. Cached ads, listeners and states are kept.
        runResetHooks();
        interstitialCallbacks.clear();
        nativeCallbacks.clear();
        viewCallbackHolders.clear();
        pendingBannerObjects.clear();
        pendingNativeObjects.clear();
        bannerCallbacks.clear();
    }
}

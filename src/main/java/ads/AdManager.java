/*
 * Static facade that forwards each ad call to the AdRequestManager registered through
 * setAdRequestManager. Until one is registered, calls fall back to DummyAdRequestManager, which
 * reports the misuse. Registering also subscribes to purchase changes, so an ad can be shown on
 * the current activity when purchase state updates and no premium is active.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.base.PurchaseStateListener;

import com.syvano.core.BgnBaseActivity;
import com.syvano.purchases.PurchasesManager;

import com.syvano.core.ActivityProvider;
import app.support2.AppUtils;
import app.support2.OptionalValue;
import app.support2.Pair;

/**
 * Static entry point that forwards ad calls to the registered {@link AdRequestManager}.
 */
public class AdManager {

    /**
     * Taken from the registered manager's application; it gates the check against registering a
     * second manager.
     */
    private static boolean debuggable = false;
    /**
     * Null until setAdRequestManager runs; read by getHandler.
     */
    private static AdRequestManager manager = null;

    /**
     * Shows the unit's ad when it is ready; with showOnLoad false, nothing is loaded when it is not.
     */
    public static void showAppOpen(@NonNull BgnBaseActivity activity, String unitId) {
        getHandler().preloadAppOpen(activity, unitId, false);
    }

    public static void setAdListener(@Nullable String unitId, @NonNull InterstitialAdBase adListener) {
        getHandler().setAdListener(unitId, adListener);
    }

    public static void setLoadCallback(@Nullable String unitId, @Nullable AdLoadCallback callback) {
        getHandler().setLoadCallback(unitId, callback);
    }

    public static void destroyAd(@Nullable String unitId) {
        getHandler().clearAd(unitId);
    }

    public static void destroy() {
        getHandler().destroy();
    }

    public static void removeAd(@Nullable String unitId) {
        getHandler().removeAd(unitId);
    }

    @NonNull
    private static AdRequestManager getHandler() {
        // Never returns null. Before registration every call lands on the dummy manager, which
        // reports it (except removeAd) and returns null, false or -1.
        return manager == null ? DummyAdRequestManager.getInstance() : manager;
    }

    @Nullable
    public static ViewGroup createBanner(@NonNull AdSize size, @Nullable String unitId, boolean retainExisting) {
        return getHandler().createBanner(size, unitId, retainExisting);
    }

    public static int getBannerHeight(AdSize size) {
        return getHandler().getBannerHeight(size);
    }

    @Nullable
    public static Object getAdObject(String unitId) {
        return getHandler().getAdObject(unitId);
    }

    @Nullable
    public static OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAdWithBinder(@NonNull Context context, @NonNull Object nativeAd, @Nullable String unitId) {
        return getHandler().loadNativeAdWithBinder(context, nativeAd, unitId);
    }

    @Nullable
    public static OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAds(@NonNull Context context, @Nullable String unitId) {
        return getHandler().loadNativeAds(context, unitId);
    }

    public static boolean isAdReady(@Nullable String unitId) {
        return getHandler().isAdReady(unitId);
    }

    /**
     * The check reads debuggable from the previous registration, so the first call never throws.
     * Registering the same instance again is allowed; a different instance throws only when the
     * earlier manager's application was debuggable, and otherwise simply replaces it.
     */
    public static void setAdRequestManager(@NonNull AdRequestManager customManager) {
        if (debuggable && manager != null && customManager != manager) {
            throw new IllegalStateException("Multiple ad loaders are not supported anymore. " +
                    "If you wish to use multiple native binders, use the " +
                    "loader method and set binders per ad unit IDs using " +
                    "\"withNativeBinder(String, NativeAdCreator)\".");
        }
        manager = customManager;
        debuggable = AppUtils.computeDebuggable(manager.getApplication());
        // Every call passes a further listener object to PurchasesManager.
        PurchasesManager.addStateListener(new PurchaseStateListener() {
            @Override
            public void onPurchasesUpdated() {
                AdHandler handler = AdHandler.getInstance();
                // Does nothing when no AdHandler exists yet, when it is blocked, or when premium
                // is active.
                if (handler == null || handler.isBlocked() || PurchasesManager.isPremiumActive()) {
                    return;
                }

                // With the dummy manager the application is null, the instanceof check fails and
                // nothing is shown.
                Application application = getHandler().getApplication();
                if (application instanceof ActivityProvider) {
                    AppCompatActivity current = ((ActivityProvider) application).getActivity();
                    // Shows only when there is a current activity and the handler says it can show
                    // an ad now.
                    if (current != null && handler.canShowAd()) {
                        handler.showAd(current);
                    }
                }
            }
        });
    }

    /**
     * Answers with the manager's isAdLoading result for the unit.
     */
    public static boolean isAdEnabled(@Nullable String unitId) {
        return getHandler().isAdLoading(unitId);
    }

    public static boolean isInitialized() {
        return getHandler().isInitialized();
    }

    public static boolean canShowInterstitial(@NonNull Activity activity, @Nullable String unitId) {
        return getHandler().canShowInterstitial(activity, unitId);
    }

    public static boolean canShowRewarded(@NonNull Activity activity, @Nullable String unitId) {
        return getHandler().canShowRewarded(activity, unitId);
    }

    public static boolean hasAd(@Nullable String unitId) {
        return getHandler().hasAd(unitId);
    }

    public static void showBanner(@NonNull Context activity, @Nullable String ID,
                                  @NonNull AdSize size,
                                  int refreshTimeSec,
                                  boolean loadBackupAd,
                                  @Nullable AdEventListener adDisplayListener) {
        getHandler().showBanner(activity, ID, size, refreshTimeSec, loadBackupAd, adDisplayListener);
    }

    public static void showInterstitial(@NonNull Activity activity, @Nullable String unitId) {
        getHandler().showInterstitial(activity, unitId);
    }

    public static void preloadAd(@NonNull Context activity, @Nullable String unitId, @Nullable AdLoadCallback callback) {
        getHandler().preloadAd(activity, unitId, callback);
    }

    public static void setDefaultListener(@NonNull AdEventListener listener) {
        getHandler().setDefaultListener(listener);
    }

    public static void removeListener(@NonNull InterstitialAdBase listener) {
        getHandler().removeListener(listener);
    }

    public static void pauseAd(@Nullable String unitId) {
        getHandler().pauseAd(unitId);
    }

    public static void clearAd(@Nullable String unitId) {
        getHandler().destroyAd(unitId);
    }
}

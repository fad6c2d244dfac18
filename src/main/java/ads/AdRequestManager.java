package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support2.OptionalValue;
import app.support2.Pair;

public interface AdRequestManager {
    void setMetadata(String key, String value);
    /**
     * AdManager.showAppOpen passes false for showOnLoad.
     */
    void preloadAppOpen(@NonNull ComponentActivity activity, @Nullable String unitId, boolean showOnLoad);

    void destroyAd(@Nullable String adId);
    void setLoadCallback(@Nullable String adId, @Nullable AdLoadCallback loadCallback);

    void setAdListener(@Nullable String adId, @NonNull InterstitialAdBase adListener);
    void setDefaultListener(@NonNull AdEventListener listener);
    void removeListener(@NonNull InterstitialAdBase adListener);
    void removeAd(@Nullable String adId);

    int getBannerHeight(AdSize size);
    boolean isInitialized();
    boolean isAdLoading(@Nullable String unitId);
    boolean isAdReady(@Nullable String unitId);
    boolean hasAd(@Nullable String unitId);
    void pauseAd(@Nullable String unitId);
    void clearAd(@Nullable String unitId);

    boolean canShowRewarded(@NonNull Activity activity, @Nullable String unitId);
    boolean canShowInterstitial(@NonNull Activity activity, @Nullable String unitId);

    Object getAdObject(@Nullable String unitId);

    /**
     * Returns a view holder paired with its container, wrapped in OptionalValue. The dummy
     * implementation returns null instead, so callers have to handle both a null result and an
     * empty value.
     */
    OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAdWithBinder(@NonNull Context context, @NonNull Object nativeAd, @Nullable String unitId);

    OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAds(@NonNull Context context, @Nullable String unitId);

    void setAdConfig(@NonNull String unitId, @Nullable String config);

    void destroy();

    ViewGroup createBanner(@NonNull AdSize size, @Nullable String unitId, boolean retainExisting);
    void showInterstitial(@NonNull Activity activity, @Nullable String unitId);
    /**
     * AdManager uses this both to compute the debuggable flag and to reach the current activity.
     */
    Application getApplication();

    /**
     * AdManager passes its refreshTimeSec argument in the int slot here.
     */
    void showBanner(@NonNull Context activity,
                    @Nullable String unitId,
                    @NonNull AdSize size,
                    int position,
                    boolean loadBackup,
                    @Nullable AdEventListener adDisplayListener);
    void preloadAd(@NonNull Context activity, @Nullable String unitId, @Nullable AdLoadCallback callback);
}

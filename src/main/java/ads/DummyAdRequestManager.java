/*
 * Fallback AdRequestManager that AdManager uses before a real one is registered. Every method
 * except removeAd reports misuse, then returns null for objects, false for checks or -1 for banner
 * height; removeAd does nothing at all. Reporting throws on a new thread in debuggable builds;
 * otherwise it logs and passes the exception to CrashReporter, so the caller keeps running.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support2.AppUtils;
import app.support2.OptionalValue;
import app.support2.Pair;

import com.syvano.analytics.CrashReporter;

public class DummyAdRequestManager implements AdRequestManager {
    /**
     * Created eagerly; all callers share one instance and one stored trace.
     */
    private static final DummyAdRequestManager INSTANCE = new DummyAdRequestManager();
    /**
     * Built once in the constructor, so its stack trace points at the singleton's creation rather
     * than at the call that reached the dummy. Every report sends this same exception object.
     */
    private final Exception creationTrace;

    private DummyAdRequestManager() {
        creationTrace = new Exception("Using dummy ad request handler. This should not happen.");
    }

    public static DummyAdRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * The trace is raised on another thread rather than in the caller, so the caller's own flow
     * continues past the report.
     */
    private void reportMisuse() {
        if (AppUtils.isDebuggable()) {
            AppUtils.throwOnNewThread(creationTrace);
        } else {
            Log.i("DummyAdRequestHandler", "Using dummy ad request handler. This should not happen.");
            CrashReporter.logException(creationTrace);
        }
    }

    @Override
    public OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAds(@NonNull Context context, @Nullable String unitId) {
        reportMisuse();
        // Returns null rather than an empty OptionalValue.
        return null;
    }

    @Override
    public Application getApplication() {
        reportMisuse();
        // A null application makes AdManager's purchase listener skip showing, because its
        // instanceof check fails.
        return null;
    }

    @Override
    public void preloadAd(@NonNull Context activity, @Nullable String unitId, @Nullable AdLoadCallback callback) {
        reportMisuse();
    }

    @Override
    public void showBanner(@NonNull Context activity, @Nullable String unitId, @NonNull AdSize size, int refreshTimeSec, boolean loadBackupAd, @Nullable AdEventListener adDisplayListener) {
        reportMisuse();
    }

    @Override
    public void setLoadCallback(@Nullable String unitId, @Nullable AdLoadCallback loadCallback) {
        reportMisuse();
    }

    @Override
    public void destroyAd(@Nullable String unitId) {
        reportMisuse();
    }

    @Override
    public void showInterstitial(@NonNull Activity activity, @Nullable String unitId) {
        reportMisuse();
    }

    @Override
    public void pauseAd(@Nullable String unitId) {
        reportMisuse();
    }

    @Override
    public void preloadAppOpen(@NonNull ComponentActivity activity, @Nullable String unitId, boolean showOnLoad) {
        reportMisuse();
    }

    @Override
    public void setAdListener(@Nullable String unitId, @NonNull InterstitialAdBase adListener) {
        reportMisuse();
    }

    @Override
    public boolean isAdReady(@Nullable String unitId) {
        reportMisuse();
        return false;
    }

    @Nullable
    @Override
    public OptionalValue<Pair<AdViewHolder, ViewGroup>> loadNativeAdWithBinder(@NonNull Context context, @NonNull Object nativeAd, @Nullable String unitId) {
        reportMisuse();
        return null;
    }

    @Override
    public void destroy() {
        reportMisuse();
    }

    @Override
    public boolean hasAd(@Nullable String unitId) {
        reportMisuse();
        return false;
    }

    @Nullable
    @Override
    public ViewGroup createBanner(@NonNull AdSize size, @Nullable String unitId, boolean retainExisting) {
        reportMisuse();
        return null;
    }

    @Override
    public boolean isAdLoading(@Nullable String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public void setDefaultListener(@NonNull AdEventListener listener) {
        reportMisuse();
    }

    @Override
    public void setAdConfig(@NonNull String unitId, @Nullable String config) {
        reportMisuse();
    }

    @Override
    public void removeAd(@Nullable String unitId) {

    }

    @Override
    public void removeListener(@NonNull InterstitialAdBase adListener) {
        reportMisuse();
    }

    @Override
    public boolean canShowInterstitial(@NonNull Activity activity, @Nullable String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public boolean canShowRewarded(@NonNull Activity activity, @Nullable String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public boolean isInitialized() {
        reportMisuse();
        return false;
    }

    @Override
    public int getBannerHeight(AdSize size) {
        reportMisuse();
        return -1;
    }

    @Override
    public void setMetadata(String key, String value) {
        reportMisuse();
    }

    @Override
    public Object getAdObject(@Nullable String unitId) {
        reportMisuse();
        return null;
    }

    @Override
    public void clearAd(@Nullable String unitId) {
        reportMisuse();
    }
}

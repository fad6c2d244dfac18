/*
 * Handles one interstitial ad unit's load and full-screen events, storing the loaded ad in
 * outer.interstitialAds and notifying the InterstitialCallback set for its id. getKey finds that
 * id by looking this instance up in outer.interstitialListeners. onAdLoaded keys the ad by the
 * ad's own unit id, so the two must match. Failures reach callbacks after scheduleDispatchFail's
 * delay.
 */
package com.syvano.ads;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.HashSet;

class InterstitialListener extends InterstitialAdListener {

    final AdmobAdLoader outer;

    InterstitialListener(AdmobAdLoader outer) {
        this.outer = outer;
    }

    @Override
    public final void onAdLoaded(InterstitialAd ad) {
        String adId = ad.getAdUnitId();

        // For a replay from loadInterstitial, the pending mark suppresses this. The load time
        // below is still refreshed, and callbacks still hear onAdLoaded.
        outer.recordLoaded("interstitial", adId);

        String adapter = (String) com.syvano.utils.OptionalValue.ofNullable(ad.getResponseInfo()).map(ResponseInfo::getMediationAdapterClassName).orElse("");
        Log.i("BGNAdLoader", "Interstitial onAdLoaded with ID: " + getKey() + ", adapter: " + adapter);

        outer.interstitialLoadTimes.put(adId, SystemClock.elapsedRealtime());
        outer.interstitialAds.put(adId, ad);

        outer.getAdState(getKey()).setLoading(false);

        dispatchCallbacks(callback -> invokeSuccess(adId, callback));
    }

    @Override
    public void onAdDismissed() {
        // removeInterstitial drops the shown mark and the entry found by reverse lookup. The
        // key-based call then covers an entry that lookup missed, such as a null placeholder.
        outer.removeInterstitial(getInterstitial());
        outer.removeWhenLifecycleEnds(outer.interstitialAds, getKey());

        // ActivityLifecycleObserver also calls this method. The flag, reset by recordViewRequest
        // before each show, lets only the first dismissal notify and clear the callbacks.
        if (!outer.getAdState(getKey()).isDismissHandled()) {
            Log.i("BGNAdLoader", "Interstitial onAdHidden, id: " + getKey());

            outer.getAdState(getKey()).finish().setDismissHandled(true);
            dispatchCallbacks(adapi.InterstitialCallback::onAdClosed);
            outer.getInterstitialCallbacks(getKey()).clear();
        } else {
            outer.getAdState(getKey()).finish();
        }
    }

    @Override
    public void onAdFailedToLoad(String err) {
        // A load failure reaches callbacks as onAdFailedToLoad via handleShowError after the
        // delay.
        outer.scheduleDispatchFail(getKey(), () -> handleShowError(err));
    }

    @Override
    public void onAdFailedToShow(String err) {
        // The ad is removed at once; the onAdFailedToShow notification via handleAdError comes
        // only after the delay.
        outer.removeWhenLifecycleEnds(outer.interstitialAds, getKey());
        outer.scheduleDispatchFail(getKey(), () -> handleAdError(err));
    }

    @Override
    public void onAdShown() {
        // Marking the ad shown takes it out of isInterstitialLoaded, and displayed=true keeps the
        // 2 s checkShowTimeout from closing it.
        outer.markInterstitialShown(getInterstitial());

        Log.i("BGNAdLoader", "Interstitial onAdShown, id: " + getKey());

        dispatchCallbacks(adapi.InterstitialCallback::onAdShown);

        outer.recordView("interstitial", getKey());
        outer.getAdState(getKey()).setShowing(true).setDisplayed(true);
    }

    private void dispatchCallbacks(com.syvano.utils.CommonUtils.ItemConsumer<adapi.InterstitialCallback> task) {
        com.syvano.utils.CommonUtils.forEachSafe(com.syvano.utils.CommonUtils.getOrPut(outer.interstitialCallbacks, getKey(), () -> new HashSet<>()), task);
    }

    private static void invokeError(String errorMessage, adapi.InterstitialCallback callback) {
        callback.onAdFailedToShow(errorMessage);
    }

    private static void invokeFailure(String errorMessage, adapi.InterstitialCallback callback) {
        callback.onAdFailedToLoad(errorMessage);
    }

    private static void invokeSuccess(String adId, adapi.InterstitialCallback callback) {
        callback.onAdLoaded(adId);
    }

    private void handleAdError(String err) {
        Log.i("BGNAdLoader", "Interstitial onAdError: " + err);

        dispatchCallbacks(callback -> invokeError(err, callback));

        outer.interstitialLoadTimes.remove(getKey());
        outer.getAdState(getKey()).setLoading(false);
        outer.getInterstitialCallbacks(getKey()).clear();

        outer.removeWhenLifecycleEnds(outer.interstitialAds, getKey());
    }

    private void handleShowError(String err) {
        Log.i("BGNAdLoader", "Interstitial onAdError: " + err);

        dispatchCallbacks(callback -> invokeFailure(err, callback));

        outer.interstitialLoadTimes.remove(getKey());
        outer.getAdState(getKey()).setLoading(false);
        outer.getInterstitialCallbacks(getKey()).clear();
    }

    /**
     * Empty string when this instance is not in interstitialListeners.
     */
    private String getKey() {
        String key = com.syvano.utils.CommonUtils.findKey(outer.interstitialListeners, this);
        return key == null ? "" : key;
    }

    private InterstitialAd getInterstitial() {
        String key = com.syvano.utils.CommonUtils.findKey(outer.interstitialListeners, this);
        return key != null ? outer.interstitialAds.get(key) : null;
    }
}

/*
 * Receives one native ad unit's SDK events, storing a loaded NativeAd and its load time in
 * outer.nativeAds, then notifying and clearing the NativeAdCallback set for its id. The id comes
 * from looking this instance up in outer.nativeListeners. When the instance is absent, the empty
 * key is used, nothing is stored and nobody is notified.
 */
package com.syvano.ads;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashSet;

class NativeListener extends NativeAdListener {

    final AdmobAdLoader outer;

    NativeListener(AdmobAdLoader outer) {
        this.outer = outer;
    }

    @Override
    public void onAdClicked() {
        // A click ends the AdState and notifies the callbacks without clearing them.
        outer.getAdState(getNativeKey()).finish();
        dispatchNativeCallbacks(adapi.NativeAdCallback::onNativeAdClicked);
    }

    @Override
    public void onAdFailedToLoad(String err) {
        super.onAdFailedToLoad(err);

        String adId = getNativeKey();

        Log.e("BGNAdLoader", "Native ad failed to load: " + err);

        // Removing the null placeholder ends isNativeAdLoading at once, while callbacks hear of
        // the failure only after scheduleDispatchFail's delay.
        outer.nativeAds.remove(adId);
        outer.nativeLoadTimes.remove(adId);

        outer.getAdState(getNativeKey()).finish();

        outer.scheduleDispatchFail(getNativeKey(), () -> finishFailure(err));
    }

    @Override
    public void onAdLoaded(NativeAd nativeAd) {
        String adId = getNativeKey();
        String adapter = (String) com.syvano.utils.OptionalValue.ofNullable(nativeAd.getResponseInfo()).map(ResponseInfo::getMediationAdapterClassName).orElse("");

        Log.i("BGNAdLoader", "Native onAdLoaded with ID: " + getNativeKey() + ", adapter: " + adapter);
        // Suppressed for a replay from loadNative, yet the ad is stored again with a fresh time,
        // restarting its one-hour expiry.
        outer.recordLoaded("native", adId);

        if (!TextUtils.isEmpty(adId)) {
            outer.nativeAds.put(adId, nativeAd);
            outer.nativeLoadTimes.put(adId, SystemClock.elapsedRealtime());
        }

        outer.getAdState(getNativeKey()).finish();

        dispatchNativeCallbacks(callback -> invokeSuccess(nativeAd, callback));

        // Callbacks are one-shot per load and must be added again for the next one.
        outer.getNativeCallbacks(getNativeKey()).clear();
    }

    private void finishFailure(String errorId) {
        dispatchNativeCallbacks(callback -> invokeError(errorId, callback));
        outer.getNativeCallbacks(getNativeKey()).clear();
    }

    private void dispatchNativeCallbacks(com.syvano.utils.CommonUtils.ItemConsumer<adapi.NativeAdCallback> task) {
        String key = com.syvano.utils.CommonUtils.findKey(outer.nativeListeners, this);

        if (key != null) {
            com.syvano.utils.CommonUtils.forEachSafe(com.syvano.utils.CommonUtils.getOrPut(outer.nativeCallbacks, key, () -> new HashSet<>()), task);
        }
    }

    private static void invokeError(String errId, adapi.NativeAdCallback loadCallback) {
        loadCallback.onNativeAdFailed(errId);
    }

    private static void invokeSuccess(NativeAd nativeAd, adapi.NativeAdCallback loadCallback) {
        loadCallback.onNativeAdLoaded(nativeAd);
    }

    private String getNativeKey() {
        String key = com.syvano.utils.CommonUtils.findKey(outer.nativeListeners, this);
        return key == null ? "" : key;
    }
}

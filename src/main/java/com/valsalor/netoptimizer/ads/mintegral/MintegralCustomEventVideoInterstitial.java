/*
 * Adapts a Mintegral interstitial video to the mobile ads custom-event interstitial interface.
 * requestInterstitialAd resolves the unit key and creates an MTGInterstitialVideoHandler. It then
 * attaches a listener that forwards open, close, click and failure events and reports loaded only
 * once the video itself has loaded, and starts the load. showInterstitial relies on the handler's
 * own readiness, and onDestroy clears its video cache.
 */
package com.valsalor.netoptimizer.ads.mintegral;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.support2.Logger;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;

public class MintegralCustomEventVideoInterstitial implements CustomEventInterstitial {
    /**
     * Replaced on every request; showInterstitial and onDestroy act only on the most recent one.
     */
    private MTGInterstitialVideoHandler videoHandler;

    @Override
    public void onDestroy() {
        // Only the cache is cleared; the handler and its listener stay in place.
        if (videoHandler != null) {
            videoHandler.clearVideoCache();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestInterstitialAd(final Context context,
                                      final CustomEventInterstitialListener listener,
                                      String key,
                                      MediationAdRequest request,
                                      Bundle bundle) {

        Logger.logDebug("AdLoaderHelper", "Requesting Mintegral video interstitial ad...");

        // A key with the Google ad ID prefix is replaced by the bundle's "parameter" entry, or an
        // empty string if it is missing; a null key throws here.
        if (key.startsWith("ca-app-pub")) {
            key = bundle != null ? bundle.getString("parameter", "") : "";
        }

        // An empty key reports failure code 1 and returns before any handler exists.
        if (TextUtils.isEmpty(key)) {
            Log.e("MintegralIntAdapter",
                    "Bundle does not contain the required information, dumping bundle itself.\n" + ((bundle != null) ? bundle.toString() : ""));
            listener.onAdFailedToLoad(1);
            return;
        }

        videoHandler = new MTGInterstitialVideoHandler(context, key);

        videoHandler.setInterstitialVideoListener(new InterstitialVideoListener() {

            @Override
            public void onAdShow() {
                listener.onAdOpened();
            }

            @Override
            public void onVideoLoadFail(String error) {
                listener.onAdFailedToLoad(b_2.a(error));
            }

            @Override
            public void onAdClose(boolean isAward) {
                // isAward is ignored; the close is reported the same way either way.
                listener.onAdClosed();
            }

            @Override
            public void onVideoComplete(String unitKey) {

            }


            @Override
            public void onEndcardShow(String unitKey) {

            }

            // Only onVideoLoadSuccess reports loaded, once the video file is ready.
            @Override
            public void onLoadSuccess(String unitKey) {
                Logger.logDebug("AdLoaderHelper", "Mintegral campaign loaded, waiting for video...");
            }


            @Override
            public void onVideoLoadSuccess(String unitKey) {
                listener.onAdLoaded();
            }

            @Override
            public void onShowFail(String unitKey) {

            }

            @Override
            public void onVideoAdClicked(String unitKey) {
                listener.onAdClicked();
            }
        });

        // The load starts only after the listener is set, so each result reaches the mediation
        // listener.
        videoHandler.load();
    }

    @Override
    public void showInterstitial() {
        // Readiness comes from the handler rather than a local flag, so a call before any request,
        // or while the video is still loading, does nothing.
        if (videoHandler != null && videoHandler.isReady()) {
            videoHandler.show();
        }
    }
}

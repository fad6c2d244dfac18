// Stand-in for AppLovin MAX's MaxInterstitialAd (the SDK is not served here): loads a placeholder ad; a shown ad reports displayed, then hidden.
package com.applovin.mediation;

import android.app.Activity;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        boolean fill = StandInAds.canFill();
        StandInAds.post(() -> {
            if (listener == null) return;
            if (fill) {
                ad = StandInAds.newAd(false);
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(adUnitId, StandInAds.noFill());
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxAd shown = ad;
        ad = null;
        StandInAds.post(() -> {
            if (listener == null) return;
            if (shown == null) {
                listener.onAdDisplayFailed(null, StandInAds.noFill());
                return;
            }
            listener.onAdDisplayed(shown);
            listener.onAdHidden(shown);
        });
    }

    public void destroy() {
        listener = null;
        ad = null;
    }
}

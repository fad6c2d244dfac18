// Stand-in for AppLovin MAX's MaxNativeAdLoader (the SDK is not served here): no network; a load gives the placeholder native ad, and the caller has already put the ad's texts into the view.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.StandInAds;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    /** Delivers the ad alone (no view): the caller renders it into its own view. */
    public void loadAd() {
        boolean fill = StandInAds.canFill();
        StandInAds.post(() -> {
            if (listener == null) return;
            if (fill) listener.onNativeAdLoaded(null, StandInAds.newAd(true));
            else listener.onNativeAdLoadFailed(adUnitId, StandInAds.noFill());
        });
    }

    /** Reports whether there was a native ad to put into the view. */
    public boolean render(MaxNativeAdView nativeAdView, MaxAd ad) {
        return nativeAdView != null && ad != null && ad.getNativeAd() != null;
    }

    /** The placeholder ad holds no resources, so there is nothing to release. */
    public void destroy(MaxAd ad) {
    }

    /** A load still pending is no longer delivered. */
    public void destroy() {
        listener = null;
    }
}

// Stand-in for AppLovin MAX's MaxNativeAdLoader (the SDK is not served here): no network; the caller has already put the ad's texts into the view.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdLoader {
    public MaxNativeAdLoader(String adUnitId, Context context) {
    }

    /** Reports whether there was a native ad to put into the view. */
    public boolean render(MaxNativeAdView nativeAdView, MaxAd ad) {
        return nativeAdView != null && ad != null && ad.getNativeAd() != null;
    }
}

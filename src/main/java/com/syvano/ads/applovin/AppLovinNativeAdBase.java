/*
 * Bridges MAX native loader events to AdLoadCallback and hands each loaded MaxAd to
 * onNativeAdAvailable. Each listener method calls the MAX base implementation before forwarding.
 */
package com.syvano.ads.applovin;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

import ads.AdLoadCallback;

abstract class AppLovinNativeAdBase extends AdLoadCallback {
    final MaxNativeAdListener adListener = new MaxNativeAdListener() {
        @Override public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);
            onNativeAdAvailable(ad);
        }

        @Override public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);
            // The MAX error is converted to the shared format before it is forwarded.
            onAdFailedToLoad(AdErrorConverter.convert(error));
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            super.onNativeAdClicked(ad);
            onAdLoaded();
        }
    };

    /**
     * The generic ready callback is left empty; loaded ads arrive through onNativeAdAvailable
     * instead.
     */
    @Override
    public void onAdReady(final Object o) {
        // Do nothing.
    }

    public abstract void onNativeAdAvailable(MaxAd ad);
}

/*
 * Adapts MAX banner ad view events to the AdEventListener callbacks. Subclasses attach adListener
 * to their ad view and receive each loaded MaxAd through onMaxAdLoaded.
 */
package com.syvano.ads.applovin;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import ads.AdEventListener;

abstract class AppLovinBannerAdBase extends AdEventListener {

    final MaxAdViewAdListener adListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            onMaxAdLoaded(ad);
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            // The MAX error is translated by AdErrorConverter before it reaches the shared failure
            // callback.
            onAdFailedToLoad(AdErrorConverter.convert(error));
        }

        // Display, display-failure, expand and collapse events are ignored.
        @Override
        public void onAdDisplayed(final MaxAd ad) {}

        @Override
        public void onAdHidden(final MaxAd ad) {
            onAdLoaded2();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            onAdClosed();
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {}

        @Override
        public void onAdExpanded(final MaxAd ad) {}

        @Override
        public void onAdCollapsed(final MaxAd ad) {}
    };

    /**
     * Called for each successful load, with the loaded MAX ad.
     */
    abstract void onMaxAdLoaded(MaxAd ad);
}

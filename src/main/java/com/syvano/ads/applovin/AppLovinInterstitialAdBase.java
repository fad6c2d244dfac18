/*
 * Bridges MAX fullscreen ad events to the InterstitialAdBase callbacks and records the MAX code of
 * the last display failure. Subclasses give adListener to their MAX ad and read the code with
 * takeErrorCode after a failure.
 */
package com.syvano.ads.applovin;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import ads.InterstitialAdBase;

abstract class AppLovinInterstitialAdBase extends InterstitialAdBase {
    /**
     * Last ApplovinMAX error code, reset after reading.
     */
    private int errorCode = -1;

    /**
     * Returns the stored code and resets it to -1, so a second read without a new failure yields
     * -1.
     */
    int takeErrorCode() {
        int errorCode = this.errorCode;
        this.errorCode = -1;
        return errorCode;
    }

    final MaxAdListener adListener = new MaxAdListener() {
        @Override public void onAdLoaded(final MaxAd ad) {onMaxAdLoaded(ad);}

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            onAdFailedToLoad(AdErrorConverter.convert(error));
        }

        @Override public void onAdDisplayed(final MaxAd ad) {onAdShown();}
        @Override public void onAdHidden(final MaxAd ad) {onAdDismissed();}
        @Override public void onAdClicked(final MaxAd ad) {}

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            // The code is stored before onAdFailedToShow, so code called from there can already
            // take it.
            errorCode = error.getCode();
            onAdFailedToShow(error.toString());
        }
    };

    abstract void onMaxAdLoaded(MaxAd ad);
}

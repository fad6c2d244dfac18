// Stand-in for AppLovin MAX's MaxInterstitialAd (the SDK is not served here): loads a placeholder ad; a shown ad reports displayed, then hidden.
package com.applovin.mediation;

import android.app.Activity;

public class MaxInterstitialAd extends FullscreenStandInAd<MaxAdListener> {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }
}

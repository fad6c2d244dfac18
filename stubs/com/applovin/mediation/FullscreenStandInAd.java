// Stand-in part shared by AppLovin MAX's full-screen ads (the SDK is not served here): loads a placeholder ad; a shown ad reports its events, then hidden.
package com.applovin.mediation;

abstract class FullscreenStandInAd<L extends MaxAdListener> {
    private final String adUnitId;
    private L listener;
    private MaxAd ad;

    FullscreenStandInAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(L listener) {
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
            onShown(listener, shown);
            listener.onAdHidden(shown);
        });
    }

    /** The events between displayed and hidden. */
    void onShown(L listener, MaxAd ad) {
    }

    public void destroy() {
        listener = null;
        ad = null;
    }
}

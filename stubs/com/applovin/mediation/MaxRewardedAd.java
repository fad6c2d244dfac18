// Stand-in for AppLovin MAX's MaxRewardedAd (the SDK is not served here): loads a placeholder ad; a shown ad reports displayed, the video, the reward, then hidden.
package com.applovin.mediation;

import android.app.Activity;

public class MaxRewardedAd extends FullscreenStandInAd<MaxRewardedAdListener> {
    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    @Override
    void onShown(MaxRewardedAdListener listener, MaxAd ad) {
        listener.onRewardedVideoStarted(ad);
        listener.onRewardedVideoCompleted(ad);
        listener.onUserRewarded(ad, StandInAds.newReward());
    }
}

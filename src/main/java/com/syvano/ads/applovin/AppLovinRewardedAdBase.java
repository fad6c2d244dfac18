/*
 * Turns AppLovin MAX rewarded-ad callbacks into the notifications of RewardedAdHandler and leaves
 * the loaded-ad step to subclasses. A subclass attaches rewardedAdListener to its MAX ad. When an
 * ad fails to display, its error code is also stored, and callers read it once through
 * consumeErrorCode.
 */
package com.syvano.ads.applovin;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import ads.RewardedAdHandler;

abstract class AppLovinRewardedAdBase extends RewardedAdHandler {

    private int errorCode = -1;

    /**
     * Shown is reported when the rewarded video starts, not on onAdDisplayed. Click, display and
     * completion callbacks do nothing.
     */
    final MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // The code is stored before the failure notification, so a listener reacting to it can
            // already read it through consumeErrorCode.
            AppLovinRewardedAdBase.this.errorCode = error.getCode();
            AppLovinRewardedAdBase.this.notifyShowFailed(error.toString());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            notifyClosed();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AppLovinRewardedAdBase.this.notifyLoadFailed(AdErrorConverter.convert(error));
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            handleAdLoaded(ad);
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
        }

        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
            AppLovinRewardedAdBase.this.notifyShown();
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            AppLovinRewardedAdBase.this.notifyRewarded(reward);
        }
    };

    abstract void handleAdLoaded(MaxAd ad);

    /**
     * Returns the code of the last display failure and resets it to -1, so each failure is handed
     * out once. A result of -1 means no failure since the last read.
     */
    public int consumeErrorCode() {
        int value = errorCode;
        errorCode = -1;
        return value;
    }
}

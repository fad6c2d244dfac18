/*
 * Bridges a Mintegral rewarded video to the mobile ads rewarded-video mediation adapter interface.
 * initialize resolves the unit key, creates the video object, attaches a listener that maps SDK
 * events onto the mediation listener, and reports success at once. loadAd and showVideo then act
 * on that object, so initialize must run first. onDestroy detaches the listener and clears the
 * video cache.
 */
package com.valsalor.netoptimizer.ads.mintegral;

import android.content.Context;
import android.os.Bundle;

import app.support2.Logger;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.mintegral.msdk.out.RewardVideoListener;

public class MintegralCustomEventRewardedVideo implements MediationRewardedVideoAdAdapter {

    private a_2 rewardVideo;
    /**
     * Kept so loadAd can report an already-ready video; onDestroy sets it to null.
     */
    private MediationRewardedVideoAdListener rewardListener;

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String appKey,
                           MediationRewardedVideoAdListener listener,
                           Bundle serverParameters, Bundle customEventExtras) {
        Logger.logDebug("AdLoaderHelper", "Requesting Mintegral rewarded video ad...");

        rewardListener = listener;

        // The passed key is used unless it is null or starts with the Google ad ID prefix; then
        // the "parameter" entry of serverParameters is used, or an empty string. Unlike the other
        // adapters, an empty key is not rejected here.
        final String unitKey = appKey == null || appKey.startsWith("ca-app-pub") ? (serverParameters != null ? serverParameters.getString("parameter", "") : "") : appKey;

        rewardVideo = new a_2(context, unitKey);

        rewardVideo.setRewardVideoListener(new RewardVideoListener() {
            // Captures the outer adapter so every mediation callback names it as the source.
            private MediationRewardedVideoAdAdapter adapter = MintegralCustomEventRewardedVideo.this;

            // Belongs to this listener instance, so each initialize starts again with false.
            private boolean completed = false;

            // Both onVideoComplete and a complete-view onAdClose call this; the flag makes the
            // second call do nothing, so complete followed by close gives one onVideoCompleted.
            private void notifyCompleted() {
                if (!completed) {
                    listener.onVideoCompleted(adapter);
                    completed = true;
                }
            }


            @Override
            public void onAdClose(boolean isCompleteView, String rewardName, float amount) {
                if (isCompleteView) {
                    notifyCompleted();
                    // The reward is reported only for a complete view. The amount
                    // is cut to an int, so 2.9 becomes 2.
                    listener.onRewarded(adapter, new c_2(rewardName, (int) amount));
                }
                // Closed is reported whether or not the view was complete.
                listener.onAdClosed(adapter);
            }

            @Override
            public void onVideoAdClicked(String unitKey) {
                listener.onAdClicked(adapter);
            }

            @Override
            public void onVideoComplete(String unitKey) {
                notifyCompleted();
            }

            @Override
            public void onEndcardShow(String unitKey) {

            }

            @Override
            public void onVideoLoadFail(String error) {
                listener.onAdFailedToLoad(adapter, b_2.a(error));
            }

            @Override
            public void onVideoLoadSuccess(String unitKey) {
                // Only this callback reports loaded, once the video file is ready.
                listener.onAdLoaded(adapter);
            }

            @Override
            public void onLoadSuccess(String unitKey) {
                Logger.logDebug("AdLoaderHelper", "Mintegral campaign loaded, waiting for video...");
            }

            @Override
            public void onShowFail(String unitKey) {

            }

            @Override
            public void onAdShow() {
                // A show counts as both opened and video started, reported in that order.
                listener.onAdOpened(adapter);
                listener.onVideoStarted(adapter);
            }
        });

        // Reported at once, before any ad exists; loading begins only in loadAd.
        listener.onInitializationSucceeded(this);
    }

    @Override
    public boolean isInitialized() {
        // The null check makes this false before initialize instead of throwing.
        return rewardVideo != null && rewardVideo.a();
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle mediationExtras, Bundle customEventExtras) {
        // If a video is already ready, loading is skipped and loaded is reported straight away,
        // unless onDestroy cleared the listener. loadAd before initialize throws, because
        // rewardVideo is still null.
        if (!rewardVideo.isReady()) {
            rewardVideo.load();
        } else if (rewardListener != null) {
            rewardListener.onAdLoaded(this);
        }
    }

    @Override
    public void showVideo() {
        // A call before a video is ready is dropped without any failure callback.
        if (rewardVideo.isReady()) {
            rewardVideo.show("");
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        if (rewardVideo != null) {
            // The listener is detached first so late SDK events no longer reach the mediation
            // listener.
            rewardVideo.setRewardVideoListener(null);
            rewardVideo.clearVideoCache();
            rewardListener = null;
        }
    }
}

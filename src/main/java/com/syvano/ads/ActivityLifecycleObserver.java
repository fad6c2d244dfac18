/*
 * Detects the return from a shown interstitial. The first pause of the host activity arms the
 * observer. The next resume unregisters it and, when AdState says the ad was displayed, reports a
 * dismissal through the id's listener. It also restarts the show cooldown by writing
 * outer.lastShowTime.
 */
package com.syvano.ads;

import android.os.SystemClock;

import com.syvano.core.CoreActivity;
import com.syvano.core.LifecycleCallbacks;

class ActivityLifecycleObserver implements LifecycleCallbacks<CoreActivity> {

    private boolean ready;

    final AdmobAdLoader outer;
    final String key;

    ActivityLifecycleObserver(AdmobAdLoader outer, String adId) {
        this.outer = outer;
        key = adId;
        ready = false;
    }

    @Override
    public void onResume(CoreActivity owner) {
        if (ready) {
            owner.removeLifecycleCallbacks(this);
            if (outer.getAdState(key).isDisplayed()) {
                String adId = key;
                owner.runAfterResume(() -> closeAd(adId));
            }
            outer.lastShowTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onPause(CoreActivity owner) {
        ready = true;
    }

    private void closeAd(String adId) {
        outer.getInterstitialListener(adId).onAdDismissed();
    }
}

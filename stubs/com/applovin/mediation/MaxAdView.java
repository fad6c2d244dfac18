// Stand-in for AppLovin MAX's MaxAdView (the SDK is not served here): a banner view showing the word "Ad"; no network.
package com.applovin.mediation;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        boolean fill = StandInAds.canFill();
        StandInAds.post(() -> {
            if (listener == null) return;
            if (fill) listener.onAdLoaded(StandInAds.newAd(false));
            else listener.onAdLoadFailed(adUnitId, StandInAds.noFill());
        });
    }

    /** The stand-in never refreshes a banner by itself, so there is nothing to stop. */
    public void stopAutoRefresh() {
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}

// Stand-in for AppLovin MAX's MaxNativeAdView (the SDK is not served here): a frame holding the binder's main view.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaxNativeAdView extends FrameLayout {
    public MaxNativeAdView(MaxNativeAd nativeAd, MaxNativeAdViewBinder binder, Context context) {
        super(context);
        if (binder.mainView.getParent() instanceof ViewGroup) ((ViewGroup) binder.mainView.getParent()).removeView(binder.mainView);
        addView(binder.mainView);
    }
}

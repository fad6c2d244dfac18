// Stand-in for AppLovin MAX's MaxNativeAd (the SDK is not served here): a placeholder native ad titled "Ad", with no body, button or icon.
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {
    public static class MaxNativeAdImage {
    }

    private MaxNativeAdView nativeAdView;

    public String getTitle() {
        return "Ad";
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public MaxNativeAdImage getIcon() {
        return null;
    }

    public void setNativeAdView(MaxNativeAdView nativeAdView) {
        this.nativeAdView = nativeAdView;
    }
}

// Stand-in for AppLovin MAX's MaxAd (the SDK is not served here): a loaded ad.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxAd {
    MaxNativeAd getNativeAd();
}

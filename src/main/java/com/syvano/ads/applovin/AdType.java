/*
 * Lists the ad formats that the loader's ad unit ids are keyed by.
 */
package com.syvano.ads.applovin;

enum AdType {
    INTERSTITIAL,
    BANNER,
    REWARDED_VIDEO,
    REWARDED_INTERSTITIAL,
    NATIVE
}

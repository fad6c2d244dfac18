// Stand-in for AppLovin MAX's MaxReward (the SDK is not served here): the reward of a rewarded ad.
package com.applovin.mediation;

public interface MaxReward {
}

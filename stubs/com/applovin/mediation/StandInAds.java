// Part of the AppLovin MAX stand-in (the SDK is not served here): the placeholder ad, reward and no-fill error its loads deliver.
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;

public final class StandInAds {
    /** Code the stand-in reports when it has no ad to give. */
    public static final int NO_FILL = 204;

    private StandInAds() {
    }

    /** No network here: an ad is given once the SDK is initialised, otherwise there is no fill. */
    public static boolean canFill() {
        return AppLovinSdk.getInstance(null).isInitialized();
    }

    /** Callbacks reach the listener on the main thread, as the SDK's do. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static MaxAd newAd(boolean nativeAd) {
        MaxNativeAd content = nativeAd ? new MaxNativeAd() : null;
        return () -> content;
    }

    public static MaxReward newReward() {
        return new MaxReward() {
        };
    }

    public static MaxError noFill() {
        return new MaxError() {
            @Override
            public int getCode() {
                return NO_FILL;
            }

            @Override
            public String getMessage() {
                return "No fill";
            }

            @Override
            public String toString() {
                return "MaxError{code=" + NO_FILL + ", message=No fill}";
            }
        };
    }
}

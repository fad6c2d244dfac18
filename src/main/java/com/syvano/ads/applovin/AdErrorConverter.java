package com.syvano.ads.applovin;

import com.applovin.mediation.MaxError;

/**
 * Turns a MAX error into the message the ads.* listeners receive.
 */
final class AdErrorConverter {
    private AdErrorConverter() {
    }

    static String convert(MaxError error) {
        if (error == null) return null;
        return "MAX error " + error.getCode() + ": " + error.getMessage();
    }
}

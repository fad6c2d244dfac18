/*
 * In debug builds, a name ending in _view is cut at its first _view and lowercased, so Main_view
 * becomes main; otherwise the input is returned unchanged.
 */
package com.syvano.core;

import com.syvano.analytics.BgnAnalytics;

import java.util.Locale;

class ScreenNames {
    public static String stripViewSuffix(String string) {
        if (!BgnAnalytics.isDebugBuild()) {
            return string;
        }

        if (string == null) return null;

        String transformed = string;
        if (transformed.endsWith("_view")) {
            return transformed.substring(0, transformed.indexOf("_view")).toLowerCase(Locale.US);
        }

        return string;
    }
}

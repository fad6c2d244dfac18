/*
 * Forwards a feature-name support check to FeatureInternal.
 */
package app.webview;

import app.webkit.FeatureInternal;

public class WebViewFeatureSupport {

    public static boolean isFeatureSupported(String feature) {
        return FeatureInternal.isFeatureSupported(feature);
    }
}

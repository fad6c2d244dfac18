/*
 * Reaches WebView features through the support-library boundary. Each listener call first checks
 * FeatureInternal.WEB_MESSAGE_LISTENER, then wraps the WebView in a WebViewProviderAdapter built
 * from the factory that WebViewGlue returns, and forwards the call. getCurrentWebViewPackage reads
 * the active WebView package through PackageInfoHelper on API 26 and above, and by reflection on
 * the hidden WebViewFactory class below that.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import app.webkit.FeatureInternal;
import app.webkit.PackageInfoHelper;
import app.webkit.WebViewGlue;
import app.webkit.WebViewProviderAdapter;
import app.webkit.WebViewProviderFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public class WebViewCompat {

    private static final Uri WILDCARD_ORIGIN = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    public static void postWebMessage(WebView webview, String message, Set<String> allowedOrigins,
            WebMessageListener listener) {
        // A missing feature raises the exception from FeatureInternal.unsupportedOperation before
        // any provider is created.
        if (!FeatureInternal.WEB_MESSAGE_LISTENER.isSupported())
            throw FeatureInternal.unsupportedOperation();

        // The origin set is copied into an array of exactly its size; an empty set yields an empty
        // array.
        createAdapter(webview).addWebMessageListener(message,
                allowedOrigins.toArray(new String[allowedOrigins.size()]),
                listener);
    }

    public static void removeWebMessageListener(WebView webview, String jsObjectName) {
        if (!FeatureInternal.WEB_MESSAGE_LISTENER.isSupported()) throw FeatureInternal.unsupportedOperation();

        createAdapter(webview).removeWebMessageListener(jsObjectName);
    }

    private static
    WebViewProviderAdapter createAdapter(WebView webview) {
        // Nothing is cached here; each call goes through the factory again for the given WebView.
        return new WebViewProviderAdapter(createProvider(webview));
    }

    private static
    WebViewProviderBoundaryInterface createProvider(WebView webview) {
        return getProviderFactory().createWebView(webview);
    }

    private static
    WebViewProviderFactory getProviderFactory() {
        return WebViewGlue.getFactory();
    }

    public static PackageInfo getCurrentWebViewPackage() {
        // API 26 and above use PackageInfoHelper; older releases fall back to reflection.
        if (Build.VERSION.SDK_INT >= 26) {
            return PackageInfoHelper.getCurrentWebViewPackage();
        } else {
            try {
                return getLoadedPackageInfoLegacy();
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException
                    | InvocationTargetException e) {
                // Any reflection failure yields null, so callers on older releases must handle a
                // null package.
                return null;
            }
        }
    }

    @SuppressLint("PrivateApi")
    private static PackageInfo getLoadedPackageInfoLegacy()
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class webViewFactory = Class.forName("android.webkit.WebViewFactory");
        Method method = webViewFactory.getMethod("getLoadedPackageInfo");
        // getLoadedPackageInfo is static, so invoke receives null as its target.
        return (PackageInfo) method.invoke(null);
    }

    public static interface FeatureMarker {
    }

    public static interface WebMessageListener {
        /**
         * Called with the posted message, whether the sender is the main frame, and a proxy for
         * replying; sourceOrigin carries the sender's origin.
         */
        public void onPostMessage(WebView view, WebMessage message, Uri sourceOrigin,
                boolean isMainFrame, ReplyProxy replyProxy);
    }
}

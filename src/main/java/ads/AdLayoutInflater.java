/*
 * Inflates native ad layouts with a context whose theme supplies the native ad styling attributes.
 * resolveContext keeps the caller's context when the factory needs no theme wrapper, or when the
 * theme already defines every attribute in THEME_ATTRS. Otherwise it wraps the context in the
 * default native ad theme.
 */
package ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.common.ads.R;

public class AdLayoutInflater {
    /**
     * Attributes checked by hasRequiredAttrs; if the theme lacks even one of them, the default
     * theme is applied.
     */
    private static final int[] THEME_ATTRS = new int[] {
            R.attr.nativeAdBackgroundColor,
            R.attr.nativeAdCallToActionBackground,
            R.attr.nativeAdTitleTextColor,
            R.attr.nativeAdAdvertiserTextColor,
            R.attr.nativeAdCallToActionTextColor,
            R.attr.nativeAdMediaBackground,
            R.attr.nativeAdIconBackground,
            R.attr.nativeAdBodyTextColor,
            R.attr.nativeAdStrokeColor,
            R.attr.nativeAdCornerRadius,
            R.attr.nativeAdBadgeBackground,
            R.attr.nativeAdBadgeTextColor
    };

    @NonNull
    public static ViewGroup inflate(@NonNull AdViewFactory factory, @NonNull Context context, int layoutId) {
        return inflate(factory, context, layoutId, null, false);
    }

    @NonNull
    public static ViewGroup inflate(@NonNull AdViewFactory factory, @NonNull Context context, int layoutId, @Nullable ViewGroup parent, boolean attachToRoot) {
        // The cast assumes the inflated root is a ViewGroup. With attachToRoot true and a parent,
        // LayoutInflater returns the parent rather than the inflated root.
        return (ViewGroup) LayoutInflater.from(resolveContext(factory, context)).inflate(layoutId, parent, attachToRoot);
    }

    /**
     * True only when every entry of THEME_ATTRS resolves in the context's theme; for example,
     * eleven defined and one missing gives false.
     */
    public static boolean hasRequiredAttrs(@NonNull Context context) {
        final TypedArray a = context.obtainStyledAttributes(THEME_ATTRS);
        try {
            for (int i = 0; i < THEME_ATTRS.length; i++) {
                if (!a.hasValue(i)) {
                    return false;
                }
            }
            return true;
        } finally {
            a.recycle(); // required to reclaim resources for reuse by later calls
        }
    }

    @NonNull
    public static Context resolveContext(@NonNull AdViewFactory factory, @NonNull Context parent) {
        if (!factory.needsThemeWrapper()) {
            // No theme wrapper needed - just return parent context
            return parent;
        }

        if (hasRequiredAttrs(parent)) {
            // Context theme already defines all attrs, don't wrap
            return parent;
        }

        // Fall back to the default native ad theme
        return new ContextThemeWrapper(parent, R.style.Theme_Ads_Native_Default);
    }
}

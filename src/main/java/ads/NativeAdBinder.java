/*
 * Builds the view for one native ad object from a view holder, for a given request manager and ad
 * ID.
 */
package ads;

import android.view.ViewGroup;

public interface NativeAdBinder {
    ViewGroup createNativeView(AdRequestManager requestManager,
                               AdViewHolder adViewHolder,
                               String adId,
                               Object nativeAdObject);
}

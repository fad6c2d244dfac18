/*
 * Access to the views of one inflated native ad. Only the container is guaranteed non-null;
 * BaseAdViewHolder decides which other lookups may return null.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AdViewHolder {
    @Nullable View getAdView();
    @Nullable TextView getHeadlineView();
    @Nullable TextView getBodyView();
    @Nullable View getMediaView();
    @Nullable TextView getAdvertiserView();
    @Nullable TextView getCallToActionView();
    @NonNull ViewGroup getContainer();
    @Nullable ViewGroup getIconContainer();
}

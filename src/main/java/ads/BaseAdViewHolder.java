/*
 * Looks up native ad views inside a container by IDs that subclasses supply. Headline, ad view,
 * advertiser and icon container are optional and come back null when absent, or when the subclass
 * returns 0 or -1. Body, media and call-to-action are required, and a missing one throws.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseAdViewHolder implements AdViewHolder {

    protected final ViewGroup container;

    public BaseAdViewHolder(ViewGroup container) {
        this.container = container;
    }


    protected abstract int getLayoutId();

    protected abstract int getHeadlineId();

    protected abstract int getBodyId();

    protected abstract int getMediaId();

    protected abstract int getAdViewId();

    protected abstract int getAdvertiserId();

    protected abstract int getCallToActionId();

    protected abstract int getIconContainerId();


    @Nullable
    @Override
    public View getAdView() {
        return findOptionalView(getAdViewId());
    }

    @Nullable
    @Override
    public TextView getHeadlineView() {
        return findOptionalView(getHeadlineId());
    }

    @Override
    public TextView getBodyView() {
        return requireView(getBodyId());
    }

    @Override
    public View getMediaView() {
        return requireView(getMediaId());
    }

    @Override
    public TextView getAdvertiserView() {
        return findOptionalView(getAdvertiserId());
    }

    @Override
    public TextView getCallToActionView() {
        return requireView(getCallToActionId());
    }

    @NonNull
    @Override
    public ViewGroup getContainer() {
        return container;
    }

    @Override
    public ViewGroup getIconContainer() {
        return findOptionalView(getIconContainerId());
    }

    /**
     * 0 and -1 mean no view and return null without searching. The cast is unchecked, so a view of
     * the wrong type fails with ClassCastException where the caller assigns the result.
     */
    @Nullable
    protected final <U extends View> U findOptionalView(int id) {
        if (id == -1 || id == 0) {
            return null; // No valid ID provided
        }
        return (U) container.findViewById(id);
    }

    /**
     * An ID of 0 or -1 throws IllegalArgumentException. A valid ID not found in the container
     * throws NullPointerException naming the resource entry, so the message shows the view's name
     * instead of a number.
     */
    protected final <U extends View> U requireView(int id) {
        if (id == -1 || id == 0) {
            throw new IllegalArgumentException("requireView cannot be called with an invalid ID. Passed ID: " + id);
        }
        final View v = container.findViewById(id);
        if (v == null) {
            final String idToResolve = container.getResources().getResourceEntryName(id);
            throw new NullPointerException("Layout " + container + " does not have a view with ID " + idToResolve);
        }
        return (U) v;
    }
}

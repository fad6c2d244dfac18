/*
 * Supplies the two containers that NativeAdLayout requires by looking up view ids in the base
 * view; subclasses provide the ids.
 */
package com.syvano.ads.applovin;

import android.view.ViewGroup;

import ads.BaseAdViewHolder;

public abstract class NativeAdContainerHolder extends BaseAdViewHolder implements NativeAdLayout {
    public NativeAdContainerHolder(ViewGroup base) {
        super(base);
    }

    @Override
    public ViewGroup getOptionalContainer() {
        // Optional lookup: a layout may omit the media container, unlike the options container
        // below, which requireView demands.
        return (ViewGroup) findOptionalView(getOptionalContainerId());
    }

    @Override
    public ViewGroup getLayout() {
        return (ViewGroup) requireView(getLayoutId());
    }

    /**
     * Id of the container that holds the ad's media content.
     */
    protected abstract int getOptionalContainerId();
}

package com.syvano.ads.applovin;

import android.view.ViewGroup;

import ads.AdViewHolder;

/**
 * Adds the two containers that NativeAdRenderer binds into the MAX native view.
 */
public interface NativeAdLayout extends AdViewHolder {
    /**
     * Container that holds the ad's media content.
     * @return See description.
     */
    ViewGroup getOptionalContainer();

    /**
     * Container that holds the ad's options view.
     * @return See description.
     */
    ViewGroup getLayout();
}

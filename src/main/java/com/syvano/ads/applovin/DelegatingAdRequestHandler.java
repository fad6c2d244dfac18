/*
 * Wraps another AdHandler and forwards each AdHandler method overridden here to it unchanged.
 * Subclasses can override selected methods and keep the rest. The delegate is fixed at
 * construction and stays reachable by subclasses as a protected field.
 */
package com.syvano.ads.applovin;

import android.app.Activity;

import ads.AdHandler;

public class DelegatingAdRequestHandler extends AdHandler {
    protected final AdHandler delegate;

    public DelegatingAdRequestHandler(AdHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasPendingAd() {
        return delegate.hasPendingAd();
    }

    @Override
    public boolean canShowAd() {
        return delegate.canShowAd();
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        delegate.runWhenReady(runnable);
    }

    @Override
    public void showAd(Activity activity) {
        delegate.showAd(activity);
    }

    @Override
    public boolean isBlocked() {
        return delegate.isBlocked();
    }

    @Override
    public void loadAd(Activity activity) {
        delegate.loadAd(activity);
    }

    @Override
    public void setActivityState(Activity activity, boolean canShowAds) {
        delegate.setActivityState(activity, canShowAds);
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }
}

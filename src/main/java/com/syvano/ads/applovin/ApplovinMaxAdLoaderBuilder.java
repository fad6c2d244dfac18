/*
 * Collects an AppLovin SDK key, ad unit ids per AdType, a handler and a view factory. build then
 * registers an ApplovinMaxAdLoader made from them as the app's ad request manager. Setters return
 * the builder for chaining and can be called in any order before build. A handler or view factory
 * that was never set is passed as null.
 */
package com.syvano.ads.applovin;

import android.annotation.SuppressLint;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import ads.AdHandler;
import ads.AdManager;
import ads.AdViewFactory;

@SuppressLint("RestrictedApi")
public class ApplovinMaxAdLoaderBuilder {
    /**
     * Holds one unit id per format; setting a format again replaces the earlier id.
     */
    private final Map<AdType, String> adUnits = new HashMap<>();
    private final Application application;
    private final String sdkKey;

    private final Map<String, AdViewFactory> viewFactories = new HashMap<>();
    private final Map<String, String> metadata = new HashMap<>();

    private AdHandler adHandler;
    private AdViewFactory viewFactory;

    private ApplovinMaxAdLoaderBuilder(Application application, String sdkKey) {
        this.application = application;
        this.sdkKey = sdkKey;
    }

    public static ApplovinMaxAdLoaderBuilder create(Application app, String sdkKey) {
        return new ApplovinMaxAdLoaderBuilder(app, sdkKey);
    }

    /**
     * Each call creates a new loader and passes it to AdManager.setAdRequestManager. The last
     * constructor argument is always null.
     */
    public void build() {
        AdManager.setAdRequestManager(
                new ApplovinMaxAdLoader(
                        application,
                        sdkKey,
                        adHandler,
                        viewFactory,
                        viewFactories,
                        adUnits,
                        metadata,
                        null
                )
        );
    }

    /**
     * Each setter stores its value and returns this, so calls can be chained.
     */
    public ApplovinMaxAdLoaderBuilder banner(String adUnitId) {
        adUnits.put(AdType.BANNER, adUnitId);
        return this;
    }

    public ApplovinMaxAdLoaderBuilder interstitial(String adUnitId) {
        adUnits.put(AdType.INTERSTITIAL, adUnitId);
        return this;
    }

    public ApplovinMaxAdLoaderBuilder nativeAd(String adUnitId) {
        adUnits.put(AdType.NATIVE, adUnitId);
        return this;
    }

    public ApplovinMaxAdLoaderBuilder adHandler(AdHandler adHandler) {
        this.adHandler = adHandler;
        return this;
    }

    public ApplovinMaxAdLoaderBuilder viewFactory(AdViewFactory viewFactory) {
        this.viewFactory = viewFactory;
        return this;
    }
}

package com.syvano.ads.applovin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ads.AdViewFactory;
import ads.AdViewHolder;

/**
 * Describes a native ad layout by its view ids; build() gives the factory whose holders
 * NativeAdRenderer binds. The renderer uses the holder's views in these roles: media view = call to
 * action button, advertiser view = call-to-action text, call-to-action view = advertiser text, ad
 * view = icon, layout = options container, optional container = media content; the ids are mapped
 * to the holder's getters accordingly. It hides the icon container as the ad-choices view: MAX puts
 * those into the options container, so the holder has none. The MAX binder binds no rating, price
 * or background view: those ids are recorded only.
 */
public class ApplovinNativeAdViewBuilder {
    private final int layoutRes;
    private int iconViewId = -1;
    private int titleViewId = -1;
    private int bodyViewId = -1;
    private int callToActionViewId = -1;
    private int advertiserViewId = -1;
    private int mediaViewId = -1;
    private int optionsViewId = -1;
    private int ratingViewId = -1;
    private int priceViewId = -1;
    private int secondaryPriceViewId = -1;
    private int backgroundViewId = -1;

    private ApplovinNativeAdViewBuilder(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public static ApplovinNativeAdViewBuilder create(int layoutRes) {
        return new ApplovinNativeAdViewBuilder(layoutRes);
    }

    public ApplovinNativeAdViewBuilder iconViewId(int id) {
        iconViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder titleViewId(int id) {
        titleViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder bodyViewId(int id) {
        bodyViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder callToActionViewId(int id) {
        callToActionViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder advertiserViewId(int id) {
        advertiserViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder mediaViewId(int id) {
        mediaViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder optionsViewId(int id) {
        optionsViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder ratingViewId(int id) {
        ratingViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder priceViewId(int id) {
        priceViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder secondaryPriceViewId(int id) {
        secondaryPriceViewId = id;
        return this;
    }

    public ApplovinNativeAdViewBuilder backgroundViewId(int id) {
        backgroundViewId = id;
        return this;
    }

    public AdViewFactory build() {
        final Ids ids = new Ids(this);
        return new AdViewFactory() {
            /** The layout is the app's own and carries its theme. */
            @Override
            public boolean needsThemeWrapper() {
                return false;
            }

            @Override
            public AdViewHolder createViewHolder(Context context) {
                ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(ids.layoutRes, null, false);
                return new Holder(root, ids);
            }
        };
    }

    /** The ids as they were when build() was called. */
    private static final class Ids {
        final int layoutRes, icon, title, body, callToAction, advertiser, media, options;

        Ids(ApplovinNativeAdViewBuilder b) {
            layoutRes = b.layoutRes;
            icon = b.iconViewId;
            title = b.titleViewId;
            body = b.bodyViewId;
            callToAction = b.callToActionViewId;
            advertiser = b.advertiserViewId;
            media = b.mediaViewId;
            options = b.optionsViewId;
        }
    }

    private static final class Holder extends NativeAdContainerHolder {
        private final Ids ids;

        Holder(ViewGroup root, Ids ids) {
            super(root);
            this.ids = ids;
        }

        @Override protected int getLayoutId() {return ids.options;}
        @Override protected int getHeadlineId() {return ids.title;}
        @Override protected int getBodyId() {return ids.body;}
        @Override protected int getMediaId() {return ids.callToAction;}
        @Override protected int getAdViewId() {return ids.icon;}
        @Override protected int getAdvertiserId() {return ids.callToAction;}
        @Override protected int getCallToActionId() {return ids.advertiser;}
        @Override protected int getIconContainerId() {return -1;}
        @Override protected int getOptionalContainerId() {return ids.media;}
    }
}

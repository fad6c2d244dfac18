/*
 * Fills a holder's native ad views from a loaded MAX ad and wraps them in a MaxNativeAdView that
 * MAX renders. createNativeView records the ad unit as native config first, then adjusts and fills
 * the holder's text and image views. It builds a view binder from their ids, then renders and
 * attaches the ad. The native metadata is set only once the resulting view is attached. The method
 * returns null when there is no ad, when the ad has no native part, or when attaching fails.
 */
package com.syvano.ads.applovin;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.syvano.analytics.CrashReporter;

import app.support2.ViewHelper;

import ads.AdRequestManager;
import ads.AdViewHolder;
import ads.NativeAdBinder;

class NativeAdRenderer implements NativeAdBinder {
    private static void setNativeMetadata(AdRequestManager adRequestManager, String adUnitId) {
        adRequestManager.setMetadata("native", adUnitId);
    }

    @Override
    public ViewGroup createNativeView(AdRequestManager adRequestManager, AdViewHolder holder, String adUnitId, Object nativeAd) {
        // A null ad produces no view and leaves the manager untouched.
        if (nativeAd == null) return null;

        // Recorded before the view exists; the metadata call at the end waits until the view is
        // attached.
        adRequestManager.setAdConfig("native", adUnitId);

        // The holder must implement NativeAdLayout and the ad must be a MaxAd, otherwise these
        // casts throw ClassCastException.
        NativeAdLayout layout = (NativeAdLayout) holder;

        MaxAd llAd = (MaxAd) nativeAd;

        ViewGroup content = layout.getContainer();
        ViewGroup adChoices = layout.getIconContainer();
        TextView nativeBody = layout.getBodyView();
        TextView nativeHeadline = layout.getHeadlineView();
        // nativeCta holds the holder's media view and nativeAdvertiser its call-to-action
        // view. The binder below uses them as call-to-action button and advertiser text.
        View nativeCta = layout.getMediaView();
        TextView nativeCtaText = layout.getAdvertiserView();
        View nativeAdvertiser = layout.getCallToActionView();
        ImageView nativeImage = (ImageView) layout.getAdView();
        ViewGroup optionalContainer = layout.getOptionalContainer();
        ViewGroup layoutView = layout.getLayout();

        // The holder's icon container is hidden for every ad.
        ViewHelper.setInvisible(adChoices);

        // Center the body text vertically within its parent.
        if (nativeBody != null) {
            // Each branch uses the vertical-centering mechanism of the parent's layout type. Views
            // under any other parent type keep their params.
            if (nativeBody.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) nativeBody.getLayoutParams();
                p.addRule(RelativeLayout.CENTER_VERTICAL);
                nativeBody.setLayoutParams(nativeBody.getLayoutParams());
            } else if (nativeBody.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) nativeBody.getLayoutParams();
                p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                p.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                nativeBody.setLayoutParams(p);
            } else if (nativeBody.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) nativeBody.getLayoutParams();
                p.gravity = Gravity.CENTER_VERTICAL;
                nativeBody.setLayoutParams(p);
            } else if (nativeBody.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) nativeBody.getLayoutParams();
                p.gravity = Gravity.CENTER_VERTICAL;
                nativeBody.setLayoutParams(p);
            }
        }

        MaxNativeAd llNativeAd = llAd.getNativeAd();
        // This point is reached after the icon container was hidden and the body re-centered, so
        // returning here leaves those changes on the holder.
        if (llNativeAd == null) return null;

        if (nativeBody != null) {
            // A missing body hides the view instead of showing empty text.
            if (llNativeAd.getBody() != null) nativeBody.setText(llNativeAd.getBody());
            else nativeBody.setVisibility(View.GONE);
        }

        // nativeCtaText and nativeCta are not null-checked here, unlike nativeBody, so the holder
        // must supply both.
        if (llNativeAd.getCallToAction() != null) {
            // The text and its companion view are shown or hidden together, so the button never
            // appears without text.
            nativeCtaText.setText(llNativeAd.getCallToAction());
            ViewHelper.show(nativeCtaText);
            ViewHelper.show(nativeCta);
        } else {
            ViewHelper.setGone(nativeCtaText);
            ViewHelper.setGone(nativeCta);
        }

        // The headline view is required and is shown even when the title is null.
        nativeHeadline.setText(llNativeAd.getTitle());
        ViewHelper.show(nativeHeadline);
        // The image is only hidden when there is no icon; when an icon exists, the view is left
        // for the binder to fill.
        if (llNativeAd.getIcon() == null) ViewHelper.setGone(nativeImage);

        // Views the holder lacks are bound with id -1. The options container comes from
        // requireView, and the headline and call-to-action views are dereferenced directly, so
        // those three must exist.
        MaxNativeAdViewBinder.Builder builder = new MaxNativeAdViewBinder.Builder(content)
                .setBodyTextViewId(nativeBody != null ? nativeBody.getId() : -1)
                .setCallToActionButtonId(nativeCta.getId())
                .setMediaContentViewGroupId(optionalContainer != null ? optionalContainer.getId() : -1)
                .setOptionsContentViewGroupId(layoutView.getId())
                .setIconImageViewId(nativeImage != null ? nativeImage.getId() : -1)
                .setTitleTextViewId(nativeHeadline.getId())
                .setAdvertiserTextViewId(nativeAdvertiser != null ? nativeAdvertiser.getId() : -1);
        // Built with the Application obtained from the manager rather than with the holder's
        // context.
        MaxNativeAdView nativeAdView = new MaxNativeAdView(llNativeAd, builder.build(), adRequestManager.getApplication());
        // A fresh loader for this unit renders the ad into the view, using the headline view's
        // context.
        new MaxNativeAdLoader(adUnitId, nativeHeadline.getContext()).render(nativeAdView, llAd);

        try {
            llNativeAd.setNativeAdView(nativeAdView);
            // Because this waits for attachment, a view that is never attached never sets the
            // native metadata.
            ViewHelper.runWhenAttached(nativeAdView, () -> setNativeMetadata(adRequestManager, adUnitId));
        } catch (IllegalStateException e) {
            // The attach failure is reported and null is returned, so callers must treat null as
            // no ad.
            CrashReporter.logException(new RuntimeException("Cannot attach native ad. Check cause for details.", e));
            return null;
        }

        return nativeAdView;
    }
}

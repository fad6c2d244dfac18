/*
 * Adapts a Mintegral native ad handler to the mobile ads custom-event native interface.
 * requestNativeAd resolves the unit ID, builds an MtgNativeHandler, attaches a listener and starts
 * the load, and onDestroy releases that handler. The handler and the ad mapper live in fields so
 * that later callbacks and lifecycle calls can reach them. The listener forwards impressions,
 * clicks and load errors to the mediation side.
 */
package com.valsalor.netoptimizer.ads.mintegral;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.support2.Logger;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;

import java.util.List;
import java.util.Map;

public class MintegralCustomEventNative implements CustomEventNative {
    /**
     * Holds the handler from the latest request; onDestroy releases only that one.
     */
    private MtgNativeHandler nativeHandler;
    private UnifiedNativeAdMapper nativeAdMapper;

    @Override
    public void onDestroy() {
        if (nativeHandler != null) {
            nativeHandler.release();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestNativeAd(Context context,
                                CustomEventNativeListener listener,
                                String parameter,
                                NativeMediationAdRequest request,
                                Bundle bundle) {

        Logger.logDebug("AdLoaderHelper", "Requesting Mintegral native ad...");

        // A server parameter starting with the Google ad ID prefix is not a Mintegral unit, so the
        // unit ID is read from the bundle's "parameter" entry instead, or an empty string when the
        // bundle or entry is missing; a null parameter throws here.
        if (parameter.startsWith("ca-app-pub")) {
            parameter = bundle != null ? bundle.getString("parameter", "") : "";
        }

        // Still empty after the fallback means there is no unit ID, so the request fails with code
        // 1 before any handler is created.
        if (TextUtils.isEmpty(parameter)) {
            Log.e("MintegralNativeAdapter",
                    "Bundle does not contain the required information, dumping bundle itself.\n" + ((bundle != null) ? bundle.toString() : ""));
            listener.onAdFailedToLoad(1);
            return;
        }

        // Starts from the SDK's property map for this unit and limits the request to a single ad.
        Map<String, Object> nativeProperties = MtgNativeHandler.getNativeProperties(parameter);
        nativeProperties.put("ad_num", 1);
        nativeHandler = new MtgNativeHandler(nativeProperties, context);

        nativeHandler.setAdListener(new NativeListener.NativeAdListener() {

            @Override
            public void onLoggingImpression(int adSourceType) {
                // Impressions are recorded only while a mapper is present; otherwise the event is
                // dropped.
                if (nativeAdMapper != null) {
                    nativeAdMapper.recordImpression();
                }
            }

            @Override
            public void onAdLoaded(List<Campaign> list, int i) {

            }

            @Override
            public void onAdLoadError(String s) {
                listener.onAdFailedToLoad(b_2.a(s));
            }


            @Override
            public void onAdClick(Campaign campaign) {
                listener.onAdClicked();
            }


            @Override
            public void onAdFramesLoaded(List<Frame> list) {

            }
        });

        // This check runs after the handler and listener are set up, so a non-unified request
        // still leaves a handler for onDestroy to release, but load is never called on it.
        if (!request.isUnifiedNativeAdRequested()) {
            Log.e("MintegralNativeAdapter", "Failed to load ad. Request must be for unified native ads.");
            listener.onAdFailedToLoad(1);
            return;

        }

        // The load starts only after the listener is attached, so its callbacks have a receiver.
        nativeHandler.setMustBrowser(false);
        nativeHandler.load();
    }
}

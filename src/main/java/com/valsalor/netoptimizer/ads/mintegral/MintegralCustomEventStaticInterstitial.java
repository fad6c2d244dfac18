/*
 * Adapts a Mintegral static interstitial to the mobile ads custom-event interstitial interface.
 * requestInterstitialAd resolves the unit ID, builds an MTGInterstitialHandler with it, attaches a
 * listener that forwards SDK events, and starts a preload. showInterstitial displays the ad only
 * after the listener has set the loaded flag. onDestroy just drops the handler reference.
 */
package com.valsalor.netoptimizer.ads.mintegral;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.support2.Logger;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MTGInterstitialHandler;

import java.util.HashMap;
import java.util.Map;

public class MintegralCustomEventStaticInterstitial implements CustomEventInterstitial {
    private MTGInterstitialHandler interstitialHandler;

    /**
     * Set to true by the load-success callback and never reset, so it records that a load has
     * succeeded at least once on this adapter.
     */
    private boolean loaded = false;

    @Override
    public void onDestroy() {
        // Only the reference is dropped; after this, showInterstitial does nothing.
        interstitialHandler = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestInterstitialAd(final Context context,
                                      final CustomEventInterstitialListener listener,
                                      String parameter, MediationAdRequest request,
                                      Bundle bundle) {

        Logger.logDebug("AdLoaderHelper", "Requesting Mintegral static interstitial ad...");

        // A parameter with the Google ad ID prefix is replaced by the bundle's "parameter" entry,
        // empty if it is absent; a null parameter throws here.
        if (parameter.startsWith("ca-app-pub")) {
            parameter = bundle != null ? bundle.getString("parameter", "") : "";
        }

        // With no unit ID, the request fails with code 1 before any handler is created.
        if (TextUtils.isEmpty(parameter)) {
            Log.e("MintegralIntAdapter",
                    "Bundle does not contain the required information, dumping bundle itself.\n" + ((bundle != null) ? bundle.toString() : ""));
            listener.onAdFailedToLoad(1);
            return;
        }

        // The handler is configured through a map whose only entry is the unit ID under "unit_id".
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", parameter);


        interstitialHandler = new MTGInterstitialHandler(context, properties);

        interstitialHandler.setInterstitialListener(new InterstitialListener() {

            @Override
            public void onInterstitialShowSuccess() {
                listener.onAdOpened();
            }

            @Override
            public void onInterstitialLoadSuccess() {
                loaded = true;
                listener.onAdLoaded();
            }

            @Override
            public void onInterstitialShowFail(String s) {

            }

            @Override
            public void onInterstitialLoadFail(String s) {
                listener.onAdFailedToLoad(b_2.a(s));
            }

            @Override
            public void onInterstitialClosed() {
                listener.onAdClosed();
            }
            
            @Override
            public void onInterstitialAdClick() {
                listener.onAdClicked();
            }
        });
        // The preload starts after the listener is attached, so the success or failure callback
        // has a receiver.
        interstitialHandler.preload();
    }

    @Override
    public void showInterstitial() {
        // Both conditions are needed: a handler must exist, and a load must have succeeded.
        if (interstitialHandler != null && loaded) {
            // Any exception from show is caught and ignored, so the mediation listener gets no
            // callback in that case.
            try {
                interstitialHandler.show();
            } catch (Exception e) {

            }
        }
    }
}

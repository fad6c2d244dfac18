/*
 * Turns one banner ad unit's SDK events into AdState changes and BannerCallback notifications. Its
 * id is not stored: getBannerKey finds this instance in outer.bannerListeners and gives an empty
 * string when absent, so it must sit there under exactly one id. A fresh load adds a
 * detach-listener child and installs a BannerAttachListener. A replay with reloadPending only
 * repeats onBannerLoaded, and failures reach callbacks after scheduleDispatchFail's delay.
 */
package com.syvano.ads;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;

import java.util.HashSet;

class BannerListener extends BannerAdListener {

    final AdmobAdLoader outer;

    BannerListener(AdmobAdLoader outer) {
        this.outer = outer;
    }

    @Override
    public void onAdFailedToLoad(String err) {
        // Reported by handleBannerError only after scheduleDispatchFail's delay.
        outer.scheduleDispatchFail(getBannerKey(), () -> handleBannerError(err));
    }

    @Override
    public void onAdOpened() {
        Log.i("BGNAdLoader", "Banner onAdOpened. ID: " + getBannerKey());
        dispatchBannerCallbacks(adapi.BannerCallback::onBannerOpened);
    }

    @Override
    public void onAdLoaded() {
        String adId = getBannerKey();
        adapi.AdState adState = outer.getAdState(adId);

        AdView adView = outer.bannerViews.get(adId);

        // Only a state marked loading, as set by a fresh request or by requestBanner's replay,
        // makes this handler use the view and mark it visible.
        if (adState.isLoading()) {
            outer.visibleBanners.put(com.syvano.utils.CommonUtils.identityKey(adView), true);
        } else {
            adView = null;
        }

        // Suppressed for a replay, since scheduleDispatch marked the id pending.
        outer.recordLoaded("banner", adId);

        adState.setLoading(false);

        // Update the loaded time.
        outer.bannerLoadTimes.put(adId, SystemClock.elapsedRealtime());

        String adapter = (String) com.syvano.utils.OptionalValue.ofNullable(adView)
            .map(AdView::getResponseInfo)
            .map(ResponseInfo::getMediationAdapterClassName)
            .orElse("");
        if (adView != null) {
            Log.i("BGNAdLoader", "Banner onAdFetched with ID: " + getBannerKey() + ", adapter: " + adapter);
        } else {
            Log.i("BGNAdLoader", "onAdLoaded: Banner ad was reloaded with ID: " + adId);
        }

        // Nothing more to do when no load was in progress.
        if (adView == null) return;

        // Add detach listener.
        boolean hasDetachListener = false;
        // A repeated load finds the detach-listener child and adds no second one. A failure to add
        // it is logged, and the load carries on.
        for (int i = 0; i < adView.getChildCount(); i++) {
            if (adView.getChildAt(i) instanceof AdmobBannerDetachListener) {
                hasDetachListener = true;
                break;
            }
        }

        if (!hasDetachListener) {
            try {
                AdmobBannerDetachListener detachListener = new AdmobBannerDetachListener(adView.getContext()).withLabel(adId);
                adView.addView(detachListener);
            } catch (Exception e) {
                Log.e("BGNAdLoader", "onAdLoaded: Failed to add detach listener view to banner ad.", e);
            }
        }

        // A replay keeps the attach listener already installed and only repeats onBannerLoaded.
        if (adState.isReloadPending()) {
            // Reload was dispatched, clear the flag.
            adState.setReloadPending(false);
            dispatchBannerCallbacks(callback -> invokeLoadedAgain(adId, callback));
            return;
        }

        // Captures whether the view is attached now; BannerAttachListener sets this holder on
        // later attaches.
        helpers.ValueHolder<Boolean> adIsAttached = new helpers.ValueHolder<>(androidx.core.view.ViewCompat.isAttachedToWindow(adView));
        helpers.ValueHolder<View.OnAttachStateChangeListener> savedListener = new helpers.ValueHolder<>();
        View.OnAttachStateChangeListener attachListener = new BannerAttachListener(this, adIsAttached, adState, savedListener, adId);
        // Swaps in the new listener for this id and removes the old one from the view, so the view
        // carries one BannerAttachListener.
        View.OnAttachStateChangeListener oldListener = outer.attachListeners.put(adId, attachListener);

        if (oldListener != null) {
            adView.removeOnAttachStateChangeListener(oldListener);
        }

        // An already attached view gets no attach event, so the listener is called directly. An
        // unattached view that a caller requested is counted as a view request now.
        if ((boolean) adIsAttached.get()) {
            outer.recordViewRequest("banner", adId);
            attachListener.onViewAttachedToWindow(adView);
        } else if (adState.isRequested()) {
            outer.recordViewRequest("banner", adId);
        }

        // Saved so RecyclerDetachListener can reach the listener later.
        savedListener.set(attachListener);
        adView.addOnAttachStateChangeListener(attachListener);
        dispatchBannerCallbacks(callback -> invokeLoaded(adId, callback));
    }

    @Override
    public void onAdClosed() {
        String key = getBannerKey();
        // A close ends the state, and the callbacks are told and then cleared, so callers
        // re-register for later events.
        outer.getAdState(key).finish();

        Log.i("BGNAdLoader", "Banner onAdClosed. ID: " + key);
        dispatchBannerCallbacks(adapi.BannerCallback::onBannerClosed);
        outer.getBannerCallbacks(getBannerKey()).clear();
    }

    private void dispatchBannerCallbacks(com.syvano.utils.CommonUtils.ItemConsumer<adapi.BannerCallback> task) {
        // An instance missing from bannerListeners notifies nobody; otherwise an empty set is
        // created if needed.
        String key = com.syvano.utils.CommonUtils.findKey(outer.bannerListeners, this);

        if (key != null) {
            com.syvano.utils.CommonUtils.forEachSafe(com.syvano.utils.CommonUtils.getOrPut(outer.bannerCallbacks, key, () -> new HashSet<>()), task);
        }
    }

    private static void invokeFailed(String errorMessage, adapi.BannerCallback callback) {
        callback.onBannerFailed(errorMessage);
    }

    private static void invokeLoaded(String adId, adapi.BannerCallback callback) {
        callback.onBannerLoaded(adId);
    }

    private static void invokeLoadedAgain(String adId, adapi.BannerCallback callback) {
        callback.onBannerLoaded(adId);
    }

    private void handleBannerError(String err) {
        String key = getBannerKey();
        // A failure stops loading and forgets the load time before notifying and clearing the
        // callbacks.
        outer.getAdState(key).setLoading(false);
        outer.bannerLoadTimes.remove(key);

        Log.i("BGNAdLoader", "Banner onAdFailedToLoad. Error: " + err);
        dispatchBannerCallbacks(callback -> invokeFailed(err, callback));
        outer.getBannerCallbacks(getBannerKey()).clear();
    }

    final String getBannerKey() {
        String key = com.syvano.utils.CommonUtils.findKey(outer.bannerListeners, this);
        return key == null ? "" : key;
    }
}

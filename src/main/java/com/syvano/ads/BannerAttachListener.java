/*
 * Follows a loaded banner AdView into and out of the window. An attach marks the view visible in
 * visibleBanners and counts a view, plus a view request when the state is not flagged as
 * requested. On the first attach it also hooks a RecyclerView found by findRecyclerView. A detach
 * unmarks the view and unregisters this listener, unless that RecyclerView is still attached.
 */
package com.syvano.ads;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

class BannerAttachListener implements View.OnAttachStateChangeListener {

    final helpers.ValueHolder<Boolean> attachedHolder;
    final BannerListener owner;
    final adapi.AdState adState;
    final helpers.ValueHolder<View.OnAttachStateChangeListener> listenerHolder;
    final String adKey;

    private boolean hasRecycler;
    private RecyclerView recyclerView;

    BannerAttachListener(BannerListener owner, helpers.ValueHolder<Boolean> attachedHolder, adapi.AdState adState,
                         helpers.ValueHolder<View.OnAttachStateChangeListener> listenerHolder, String adKey) {
        this.owner = owner;
        this.attachedHolder = attachedHolder;
        this.adState = adState;
        this.listenerHolder = listenerHolder;
        this.adKey = adKey;
        hasRecycler = false;
    }

    @Override
    public void onViewAttachedToWindow(View finalAdView) {
        attachedHolder.set(true);
        // Attaching adds the view's visibleBanners entry, so isBannerShowing reports true once
        // the banner is attached.
        owner.outer.visibleBanners.put(com.syvano.utils.CommonUtils.identityKey(finalAdView), true);

        boolean hardwareAccelerationEnabled = finalAdView.isHardwareAccelerated();
        new StringBuilder().append("hardwareAccelerationEnabled: ").append(hardwareAccelerationEnabled);

        if (!adState.isRequested()) {
            owner.outer.recordViewRequest("banner", owner.getBannerKey());
        }

        // Clearing requested means a later reattach counts a fresh view request.
        adState.setRequested(false).setShowing(true);
        owner.outer.recordView("banner", owner.getBannerKey());

        // The RecyclerView lookup and its RecyclerDetachListener are set up once per listener.
        if (recyclerView == null) {
            recyclerView = owner.outer.findRecyclerView(finalAdView);
            hasRecycler = recyclerView != null;

            if (recyclerView != null) {
                recyclerView.addOnAttachStateChangeListener(new RecyclerDetachListener(this, finalAdView));
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(View detachedView) {
        // A detach while the RecyclerView stays attached is ignored, keeping the banner
        // registered; RecyclerDetachListener forwards the final detach later.
        if (hasRecycler && androidx.core.view.ViewCompat.isAttachedToWindow(recyclerView)) {
            return;
        }

        // Only a view seen attached is unmarked; getOr treats an empty holder as not attached.
        boolean didAttach = attachedHolder.getOr(false);

        if (didAttach && detachedView instanceof AdView) {
            owner.outer.visibleBanners.remove(com.syvano.utils.CommonUtils.identityKey(detachedView));
        }

        owner.outer.attachListeners.remove(adKey);
        detachedView.removeOnAttachStateChangeListener(this);
        // Clearing the holder stops RecyclerDetachListener from forwarding to this listener again.
        listenerHolder.clear();
    }
}

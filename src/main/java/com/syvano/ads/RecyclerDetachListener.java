/*
 * When the RecyclerView holding a banner leaves the window, forwards a detach of the banner view
 * to its BannerAttachListener, if listenerHolder still holds one, then unregisters itself.
 */
package com.syvano.ads;

import android.view.View;

class RecyclerDetachListener implements View.OnAttachStateChangeListener {

    final BannerAttachListener owner;
    final View anchor;

    RecyclerDetachListener(BannerAttachListener owner, View anchor) {
        this.owner = owner;
        this.anchor = anchor;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        com.syvano.utils.OptionalValue.ofNullable(owner.listenerHolder.get())
            .ifPresent(listener -> listener.onViewDetachedFromWindow(anchor));
        v.removeOnAttachStateChangeListener(this);
    }
}

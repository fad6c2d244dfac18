package com.syvano.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-thread handler of a lifecycle owner: messages that arrive after the owner is no longer
 * alive are dropped.
 */
class LifecycleHandler extends Handler {
    private final LifecycleOwner<?> owner;

    LifecycleHandler(LifecycleOwner<?> owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (owner.isAlive()) super.dispatchMessage(msg);
    }
}

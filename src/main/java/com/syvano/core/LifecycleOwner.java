/*
 * Contract for objects that accept LifecycleCallbacks registrations, report whether they are alive
 * and expose a Context.
 */
package com.syvano.core;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A lifecycle owner.
 */
public interface LifecycleOwner<T extends LifecycleOwner<?>> {
    void addLifecycleCallbacks(@NonNull LifecycleCallbacks<T> lifecycleCallbacks);
    void removeLifecycleCallbacks(@NonNull LifecycleCallbacks<T> lifecycleCallbacks);
    boolean isAlive();
    Context asContext();
}

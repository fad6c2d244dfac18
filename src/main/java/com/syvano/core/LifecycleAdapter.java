/*
 * Lifecycle callback base that leaves only onDestroy abstract and forwards every other event to
 * LifecycleDefaults. onRelease, onDestroyView and onFinish are final, and all three feed
 * dispatchOnce. dispatchOnce turns the first of them into an onDestroy call and ignores the rest.
 */
package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class LifecycleAdapter<T extends LifecycleOwner<?>> implements LifecycleCallbacks<T> {
    /**
     * Set by the first funneled event and never reset, so one instance reacts to only one of those
     * events. A direct onDestroy call from an owner does not touch it, so onDestroy may run both
     * directly and through the funnel.
     */
    private boolean started = false;

    /**
     * Example: onDestroyView followed by onFinish on the same adapter calls onDestroy once, for
     * onDestroyView.
     */
    private void dispatchOnce(T owner) {
        if (started) return;
        started = true;
        onDestroy(owner);
    }

    @Override
    public abstract void onDestroy(T owner);

    @Override
    public boolean onKeyEvent(LifecycleOwner owner, KeyEvent event) {
        return LifecycleDefaults.onKeyEvent(this, owner, event);
    }

    @Override
    public void onRestoreState(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onRestoreState(this, owner, savedInstanceState);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        LifecycleDefaults.onResume(this, owner);
    }

    @Override
    public void onSaveState(LifecycleOwner owner, Bundle outState) {
        LifecycleDefaults.onSaveState(this, owner, outState);
    }

    @Override
    public void onDetach(LifecycleOwner owner) {
        LifecycleDefaults.onDetach(this, owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        LifecycleDefaults.onPause(this, owner);
    }

    @Override
    public void onActivityCreated(LifecycleOwner owner) {
        LifecycleDefaults.onActivityCreated(this, owner);
    }

    @Override
    public void onWindowFocusChanged(LifecycleOwner owner, boolean hasFocus) {
        LifecycleDefaults.onWindowFocusChanged(this, owner, hasFocus);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        LifecycleDefaults.onStart(this, owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        LifecycleDefaults.onStop(this, owner);
    }

    /**
     * Final so subclasses cannot bypass the funnel; teardown belongs in onDestroy.
     */
    @Override
    public final void onRelease(T owner) {
        dispatchOnce(owner);
    }

    @Override
    public final void onDestroyView(T fragment) {
        dispatchOnce(fragment);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleOwner owner, int requestCode, String[] permissions, int[] grantResult) {
        LifecycleDefaults.onRequestPermissionsResult(this, owner, requestCode, permissions, grantResult);
    }

    @Override
    public void onViewCreated(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onViewCreated(this, owner, savedInstanceState);
    }

    @Override
    public void onActivityResult(LifecycleOwner owner, int requestCode, int resultCode, Intent data) {
        LifecycleDefaults.onActivityResult(this, owner, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onCreate(this, owner, savedInstanceState);
    }

    @Override
    public final void onFinish(T activity) {
        dispatchOnce(activity);
    }

    @Override
    public void onAttach(LifecycleOwner owner) {
        LifecycleDefaults.onAttach(this, owner);
    }
}

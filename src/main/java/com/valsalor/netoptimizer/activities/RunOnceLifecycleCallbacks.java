/*
 * One-shot lifecycle callbacks: on the first onResume they run the given action and then remove
 * themselves from the host, so later resumes do not run it again. Every other callback forwards to
 * the matching LifecycleDefaults method with this instance and the owner. onResume does not call
 * LifecycleDefaults.onResume; it calls runAndUnregister instead.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleDefaults;
import com.syvano.core.LifecycleOwner;

class RunOnceLifecycleCallbacks implements LifecycleCallbacks {
    final MainActivity activity;
    /**
     * Run with no arguments on the host's onResume.
     */
    final Runnable action;

    RunOnceLifecycleCallbacks(MainActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    // Runs the action once, then unregisters these callbacks from the host.
    public void runAndUnregister(LifecycleOwner host) {
        // The action runs before removal; if it throws, removeLifecycleCallbacks is not reached,
        // so the callbacks stay registered and the next resume runs the action again.
        action.run();
        host.removeLifecycleCallbacks(this);
    }

    @Override
    public void onPostResume(LifecycleOwner owner) {
        LifecycleDefaults.onPostResume(this, owner);
    }

    @Override
    public boolean onKeyDown(LifecycleOwner owner, KeyEvent event) {
        return LifecycleDefaults.onKeyDown(this, owner, event);
    }

    @Override
    public void onCreate(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onCreate(this, owner, savedInstanceState);
    }

    @Override
    public void onResume(LifecycleOwner host) {
        // Replaces the default resume handling with the one-shot run; the host passed in is the
        // one these callbacks remove themselves from.
        runAndUnregister(host);
    }

    @Override
    public void onPostCreate(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onPostCreate(this, owner, savedInstanceState);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Forwards unchanged; only onResume differs from the defaults in this class.
        LifecycleDefaults.onStart(this, owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        LifecycleDefaults.onPause(this, owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        LifecycleDefaults.onStop(this, owner);
    }

    @Override
    public void onWindowFocusChanged(LifecycleOwner owner, boolean hasFocus) {
        LifecycleDefaults.onWindowFocusChanged(this, owner, hasFocus);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        LifecycleDefaults.onDestroy(this, owner);
    }

    @Override
    public void onUserInteraction(LifecycleOwner owner) {
        LifecycleDefaults.onUserInteraction(this, owner);
    }

    @Override
    public void onUserLeaveHint(LifecycleOwner owner) {
        LifecycleDefaults.onUserLeaveHint(this, owner);
    }

    @Override
    public void onBackPressed(LifecycleOwner owner) {
        LifecycleDefaults.onBackPressed(this, owner);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleOwner owner, int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code and both arrays are passed through exactly as received.
        LifecycleDefaults.onRequestPermissionsResult(this, owner, requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(LifecycleOwner owner, Bundle outState) {
        LifecycleDefaults.onSaveInstanceState(this, owner, outState);
    }

    @Override
    public void onActivityResult(LifecycleOwner owner, int requestCode, int resultCode, Intent data) {
        LifecycleDefaults.onActivityResult(this, owner, requestCode, resultCode, data);
    }

    @Override
    public void onRestoreInstanceState(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onRestoreInstanceState(this, owner, savedInstanceState);
    }

    @Override
    public void onAttachedToWindow(LifecycleOwner owner) {
        LifecycleDefaults.onAttachedToWindow(this, owner);
    }

    @Override
    public void onDetachedFromWindow(LifecycleOwner owner) {
        LifecycleDefaults.onDetachedFromWindow(this, owner);
    }

}

/*
 * Lifecycle callbacks bound to one MainActivity. Every callback except onStart forwards to the
 * matching LifecycleDefaults method, passing this instance and the owner, so default behaviour is
 * kept. onStart instead calls hideAdViews, which removes the navigation ad view and the floating
 * in-app ad view. The onStart override does not call LifecycleDefaults.onStart, so the ad removal
 * replaces the default start handling for this owner.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleDefaults;
import com.syvano.core.LifecycleOwner;
import com.valsalor.netoptimizer.R;

class MainLifecycleCallbacks implements LifecycleCallbacks {
    /**
     * The ad views are always removed from this activity; the host argument given to hideAdViews
     * is not used.
     */
    final MainActivity activity;

    MainLifecycleCallbacks(MainActivity activity) {this.activity = activity;}

    // Removes the ad views once the host starts.
    public void hideAdViews(LifecycleOwner host) {
        // The navigation ad view is removed first, then the floating in-app ad view; both go
        // through MainActivity.removeViewById.
        activity.removeViewById(R.id.navigationAd);
        activity.removeViewById(R.id.fab_inapp_ad);
    }

    @Override
    public void onPostResume(LifecycleOwner owner) {
        // Forwards unchanged to the shared default with this instance and the owner; all the other
        // plain overrides below follow the same pattern.
        LifecycleDefaults.onPostResume(this, owner);
    }

    @Override
    public boolean onKeyDown(LifecycleOwner owner, KeyEvent event) {
        // Returns whatever the default returns, so key handling is left as the default decides.
        return LifecycleDefaults.onKeyDown(this, owner, event);
    }

    @Override
    public void onCreate(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onCreate(this, owner, savedInstanceState);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        LifecycleDefaults.onResume(this, owner);
    }

    @Override
    public void onPostCreate(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onPostCreate(this, owner, savedInstanceState);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // This runs on every start, not once, so the ad views are removed again after each stop
        // and start.
        hideAdViews(owner);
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
        // The request code and both arrays are passed on exactly as received.
        LifecycleDefaults.onRequestPermissionsResult(this, owner, requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(LifecycleOwner owner, Bundle outState) {
        LifecycleDefaults.onSaveInstanceState(this, owner, outState);
    }

    @Override
    public void onActivityResult(LifecycleOwner owner, int requestCode, int resultCode, Intent data) {
        // The result intent is passed through without being read here.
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

/*
 * Holds a dialog show back until the host's FragmentManager can commit it without a state-loss
 * error. Each instance serves one activity, or one fragment through its child FragmentManager, and
 * registers itself for that owner's lifecycle callbacks. showWhenReady either runs the show at
 * once, stores it until onResume when the host is not resumed, or polls briefly when the host is
 * resumed but its state is still saved. onStop and onDestroy cancel polling and unregister, and
 * the other callbacks only forward to LifecycleDefaults.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.FragmentHost;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleDefaults;
import com.syvano.core.LifecycleOwner;

public class DeferredDialogShower implements LifecycleCallbacks {
    /**
     * Exactly one of activity and host is non-null, set by whichever constructor ran;
     * isHostResumed checks the one that is present.
     */
    private final BgnBaseActivity activity;
    private final FragmentHost<?> host;

    private final FragmentManager fragmentManager;
    /**
     * Bound to the main looper so polled retries run on the UI thread, where fragment transactions
     * must happen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest deferred show; a second call while the host is not resumed replaces
     * the first.
     */
    private PendingDialogShow pendingShow;

    public DeferredDialogShower(@NonNull BgnBaseActivity activity) {
        this.activity = activity;
        this.host = null;
        fragmentManager = activity.getSupportFragmentManager();

        activity.addLifecycleCallbacks(this);
    }

    public DeferredDialogShower(@NonNull FragmentHost<?> host) {
        this.activity = null;
        fragmentManager = host.getChildFragmentManager();
        this.host = host;

        host.addLifecycleCallbacks(this);
    }

    private boolean isHostResumed() {
        if (activity != null) return activity.isInForeground();
        if (host != null) return host.isFragmentResumed();

        return false;
    }

    /**
     * Returns true if the host is currently resumed and the FragmentManager's state isn't saved.
     */
    private boolean canShowNow() {
        return !fragmentManager.isStateSaved() && isHostResumed();
    }

    /**
     * Show the DialogFragment immediately if resumed, otherwise defer until onResume or polling if stateSaved.
     */
    public void showWhenReady(PendingDialogShow pending) {
        // Without a usable FragmentManager the request is dropped with no retry.
        if (fragmentManager == null || fragmentManager.isDestroyed())
            return;

        // Branch order matters: a host that is not resumed takes the pending path even when its
        // state is saved, so polling only starts while the host is resumed.
        if (canShowNow()) {
            pending.show(this.fragmentManager);
        } else if (!isHostResumed()) {
            // If the window isn't focused yet, defer to onResume - no need for constant checking.
            pendingShow = pending;
        } else if (fragmentManager.isStateSaved()) {
            // If the fragment manager's state is saved, we need to wait until it's safe to show the dialog.
            // We'll use polling to check if the state has been restored.
            long start = SystemClock.uptimeMillis();
            // Example: starting at time t, checks run at about t, t+100, and so on up to about
            // t+1000; if the show still cannot run by then, it is dropped. Each check also needs
            // the host to still be resumed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (canShowNow())
                        pending.show(fragmentManager);
                    else if (SystemClock.uptimeMillis() - start < 1000) {
                        // Keep polling for a while, but not indefinitely.
                        handler.postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner lifecycleOwner) {
        // Cancels pending polling so nothing commits to a stopped host; after unregistering, this
        // shower receives no further callbacks from that owner.
        handler.removeCallbacksAndMessages(null);
        lifecycleOwner.removeLifecycleCallbacks(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        handler.removeCallbacksAndMessages(null);
        lifecycleOwner.removeLifecycleCallbacks(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner lifecycleOwner) {
        // Host resumed again; try executing a pending show
        if (pendingShow != null) {
            // Retries the stored show once through the normal checks, then clears it.
            showWhenReady(pendingShow);
            pendingShow = null;
        }
    }

    @Override
    public boolean onKeyDown(@NonNull LifecycleOwner lifecycleOwner, KeyEvent event) {
        // This and the remaining overrides delegate to LifecycleDefaults and add nothing of their
        // own.
        return LifecycleDefaults.onKeyDown(this, lifecycleOwner, event);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner, Bundle bundle) {
        LifecycleDefaults.onCreate(this, lifecycleOwner, bundle);
    }

    @Override
    public void onPostCreate(@NonNull LifecycleOwner lifecycleOwner, Bundle bundle) {
        LifecycleDefaults.onPostCreate(this, lifecycleOwner, bundle);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onStart(this, lifecycleOwner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onPause(this, lifecycleOwner);
    }

    @Override
    public void onPostResume(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onPostResume(this, lifecycleOwner);
    }

    @Override
    public void onWindowFocusChanged(@NonNull LifecycleOwner lifecycleOwner, boolean hasFocus) {
        LifecycleDefaults.onWindowFocusChanged(this, lifecycleOwner, hasFocus);
    }

    @Override
    public void onUserLeaveHint(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onUserLeaveHint(this, lifecycleOwner);
    }

    @Override
    public void onBackPressed(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onBackPressed(this, lifecycleOwner);
    }

    @Override
    public void onLowMemory(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onLowMemory(this, lifecycleOwner);
    }

    @Override
    public void onRequestPermissionsResult(@NonNull LifecycleOwner lifecycleOwner, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleDefaults.onRequestPermissionsResult(this, lifecycleOwner, requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(@NonNull LifecycleOwner lifecycleOwner, Bundle bundle) {
        LifecycleDefaults.onSaveInstanceState(this, lifecycleOwner, bundle);
    }

    @Override
    public void onActivityResult(@NonNull LifecycleOwner lifecycleOwner, int requestCode, int resultCode, Intent data) {
        LifecycleDefaults.onActivityResult(this, lifecycleOwner, requestCode, resultCode, data);
    }

    @Override
    public void onRestoreInstanceState(@NonNull LifecycleOwner lifecycleOwner, Bundle bundle) {
        LifecycleDefaults.onRestoreInstanceState(this, lifecycleOwner, bundle);
    }

    @Override
    public void onPreStop(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onPreStop(this, lifecycleOwner);
    }

    @Override
    public void onPostDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        LifecycleDefaults.onPostDestroy(this, lifecycleOwner);
    }
}

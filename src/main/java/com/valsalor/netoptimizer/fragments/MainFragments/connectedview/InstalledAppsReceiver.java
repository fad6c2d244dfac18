/*
 * Watches package add and full-removal broadcasts and reports changes to packages that Data
 * recognizes to a ResultCallback, tied to a fragment's lifecycle. Construction registers the
 * receiver on the application context, subscribes to the fragment's lifecycle callbacks and starts
 * a background scan. That scan fills two synchronized sets with the known packages that do or
 * don't have a launch intent. The broadcast handlers share these sets with the scan and use them
 * to report each transition once: a removal goes to onSuccess and an addition to onFailure. Of the
 * lifecycle hooks, only onRelease does real work, unregistering the receiver and detaching it from
 * the owner.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvano.core.LifecycleDefaults;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleOwner;

import app.support2.AppUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class InstalledAppsReceiver extends BroadcastReceiver implements LifecycleCallbacks {
    private final BaseFragment fragment;
    private final Context appContext;
    private final ResultCallback callback;
    /**
     * Known packages last seen installed. It is synchronized because the background scan and
     * onReceive can update it from different threads, and LinkedHashSet keeps insertion order.
     */
    private final Set<String> installedPackages = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Known packages last seen absent, including those the scan found without a launch intent, so
     * a later full-removal broadcast for such a package gives no callback.
     */
    private final Set<String> removedPackages = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Makes register and unregister safe to repeat, since unregisterReceiver on a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean registered = false;

    public InstalledAppsReceiver(BaseFragment fragment, ResultCallback callback) {
        this.fragment = fragment;
        // The application context outlives the fragment, so the registered receiver and package
        // manager queries keep working after the fragment detaches.
        appContext = fragment.requireContext().getApplicationContext();
        this.callback = callback;
        fragment.addLifecycleCallbacks(this);
        // Registration happens before the scan finishes, so a broadcast can arrive while the sets
        // are still being filled.
        register();
        // Querying launch intents for every known package runs off the calling thread.
        AppUtils.runInBackground(() -> scanInstalledPackages());
    }

    /**
     * Reports a known package once on removal: if it is already in removedPackages nothing
     * happens, so a repeated broadcast gives no second callback.
     */
    private void onPackageRemoved(String packageName) {
        if (Data.isKnownPackage(packageName) &&
                !removedPackages.contains(packageName)) {

            // The callback fires only while the fragment is added, but the sets below are updated
            // either way so the state stays current for later broadcasts.
            if (fragment.isAdded()) {
                callback.onSuccess(packageName);
            }

            installedPackages.remove(packageName);
            removedPackages.add(packageName);
        }
    }

    /**
     * The "package" data scheme is needed because these broadcasts carry the package as a package:
     * URI, and a filter with actions but no scheme only matches intents without data.
     */
    private IntentFilter createPackageFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addDataScheme("package");
        return filter;
    }

    private void scanInstalledPackages() {
        // A package counts as installed only when the package manager returns a launch intent for
        // it; an exception skips that package, leaving it in neither set.
        for (String packageName : Data.getKnownPackages()) {
            try {
                Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);

                if (launchIntent != null) {
                    installedPackages.add(packageName);
                } else {
                    removedPackages.add(packageName);
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Mirror of onPackageRemoved: a known package not yet in installedPackages fires onFailure
     * once while the fragment is added, then moves from the removed set to the installed set.
     */
    private void onPackageAdded(String packageName) {
        if (Data.isKnownPackage(packageName) &&
                !installedPackages.contains(packageName)) {

            if (fragment.isAdded()) {
                callback.onFailure(packageName);
            }

            removedPackages.remove(packageName);
            installedPackages.add(packageName);
        }
    }

    /**
     * Every lifecycle hook except onRelease only forwards to the matching LifecycleDefaults
     * method.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        LifecycleDefaults.onDestroy(this, owner);
    }

    @Override
    public boolean onKeyEvent(LifecycleOwner owner, KeyEvent event) {
        return LifecycleDefaults.onKeyEvent(this, owner, event);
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
    public void onSaveInstanceState(LifecycleOwner owner, Bundle outState) {
        LifecycleDefaults.onSaveInstanceState(this, owner, outState);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        LifecycleDefaults.onStart(this, owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        LifecycleDefaults.onPause(this, owner);
    }

    @Override
    public void onAttach(LifecycleOwner owner) {
        LifecycleDefaults.onAttach(this, owner);
    }

    @Override
    public void onWindowFocusChanged(LifecycleOwner owner, boolean hasFocus) {
        LifecycleDefaults.onWindowFocusChanged(this, owner, hasFocus);
    }

    @Override
    public void onViewCreated(LifecycleOwner owner) {
        LifecycleDefaults.onViewCreated(this, owner);
    }

    @Override
    public void onDetach(LifecycleOwner owner) {
        LifecycleDefaults.onDetach(this, owner);
    }

    @Override
    public void onDestroyView(LifecycleOwner owner) {
        LifecycleDefaults.onDestroyView(this, owner);
    }

    @Override
    public void onRelease(LifecycleOwner owner) {
        // Release is the only lifecycle step handled here.
        release(owner);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleOwner owner, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleDefaults.onRequestPermissionsResult(this, owner, requestCode, permissions, grantResults);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each guard returns early because the package name comes from the data URI; for a
        // package: URI the encoded scheme-specific part is the package name itself.
        if (context == null) return;
        if (intent == null) return;
        if (intent.getAction() == null) return;
        if (intent.getData() == null) return;
        if (intent.getData().getEncodedSchemeSpecificPart() == null) return;

        // ACTION_PACKAGE_ADDED and ACTION_PACKAGE_INSTALL both count as an addition, and any other
        // action is ignored.
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_INSTALL:
                onPackageAdded(intent.getData().getEncodedSchemeSpecificPart());
                break;
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                onPackageRemoved(intent.getData().getEncodedSchemeSpecificPart());
                break;
        }
    }

    @Override
    public void onPostCreate(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onPostCreate(this, owner, savedInstanceState);
    }

    @Override
    public void onActivityResult(LifecycleOwner owner, int requestCode, int resultCode, Intent data) {
        LifecycleDefaults.onActivityResult(this, owner, requestCode, resultCode, data);
    }

    @Override
    public void onViewStateRestored(LifecycleOwner owner, Bundle savedInstanceState) {
        LifecycleDefaults.onViewStateRestored(this, owner, savedInstanceState);
    }

    @Override
    public void onFinish(LifecycleOwner owner) {
        LifecycleDefaults.onFinish(this, owner);
    }

    @Override
    public void onLifecycleEnd(LifecycleOwner owner) {
        LifecycleDefaults.onLifecycleEnd(this, owner);
    }

    public void register() {
        if(!registered) {
            // From API 34, apps targeting it must give context-registered receivers an export
            // flag, and system package broadcasts still reach a receiver marked
            // RECEIVER_NOT_EXPORTED.
            if (Build.VERSION.SDK_INT >= 34) {
                appContext.getApplicationContext().registerReceiver(this, createPackageFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.getApplicationContext().registerReceiver(this, createPackageFilter());
            }

            registered = true;
        }
    }

    public void unregister() {
        if(registered) {
            appContext.getApplicationContext().unregisterReceiver(this);
            registered = false;
        }
    }

    /**
     * Unregisters first, then leaves the owner's callbacks, so the instance gets neither
     * broadcasts nor lifecycle events afterwards, though register can still be called again.
     */
    public void release(LifecycleOwner activity) {
        unregister();
        activity.removeLifecycleCallbacks(this);
    }
}

package app.license;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.licensing.PlayLicenseChecker;
import app.licensing.ResponseCallback;

import com.syvano.analytics.AnalyticsManager;

import app.support2.AppUtils;
import app.support2.DeviceUtils;
import app.support2.Logger;
import app.support2.BuildFlags;
import app.support2.LimitedArrayList;
import app.support2.MutableValue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

class StoreLicenseChecker implements LicenseChecker {
    static StoreLicenseChecker instance;
    final List<LicenseCallback> pendingCallbacks = new LimitedArrayList<>(50);
    final Set<LicenseCallback> callbacks = new CopyOnWriteArraySet<>();
    final AtomicBoolean checking = new AtomicBoolean(false);
    private final Object lock = new Object();
    private final Application application;
    private final String publicKey;
    PendingIntent pendingIntent = null;
    private boolean forceCheck = false;
    boolean checkDone = false;
    boolean initialized = false;
    boolean allowed = false;
    boolean signatureFailed = false;
    boolean licensed = false;

    public StoreLicenseChecker(Application app, String key) {
        application = app;
        publicKey = key;
    }

    private static void grantPending(LicenseCallback callback) {
        callback.onLicenseResult(true, false, false);
    }

    private static void grantRegistered(LicenseCallback callback) {
        callback.onLicenseResult(true, false, false);
    }

    private static void grantQueued(LicenseCallback callback) {
        callback.onLicenseResult(true, false, false);
    }

    private static void grantCallback(LicenseCallback callback) {
        callback.onLicenseResult(true, false, false);
    }

    private void notifyState(LicenseCallback callback) {
        final boolean licensed = allowed;
        final boolean pending = !allowed && pendingIntent != null;
        callback.onLicenseResult(licensed, pending, signatureFailed);
    }

    private void trackEvent(String event) {
        AnalyticsManager.newEventForKey(application, event).logEvent();
    }

    @Override
    public boolean isLicensed() {
        return licensed;
    }

    @Override
    public void reset() {
        if (!checking.get()) {
            allowed = false;
            licensed = false;
            checkDone = false;
            signatureFailed = false;
            check(forceCheck, null);
        }
    }

    @Override
    public void check(boolean forceCheck, LicenseCallback licenseCallback) {
        synchronized (lock) {
            this.forceCheck = forceCheck;
        }
        AppUtils.runInBackground(() -> runCheck(forceCheck, licenseCallback));
    }

    public void addCallback(LicenseCallback callback) {
        if (callback == null) {
            // Do nothing.
        } else if (!checkDone) {
            callbacks.add(callback);

            // We do not have any ongoing check, do it now.
            if (!checking.get()) {
                check(true, null);
            }
        } else {
            final boolean pending = pendingIntent != null;
            callback.onLicenseResult(allowed, pending, signatureFailed);
        }
    }

    private void runCheck(boolean forceCheck, LicenseCallback licenseCallback) {
        try {
            if (!TextUtils.isEmpty(publicKey)) {
                final Object waitLock = new Object();

                // Use these to determine if we can call the listeners at the end.
                final MutableValue<Boolean> informed = new MutableValue<>(false);
                final boolean licenseChecking = checking.get();

                final boolean emulator = DeviceUtils.isEmulator() && BuildFlags.skipLicense;
                if (emulator || (!forceCheck && AppUtils.isDebuggable())) {
                    Logger.logInfo("LicenseChecker", "Enabling license by default.");

                    // If we don't need a license, allow the check to pass by default.
                    allowed = true;
                    checkDone = true;
                    initialized = true;
                    signatureFailed = false;

                    // Check if the Play Store is available.
                    boolean hasVendingApp = false;
                    try {
                        final PackageManager manager = application.getPackageManager();
                        final Intent launchIntent = manager.getLaunchIntentForPackage("com.android.vending");
                        hasVendingApp = launchIntent != null;
                    } catch (Exception ignored) {
                    }

                    // If Play Store is not available and this is an emulator, set license state as true.
                    if (!hasVendingApp && DeviceUtils.isEmulator()) {
                        licensed = true;
                    }

                    logLicenseEvent("license_skipped");

                    if (licenseCallback != null) {
                        licenseCallback.onLicenseResult(true, false, false);
                    }

                    // Go through pending callbacks.
                    AppUtils.forEachReversed(pendingCallbacks, StoreLicenseChecker::grantPending);

                    // Notify everyone who registered.
                    AppUtils.forEachNonNullSafe(callbacks, StoreLicenseChecker::grantRegistered);

                    pendingCallbacks.clear();
                } else if (!licensed && DeviceUtils.hasInternetConnection(application)
                        && checking.compareAndSet(false, true)) {
                    Logger.logInfo("LicenseChecker", "Checking license...");
                    final PlayLicenseChecker checker = new PlayLicenseChecker(application, publicKey);
                    final ResponseCallback responseCallback = new LicenseResponseHandler(this, waitLock, licenseCallback, informed, checker);
                    try {
                        checker.checkAccess(responseCallback);
                    } catch (Exception e) {
                        responseCallback.onError(e.getMessage());
                    }
                } else if (!licensed && !checking.get()) {
                    // This would be a case where there is no internet connection while the app starts for the first time,
                    // or no internet connection while forcing the check.
                    Logger.logInfo("LicenseChecker", "No internet connection while checking license.");
                    allowed = true;
                    checkDone = true;
                    initialized = true;

                    logLicenseEvent("license_skipped_no_connection");

                    // Notify whoever called this method.
                    if (licenseCallback != null) {
                        licenseCallback.onLicenseResult(true, false, false);
                    }

                    AppUtils.forEachReversed(pendingCallbacks, StoreLicenseChecker::grantQueued);
                    AppUtils.forEachNonNullSafe(callbacks, StoreLicenseChecker::grantCallback);

                    // Clear all used callbacks.
                    pendingCallbacks.clear();
                } else if (licenseChecking && licenseCallback != null) {
                    synchronized (waitLock) {
                        if (!informed.orElse(false)) {
                            // We should notify this callback when the check is done.
                            pendingCallbacks.add(licenseCallback);
                        } else {
                            // Since at this point we know there is already a check done, we would just relay the state.
                            AppUtils.postToMain(() -> notifyState(licenseCallback));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Do not throw on main on production.
            if (AppUtils.isDebuggable()) {
                AppUtils.throwOnNewThread(e);
            }
        }
    }

    final void logLicenseEvent(String event) {
        AnalyticsManager.runWhenInitialized(application, () -> trackEvent(event));
    }

    final void setCheckStatus(String status) {
        AnalyticsManager.setUserProperty(application, "license_check_status", status);
    }
}

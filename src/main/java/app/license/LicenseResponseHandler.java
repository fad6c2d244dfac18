/*
 * Turns the three outcomes of a Play licensing request (licensed, not licensed, error) into state
 * on the store checker and calls to its callbacks. Each outcome is first posted to the main
 * thread. The matching handler writes the checker's flags and logs analytics. Then, under the wait
 * lock, it notifies the caller's callback, the queued pending callbacks in reverse order and every
 * registered callback, and clears the pending list. Last it destroys the Play checker. The result
 * value is set to true after approval or denial, but not after an error.
 */
package app.license;

import android.app.PendingIntent;

import app.licensing.PlayLicenseChecker;
import app.licensing.ResponseCallback;

import com.syvano.analytics.CrashReporter;

import app.support2.AppUtils;
import app.support2.Logger;
import app.support2.MutableValue;

class LicenseResponseHandler implements ResponseCallback {
    final StoreLicenseChecker checker;
    final Object lock;
    final LicenseCallback callback;
    final MutableValue result;
    final PlayLicenseChecker playChecker;
    LicenseResponseHandler(StoreLicenseChecker checker, Object lock, LicenseCallback callback,
                           MutableValue result, PlayLicenseChecker playChecker) {
        this.checker = checker;
        this.lock = lock;
        this.callback = callback;
        this.result = result;
        this.playChecker = playChecker;
    }

    private static void grantPending(LicenseCallback callback) {
        callback.onLicenseResult(true, false, false);
    }

    private static void grantRegistered(LicenseCallback callback) {
        callback.onLicenseResult(true, false, false);
    }

    private void handleApproved(Object lock, LicenseCallback callback, MutableValue result, PlayLicenseChecker playChecker) {
        Logger.logInfo("LicenseChecker", "License approved.");
        checker.allowed = true;
        // Clearing checking lets a later runCheck win compareAndSet and start a new request.
        checker.checking.set(false);
        checker.checkDone = true;
        checker.initialized = true;
        checker.licensed = true;
        checker.signatureFailed = false;

        checker.logLicenseEvent("license_approved");
        checker.setCheckStatus("success");

        // This is the wait lock created by the runCheck call that started the request, so the
        // notifications and the clear of the pending list happen as one step for code holding it.
        synchronized (lock) {
            // Notify who called this method.
            if (callback != null) {
                callback.onLicenseResult(true, false, false);
            }

            // Go through pending callbacks.
            AppUtils.forEachReversed(checker.pendingCallbacks, LicenseResponseHandler::grantPending);

            // Notify everyone who registered.
            AppUtils.forEachNonNullSafe(checker.callbacks, LicenseResponseHandler::grantRegistered);

            // Free references to old callbacks.
            checker.pendingCallbacks.clear();

            // Marks that this request's callbacks have been informed.
            result.setValue(true);
        }

        // Just in case of failure.
        try {
            // The Play checker is torn down only after the results have gone out. Any exception
            // from teardown is swallowed, so it cannot disturb state that was already delivered.
            playChecker.onDestroy();
        } catch (Exception ignored) {
        }
    }

    private void notifyErrorPending(boolean signatureError, LicenseCallback licenseCallback) {
        // Error results pass the checker's allowed flag as the licensed value, so an error other
        // than a signature error still reads as licensed.
        licenseCallback.onLicenseResult(checker.allowed, false, signatureError);
    }

    private void notifyErrorRegistered(boolean signatureError, LicenseCallback registered) {
        registered.onLicenseResult(checker.allowed, false, signatureError);
    }

    private void handleAppError(String error, Object lock, LicenseCallback callback, PlayLicenseChecker playChecker) {
        Logger.logInfo("LicenseChecker", String.format("Application error while checking license: %s", error));
        // In non-debuggable builds the error is also sent to the crash reporter, with the error
        // text carried as the cause.
        if (!AppUtils.isDebuggable()) {
            CrashReporter.logException(new RuntimeException("Application error while checking license. Check cause for details.", new Error(error)));
        }

        // Only this exact message counts as a signature failure. With it, allowed becomes false
        // and callbacks get (false, false, true). Any other message, such as a connection failure,
        // leaves allowed true, and callbacks get (true, false, false).
        final boolean signatureError = "Error verifying payload response signature".equals(error);
        checker.signatureFailed = signatureError;
        checker.allowed = !signatureError;
        checker.checking.set(false);
        checker.checkDone = true;
        checker.initialized = true;
        checker.licensed = false;

        checker.logLicenseEvent("license_app_error");
        checker.setCheckStatus("fail");

        synchronized (lock) {
            // Notify who called this method.
            if (callback != null) {
                callback.onLicenseResult(checker.allowed, false, signatureError);
            }

            // Go through pending callbacks.
            AppUtils.forEachReversed(checker.pendingCallbacks, cb -> notifyErrorPending(signatureError, cb));

            // Notify everyone who registered.
            AppUtils.forEachNonNullSafe(checker.callbacks, cb -> notifyErrorRegistered(signatureError, cb));

            // Free references to old callbacks.
            checker.pendingCallbacks.clear();
        }

        // Just in case of failure.
        try {
            playChecker.onDestroy();
        } catch (Exception ignored) {
        }
    }

    private static void denyPending(LicenseCallback callback) {
        callback.onLicenseResult(false, true, true);
    }

    private static void denyRegistered(LicenseCallback callback) {
        callback.onLicenseResult(false, true, true);
    }

    private void handleNotApproved(PendingIntent intent, Object lock, LicenseCallback callback, MutableValue result, PlayLicenseChecker playChecker) {
        Logger.logInfo("LicenseChecker", "License not approved.");
        if (!AppUtils.isDebuggable()) {
            CrashReporter.logException(new IllegalStateException("License not approved."));
        }

        // A denial also sets signatureFailed, so later state reports show an error alongside not
        // licensed.
        checker.allowed = false;
        checker.checking.set(false);
        checker.checkDone = true;
        checker.initialized = true;
        checker.licensed = false;
        checker.signatureFailed = true;
        // The intent from the store is kept so that notifyState and addCallback can report the
        // result as pending.
        checker.pendingIntent = intent;

        checker.logLicenseEvent("license_not_approved");
        checker.setCheckStatus("fail");

        synchronized (lock) {
            // Notify who called this method.
            if (callback != null) {
                // A denial is reported as not licensed, pending and error.
                callback.onLicenseResult(false, true, true);
            }

            // Go through pending callbacks.
            AppUtils.forEachReversed(checker.pendingCallbacks, LicenseResponseHandler::denyPending);

            // Notify everyone who registered.
            AppUtils.forEachNonNullSafe(checker.callbacks, LicenseResponseHandler::denyRegistered);

            // Free references to old callbacks.
            checker.pendingCallbacks.clear();

            result.setValue(true);
        }

        // Just in case of failure.
        try {
            playChecker.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(String errorCode) {
        // Each of the three entry points defers to the main thread through postToMain before any
        // checker state is touched.
        AppUtils.postToMain(() -> handleAppError(errorCode, lock, callback, playChecker));
    }

    @Override
    public void onLicensed(String licenseData) {
        AppUtils.postToMain(() -> handleApproved(lock, callback, result, playChecker));
    }

    @Override
    public void onNotLicensed(PendingIntent intent) {
        AppUtils.postToMain(() -> handleNotApproved(intent, lock, callback, result, playChecker));
    }
}

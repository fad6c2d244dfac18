/*
 * Holds the process-wide license checker under one shared lock. getInstance returns the store
 * checker once init has created it, and the disabled fallback before that. Only the first init
 * call creates the store checker and hands it the fallback's collected callbacks; later calls
 * return the existing checker and ignore their arguments.
 */
package app.license;

import android.app.Application;

import app.support2.AppUtils;

public final class LicenseManager {
    public static LicenseChecker getInstance() {
        synchronized (LicenseState.LOCK) {
            return StoreLicenseChecker.instance == null ? LicenseState.defaultChecker : StoreLicenseChecker.instance;
        }
    }

    public static LicenseChecker init(Application app, String publicLicenseKey) {
        synchronized (LicenseState.LOCK) {
            if (StoreLicenseChecker.instance == null) {
                StoreLicenseChecker.instance = new StoreLicenseChecker(app, publicLicenseKey);
                AppUtils.forEachNonNullSafe(LicenseState.defaultChecker.defaultCallbacks, StoreLicenseChecker.instance::addCallback);
                LicenseState.defaultChecker.defaultCallbacks.clear();
            }
            return StoreLicenseChecker.instance;
        }
    }
}

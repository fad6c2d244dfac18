/*
 * Fallback checker used until a store checker exists: it never reports a license and answers each
 * check at once with not licensed, not pending, error. LicenseManager.init moves any callbacks in
 * its set over to the store checker.
 */
package app.license;

import java.util.LinkedHashSet;
import java.util.Set;

// Default checker.
public class DisabledLicenseChecker implements LicenseChecker {
    final Set<LicenseCallback> defaultCallbacks = new LinkedHashSet<>();

    @Override
    public boolean isLicensed() {
        return false;
    }

    @Override
    public void reset() {
        // Do nothing.
    }

    @Override
    public void check(boolean forceCheck, LicenseCallback licenseCallback) {
        if (licenseCallback != null) {
            licenseCallback.onLicenseResult(false, false, true);
        }
    }
}

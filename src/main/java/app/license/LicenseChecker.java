/*
 * Contract for a license checker: read the state, reset it, or run a check that reports to a
 * callback.
 */
package app.license;

public interface LicenseChecker {
    boolean isLicensed();
    void reset();
    void check(boolean forceCheck, LicenseCallback callback);
}

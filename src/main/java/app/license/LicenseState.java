/*
 * Shared lock, and the single fallback checker that LicenseManager returns until a store checker
 * exists.
 */
package app.license;

class LicenseState {
    static final Object LOCK = new Object();
    static final DisabledLicenseChecker defaultChecker = new DisabledLicenseChecker();
}

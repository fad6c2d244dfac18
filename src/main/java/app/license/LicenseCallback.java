/*
 * Receives one license result as three flags: licensed, pending and error.
 */
package app.license;

public interface LicenseCallback {
    void onLicenseResult(boolean licensed, boolean pending, boolean error);
}

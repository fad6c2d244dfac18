// Stand-in for the Play licensing client's answer callback (LVL LicenseCheckerCallback).
package app.licensing;

import android.app.PendingIntent;

public interface ResponseCallback {
    void onLicensed(String licenseData);

    void onNotLicensed(PendingIntent intent);

    void onError(String errorCode);
}

// Stand-in for the Play licensing client (LVL LicenseChecker): it always answers "not licensed".
package app.licensing;

import android.content.Context;

public class PlayLicenseChecker {
    public PlayLicenseChecker(Context context, String publicKey) {
    }

    public void checkAccess(ResponseCallback callback) {
        callback.onNotLicensed(null);
    }

    public void onDestroy() {
    }
}

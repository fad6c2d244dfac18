// Stand-in for the AdColony SDK's AdColony (the SDK is not served here): keeps the app options in the process.
package com.adcolony.sdk;

public class AdColony {
    private static AdColonyAppOptions appOptions;

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }
}

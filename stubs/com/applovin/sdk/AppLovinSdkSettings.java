// Stand-in for the AppLovin SDK's AppLovinSdkSettings (the SDK is not served here).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}

// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (the SDK is not served here): handed to the init listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}

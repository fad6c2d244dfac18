package com.syvano.analytics;

/**
 * The analytics SDKs BgnAnalytics can switch on and off. Each carries the id its consent entry
 * has in the consent manager.
 */
public enum AnalyticsComponentType {
    CRASHLYTICS("crashlytics"),
    FIREBASE_ANALYTICS("firebase_analytics"),
    FIREBASE_MESSAGING("firebase_messaging"),
    FLURRY_ANALYTICS("flurry_analytics"),
    FACEBOOK_ANALYTICS("facebook_analytics");

    private final String cmId;

    AnalyticsComponentType(String cmId) {
        this.cmId = cmId;
    }

    public String getCmId() {
        return cmId;
    }
}

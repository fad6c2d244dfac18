package com.syvano.analytics;

/**
 * Told about each event that reached an analytics SDK.
 */
public interface EventListener {
    void onEvent(AnalyticsEvent event);
}

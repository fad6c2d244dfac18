/*
 * Analytics event record holding a name, a timestamp and its parameters, rendered as compact JSON
 * through Gson.
 */
package com.syvano.analytics;

import android.os.SystemClock;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.network.GsonHolder;

import java.util.List;

public class AnalyticsEvent {

    @SerializedName("event")
    @Expose
    private String eventName;

    @SerializedName("timestamp")
    @Expose
    private Long timestamp;

    @SerializedName("parameters")
    @Expose
    private List<AnalyticsParameter> parameters;

    AnalyticsEvent(String eventName, Long timestamp, List<AnalyticsParameter> parameters) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.parameters = parameters;
    }

    static AnalyticsEvent create(String eventName, List<AnalyticsParameter> parameters) {
        // elapsedRealtime counts milliseconds since boot, so the timestamp orders events within
        // one boot but is not wall-clock time.
        return new AnalyticsEvent(eventName, SystemClock.elapsedRealtime(), parameters);
    }

    @Override
    public String toString() {
        // Uses the shared compact Gson, so the fields appear under the keys event, timestamp and
        // parameters.
        return GsonHolder.compactGson.toJson(this);
    }
}

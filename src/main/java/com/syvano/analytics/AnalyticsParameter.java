package com.syvano.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One key-value pair of an event. Serialized with Gson through the exposed fields.
 */
public class AnalyticsParameter {

    @SerializedName("key")
    @Expose
    private final String key;

    @SerializedName("value")
    @Expose
    private Object value;

    public AnalyticsParameter(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

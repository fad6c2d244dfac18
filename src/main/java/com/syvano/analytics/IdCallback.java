package com.syvano.analytics;

/**
 * Receives an id once it is known, for example the advertising id.
 */
public interface IdCallback {
    void onResult(String id);
}

package com.syvano.core;

/**
 * Told when a debug property changes; the Application implements it so debug panel items reach it.
 */
public interface EventListener {
    void onEvent(String preferenceKey, boolean previousValue, boolean currentValue);
}

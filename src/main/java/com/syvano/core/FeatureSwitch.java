package com.syvano.core;

/**
 * A feature switch.
 * <p>
 * This is an interface which returns whether a certain feature is on or not.
 * </p>
 */
public interface FeatureSwitch {
    /**
     * If the feature is on.
     *
     * @return True if on.
     */
    boolean isFeatureOn();
}

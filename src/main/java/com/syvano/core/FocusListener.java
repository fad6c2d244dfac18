package com.syvano.core;

/**
 * Receives focus changes from a lifecycle owner; hasFocus is the new state.
 */
public interface FocusListener {
    /**
     * A focus change has been detected in the lifecycle owner.
     *
     * @param hasFocus If the lifecycle owner has focus.
     */
    void onFocusChanged(boolean hasFocus);
}

/*
 * Declares one callback, onFocusChanged2, that receives a window focus flag.
 */
package com.syvano.core;

public interface WindowFocusListener {
    void onFocusChanged2(boolean hasFocus);
}

/*
 * Activity that hands its setup to a BGNDebugPanelActivityHandler, calling its pre-create hook
 * before the base onCreate and its create hook after it.
 */
package com.syvano.core.debugpanel;

import android.os.Bundle;

import com.syvano.core.BgnBaseActivity;

public class BGNDefaultPanelActivity extends BgnBaseActivity {
    private final BGNDebugPanelActivityHandler handler = new BGNDebugPanelActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler.onPreCreate();
        super.onCreate(savedInstanceState);
        handler.onCreate();
    }
}

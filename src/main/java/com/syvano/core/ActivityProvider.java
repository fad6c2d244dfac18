package com.syvano.core;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Gives the activity currently in front, or null when there is none.
 */
public interface ActivityProvider {
    AppCompatActivity getActivity();
}

package com.valsalor.netoptimizer.utils.alertdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.valsalor.netoptimizer.R;
import com.google.android.material.internal.q_2;

/**
 * Picks the inflater for dialog layouts. When q_2.g accepts the context, its own theme is used;
 * otherwise layouts inflate under Theme_NetOptimizer_NoActionBar.
 */
public class DialogInflater {

    @SuppressLint("RestrictedApi")
    public static LayoutInflater inflaterFor(Context context) {
        if (q_2.g(context)) {
            return LayoutInflater.from(context);
        } else {
            // Otherwise wrap the context in the app's dialog theme
            Context wrapped = new ContextThemeWrapper(
                    context,
                    R.style.Theme_NetOptimizer_NoActionBar
            );
            return LayoutInflater.from(wrapped);
        }
    }
}

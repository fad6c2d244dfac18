package com.valsalor.netoptimizer.utils.alertdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.valsalor.netoptimizer.R;
import com.google.android.material.internal.ThemeEnforcement;

/**
 * Picks the inflater for dialog layouts. When the context has a Material theme, it is used as is;
 * otherwise layouts inflate under Theme_NetOptimizer_NoActionBar.
 */
public class DialogInflater {

    @SuppressLint("RestrictedApi")
    public static LayoutInflater inflaterFor(Context context) {
        if (ThemeEnforcement.isMaterialTheme(context)) {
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

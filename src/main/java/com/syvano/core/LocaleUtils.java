package com.syvano.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * With the override on, the context's resources follow the process default locale (which the
     * app may change with Locale.setDefault) instead of the system one. Otherwise the context is
     * returned as is.
     */
    static Context applyLocale(Context context, boolean override) {
        if (!override) return context;

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return context.createConfigurationContext(configuration);
    }
}

package com.syvano.core;

import android.content.Context;

final class BaseContextWrapper {
    private BaseContextWrapper() {
    }

    /**
     * Gives activities the same locale handling the application chose in attachBaseContext.
     */
    static Context wrap(Context base) {
        return LocaleUtils.applyLocale(base, BaseApplication.isContextAttached());
    }
}

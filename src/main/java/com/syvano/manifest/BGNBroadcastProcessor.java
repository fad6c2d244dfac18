package com.syvano.manifest;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.support2.AppUtils;
import app.support2.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Applies the debug panel's premium switch to the manual-premium marker file that the purchases
 * library reads ("activatepurchasesforbgnapps" in the files directory). Only a debuggable build
 * keeps the marker; any other build only removes it.
 */
public class BGNBroadcastProcessor {
    private static final BGNBroadcastProcessor instance = new BGNBroadcastProcessor();

    public static BGNBroadcastProcessor getInstance() {
        return instance;
    }

    public void onPremiumChanged(Context context, boolean premium) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        File marker = new File(context.getFilesDir(), "activatepurchasesforbgnapps");
        AppUtils.runInBackground(() -> {
            try {
                if (premium && debuggable) marker.createNewFile();
                else marker.delete();
            } catch (IOException e) {
                Logger.logErrorWithThrowable("BGNBroadcastProcessor", "Manual premium marker could not be written.", e);
            }
        });
    }
}

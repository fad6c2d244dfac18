package com.syvano.manifest;

import android.content.Context;

import app.support2.AppUtils;

import java.io.File;

/**
 * The debug panel's premium switch. Premium comes from the store alone: the switch never creates
 * the manual-premium marker file that the purchases library reads ("activatepurchasesforbgnapps"
 * in the files directory); it only removes one that is there.
 */
public class BGNBroadcastProcessor {
    private static final BGNBroadcastProcessor instance = new BGNBroadcastProcessor();

    public static BGNBroadcastProcessor getInstance() {
        return instance;
    }

    public void onPremiumChanged(Context context, boolean premium) {
        File marker = new File(context.getFilesDir(), "activatepurchasesforbgnapps");
        AppUtils.runInBackground(marker::delete);
    }
}

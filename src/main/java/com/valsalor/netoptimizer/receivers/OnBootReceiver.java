package com.valsalor.netoptimizer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.dranero.ConnectionChangeService;
import app.dranero.DraneRoHelper;

/**
 * Boot hook. It starts the auto-optimize service again when the feature is on.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DraneRoHelper.isDraneRoEnabled(context))
            ContextCompat.startForegroundService(context, new Intent(context, ConnectionChangeService.class));

    }

}

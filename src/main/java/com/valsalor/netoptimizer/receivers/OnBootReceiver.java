package com.valsalor.netoptimizer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dranero.DraneRoHelper;

/**
 * Boot hook. It only asks the auto-optimize helper for its state.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The returned flag is not used. Only the call's own effects inside the helper matter.
        DraneRoHelper.isDraneRoEnabled(context);

    }

}

/*
 * Receives broadcasts and hands each intent to a ReceiveRunnable on a background thread;
 * applyOverride lets that runnable refresh AnalyticsHelper.
 */
package com.valsalor.analyticsmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BGNBroadcastProcessor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MathUtils.runAsync(new ReceiveRunnable(this, context, intent));
    }

    final void applyOverride(boolean revalidate) {
        AnalyticsHelper.refresh(false, revalidate);
    }
}

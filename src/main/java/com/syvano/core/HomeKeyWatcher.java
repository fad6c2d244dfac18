package com.syvano.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * While the activity lives, a home-key press (system dialogs closed for reason "homekey") tells
 * the listener the window lost focus.
 */
public final class HomeKeyWatcher {

    private HomeKeyWatcher() {
    }

    public static void attachListener(final ComponentActivity activity, final WindowFocusListener listener) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("homekey".equals(intent.getStringExtra("reason")))
                    listener.onFocusChanged2(false);
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull androidx.lifecycle.LifecycleOwner owner) {
                activity.unregisterReceiver(receiver);
            }
        });
    }
}

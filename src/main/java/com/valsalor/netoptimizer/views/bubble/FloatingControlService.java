package com.valsalor.netoptimizer.views.bubble;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.notifications.NetworkChangeDialogActivity;

/**
 * Floating bubble drawn over other apps after a network change, where the app may not open the
 * network-change dialog from the background itself. Tapping the bubble opens the dialog for the
 * "connection_type" it was started with; the bubble and the service go away on a tap or on close.
 */
public class FloatingControlService extends Service {
    private WindowManager windowManager;
    private View bubble;
    private int connectionType = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            connectionType = intent.getIntExtra("connection_type", 0);
        }
        // Without the overlay permission no bubble can be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (bubble == null) {
            showBubble();
        }
        return START_NOT_STICKY;
    }

    private void showBubble() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        bubble = LayoutInflater.from(this).inflate(R.layout.floating_control, null);
        bubble.findViewById(R.id.floating_control_optimize).setOnClickListener(this::onOptimizeClicked);
        bubble.findViewById(R.id.floating_control_close).setOnClickListener(v -> stopSelf());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(bubble, params);
    }

    private void onOptimizeClicked(View view) {
        startActivity(new Intent(this, NetworkChangeDialogActivity.class)
                .putExtra("CONNECTION_TYPE", connectionType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
    }
}

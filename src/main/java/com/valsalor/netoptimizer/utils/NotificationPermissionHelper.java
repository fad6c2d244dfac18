/*
 * Screen that exists only to ask for the notification permission and then close. On creation it
 * clears MainActivity.startupAdPending. On Android 13 and later, with POST_NOTIFICATIONS not yet
 * granted, it launches the system request and finishes once the user answers; otherwise it
 * finishes at once.
 */
package com.valsalor.netoptimizer.utils;

import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.activities.MainActivity;

public class NotificationPermissionHelper extends BgnBaseActivity {

    /**
     * Registered as a field initializer because the Activity Result API accepts registration only
     * before the activity is started.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::onPermissionResult);

    private void onPermissionResult(Boolean isGranted) {
        finish();
    }

    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                permissionLauncher.launch(
                        android.Manifest.permission.POST_NOTIFICATIONS
                );
                return;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.startupAdPending = false;
        requestNotificationPermission();
    }
}

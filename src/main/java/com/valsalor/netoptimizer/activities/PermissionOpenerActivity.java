/*
 * Acts as an invisible relay activity. It is started through createIntent, ignores touches, and on
 * each resume reads the current intent's action. When the action matches and the API is 23 or
 * higher, it refreshes the overlay state and asks MainActivity for overlay permission, then
 * finishes at once. onNewIntent swaps in the newer intent so that a reused instance acts on the
 * latest action.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import app.support.OverlayStateManager;

public class PermissionOpenerActivity extends com.valsalor.netoptimizer.activities.base.BaseActivity {

    /**
     * Returns an empty string when there is no intent or no action, so the equals check in
     * handleReceivedAction simply fails and logs.
     */
    private String getReceivedAction() {
        if (getIntent() == null || getIntent().getAction() == null) {
            return "";
        }
        return getIntent().getAction();
    }

    /**
     * NEW_TASK lets a non-activity context start this activity; CLEAR_TOP removes any activities
     * above an existing instance.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PermissionOpenerActivity.class).setAction("com.martianmode.applock.OVERLAY_ACTION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private void handleReceivedAction() {
        String receivedAction = getReceivedAction();
        if ("com.martianmode.applock.OVERLAY_ACTION".equals(receivedAction)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                OverlayStateManager.refresh(this, true);
                MainActivity.requestOverlayPermissionFor(this, "Overlay_notification_click", null);
            } else {
                Log.e("PermissionOpener", "Received invalid action for API " + Build.VERSION.SDK_INT + ": " + receivedAction);
            }
        } else {
            Log.e("PermissionOpener", "Received invalid action: " + receivedAction);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window never takes touches during its brief life.
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleReceivedAction();
        // Finishes after every resume, whether or not the action matched.
        finish();
    }
}

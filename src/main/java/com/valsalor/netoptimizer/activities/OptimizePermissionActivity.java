/*
 * Asks the user to turn on automatic optimization. Later logs a click, sets the DraneRo setting to
 * false and closes the screen. Enable shows an overlay-permission dialog on Android 10 and newer
 * when overlays are not yet allowed; otherwise it passes FALSE straight to onPermissionResult.
 * From the dialog, the system overlay settings screen opens, with the app details screen as a
 * fallback, and a PermissionChecker passes TRUE back when it reports a result with data.
 * onPermissionResult always sets DraneRo to true and finishes, and it also opens MainActivity only
 * for TRUE.
 */
package com.valsalor.netoptimizer.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;

import app.dranero.DraneRoHelper;
import app.support.OverlayStateManager;

import app.support2.AppUtils;
import app.support2.PermissionChecker;

import com.valsalor.netoptimizer.utils.alertdialog.AlertDialogs;

public class OptimizePermissionActivity extends ResumeTrackingActivity {

    private View laterButton;
    private View enableButton;

    /**
     * Returns this activity; used in place of the activity reference inside the dialog button
     * lambdas.
     */
    private Activity getActivity() {
        return this;
    }

    private void initExtras() {
    }

    private void setupClickListeners() {
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BgnAnalytics.newEventForKey(OptimizePermissionActivity.this, "DraneRo_LaterButton_Click").send();
                // The setting is written before finish(), so it is stored even though the screen
                // then closes.
                DraneRoHelper.setDraneRo(getApplicationContext(), false);
                finish();
            }
        });

        enableButton.setOnClickListener(this::onEnableClicked);
    }

    private void findViews() {
        laterButton = findViewById(R.id.laterButton);
        enableButton = findViewById(R.id.enableButton);
    }

    /**
     * Receives FALSE when no dialog is needed and TRUE only from the PermissionChecker callback;
     * cancelling the dialog calls nothing, so the screen stays open.
     */
    private void onPermissionResult(Boolean result) {
        BgnAnalytics.newEventForKey(OptimizePermissionActivity.this, "DraneRo_EnableButton_Click").send();
        DraneRoHelper.setDraneRo(getApplicationContext(), true);
        BgnAnalytics.newEventForKey(OptimizePermissionActivity.this, "auto_optimize_open").addParam("from", "tutorial_screen").send();

        // Example: on an Android 9 device the result is FALSE, so DraneRo is set to true and the
        // screen finishes without starting MainActivity.
        if (result) {
            Intent mainIntent = new Intent(OptimizePermissionActivity.this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }

        finish();
    }

    private void onEnableClicked(View view) {
        AppUtils.Consumer<Boolean> consumer = this::onPermissionResult;

        // Both conditions must hold to show the popup; below Q, or with overlays already allowed,
        // the result is FALSE at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.canDrawOverlays(getActivity())){
            showOverlayPopup(consumer);
        } else {
            consumer.run(Boolean.FALSE);
        }
    }

    /**
     * @param consumer a consumer that accepts a boolean, signifying whether the user
     *                 gave the app the permission for overlays or not.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void requestOverlayPermission(final Activity host, AppUtils.Consumer<Boolean> consumer) {
        // If overlays are already allowed, nothing happens and the consumer is never called.
        if (!Settings.canDrawOverlays(host)) {
            BgnAnalytics.newEventForKey(host, "Auto_opt_overlay_popup_permit_click").send();
            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + host.getPackageName()));
            try {
                host.startActivity(overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // The pending state is recorded only after startActivity returns; if the screen is
                // missing, the catch block records the same state after its fallback.
                OverlayStateManager.applyState(host, OverlayStateManager.OverlayState.AUTO_OPTIMIZE_OVERLAY_POPUP_PENDING);

                PermissionChecker.create(host, new PermissionChecker.Callback() {
                    @Override
                    public void onResult(boolean result, Intent data) {
                        // Only a true result with non-null data reaches the consumer; every other
                        // result is ignored.
                        if (result && data != null) consumer.run(Boolean.TRUE);
                    }
                });

            } catch (ActivityNotFoundException ignored) {
                // Fallback method of using package settings activity.
                Intent packageSettingsIntent = new Intent();
                // In this branch no PermissionChecker is created, so the consumer is never called
                // from here.
                packageSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri overlayUri = Uri.fromParts("package", host.getPackageName(), null);
                packageSettingsIntent.setData(overlayUri);

                host.startActivity(packageSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                OverlayStateManager.applyState(host, OverlayStateManager.OverlayState.AUTO_OPTIMIZE_OVERLAY_POPUP_PENDING);
            }
        }
    }

    private void showOverlayPopup(AppUtils.Consumer<Boolean> consumer) {
        AlertDialogs.newActivityBuilder(this)
                .setTitle(R.string.draw_permission_title)
                .setMessage(R.string.draw_permission_text)
                .setPositiveButton(R.string.draw_permission_bt_confirm,
                        (dialog, which) -> requestOverlayPermission(getActivity(), consumer))
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> BgnAnalytics.newEventForKey(getActivity(), "Auto_opt_overlay_popup_cancel_click").send())
                .setCancelableOnTouch(false)
                .show();

        // The show event is logged right after show() is called, not when the user acts on the
        // dialog.
        BgnAnalytics.newEventForKey(getActivity(), "Auto_opt_overlay_popup_show").send();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optimize_permission);

        findViews();
        setupClickListeners();
        initExtras();
        BgnAnalytics.newEventForKey(this, "DraneRo_view").send();
    }
}

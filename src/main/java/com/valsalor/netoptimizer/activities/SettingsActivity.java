/*
 * Hosts a preference screen with two linked switches. The dranero switch turns DraneRo on or off
 * through DraneRoHelper, but on API 29 and higher turning it on first needs overlay permission,
 * which a dialog requests through MainActivity. Every new intent delivered to the activity then
 * calls onPermissionUpdate on each SettingsFragment, which turns DraneRo on. The seamless
 * optimization switch is stored under the Prefs key seamlessOptimization and needs an active
 * subscription; any change made through the dranero switch resets it to off.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.dranero.DraneRoHelper;
import app.support2.AppUtils;
import purchase.RevenueCatPurchaseManager;
import app.support.ConnectionNotifier;
import app.support.OverlayStateManager;
import v4.Prefs;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.ActivityScreenTracker;
import com.syvano.core.BaseFragment2;
import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.utils.alertdialog.AlertDialogs;

public class SettingsActivity extends BgnBaseActivity {

    @Keep
    public static class SettingsFragment extends BaseFragment2 {
        /**
         * The dialog cannot be dismissed by touching outside it. Its show event is sent after
         * show(); any exception while building it is swallowed, and then neither the dialog nor
         * the event appears.
         */
        private void showOverlayPermission() {
            try {
                AlertDialogs.newChildFragmentBuilder(this)
                        .setTitle(R.string.permissions_are_required_title)
                        .setMessage(R.string.enable_desc)
                        .setPositiveButton(R.string.go_to_permissions_page, (dialog, which) -> {
                            // The dialog can outlive its activity, so a detached fragment skips
                            // the request.
                            if (getActivity() == null) return;
                            MainActivity.requestOverlayPermissionFor(getActivity(), "Settings_overlay_popup_permit_click", OverlayStateManager.OverlayState.SETTINGS_OVERLAY_POPUP_PENDING);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            BgnAnalytics.newEventForKey(getActivity(), "Settings_overlay_popup_cancel_click").send();
                        })
                        .setCancelableOnTouch(false)
                        .show();
                BgnAnalytics.newEventForKey(getActivity(), "Settings_overlay_popup_show").send();
            } catch (Exception e) {

            }
        }

        /**
         * Shows the dialog only on API 29 or higher and only when overlays cannot be drawn yet; on
         * older APIs it does nothing.
         */
        private void handleOverlayPermission() {
            if (getActivity() == null)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!MainActivity.canDrawOverlays(getActivity())) {
                    showOverlayPermission();
                }
            }
        }

        /**
         * Enables DraneRo on API 29 and higher and mirrors it on the switch. A missing dranero
         * preference skips everything, including the event.
         */
        private void onPermissionUpdate() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TwoStatePreference pref = findPreference("dranero");
                if (pref != null) {
                    DraneRoHelper.setDraneRo(pref.getContext(), true);
                    pref.setChecked(true);
                    BgnAnalytics.newEventForKey(requireContext(), "auto_optimize_open").addParam("from", "settings_page").send();
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The keys "dranero" and "seamlessoptimization" must exist in pref_settings, or
            // the unchecked uses below throw NullPointerException.
            addPreferencesFromResource(R.xml.pref_settings);
            SwitchPreferenceCompat draneRoPref = findPreference("dranero");
            draneRoPref.setChecked(DraneRoHelper.isDraneRoEnabled(getContext()));
            // The switch has already flipped itself when this runs, so each branch sets the
            // checked state explicitly from DraneRoHelper's state. Example: with DraneRo off on
            // API 30 and no overlay permission, desiredState is true, so the dialog is shown and
            // the switch stays off.
            draneRoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    boolean previousState = DraneRoHelper.isDraneRoEnabled(p.getContext());
                    boolean desiredState = !previousState;
                    if (desiredState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.canDrawOverlays(p.getContext())) {
                        handleOverlayPermission();
                        ((TwoStatePreference) p).setChecked(false);
                    } else {
                        DraneRoHelper.setDraneRo(p.getContext(), desiredState);
                        ((TwoStatePreference) p).setChecked(desiredState);
                        if (desiredState) {
                            BgnAnalytics.newEventForKey(requireContext(), "auto_optimize_open").addParam("from", "settings_page").send();
                        }
                        // Any successful change, on or off, turns seamless optimization off in
                        // both Prefs and its switch.
                        Prefs.putBoolean(requireContext(), "seamlessOptimization", false);
                        ((SwitchPreferenceCompat) findPreference("seamlessoptimization")).setChecked(false);
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            SwitchPreferenceCompat seamlessOptimizationPref = findPreference("seamlessoptimization");
            // Not persisted by the preference framework; its state lives in Prefs under
            // seamlessOptimization and is read back here.
            seamlessOptimizationPref.setPersistent(false);
            seamlessOptimizationPref.setChecked(Prefs.getBoolean(requireContext(), "seamlessOptimization", false));
            // Non-subscribers are sent to PremiumActivity with a redirect_from tag, and the switch
            // stays off. For subscribers there are three cases: if it is already on, it is turned
            // off with a notification; if Prefs draneRo is false, DraneRo is toggled as the
            // dranero switch would do and then seamless optimization is enabled; otherwise it is
            // enabled directly.
            seamlessOptimizationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    if (!RevenueCatPurchaseManager.INSTANCE.isActive()) {
                        Intent intent = new Intent(getActivity(), PremiumActivity.class);
                        intent.putExtra("redirect_from", "seamless_optimization_switch_in_settings_page");
                        startActivity(intent);
                        ((TwoStatePreference) p).setChecked(false);
                    } else if (RevenueCatPurchaseManager.INSTANCE.isActive()) {
                        // The stored flag, not the widget, decides whether this tap turns the
                        // feature off.
                        if (Prefs.getBoolean(requireContext(), "seamlessOptimization", false)) {
                            Prefs.putBoolean(requireContext(), "seamlessOptimization", false);
                            ((TwoStatePreference) p).setChecked(false);
                            ConnectionNotifier connectionNotifier = new ConnectionNotifier();
                            connectionNotifier.postConnectionNotification(getContext(), getString(R.string.seamless_optimization_disabled));
                        } else if (!Prefs.getBoolean("draneRo", false)) {
                            boolean previousState = DraneRoHelper.isDraneRoEnabled(p.getContext());
                            boolean desiredState = !previousState;
                            // If overlay permission is still missing on API 29 or higher, the
                            // dialog is shown and seamless optimization stays off.
                            if (desiredState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MainActivity.canDrawOverlays(p.getContext())) {
                                handleOverlayPermission();
                                ((TwoStatePreference) p).setChecked(false);
                            } else {
                                DraneRoHelper.setDraneRo(p.getContext(), desiredState);
                                ((SwitchPreferenceCompat) findPreference("dranero")).setChecked(desiredState);
                                if (desiredState) {
                                    BgnAnalytics.newEventForKey(requireContext(), "auto_optimize_open").addParam("from", "settings_page").send();
                                }
                                Prefs.putBoolean(requireContext(), "seamlessOptimization", true);
                                ((TwoStatePreference) p).setChecked(true);
                                BgnAnalytics.newEventForKey(requireContext(), "seamless_optimization_open").addParam("from", "settings_page").send();
                            }
                        } else {
                            // When "draneRo" is already true, seamless optimization is
                            // enabled directly and a notification is posted.
                            Prefs.putBoolean(requireContext(), "seamlessOptimization", true);
                            ((TwoStatePreference) p).setChecked(true);
                            BgnAnalytics.newEventForKey(requireContext(), "seamless_optimization_open").addParam("from", "settings_page").send();
                            ConnectionNotifier connectionNotifier = new ConnectionNotifier();
                            connectionNotifier.postConnectionNotification(getContext(), getString(R.string.seamless_optimization_enabled));
                        }
                    }
                    return true;
                }
            });

        }

    }

    /**
     * Called through forEachInstanceSafe with SettingsFragment.class as the filter, hence the cast
     * from Object.
     */
    private static void notifyPermissionUpdate(Object fragment) {
        ((SettingsFragment) fragment).onPermissionUpdate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ActivityScreenTracker.trackScreenView(this, "Settings_screen_view");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout view = new FrameLayout(this);
        // The FrameLayout gets main_layout as its id so the fragment transaction below can use it
        // as the container.
        view.setBackground(ContextCompat.getDrawable(this, R.color.colorWindowBackground));
        view.setId(R.id.main_layout);
        setContentView(view);
        MainActivity.startupAdPending = false;
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_layout, new SettingsFragment(), SettingsFragment.class.getName())
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent, whatever its content, makes each attached SettingsFragment run
        // onPermissionUpdate.
        AppUtils.forEachInstanceSafe(getSupportFragmentManager().getFragments(), SettingsFragment.class, SettingsActivity::notifyPermissionUpdate);
    }
}

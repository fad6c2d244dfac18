/*
 * Drives the debug panel screen of a BgnBaseActivity. onPreCreate records a screen view and marks
 * the handler ready, and onCreate throws unless that has happened. onCreate inflates the layout,
 * picks a text colour from the theme background, inflates the registered panel items and binds
 * four flag switches to DebugPanelSettings. Each switch change sends an analytics event and saves
 * the flag through DebugPanelSettings.setFlag, while locked keys get a dimmed row that cannot be
 * clicked. A debug info line tracks the application's current and later values, and a password row
 * is shown unless the launch intent asks to hide it.
 */
package com.syvano.core.debugpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.ActivityScreenTracker;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.R;
import com.syvano.core.debugpanel.items.DebugPanelItem;
import com.google.android.material.internal.TextWatcherAdapter;

import threading.ThreadCheck;
import app.support2.AppUtils;
import app.support2.OptionalValue;
import app.support2.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class BGNDebugPanelActivityHandler {
    /**
     * Name of the intent extra, kept as bytes and turned into a String by AppUtils.bytesToString.
     * DebugPanelSettings.startPanel writes the extra under the same array, so both sides always
     * agree on the name.
     */
    public static final byte[] passwordExtraKey = new byte[]{0x73, 0x68, 0x6f, 0x77, 0x50, 0x61, 0x73, 0x73, (byte) 0x77, 0x6f, 0x72, 0x64};
    private final BgnBaseActivity activity;
    /**
     * Set only by onPreCreate; onCreate refuses to run while this is still false.
     */
    private boolean initialized = false;
    /**
     * Assigned in onCreate before the first showInfo call, so showInfo must not run earlier.
     */
    private TextView infoText;
    private View infoView;

    public BGNDebugPanelActivityHandler(BgnBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the switch from the stored flag and sends later changes to onSwitchChanged. Unless the
     * key is locked, a tap anywhere on the parent row toggles the switch. The switch's parent must
     * be a ViewGroup, or the cast throws.
     */
    private void bindSwitch(@NonNull CompoundButton s, @NonNull String key) {
        View parent;

        s.setChecked(DebugPanelSettings.readFlag(key));
        s.setOnCheckedChangeListener((v, isChecked) -> onSwitchChanged(key, v, isChecked));

        parent = (ViewGroup) s.getParent();
        setPanelEnabled(s, key, DebugPanelSettings.isLocked(key));

        // Sets Custom onClickListener to toggle the switch when clicked anywhere on the parent of the switch.
        if (DebugPanelSettings.isLocked(key)) {
            parent.setOnClickListener(null);
            s.setChecked(DebugPanelSettings.readFlag(key));
        } else {
            // toggle fires the change listener, so a tap on the row saves the flag exactly like a
            // tap on the switch.
            parent.setOnClickListener(v -> toggleOnClick(s, v));
        }
    }

    private static void toggleOnClick(CompoundButton s, View v1) {
        s.toggle();
    }

    /**
     * Acts on the parent row of viewIn, not on the view itself. A null or empty key leaves the row
     * untouched. Locked rows are disabled, unfocusable and drawn at half opacity, and unlocked
     * rows go back to full opacity.
     */
    public static void setPanelEnabled(@NonNull View viewIn, String key, boolean isLocked) {
        if (TextUtils.isEmpty(key)) return;

        View parent = (ViewGroup) viewIn.getParent();
        if (isLocked) {
            parent.setEnabled(false);
            parent.setClickable(false);
            parent.setFocusable(false);
            parent.setAlpha(0.5f);
        } else {
            parent.setEnabled(true);
            parent.setClickable(true);
            parent.setFocusable(true);
            parent.setAlpha(1);
        }
    }

    private void onSwitchChanged(@NonNull String key, @NonNull CompoundButton v, boolean isOn) {
        // The event name is built from the key and the new state, e.g. key "premium" turned on
        // gives "Debug_screen_premium_switch_on". The event is sent before the flag is saved.
        BgnAnalytics.newEventForKey(activity, "Debug_screen_" + key + "_switch_" + (isOn ? "on" : "off")).send();
        DebugPanelSettings.setFlag(activity.getBgnApplication(), key, isOn);
    }

    private static void bindItem(@NonNull ViewGroup panel, @NonNull SharedPreferences preferences, @NonNull DebugPanelItem<?> item) {
        item.inflateInto(panel, preferences);
    }

    private static void applyTextColor(int textColor, View v) {
        if (v instanceof TextView)
            ((TextView) v).setTextColor(textColor);
    }

    private static Boolean readPasswordExtra(@NonNull Intent intent) {
        // Defaults to true when the extra is absent, so the password row shows unless a caller
        // passes false.
        return intent.getBooleanExtra(AppUtils.bytesToString(passwordExtraKey), true);
    }

    private void showInfo(@Nullable String info) {
        // Must run on the main thread. Null or empty info hides the row with GONE; any other text
        // is set and the row is shown.
        ThreadCheck.assertMainThread();

        if (!TextUtils.isEmpty(info)) {
            infoText.setText(info);
            ViewHelper.show(infoView);
        } else {
            ViewHelper.setGone(infoView);
        }
    }

    @SuppressLint("RestrictedApi")
    public void onCreate() {
        if (!initialized) {
            throw new IllegalStateException("onPreCreate must be called before onCreate in debug activity from BGNDebugPanelActivityHandler.");
        }
        ThreadCheck.assertMainThread();

        activity.applyInsetsLayoutWithViewsAsync(R.layout.d, false,
                R.id.j, R.id.m);

        TypedValue typedValue = new TypedValue();
        // The theme's colorBackground is used when it resolves, otherwise a near-white fallback. A
        // luminance above 0.6 counts as light, e.g. the fallback 0xfffafafa gives a light theme,
        // dark text 0xff363636 and a light status bar.
        boolean isThemeLight = ColorUtils.calculateLuminance(activity.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true)
                ? typedValue.data : 0xfffafafa) > 0.6;

        int textColor = isThemeLight ? 0xff363636 : 0xffffffff;
        ViewHelper.setLightStatusBar(activity.getWindow().getDecorView(), isThemeLight);

        infoView = activity.findViewById(R.id.g);
        infoText = activity.findViewById(R.id.h);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        if (activity.getActionBar() != null) {
            activity.getActionBar().hide();
        }
        // panelItems is static and filled by DebugPanelSettings.addPanelItem; items added later
        // show only on the next onCreate.
        List<DebugPanelItem<?>> items = DebugPanelSettings.panelItems;
        if (items.size() > 0) {
            ViewGroup panel = activity.findViewById(R.id.p);
            // Same preferences file name as DebugPanelSettings.init, so items read and write the
            // store that holds the flags.
            final SharedPreferences preferences = activity.getSharedPreferences("com.appmaker.analyticsmodule.debug_preferences", Context.MODE_PRIVATE);
            AppUtils.forEachNonNullSafe(items, item -> this.bindItem(panel, preferences, item));
        }
        // Runs after the items are inflated so their TextViews are recoloured too. The switches
        // are TextView subclasses, so they get the colour as well.
        ViewHelper.forEachDescendant(activity.getWindow().getDecorView(), v -> applyTextColor(textColor, v));

        bindSwitch(activity.findViewById(R.id.n), DebugPanelSettings.KEY_SHOW_ADS);
        bindSwitch(activity.findViewById(R.id.o), DebugPanelSettings.KEY_TEST_ADS);
        bindSwitch(activity.findViewById(R.id.l), DebugPanelSettings.KEY_REMOTE_CONFIG);
        bindSwitch(activity.findViewById(R.id.k), DebugPanelSettings.KEY_PREMIUM);

        showInfo(activity.getBgnApplication().getDebugInfo());
        // Later debug info updates, scoped to this activity, go through showInfo.
        activity.getBgnApplication().observeDebugInfo(activity, this::showInfo);

        EditText passwordText = activity.findViewById(R.id.i);
        View passwordContainer = activity.findViewById(R.id.j);
        // A missing intent or extra gives true; only an explicit false hides the password row.
        Boolean shouldShowPassword = OptionalValue.of(activity.getIntent())
                .map(BGNDebugPanelActivityHandler::readPasswordExtra)
                .orElse(Boolean.TRUE);
        if (!shouldShowPassword) {
            passwordContainer.setVisibility(View.GONE);
            BgnAnalytics.newEventForKey(activity, "Debug_screen_password_hidden").send();
        }
        passwordText.addTextChangedListener(new TextWatcherAdapter() {
            // Latch for this listener, so the success path runs once even if the matching text is
            // typed again.
            private boolean passwordEntered = false;

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                if (DebugPanelSettings.fallbackKey.equals(s.toString()) && !passwordEntered) {
                    passwordEntered = true;

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The receiver runs on the main looper. If the input method reports it was
                    // already shown and unchanged, hiding is tried again.
                    WeakReference<ResultReceiver> resultReceiverRef = new WeakReference<ResultReceiver>(new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                                imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                            }
                        }
                    });

                    // Hides the keyboard before fading out the row, so the row doesn't vanish
                    // while the keyboard still covers the screen.
                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0, resultReceiverRef.get());
                    ViewHelper.fadeOut(passwordContainer);
                    BgnAnalytics.newEventForKey(activity, "Debug_screen_password_entered").send();
                }
            }
        });
    }

    /**
     * Must be called before onCreate: it records the screen view, adds an empty lifecycle
     * callback, then sets initialized last.
     */
    public void onPreCreate() {

        ActivityScreenTracker.trackScreenView(activity, "Debug_screen_view");

        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {

            @Override
            public void onLifecycleEnd(BgnBaseActivity activity) {

            }
        });

        initialized = true;
    }
}

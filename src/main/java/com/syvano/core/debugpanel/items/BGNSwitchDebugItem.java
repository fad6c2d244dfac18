package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.syvano.core.R;
import com.syvano.core.debugpanel.BGNDebugPanelActivityHandler;
import com.syvano.core.debugpanel.DebugPanelSettings;

import app.support2.AppUtils.Consumer;

/**
 * Debug panel item for switch.
 */
public class BGNSwitchDebugItem extends DebugPanelItem<Boolean> {
    private SwitchCompat switchView;

    /**
     * Instantiates a {@link BGNSwitchDebugItem} object.
     *
     * @param key The preferences key to observer on.
     * @param callback The callback to be triggered when the value changes.
     */
    public BGNSwitchDebugItem(String key, @Nullable Consumer<Boolean> callback) {
        super(key, callback);
    }

    /**
     * Called when the switch is checked changed.
     *
     * @param preferences The preferences the switch is bound to.
     * @param buttonView The toggle button.
     * @param isChecked Whether the toggle button is checked.
     */
    private void onCheckedChanged(SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        // Changes on a disabled switch are ignored entirely: nothing is saved and setValue is not
        // called.
        if (!buttonView.isEnabled())
            return;

        if (!TextUtils.isEmpty(key)) {
            preferences.edit().putBoolean(key, isChecked).apply();
        }
        setValue(isChecked);
    }

    /**
     * Called when the layout is clicked.
     *
     * @param v The layout view.
     */
    private void onToggleClick(View v) {
        // Toggling goes through the checked-change listener, so a row click obeys the same enabled
        // check as a direct switch tap.
        switchView.toggle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void unbind() {
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(null);
        }
        switchView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.bgn_debug_item_switch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void bindView(View view, SharedPreferences preferences) {
        if (!TextUtils.isEmpty(label)) {
            ((TextView) view.findViewById(R.id.debugItemTitle)).setText(label);
        }
        switchView = view.findViewById(R.id.debugItemSwitch);
        if (!TextUtils.isEmpty(key)) {
            // A key with no stored value starts unchecked.
            boolean isChecked = preferences.getBoolean(key, false);
            // The listener is cleared before restoring the stored state so that setChecked neither
            // writes it back nor fires the callback.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(isChecked);
        }
        // Attached even without a key; changes then only reach setValue and are not persisted.
        switchView.setOnCheckedChangeListener((button, isChecked) -> onCheckedChanged(preferences, button, isChecked));

        // Runs after the listener is attached, so whatever enabled state it applies also governs
        // onCheckedChanged.
        BGNDebugPanelActivityHandler.setPanelEnabled(switchView, key, DebugPanelSettings.isLocked(key));

        view.findViewById(R.id.debugItemLayout).setOnClickListener(this::onToggleClick);
    }
}

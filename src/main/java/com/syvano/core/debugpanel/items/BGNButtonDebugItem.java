package com.syvano.core.debugpanel.items;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.syvano.core.R;

import app.support2.AppUtils.Consumer;

/**
 * Debug panel item for button.
 */
public class BGNButtonDebugItem extends DebugPanelItem<Void> {
    private Button button;

    /**
     * Instantiates a {@link BGNButtonDebugItem} object.
     *
     * @param callback The callback to be triggered when the button is clicked.
     */
    public BGNButtonDebugItem(@Nullable Consumer<Void> callback) {
        // No key is passed, so clicks are never written to preferences and commit() sends no
        // tracking event; only the callback runs.
        super(null, callback);
    }

    /**
     * Called when the button is clicked.
     *
     * @param v The button view.
     */
    private void onButtonClick(View v) {
        // The Void value is always null, so the click goes straight to commit() rather than
        // through setValue's change check.
        commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void unbind() {
        if (button != null) {
            button.setOnClickListener(null);
        }
        button = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.bgn_debug_item_button;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void bindView(View view, SharedPreferences preferences) {
        button = view.findViewById(R.id.debugItemButton);
        if (!TextUtils.isEmpty(label)) {
            button.setText(label);
        } else {
            // A null or empty label shows the literal text "null".
            button.setText("null");
        }
        button.setOnClickListener(this::onButtonClick);
    }
}

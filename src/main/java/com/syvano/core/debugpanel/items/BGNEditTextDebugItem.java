package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.syvano.core.R;

import app.support2.AppUtils.Consumer;

/**
 * Debug panel item for editText.
 */
public class BGNEditTextDebugItem extends DebugPanelItem<String> implements TextWatcher {
    private EditText editText;
    private SharedPreferences preferences;

    /**
     * Instantiates a {@link BGNEditTextDebugItem} object.
     *
     * @param key The preferences key to observe on.
     * @param callback The callback to trigger when the editText text changes.
     */
    public BGNEditTextDebugItem(String key, @Nullable Consumer<String> callback) {
        super(key, callback);
    }

    /**
     * Called after text is changed.
     *
     * @param s The editable text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String key = s.toString();

        // The text is saved only while bound and only when a key was given; otherwise it just goes
        // to setValue.
        if (preferences != null && !TextUtils.isEmpty(this.key)) {
            // Save new text.
            preferences.edit().putString(this.key, key).apply();
        }
        // setValue commits only when AppUtils.safeEquals reports the text as changed, so identical
        // text does not re-trigger the callback.
        setValue(s.toString());
    }

    /**
     * Called before text is changed.
     *
     * @param s The editable text.
     * @param start Start position.
     * @param count Text count.
     * @param after Position after.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Ignored
    }

    /**
     * Called on text change.
     *
     * @param s The editable text.
     * @param start Start position.
     * @param before Text change position.
     * @param count Available text count.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Ignored
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void unbind() {
        if (editText != null) {
            editText.removeTextChangedListener(this);
        }
        // Both references are dropped so the detached view and its preferences are not kept by
        // this item.
        editText = null;
        preferences = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.bgn_debug_item_edit_text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void bindView(View view, SharedPreferences preferences) {
        this.preferences = preferences;

        editText = view.findViewById(R.id.debugItemEditText);
        if (!TextUtils.isEmpty(label)) {
            // The label is the initial text; the stored preference value is not read back. It is
            // set before the watcher is attached, so it is neither saved nor reported.
            editText.setText(label);
        }
        // Removing first keeps a repeated bind from attaching this watcher twice to the same view.
        editText.removeTextChangedListener(this);
        editText.addTextChangedListener(this);
    }
}

package com.syvano.core.debugpanel.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvano.core.EventListener;

import app.support2.AppUtils;
import app.support2.AppUtils.Consumer;
import app.support2.ViewHelper;

/**
 * An item that can be placed inside the debug panel.
 *
 * @param <Data> The type of data consumed. Usually preference values. For example a Boolean.
 */
public abstract class DebugPanelItem<Data> {
    /**
     * May be null; commit() then only sends the tracking event.
     */
    private final Consumer<Data> callback;
    protected final String key;
    protected String label;
    private View itemView;
    private SharedPreferences preferences;
    private EventListener eventTracker;
    private Data value;

    /**
     * Instantiates a {@link DebugPanelItem} object.
     *
     * @param key The key associated with the item.
     * @param callback The callback to be called when the value changes.
     */
    DebugPanelItem(String key,
                          Consumer<Data> callback) {
        this.callback = callback;
        this.key = key;
    }

    /**
     * The unbind for the preference item. Unbinds the views and clears the references.
     */
    protected abstract void unbind();

    /**
     * Retrieves the layout id of the view for the preference item.
     *
     * @return The layout id.
     */
    protected abstract int getLayoutId();

    /**
     * Called when the view is being set up. The view lifecycle is managed so no listener need to be cleared.
     *
     * @param view The preference item view.
     * @param preferences The preferences to observe for changes.
     */
    protected abstract void bindView(View view, SharedPreferences preferences);

    /**
     * Called after the view was detached.
     * Everything is reset, so the item needs to be inflated again.
     */
    private void resetView() {
        // Fields are cleared first, then the subclass releases its own views and listeners. After
        // this the item must be inflated again.
        itemView = null;
        preferences = null;
        unbind();
    }

    /**
     * Forces full width and wrap-content height. Does nothing if the view has no layout params
     * yet.
     */
    private static void matchParentWidth(View view) {
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    /**
     * Commits the value.
     */
    @SuppressWarnings("unchecked")
    final void commit() {
        // A tracking event is sent only for Boolean values with a non-empty key. It passes the
        // negated value first, then the current one: value true gives onEvent(key, false, true).
        if (eventTracker != null && !TextUtils.isEmpty(key)) {
            if (value instanceof Boolean) {
                boolean oldValue = (boolean) value;
                eventTracker.onEvent(key, !oldValue, oldValue);
            }
        }
        // The callback gets the current value, which is always null for a Void item.
        if (callback != null) {
            callback.run(value);
        }
    }

    /**
     * Inflates the item into the target view group.
     *
     * @param viewGroup The view group to inflate into.
     * @param preferences The preferences to be used when the user changes the item value (when applicable).
     */
    public void inflateInto(ViewGroup viewGroup, SharedPreferences preferences) {
        Context context = viewGroup.getContext();
        // Inflated with attachToRoot false and added explicitly, so view is the item itself rather
        // than the parent.
        View view = LayoutInflater.from(context).inflate(getLayoutId(), viewGroup, false);
        viewGroup.addView(view);

        itemView = view;
        this.preferences = preferences;

        // Runs after the view is added and the fields are set, but before any attach or detach
        // callback.
        bindView(view, preferences);

        // Springboard the layout params fix.
        ViewHelper.runWhenAttached(view, () -> matchParentWidth(view));

        ViewHelper.runWhenDetached(view, true, this::resetView);

        // Attempt to find event tracker. We reached the context of this item,
        // so we might as well make it do something other than trigger the main callback.
        Context applicationContext = context.getApplicationContext();
        // Found only when the Application implements EventListener. It is not cleared on detach.
        if (applicationContext instanceof EventListener) {
            eventTracker = (EventListener) applicationContext;
        }
    }

    /**
     * @param value The new value associated with this item.
     */
    final void setValue(Data value) {
        // An unchanged value is a no-op, so commit() runs only on real changes.
        if (!AppUtils.safeEquals(this.value, value)) {
            this.value = value;
            commit();
        }
    }

    /**
     * Sets the label to be displayed.
     *
     * @param label The label to be displayed.
     * @return This object.
     */
    public DebugPanelItem<Data> setLabel(String label) {
        // The label is read only in bindView, so set it before inflateInto.
        this.label = label;
        return this;
    }
}

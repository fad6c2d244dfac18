/*
 * Callback receiving a view and its new visibility after ViewHelper applies it.
 */
package app.support2;

import android.view.View;

public interface ViewVisibilityListener {
    void onVisibilityChanged(View view, int visibility);
}

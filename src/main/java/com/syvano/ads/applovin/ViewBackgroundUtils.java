/*
 * Sets a solid background colour and tags the view with true under the removable-background tag
 * id.
 */
package com.syvano.ads.applovin;

import android.view.View;

public class ViewBackgroundUtils {
    public static void applyBackground(View view, int background) {
        view.setBackgroundColor(background);
        view.setTag(R.id.BG_REMOVABLE_TAG_ID, true);
    }
}

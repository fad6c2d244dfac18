/*
 * Checks whether the context's theme defines both consent text appearance attributes, returning
 * false as soon as either one is missing.
 */
package app.content;

import android.content.Context;
import android.content.res.TypedArray;

import com.syvano.consentmodule.R;

public class ThemeAttributeChecker {
    private static final int[] themeAttrs = new int[]{
            R.attr.consentTextAppearance,
            R.attr.consentTitleTextAppearance
    };

    public static boolean hasThemeAttributes(Context context) {
        TypedArray a = context.obtainStyledAttributes(themeAttrs);
        boolean hasValues = true;
        for (int i = 0; i < themeAttrs.length; i++) {
            if (!a.hasValue(i)) {
                hasValues = false;
                break;
            }
        }

        // The TypedArray is recycled on both outcomes, after the loop ends or breaks.
        a.recycle();
        return hasValues;
    }
}

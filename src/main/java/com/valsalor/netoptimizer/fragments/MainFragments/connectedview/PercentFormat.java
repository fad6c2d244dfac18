/*
 * Supplies one shared percent formatter for the default locale that shows whole percents only,
 * with one to three integer digits.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import java.text.NumberFormat;
import java.util.Locale;

public class PercentFormat {
    private static final NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.getDefault());

    static {
        // Digits above the third are dropped, so 12.34 (1234%) prints as 234%.
        percentFormat.setMaximumIntegerDigits(3);
        percentFormat.setMinimumIntegerDigits(1);
        percentFormat.setMaximumFractionDigits(0);
        percentFormat.setMinimumFractionDigits(0);
    }

    public static NumberFormat getPercentFormat() {
        return percentFormat;
    }
}

/*
 * Builds a Spannable from one string resource, with every given span applied over each listed
 * substring.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class SpannableUtils {
    public static Spannable buildSpannableText(Context context, int mainTextRes, int[] subTextRes, Object... spans) {
        final String fullText = context.getString(mainTextRes);
        final Spannable spannable = new SpannableString(fullText);

        for (int subtextRes : subTextRes) {
            final String subtext = context.getString(subtextRes);
            // Only the first occurrence is styled; each subtext is expected to appear in the main
            // string.
            final int startIndex = fullText.indexOf(subtext);

            for (Object span : spans) {
                spannable.setSpan(span, startIndex, startIndex + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }
}

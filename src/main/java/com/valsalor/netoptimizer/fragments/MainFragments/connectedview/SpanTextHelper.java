/*
 * Builds a SpannableString and applies every collected span to each occurrence of a search string.
 * Repeated highlight calls add to the same SpannableString.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public final class SpanTextHelper {
    private static final String TAG = "com.valsalor.netoptimizer.fragments.MainFragments.connectedview.s0";

    public static class SpanBuilder {
        String text;
        List<Object> spans = new ArrayList<>();
        SpannableString spannable;

        public SpanBuilder(String string) {
            text = string;
            spannable = new SpannableString(string);
        }

        public SpanBuilder addColor(int color) {
            spans.add(new ForegroundColorSpan(color));
            return this;
        }

        /**
         * Records the start and end of each occurrence, then sets each span over each range.
         * Errors other than an out-of-range index come back as UnsupportedOperationException, with
         * the original message only.
         */
        public SpannableString highlight(String msg) {
            try {
                if (text.contains(msg)) {
                    List<IdCallback> list = new ArrayList<>();
                    for (int i = 0; i < text.length(); i++) {
                        // Since the loop then adds one to i, the search resumes one character
                        // after the match start, so overlapping matches count: "aa" in "aaa" is
                        // found at 0 and 1.
                        if ((i = text.indexOf(msg, i)) == -1) {
                            break;
                        }
                        list.add(new IdCallback(i, i + msg.length()));
                    }
                    if (list.size() > 0) {
                        for (IdCallback iterator : list) {
                            for (Object span : spans) {
                                try {
                                    // A span object set twice on a Spannable only moves, so each
                                    // CharacterStyle is wrapped to give every range its own copy.
                                    // Other span types are reused, so only their last range
                                    // remains.
                                    spannable.setSpan(span instanceof CharacterStyle ? CharacterStyle.wrap((CharacterStyle) span) : span, iterator.getStart(), iterator.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (IndexOutOfBoundsException exception) {
                                    // Range outside the text; this span is skipped.
                                }
                            }
                        }
                    }
                }

                return spannable;
            } catch (Exception exception) {
                throw new UnsupportedOperationException(exception.getMessage());
            }
        }
    }

    static String getClassName() {
        return TAG;
    }
}

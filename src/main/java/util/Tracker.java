package util;

import android.view.View;

import com.syvano.consentmodule.R;

/**
 * Keeps each consent row indented by its depth in the tree: the layout's own start padding plus
 * 16 dp per level. Holders are recycled across depths, so the layout's padding is kept on the view.
 */
public class Tracker {

    public static void track(View view, int rowType, int depth) {
        Object base = view.getTag(R.id.consent_base_padding);
        if (!(base instanceof Integer)) {
            base = view.getPaddingStart();
            view.setTag(R.id.consent_base_padding, base);
        }
        int step = Math.round(16 * view.getResources().getDisplayMetrics().density);
        view.setPaddingRelative((Integer) base + depth * step, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
    }
}

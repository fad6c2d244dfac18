/*
 * Two navigation destinations, drawer and settings, each binding four string resource ids in
 * constructor order: title, summary, shortcut and hint.
 */
package app.core;

import com.syvano.purchases.R;

public enum NavTarget {
    DRAWER(R.string.a0, R.string.Y, R.string.s0, R.string.c0),
    SETTINGS(R.string.b0, R.string.Z, R.string.t0, R.string.d0);

    private final int titleRes;
    private final int summaryRes;
    private final int shortcutRes;
    private final int hintRes;

    NavTarget(int titleRes, int summaryRes, int shortcutRes, int hintRes) {
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.shortcutRes = shortcutRes;
        this.hintRes = hintRes;
    }
}

package com.syvano.core;

import android.content.Intent;

/**
 * Can veto an activity start; returning true drops the start.
 */
public interface ActivityBlocker {
    boolean shouldBlockStartActivity(Intent intent);

    boolean shouldBlockStartActivityForResult(Intent intent, int requestCode);
}

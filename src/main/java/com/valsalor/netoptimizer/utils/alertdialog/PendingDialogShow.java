/*
 * Callback that performs one deferred dialog show on the given FragmentManager.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import androidx.fragment.app.FragmentManager;

public interface PendingDialogShow {
        void show(FragmentManager fm);
    }

/*
 * One-shot callback attached by PurchasesManager.showVerifyDialog. When the verify dialog's view
 * is destroyed, it detaches itself from the stored dialog and then runs the deferred listener
 * notification.
 */
package com.syvano.purchases;

import com.syvano.core.BaseDialogFragment;
import com.valsalor.analyticsmodule.BGNVerifyDialog;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleOwner;

class VerifyDialogListener implements LifecycleCallbacks {

    private final BGNVerifyDialog dialog;
    private final Runnable runnable;

    VerifyDialogListener(BGNVerifyDialog dialog, Runnable runnable) {
        this.dialog = dialog;
        this.runnable = runnable;
    }

    @Override
    public void onDestroyView(LifecycleOwner screen) {
        onDialogDismissed((BaseDialogFragment) screen);
    }

    public void onDialogDismissed(BaseDialogFragment dialog) {
        this.dialog.removeLifecycleCallbacks(this);
        runnable.run();
    }
}

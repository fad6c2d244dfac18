/*
 * Abstract activity base that joins BGNBaseActivity with PurchaseHost and pins both of the host's
 * flag methods to false as final, so no subclass can change them.
 */
package com.syvano.purchases;

import com.syvano.core.BgnBaseActivity;

import app.base.PurchaseStateListener;

public abstract class PurchaseBaseActivity extends BgnBaseActivity implements PurchaseStateListener {
    /**
     * Don't override.
     *
     * @return False.
     */
    @Override
    public final boolean isRemoveAllInstances() {
        return false;
    }

    /**
     * Don't override.
     *
     * @return False.
     */
    @Override
    public final boolean isListenAllChanges() {
        return false;
    }
}

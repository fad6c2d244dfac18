/*
 * Abstract activity base that joins BGNBaseActivity with PurchaseHost and pins both of the host's
 * flag methods to false as final, so no subclass can change them.
 */
package com.syvano.purchases;

import com.syvano.core.BGNBaseActivity;

import unnamed.PurchaseHost;

public abstract class PurchaseBaseActivity extends BGNBaseActivity implements PurchaseHost {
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

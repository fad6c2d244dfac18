package com.valsalor.netoptimizer.fragments.MainFragments.connectedview.section

import com.revenuecat.purchases.PurchasesError

/**
 * Purchase error callback that receives a PurchasesError and discards it.
 */
internal object PurchaseErrorIgnorer : (PurchasesError) -> Unit {
    override fun invoke(it: PurchasesError) {
    }
}

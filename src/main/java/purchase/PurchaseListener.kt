/*
 * Callbacks for purchase and subscription events; onPurchaseError may receive null, and a pause
 * event carries the affected entitlement.
 */
package purchase

import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.PurchasesError

interface PurchaseListener {
    fun onPurchaseUpdated()
    fun onSubscriptionPurchased()
    fun onPurchaseCancelled()
    fun onAccountHoldDetected()
    fun onGracePeriodDetected()
    fun onPurchaseError(error: PurchasesError?)
    fun onSubscriptionPauseDetected(entitlement: EntitlementInfo)
}

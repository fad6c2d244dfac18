package app.browser

import android.app.Activity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreTransaction
import purchase.PurchaseListener
import purchase.RevenueCatPurchaseManager

/**
 * Subscription purchases from the premium offers, and the price text they show.
 */
object PurchaseHelper {

    /**
     * Buys the package with the given identifier and runs onPurchased once the purchase is
     * verified: the store answered and the subscription is active (RevenueCatPurchaseManager hears
     * the new customer info before the purchase callback). A failed or cancelled purchase is
     * reported to the activity if it listens for purchases.
     */
    fun verifyThenRun(activity: Activity, packageId: String, onPurchased: () -> Unit) {
        RevenueCatPurchaseManager.fetchPremiumPackages({ error -> (activity as? PurchaseListener)?.onPurchaseError(error) }) { packages ->
            val toBuy = packages[packageId] ?: return@fetchPremiumPackages
            Purchases.getSharedInstance().purchase(
                PurchaseParams.Builder(activity, toBuy).build(),
                object : PurchaseCallback {
                    override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                        if (RevenueCatPurchaseManager.isActive) onPurchased()
                    }

                    override fun onError(error: PurchasesError, userCancelled: Boolean) {
                        val listener = activity as? PurchaseListener ?: return
                        if (userCancelled) listener.onPurchaseCancelled() else listener.onPurchaseError(error)
                    }
                })
        }
    }

    /**
     * The number in a store price text, with "." as decimal point: "$4.99" and "4,99 €" both give
     * "4.99", "1.234,50" gives "1234.50". A last separator followed by more than two digits
     * separates thousands.
     */
    fun normalizeAmount(amount: String): String {
        val kept = amount.filter { it.isDigit() || it == '.' || it == ',' }
        val last = kept.lastIndexOfAny(charArrayOf('.', ','))
        if (last < 0 || kept.length - last - 1 > 2) return kept.filter { it.isDigit() }
        return kept.substring(0, last).filter { it.isDigit() } + "." + kept.substring(last + 1)
    }
}

package purchase

import android.app.Activity
import android.app.Application
import app.core.SubscriptionState
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The app's premium state, read from the RevenueCat customer info of one entitlement.
 */
object RevenueCatPurchaseManager {
    private val listeners = CopyOnWriteArraySet<PurchaseListener>()
    private var entitlementId = ""
    private var entitlement: EntitlementInfo? = null
    private var loaded = false

    val isActive: Boolean
        get() = entitlement?.isActive == true

    /** The store still bills the customer: active, or held/paused with a renewal pending. */
    val isBillable: Boolean
        get() = isActive || entitlement?.willRenew == true

    val purchaseState: SubscriptionState
        get() {
            val e = entitlement ?: return SubscriptionState.UNKNOWN
            return when {
                e.billingIssueDetectedAt != null -> if (e.isActive) SubscriptionState.GRACE_PERIOD else SubscriptionState.ACCOUNT_HOLD
                e.isActive -> if (e.periodType == PeriodType.TRIAL) SubscriptionState.FREE_TRIAL else SubscriptionState.SUBSCRIBED
                e.willRenew -> SubscriptionState.PAUSED
                else -> SubscriptionState.EXPIRED
            }
        }

    val subscribedProductId: String?
        get() = entitlement?.productIdentifier

    fun initialize(application: Application, apiKey: String, entitlement: String) {
        entitlementId = entitlement
        Purchases.configure(application, apiKey).setUpdatedCustomerInfoListener { onCustomerInfo(it) }
        refreshCustomerInfo()
    }

    fun refreshCustomerInfo() {
        Purchases.getSharedInstance().getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) = onCustomerInfo(customerInfo)
            override fun onError(error: PurchasesError) = listeners.forEach { it.onPurchaseError(error) }
        })
    }

    fun addPurchaseStateListener(listener: PurchaseListener) {
        listeners.add(listener)
    }

    fun removePurchaseStateListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    /** The current offering's packages by package identifier (see [SubscriptionSku.identifier]). */
    fun fetchPremiumPackages(failure: (PurchasesError) -> Unit, success: (Map<String, @JvmSuppressWildcards Package>) -> Unit) {
        Purchases.getSharedInstance().getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) =
                success(offerings.current?.availablePackages.orEmpty().associateBy { it.identifier })
            override fun onError(error: PurchasesError) = failure(error)
        })
    }

    /** Opens the store's subscription page, where the subscription can be bought back or its payment fixed. */
    fun openPurchaseScreen(activity: Activity, newTask: Boolean) {
        SubscriptionLinks.openUrl(activity, SubscriptionLinks.getSubscriptionUrl(activity), newTask)
    }

    private fun onCustomerInfo(customerInfo: CustomerInfo) {
        val wasActive = isActive
        entitlement = customerInfo.entitlements.get(entitlementId)
        val purchased = loaded && !wasActive && isActive
        loaded = true
        val state = purchaseState
        listeners.forEach { listener ->
            listener.onPurchaseUpdated()
            if (purchased) listener.onSubscriptionPurchased()
            when (state) {
                SubscriptionState.ACCOUNT_HOLD -> listener.onAccountHoldDetected()
                SubscriptionState.GRACE_PERIOD -> listener.onGracePeriodDetected()
                SubscriptionState.PAUSED -> listener.onSubscriptionPauseDetected(entitlement!!)
                else -> {}
            }
        }
    }
}

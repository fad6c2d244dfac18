/*
 * Builds Play Store subscription links from the state in RevenueCatPurchaseManager, and opens URLs
 * with a view intent that falls back from market links to web links.
 */
package purchase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.core.SubscriptionState

object SubscriptionLinks {
    fun getSubscriptionUrl(context: Context): String {
        // When the state is not SUBSCRIBED, the link goes to the general subscriptions list.
        if (RevenueCatPurchaseManager.purchaseState != SubscriptionState.SUBSCRIBED)
            return "https://play.google.com/store/account/subscriptions"
        val subId = RevenueCatPurchaseManager.subscribedProductId
        return "https://play.google.com/store/account/subscriptions?sku=$subId&package=${context.packageName}"
    }

    fun openUrl(context: Context?, url: String, newTask: Boolean): Boolean {
        // A null context returns false with no toast.
        if (context == null) return false

        val openIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        ).addFlags(if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK else 0)

        return try {
            context.startActivity(openIntent)
            true
        } catch (e: Exception) {
            if (e is ActivityNotFoundException && url.startsWith("market://")) {
                // No store app handles market links: retry with the web store address
                return openUrl(context, url.replace("market://", "https://play.google.com/store/apps/"), newTask)
            }
            Toast.makeText(context, "Error while opening link", Toast.LENGTH_SHORT).show()

            // Also false when the web retry fails.
            false
        }
    }
}

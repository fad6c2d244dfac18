/*
 * Lists the purchasable products with a description string, a store identifier and a payment
 * period; only identifier is public, and LIFETIME, ONETIME and UNKNOWN have empty periods.
 */
package purchase

import androidx.annotation.StringRes
import com.syvano.megapurchasesdk.R

enum class SubscriptionSku(@StringRes private val descriptionId: Int, val identifier: String, private val paymentPeriod: String) {
    SHORT_SKU (R.string.sku_short, "short_sku", "threemonth"),
    LONG_SKU (R.string.sku_long, "long_sku", "year"),
    LIFETIME (R.string.sku_lifetime, "lifetime_sku", ""),
    TRIAL (R.string.sku_trial, "trial_sku", "month"),
    ONETIME (R.string.sku_one_time, "one_time_offer_sku", ""),
    UNKNOWN (R.string.sku_unknown, "", "");

    companion object { }
}

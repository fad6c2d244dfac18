package purchase

import androidx.annotation.StringRes
import com.syvano.megapurchasesdk.R

/**
 * paymentPeriod is empty for the one-time LIFETIME and ONETIME; UNKNOWN also has an empty
 * identifier.
 */
enum class SubscriptionSku(@StringRes private val descriptionId: Int, val identifier: String, private val paymentPeriod: String) {
    SHORT_SKU (R.string.l, "short_sku", "threemonth"),
    LONG_SKU (R.string.j, "long_sku", "year"),
    LIFETIME (R.string.k, "lifetime_sku", ""),
    TRIAL (R.string.n, "trial_sku", "month"),
    ONETIME (R.string.m, "one_time_offer_sku", ""),
    UNKNOWN (R.string.v, "", "");

    companion object { }
}

/*
 * Shows the premium subscription screen. Once the view exists, it attaches a logo-to-pulse
 * animation chain and asks RevenueCatPurchaseManager for packages. The fetch callback fills the
 * short- and long-plan price texts, the savings percentage and the trial texts, then wires the
 * three purchase buttons. Each button records selectedPlan, clears MainActivity.startupAdPending,
 * calls BrowserAfterCleaningActivity.updateFinishOnPause(false) and hands its SKU to
 * PurchaseHelper.verifyThenRun. Through runPendingAction, that call's callback runs the Runnable a
 * caller stored with setPendingAction. Fetch errors are dropped and display errors are only
 * logged, so the layout's own texts remain when data is missing.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview.section

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.browser.PurchaseHelper
import com.airbnb.lottie.LottieAnimationView
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.MainActivity
import com.valsalor.netoptimizer.activities.midafen.BrowserAfterCleaningActivity
import com.valsalor.netoptimizer.fragments.MainFragments.connectedview.BaseFragment
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.models.StoreProduct
import purchase.RevenueCatPurchaseManager
import purchase.SubscriptionSku
import java.text.DecimalFormat
import java.util.Locale

class PremiumFragment : BaseFragment() {
    /**
     * Holds the plan of the last tapped button ("monthly", "annual" or "trial") and stays "" until
     * one is clicked; it is readable from outside but written only by the click listeners.
     */
    var selectedPlan = ""
        private set
    /**
     * Keeps repeated fetch callbacks from refilling the texts or rewiring the buttons once a fill
     * has started.
     */
    private var packagesShown = false
    /**
     * Not cleared after it runs, so each later purchase callback that passes the billable check
     * runs it again.
     */
    private var pendingAction: Runnable? = null
    fun setPendingAction(runnable: Runnable) {
        pendingAction = runnable
    }

    private fun runPendingAction() {
        // Does nothing unless RevenueCatPurchaseManager reports the user as billable; exceptions
        // from the action are printed and swallowed so the purchase callback still returns
        // normally.
        if (!RevenueCatPurchaseManager.isBillable) return
        if (pendingAction != null) {
            try {
                pendingAction!!.run()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return LayoutInflater.from(context).inflate(R.layout.fragment_premium, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainActivity.startupAdPending = false
        setupAnimations()
        // Fetch errors go to PurchaseErrorIgnorer, so showPackages runs only on success; if the
        // callback arrives after the view is destroyed, requireView throws inside showPackages and
        // the error is logged there.
        RevenueCatPurchaseManager.fetchPremiumPackages(
            PurchaseErrorIgnorer
        ) { packages -> showPackages(packages) }
    }

    // Percentage saved per month by the long plan compared with the short one.
    private fun calculateSavings(shortDetails: StoreProduct, longDetails: StoreProduct): String {
        // Stays empty if any parse fails, and that empty string is then what fills the percent
        // text.
        var save = ""
        try {
            val billingHelper: PurchaseHelper = PurchaseHelper
            val monthlyPrice =
                java.lang.Double.parseDouble(billingHelper.normalizeAmount(shortDetails.price.formatted))
            val yearlyPrice =
                java.lang.Double.parseDouble(billingHelper.normalizeAmount(longDetails.price.formatted))
            // The yearly price becomes a monthly share rounded to one decimal, which is subtracted
            // from the monthly price; e.g. parsed prices 10 and 60 give 60/12 = "5", so the saving
            // is 10 - 5 = 5.
            val perMonthSum: Double =
                monthlyPrice - java.lang.Double.parseDouble(billingHelper.normalizeAmount(DecimalFormat("#.#").format(yearlyPrice / 12)))
            // The "#" pattern rounds to a whole percent, so with the numbers above 5 * 100 / 10
            // gives "50".
            save = DecimalFormat("#").format(
                perMonthSum * 100 / monthlyPrice
            )
        } catch (e: java.lang.Exception) {
            Log.e(className, e.getLocalizedMessage())
        }
        return save
    }

    private fun setupAnimations() {
        // Either lookup may return null; the listener is attached only when the logo view exists,
        // and it receives the pulse view as found.
        val logoAnim: LottieAnimationView? = requireView().findViewById<LottieAnimationView>(R.id.premium_star_lottie_animation)
        val pulseAnim: LottieAnimationView? =
            requireView().findViewById<LottieAnimationView>(R.id.premium_star_lottie_animation_pulse)
        if (logoAnim != null) logoAnim.addAnimatorListener(
            AnimationEndListener(logoAnim, pulseAnim)
        )
    }

    private fun setPriceTexts(
        monthTxt: TextView,
        priceTxt: TextView,
        weekTxt: TextView?,
        shortDetails: StoreProduct?
    ) {
        if (shortDetails != null) {
            try {
                // The price's currency code fills the currency placeholder in all three strings
                // below.
                val currencySymbol: String = shortDetails.price.currencyCode
                // Shows the period value and the unit's string form, e.g. 1 and MONTH for a
                // one-month product; the price line below uses the lowercased unit.
                monthTxt.setText(
                    getString(
                        R.string.premium_month_count,
                        shortDetails.period!!.value,
                        shortDetails.period?.unit.toString()
                    )
                )
                val billingHelper: PurchaseHelper = PurchaseHelper
                val priceStr: String =
                    billingHelper.normalizeAmount(shortDetails.price.formatted)
                priceTxt.setText(
                    getString(
                        R.string.premium_month_price,
                        currencySymbol, priceStr,
                        shortDetails.period?.unit.toString().lowercase(Locale.getDefault())
                    )
                )
                // Only the long plan passes weekTxt, which gets price / 12 with at most two
                // decimals; e.g. "59.99" / 12 is 4.9991…, which formats as "5".
                if (weekTxt != null) weekTxt.setText(
                    getString(
                        R.string.premium_per_month, currencySymbol,
                        billingHelper.normalizeAmount(
                            DecimalFormat("#.##").format(
                                priceStr.toDouble() / 12
                            )
                        )
                    )
                )
            } catch (e: Exception) {
                // A failure keeps any texts already set and is only logged.
                Log.e(className, e.getLocalizedMessage())
            }
        }
    }

    private fun showPackages(packages: Map<String, Package>) {
        try {
            if (packagesShown) return
            val monthlyCountText: TextView = requireView().findViewById<TextView>(R.id.shortPeriodDisplayTextView)
            val monthlyPriceText: TextView = requireView().findViewById<TextView>(R.id.shortPeriodValueTextView)
            val discountText: TextView = requireView().findViewById<TextView>(R.id.longPeriodDisplayTextView)
            val priceText: TextView = requireView().findViewById<TextView>(R.id.longPeriodValueTextView)
            val priceMonthText: TextView = requireView().findViewById<TextView>(R.id.longPeriodCompleteTextView)
            val discountPriceText: TextView = requireView().findViewById<TextView>(R.id.long_period_save_textview)
            val thenText: TextView = requireView().findViewById<TextView>(R.id.thenTextView)
            val freeTrialText: TextView = requireView().findViewById<TextView>(R.id.freeTrialTextView)
            val explanationText: TextView = requireView().findViewById<TextView>(R.id.explanationTextView)
            // Set only after every view lookup succeeds, so a call made while the view is missing
            // leaves it false; once it is set, a later failure is not retried.
            packagesShown = true
            // Both the short and the long packages must be in the map; if either is missing, the
            // method throws into the catch below, and the purchase buttons are never wired.
            val shortDetails: StoreProduct = packages[SubscriptionSku.SHORT_SKU.identifier]!!.product
            val longDetails: StoreProduct = packages[SubscriptionSku.LONG_SKU.identifier]!!.product
            val currencySymbol: String? =
                packages[SubscriptionSku.LONG_SKU.identifier]!!.product.price.currencyCode
            setPriceTexts(monthlyCountText, monthlyPriceText, null, shortDetails)
            setPriceTexts(discountText, priceText, priceMonthText, longDetails)
            discountPriceText.setText(
                getString(
                    R.string.premium_percent_count,
                    calculateSavings(shortDetails, longDetails)
                )
            )
            // The trial length 3 is written here and again in the explanation text, so both places
            // must change together.
            val format: String = getString(R.string.subscribe_with_x_day_trial, 3)
            val uppercaseText: String =
                format.uppercase(Locale.ROOT)
            freeTrialText.setText(uppercaseText)
            // The price after the trial comes from the long plan.
            thenText.setText(
                getString(
                    R.string.premium_cancel_anytime_price,
                    currencySymbol,
                    PurchaseHelper.normalizeAmount(longDetails.price.formatted)
                )
            )
            explanationText.setText(
                getString(
                    R.string.premium_days_free_trial,
                    3,
                    getString(R.string.free)
                )
            )
            // The three listeners differ only in plan label and SKU: each clears the ad and
            // finish-on-pause flags before starting the purchase flow and passes runPendingAction
            // as its callback.
            requireView().findViewById<View>(R.id.premium_purchase_1).setOnClickListener { v: View? ->
                selectedPlan = "monthly"
                MainActivity.startupAdPending = false
                BrowserAfterCleaningActivity.updateFinishOnPause(false)
                val activity = requireActivity()
                PurchaseHelper.verifyThenRun(
                    activity,
                    SubscriptionSku.SHORT_SKU.identifier
                ) { this.runPendingAction() }
            }
            requireView().findViewById<View>(R.id.premium_purchase_2).setOnClickListener { v: View? ->
                selectedPlan = "annual"
                MainActivity.startupAdPending = false
                BrowserAfterCleaningActivity.updateFinishOnPause(false)
                val activity = requireActivity()
                PurchaseHelper.verifyThenRun(
                    activity,
                    SubscriptionSku.LONG_SKU.identifier
                ) { this.runPendingAction() }
            }
            requireView().findViewById<View>(R.id.premium_btn_start_trial).setOnClickListener { v: View? ->
                selectedPlan = "trial"
                MainActivity.startupAdPending = false
                BrowserAfterCleaningActivity.updateFinishOnPause(false)
                val activity = requireActivity()
                PurchaseHelper.verifyThenRun(
                    activity,
                    SubscriptionSku.TRIAL.identifier
                ) { this.runPendingAction() }
            }
        } catch (e: Exception) {
            Log.e(className, e.getLocalizedMessage())
        }
    }
}

/*
 * Shows the screen that follows a browsing-data clean: a rating card, an embedded PremiumFragment,
 * and home and continue buttons that lead back to MainActivity. onCreate binds the views, shows
 * the purchased layout to billable users, attaches the fragment, and then wires its pending
 * action, the click listeners and the rating bar. The companion flag finishOnPause, shared by
 * every instance, makes the activity close itself when paused. The rating callback clears it so
 * the next pause leaves the screen open, and onResume sets it back.
 */
package com.valsalor.netoptimizer.activities.midafen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.ScrollView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import purchase.RevenueCatPurchaseManager
import com.syvano.analytics.BgnAnalytics
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.MainActivity
import com.valsalor.netoptimizer.activities.ResumeTrackingBaseActivity
import com.valsalor.netoptimizer.fragments.MainFragments.connectedview.section.PremiumFragment
import app.support.RatingPrompt
import v4.Prefs

class BrowserAfterCleaningActivity : ResumeTrackingBaseActivity() {

    companion object {
        // When set, the activity finishes itself on pause.
        private var finishOnPause = true

        /**
         * Lets other code keep this screen alive through one pause, since onResume resets the flag
         * to true.
         */
        fun updateFinishOnPause(finish: Boolean) {
            finishOnPause = finish
        }
    }

    private var ratingCard: CardView? = null
    private var ratingBar: RatingBar? = null
    private var homeButton: ImageView? = null
    private var premiumContainer: FrameLayout? = null
    private var scrollView: ScrollView? = null
    private var purchasedLayout: ConstraintLayout? = null
    private var continueButton: ImageView? = null

    private var premiumFragment: PremiumFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.private_browser_card)
        MainActivity.startupAdPending = false
        ratingCard = findViewById(R.id.ratingCardView)
        ratingBar = findViewById(R.id.ratingBar)
        homeButton = findViewById(R.id.home_icon)
        continueButton = findViewById(R.id.continue_icon)
        scrollView = findViewById(R.id.unpurchased_scroll)
        purchasedLayout = findViewById(R.id.purchased_card)
        premiumContainer = findViewById(R.id.premiumContainer)

        // Billable users see the purchased card instead of the upsell scroll view.
        // onPurchaseUpdated repeats this switch using isActive after a purchase.
        if (RevenueCatPurchaseManager.isBillable) {
            scrollView?.visibility = View.GONE
            purchasedLayout?.visibility = View.VISIBLE
        }

        // The rating card stays visible until the rating callback stores isRateCompleted as true.
        if (!Prefs.getBoolean("isRateCompleted", false)) ratingCard?.visibility = View.VISIBLE
        else ratingCard?.visibility = View.GONE

        val transaction = supportFragmentManager.beginTransaction()
        premiumFragment = PremiumFragment()
        // The instance is kept in premiumFragment so that setupPremiumFragment, called afterwards,
        // can attach its pending action to it.
        transaction.replace(R.id.premiumContainer, premiumFragment!!, "premium_fragment")
        transaction.commit()

        BgnAnalytics.newEventForKey(this, "browsing_data_cleared_screen_view").send()

        setupPremiumFragment()
        setupClickListeners()
        setupRatingBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        ratingBar = null
        ratingCard = null
        homeButton = null
        premiumContainer = null
    }

    override fun onPause() {
        super.onPause()
        // Skipped once after a rating, so the screen survives that pause.
        if (finishOnPause) finish()
    }

    override fun onPurchaseUpdated() {
        if (RevenueCatPurchaseManager.isActive) {
            scrollView?.visibility = View.GONE
            purchasedLayout?.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Restores the default so any later pause closes the screen again.
        if (!finishOnPause) finishOnPause = true
    }

    private fun goToMainActivity() {
        val i = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with NEW_TASK reuses an existing MainActivity and removes the activities above
        // it. The extra asks MainActivity to skip its splash screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.putExtra("SKIP_SPLASH_SCREEN", true)
        startActivity(i)
        finish()
    }

    private fun setupRatingBar() {
        // The callback ignores both of its arguments. Any rating hides the card, records
        // completion, and stops the activity from finishing on the next pause.
        ratingBar?.let { RatingPrompt.bindRatingBar(it, this, null, null, null) { _, _ ->
            finishOnPause = false
            ratingCard?.visibility = View.GONE
            Prefs.putBoolean("isRateCompleted", true)
        } }
    }

    private fun setupClickListeners() {
        homeButton?.setOnClickListener { goToMainActivity() }
        continueButton?.setOnClickListener { goToMainActivity() }
    }

    private fun setupPremiumFragment() {
        try {
            // After a purchase the fragment is removed and a purchase_success event is sent with
            // the chosen plan. A trial plan also sends trial_period_start.
            premiumFragment?.setPendingAction {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(premiumFragment!!)
                transaction.commit()

                BgnAnalytics.newEventForKey(this, "purchase_success")
                    .addParam("redirect_from", "browsing_data_cleared_screen")
                    .addParam("sku_type", premiumFragment!!.selectedPlan)
                    .send()

                if (premiumFragment!!.selectedPlan == "trial") {
                    BgnAnalytics.newEventForKey(this, "trial_period_start")
                        .addParam("redirect_from", "browsing_data_cleared_screen")
                        .send()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

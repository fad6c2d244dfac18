/*
 * Shows subscription plans and records purchase analytics. onCreate clears the startup-ad flag,
 * wires the intro-to-loop animation, logs a page view with the optional redirect_from extra, and
 * asks the purchase manager for packages. The packages callback fills the price texts once and
 * attaches the three plan buttons. Each button stores its plan in skuType before starting a
 * purchase that finishes the screen on success. onPurchaseUpdated then reads redirectFrom and
 * skuType to label the purchase_success and trial events.
 */
package com.valsalor.netoptimizer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.browser.PurchaseHelper;
import kotlin.Unit;
import app.support2.ViewHelper;
import purchase.RevenueCatPurchaseManager;
import purchase.SubscriptionSku;

import com.airbnb.lottie.LottieAnimationView;
import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreProduct;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PremiumActivity extends com.valsalor.netoptimizer.activities.base.BaseActivity {
    /**
     * Guards bindPlans so that prices and listeners are bound only on the first offerings
     * callback.
     */
    private boolean plansLoaded = false;
    String redirectFrom = "";
    /**
     * Set by the last plan button pressed and sent as sku_type in onPurchaseUpdated; it stays
     * empty if a purchase update arrives before any button here was pressed.
     */
    String skuType = "";
    String logTag = "PremiumActivity";

    /**
     * Records the plan before purchasing so that onPurchaseUpdated can report it; the trailing
     * callback closes the screen.
     */
    private void startMonthly(View view) {
        skuType = "monthly";
        PurchaseHelper.INSTANCE.verifyThenRun(this, SubscriptionSku.SHORT_SKU.getIdentifier(), this::finishAfterMonthly);
    }

    private void startAnnual(View view) {
        skuType = "annual";
        PurchaseHelper.INSTANCE.verifyThenRun(this, SubscriptionSku.LONG_SKU.getIdentifier(), this::finishAfterAnnual);
    }

    private void startTrial(View view) {
        skuType = "trial";
        PurchaseHelper.INSTANCE.verifyThenRun(this, SubscriptionSku.TRIAL.getIdentifier(), this::finishAfterTrial);
    }

    /**
     * Returns null in place of a Kotlin Unit value, which Java must supply to match the callback's
     * function type.
     */
    private Unit finishAfterMonthly() {
        finish();
        return null;
    }

    private Unit finishAfterAnnual() {
        finish();
        return null;
    }

    private Unit finishAfterTrial() {
        finish();
        return null;
    }

    /**
     * Expects packages keyed by the SKU identifiers. A missing short or long entry makes
     * requireNonNull throw, and the catch logs it; any texts and click listeners after that point
     * stay unset. plansLoaded is set before those lookups, so a failed bind is not retried.
     */
    private void bindPlans(Map<String, Package> packages) {
        try {
            if (plansLoaded)
                return;
            TextView monthlyTitle = findViewById(R.id.txt_monthly);
            TextView monthlyDescription = findViewById(R.id.txt_monthly_description);
            TextView annualTitle = findViewById(R.id.txt_annual);
            TextView annualDescription = findViewById(R.id.txt_annual_description);
            TextView annualMonthly = findViewById(R.id.txt_annual_monthly);
            TextView annualSavings = findViewById(R.id.txt_annual_savings);
            TextView billingInformation = findViewById(R.id.billing_info);
            final TextView trialText = findViewById(R.id.txt_trial);
            final TextView trialDescription = findViewById(R.id.txt_trial_description);
            plansLoaded = true;
            StoreProduct shortSkuProduct = Objects.requireNonNull(packages.get(SubscriptionSku.SHORT_SKU.getIdentifier())).getProduct();
            StoreProduct longSkuProduct = Objects.requireNonNull(packages.get(SubscriptionSku.LONG_SKU.getIdentifier())).getProduct();
            String priceCurrency = Objects.requireNonNull(packages.get(SubscriptionSku.LONG_SKU.getIdentifier())).getProduct().getPrice().getCurrencyCode();
            // Passing null for annualMonthly skips the per-month line for the monthly plan.
            bindPriceTexts(monthlyTitle, monthlyDescription, null, shortSkuProduct);
            bindPriceTexts(annualTitle, annualDescription, annualMonthly, longSkuProduct);
            annualSavings.setText(getString(R.string.save_x_percent, calculateSavingsPercent(shortSkuProduct, longSkuProduct)));
            // The trial length is fixed at 3 days, here and in the description below, regardless
            // of the product data.
            trialText.setText(getString(R.string.trial_period_x_days, 3).toUpperCase(Locale.ROOT));
            billingInformation.setText(getString(R.string.billing_first_year, priceCurrency, PurchaseHelper.INSTANCE.normalizeAmount(longSkuProduct.getPrice().getFormatted())));
            trialDescription.setText(getString(R.string.try_free_trial_description_x_days,3,getString(R.string.product_name)));
            findViewById(R.id.btn_monthly).setOnClickListener(this::startMonthly);
            findViewById(R.id.btn_annual).setOnClickListener(this::startAnnual);
            findViewById(R.id.btn_trial).setOnClickListener(this::startTrial);
        } catch (Exception e) {
            Log.e(logTag, e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when product is null. Any exception, such as a missing period, is logged and
     * leaves the remaining texts unchanged.
     */
    private void bindPriceTexts(TextView title, TextView description, TextView annualMonthly, StoreProduct product) {
        try {
            if (product != null) {
                title.setText(getString(R.string.subscription_period, Objects.requireNonNull(product.getPeriod()).getValue(), product.getPeriod().getUnit().toString()));
                String priceCurrency = product.getPrice().getCurrencyCode();
                String price = PurchaseHelper.INSTANCE.normalizeAmount(product.getPrice().getFormatted());
                description.setText(getString(R.string.price_with_currency, priceCurrency, price, product.getPeriod().getUnit().toString().toLowerCase()));
                if (annualMonthly != null) {
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    // Divides the annual price by 12. For a price that normalizes to 39.99 this
                    // gives 3.3325, which the #.## pattern shows as 3.33.
                    double annualMonthlyPrice = Double.parseDouble(PurchaseHelper.INSTANCE.normalizeAmount(price)) / 12;
                    annualMonthly.setText(getString(R.string.annual_monthly_price_f, priceCurrency, decimalFormat.format(annualMonthlyPrice)));
                }
            }
        } catch (Exception e) {
            Log.e(logTag, e.getLocalizedMessage());
        }
    }

    /**
     * Compares the monthly price with the annual price spread over 12 months. For prices that
     * parse to 4.99 and 39.99: 39.99 / 12 = 3.3325, formatted to 3.3; then 100 * (4.99 - 3.3) /
     * 4.99 ≈ 33.87, shown as 34. Returns an empty string when parsing fails.
     */
    private String calculateSavingsPercent(StoreProduct monthlyProduct, StoreProduct annualProduct) {
        try {
            double monthlyPrice = Double.parseDouble(PurchaseHelper.INSTANCE.normalizeAmount(monthlyProduct.getPrice().getFormatted()));
            double annualPrice = Double.parseDouble(PurchaseHelper.INSTANCE.normalizeAmount(annualProduct.getPrice().getFormatted()));
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            // Rounds the per-month share to one decimal before comparing, so the example above
            // uses 3.3 rather than 3.3325.
            double annualMonthlyPrice = Double.parseDouble(PurchaseHelper.INSTANCE.normalizeAmount(decimalFormat.format(annualPrice / 12)));
            annualMonthlyPrice = 100 * (monthlyPrice - annualMonthlyPrice) / monthlyPrice;
            return new DecimalFormat("#").format(annualMonthlyPrice).toString();
        } catch (Exception e) {
            Log.e(logTag, e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Also wires the close button. The loop animation starts only after the intro ends, at which
     * point the intro view is removed from the layout and the loop view is shown.
     */
    private void setupAnimation() {
        final View closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);
        final LottieAnimationView introAnimation = findViewById(R.id.intro_animation);
        final LottieAnimationView loopAnimation = findViewById(R.id.loop_animation);
        introAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewHelper.setGone(introAnimation);
                ViewHelper.show(loopAnimation);
                loopAnimation.playAnimation();
            }
        });
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private static Unit handlePurchaseError(PurchasesError e) {
        return null;
    }

    /**
     * Runs as the success callback of fetchPremiumPackages; plansLoaded skips binding on any
     * repeat call.
     */
    private Unit onOfferingsLoaded(Map<String, Package> packages) {
        bindPlans(packages);
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyInsetsLayoutAsync(R.layout.activity_premium, true);
        // Clears MainActivity's static startupAdPending flag whenever this screen opens.
        MainActivity.startupAdPending = false;
        setupAnimation();
        // The redirect_from extra may be absent, so it is null-checked before being added as a
        // parameter.
        redirectFrom = getIntent().getStringExtra("redirect_from");
        if (redirectFrom != null && !redirectFrom.isEmpty()) {
            BgnAnalytics.newEventForKey(this, "premium_page_view")
                    .addParam("redirect_from", redirectFrom).send();
        } else {
            BgnAnalytics.newEventForKey(this, "premium_page_view").send();
        }
        // handlePurchaseError takes no action, so if fetching fails the plan texts and buttons are
        // never bound.
        RevenueCatPurchaseManager.INSTANCE.fetchPremiumPackages(PremiumActivity::handlePurchaseError, this::onOfferingsLoaded);
    }

    @Override
    public void onPurchaseUpdated() {
        super.onPurchaseUpdated();
        RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
        if (purchaseManager.isBillable()) {
            if (redirectFrom != null && !redirectFrom.isEmpty()) {
                BgnAnalytics.newEventForKey(this, "purchase_success")
                        .addParam("redirect_from", redirectFrom).addParam("sku_type", skuType).send();
            } else {
                BgnAnalytics.newEventForKey(this, "purchase_success")
                        .addParam("sku_type", skuType).send();
                System.out.println("premium act");
            }
            if (skuType.equals("trial")) {
                if (redirectFrom != null && !redirectFrom.isEmpty()) {
                    BgnAnalytics.newEventForKey(this, "trial_period_start")
                            .addParam("redirect_from", redirectFrom).send();
                } else {
                    BgnAnalytics.newEventForKey(this, "trial_period_start").send();
                }
            }
        }
    }
}

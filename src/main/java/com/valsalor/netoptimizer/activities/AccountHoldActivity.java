/*
 * Shows the account-hold screen and keeps it open only while the purchase manager reports
 * SubscriptionState.ACCOUNT_HOLD. The state is checked on every resume and on every purchase
 * update, and any other state finishes the activity. The fix-payment button opens the purchase
 * screen and logs the launching intent's action. The continue-free button just closes the screen.
 * Back sends the task to the background instead, and the main animation hands over to a secondary
 * one when it ends.
 */
package com.valsalor.netoptimizer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.R;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;

import com.valsalor.netoptimizer.activities.base.BaseActivity;
import app.support2.ViewHelper;

import app.core.SubscriptionState;
import purchase.RevenueCatPurchaseManager;

public class AccountHoldActivity extends BaseActivity {
    /**
     * Keeps the launching intent's action, or stays "" when the intent or its action is null; it
     * is sent as the sku_name parameter of the fix-payment click event.
     */
    private String sourceAction = "";

    @Override
    public void onAccountHoldDetected() {
        //  Stub method
    }

    @Override
    public void onGracePeriodDetected() {
        //  Stub method
    }

    @Override
    public void onSubscriptionPurchased() {
        //  Stub method
    }

    @Override
    public void onPurchaseCancelled() {
        //  Stub method
    }

    @Override
    public void onPurchaseError(PurchasesError purchasesError) {
        //  Stub method
    }

    @Override
    public void onPurchaseUpdated() {
        // Any state other than ACCOUNT_HOLD closes the screen, so a payment fixed while the screen
        // is open dismisses it as soon as the update arrives.
        if (RevenueCatPurchaseManager.INSTANCE.getPurchaseState() != SubscriptionState.ACCOUNT_HOLD) {
            finish();
        }
    }

    @Override
    public void onSubscriptionPauseDetected(EntitlementInfo entitlementInfo) {
        //  Stub method
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task behind other apps rather than finishing, so back cannot be
        // used to return to the previous activity in this task.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_hold);
        // Resets a static flag shared with MainActivity before the screen is set up.
        MainActivity.startupAdPending = false;

        if (getIntent() != null && getIntent().getAction() != null) {
            sourceAction = getIntent().getAction();
        }

        setupViews();
        BgnAnalytics.newEventForKey(this, "AccountHold_Screen_view").send();
    }

    @Override
    protected boolean canSkipPurchaseCheck() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the purchase-state check from onPurchaseUpdated, covering state changes that
        // happened while this screen was not in the foreground.
        if (RevenueCatPurchaseManager.INSTANCE.getPurchaseState() != SubscriptionState.ACCOUNT_HOLD) {
            finish();
        }
    }

    /**
     * Static so any BgnBaseActivity can open the purchase screen; a null activity returns without
     * doing anything.
     */
    public static void openFixPayment(BgnBaseActivity activity) {
        if (activity == null) {
            return;
        }

        RevenueCatPurchaseManager.INSTANCE.openPurchaseScreen(activity, true);
    }

    private void setupViews() {
        findViewById(R.id.fix_payment_button).setOnClickListener(v -> {
            openFixPayment(AccountHoldActivity.this);
            BgnAnalytics.newEventForKey(AccountHoldActivity.this, "AccountHold_Screen_FixPayment_click")
                    .addParam("sku_name", sourceAction)
                    .send();
        });

        findViewById(R.id.continue_free_button).setOnClickListener(v -> {
            // The event is sent after finish(); the activity is still a usable context at this
            // point because finishing is not immediate.
            finish();
            BgnAnalytics.newEventForKey(AccountHoldActivity.this, "AccountHold_Screen_ContinueFree_click").send();
        });

        LottieAnimationView mainAnimation = findViewById(R.id.main_lottie_animation);
        LottieAnimationView secondaryAnimation = findViewById(R.id.secondary_lottie_animation);

        // When the main animation ends, it removes this listener from mainAnimation. Then the main
        // animation is hidden and the secondary one is shown in its place.
        mainAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mainAnimation.removeAnimatorListener(this);
                ViewHelper.setGone(mainAnimation);
                ViewHelper.show(secondaryAnimation);
                secondaryAnimation.playAnimation();
            }
        });
    }

}

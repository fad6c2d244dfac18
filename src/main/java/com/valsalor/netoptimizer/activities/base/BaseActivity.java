/*
 * Common activity base that registers each instance in LifecycleTracker's shared activities set on
 * create, removes it on destroy and asks the tracker to refresh on every resume. It also looks up
 * UMP consent information at creation, and implements PurchaseListener with empty callbacks that
 * subclasses can override; it listens to RevenueCatPurchaseManager from create to destroy.
 */
package com.valsalor.netoptimizer.activities.base;

import android.os.Bundle;

import com.syvano.core.BgnBaseActivity;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;

import java.util.Set;

import unnamed.LifecycleTracker;
import purchase.PurchaseListener;
import purchase.RevenueCatPurchaseManager;

public abstract class BaseActivity extends BgnBaseActivity implements PurchaseListener{
    public static final int DEFAULT_CODE = 0;
    /**
     * Set in onCreate from getClass().toString(), so it carries a "class " prefix, e.g. "class
     * com.example.Main"; null before onCreate.
     */
    public String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = this.getClass().toString();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        LifecycleTracker tracker = LifecycleTracker.INSTANCE;
        Set activities = LifecycleTracker.activities;
        // If the tracker's set is null the activity is simply not registered; onDestroy applies
        // the same check.
        if (activities != null) {
            activities.add(this);
        }
        RevenueCatPurchaseManager.INSTANCE.addPurchaseStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.INSTANCE.refresh();
        if (!canSkipPurchaseCheck()) {
            RevenueCatPurchaseManager.INSTANCE.refreshCustomerInfo();
        }
    }

    /**
     * Screens that must not show a stale purchase state return false; the state is then fetched
     * again on every resume.
     */
    protected boolean canSkipPurchaseCheck() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RevenueCatPurchaseManager.INSTANCE.removePurchaseStateListener(this);
        LifecycleTracker tracker = LifecycleTracker.INSTANCE;
        Set activities = LifecycleTracker.activities;
        if (activities != null) {
            activities.remove(this);
        }
    }

    /**
     * Called by a screen that has found the device online; the purchase state is fetched again.
     */
    protected void onInternetAvailable() {
        RevenueCatPurchaseManager.INSTANCE.refreshCustomerInfo();
    }

    /**
     * Null until onCreate assigns it.
     */
    public ConsentInformation consentInformation;

    /**
     * The purchase callbacks below do nothing by default.
     */
    @Override
    public void onPurchaseUpdated() {

    }

    @Override
    public void onPurchaseError(PurchasesError error) {

    }

    @Override
    public void onPurchaseCancelled() {

    }

    @Override
    public void onSubscriptionPurchased() {

    }

    @Override
    public void onSubscriptionPauseDetected(EntitlementInfo subscription) {

    }

    @Override
    public void onAccountHoldDetected() {

    }

    @Override
    public void onGracePeriodDetected() {

    }
}

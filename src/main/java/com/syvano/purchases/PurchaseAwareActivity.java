/*
 * Base activity that keeps PurchasesManager's set of subscription events in step with the visible
 * screen, and passes a target event to each activity it starts. onCreate reads the target event
 * from the launching intent. onResume adds that event, plus either the alternate event when
 * useAlternateEvent is set or the default name. onPause removes the same names unless the pause
 * came from this activity starting another. Each startActivity variant sets isStartingActivity and
 * stamps the outgoing intent with this activity's target name, which the next such activity reads
 * back. The remaining interface methods delegate to PurchaseUtils, ActivityOwnerDefaults and
 * PurchaseStateDefaults.
 */
package com.syvano.purchases;

import app.core.ActivityHolder;
import app.core.PurchaseListener;
import app.core.PurchaseUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import purchasestate.ActivityOwnerDefaults;
import purchasestate.PurchaseStateDefaults;
import app.base.SubscriptionStatus;

import com.android.billingclient.api.Purchase;
import com.syvano.core.BgnBaseActivity;

public abstract class PurchaseAwareActivity extends BgnBaseActivity implements PurchaseListener {
    /**
     * Set from the launching intent in onCreate. It keeps its previous value when the extra is
     * missing or empty.
     */
    private String targetEvent = "";
    private String alternateEvent = "";
    private boolean useAlternateEvent = false;
    /**
     * True between a startActivity call and the next onResume, so the pause caused by launching
     * another screen keeps the events registered.
     */
    private boolean isStartingActivity = false;

    /**
     * A null intent, or a missing or empty extra, leaves targetEvent unchanged.
     */
    private void readTargetEvent(Intent i) {
        if (i != null) {
            String et = i.getStringExtra("com.example.analyticsmodule.TARGET_EVENT");
            if (!TextUtils.isEmpty(et))
                targetEvent = et;
        }
    }

    private void resetAlternateEvent() {
        useAlternateEvent = false;
        alternateEvent = "";
    }

    /**
     * Writes under the same key that readTargetEvent reads, so the started activity receives this
     * activity's target name.
     */
    private Intent putTargetEvent(Intent i) {
        return i.putExtra("com.example.analyticsmodule.TARGET_EVENT", getTargetEventName());
    }

    public String getTargetEventName() {
        return PurchaseUtils.getLegacyId(this);
    }

    public String getDefaultEventName() {
        return PurchaseUtils.getLegacyName(this);
    }

    @Override
    public Context asContext() {
        return this;
    }

    @Override
    public AppCompatActivity asActivity() {
        return ActivityOwnerDefaults.asActivity(this);
    }

    @Override
    public boolean isActivityValid() {
        return ActivityOwnerDefaults.isActivityValid(this);
    }

    public boolean isPurchaseFlowEnabled() {
        return PurchaseUtils.isEnabled(this);
    }

    @Override
    public boolean isListenAllChanges() {
        return PurchaseStateDefaults.isListenAllChanges(this);
    }

    @Override
    public boolean isRemoveAllInstances() {
        return PurchaseStateDefaults.isRemoveAllInstances(this);
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readTargetEvent(getIntent());
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        try {
            // Only the task's root activity clears all subscription events, and only when the
            // purchase flow is enabled. An exception from either check is ignored so that
            // destruction continues.
            if (isTaskRoot() && isPurchaseFlowEnabled()) {
                PurchasesManager.clearSubscriptionEvents();
            }
        } catch (Exception ignore) {
        }
        ActivityHolder.remove(this);
        super.onDestroy();
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();
        // Removes the same names that onResume added, so the two methods must stay symmetric. The
        // alternate event is reset afterwards, so the next resume falls back to the default name.
        if (!isStartingActivity) {
            PurchasesManager.removeSubscriptionEvent(targetEvent);
            if (useAlternateEvent) {
                PurchasesManager.removeSubscriptionEvent(alternateEvent);
                resetAlternateEvent();
            } else PurchasesManager.removeSubscriptionEvent(getDefaultEventName());
        }
    }

    @Override
    public void onPurchaseStateChanged(SubscriptionStatus old, SubscriptionStatus current) {
        PurchaseStateDefaults.onPurchaseStateChanged(this, old, current);
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so that a later pause not caused by a launch removes the events again.
        isStartingActivity = false;
        PurchasesManager.addSubscriptionEvent(targetEvent);
        if (useAlternateEvent) {
            PurchasesManager.addSubscriptionEvent(alternateEvent);
        } else PurchasesManager.addSubscriptionEvent(getDefaultEventName());

    }

    @Override
    public void startActivity(Intent intent) {
        // Every start variant sets the flag before delegating, so the pause caused by the launch
        // skips event removal.
        isStartingActivity = true;
        super.startActivity(putTargetEvent(intent));
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        isStartingActivity = true;
        super.startActivityForResult(putTargetEvent(intent), requestCode, options);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        isStartingActivity = true;
        super.startActivity(putTargetEvent(intent), options);
    }

    @Override
    public void startActivityForResult(@SuppressLint("UnknownNullness") Intent intent, int requestCode) {
        isStartingActivity = true;
        super.startActivityForResult(putTargetEvent(intent), requestCode);
    }

    @Override
    public void acknowledge(Purchase purchase) {
        PurchaseUtils.onPurchaseCanceled(this, purchase);
    }

    @Override
    public void consume(Purchase purchase) {
        PurchaseUtils.verifyPurchase(this, purchase);
    }

    @Override
    public void restore(Purchase purchase) {
        PurchaseUtils.consumePurchase(this, purchase);
    }

    @Override
    public void cancel(Purchase purchase) {
        PurchaseUtils.acknowledgePurchase(this, purchase);
    }

    @Override
    public void verify(Purchase purchase) {
        PurchaseUtils.onPurchaseStarted(this, purchase);
    }

    @Override
    public void expire(Purchase purchase) {
        PurchaseUtils.processPurchase(this, purchase);
    }
}

package com.syvano.purchases;

import app.core.PurchaseListener;

import app.support2.AppUtils;
import app.support2.BillingTask;
import app.support2.Logger;

import client.BillingHelper;

import com.android.billingclient.api.SkuDetails;

/**
 * Queued buy request for one SKU index. It re-reads the details when it runs, because
 * openBuyScreen may queue it before they load. Missing details or an invalid host drop the
 * request.
 */
class SkuPurchaseTask extends BillingTask {

    final PurchaseListener listener;
    final int skuIndex;

    SkuPurchaseTask(int order, int skuIndex, PurchaseListener listener) {
        super(order);

        this.skuIndex = skuIndex;
        this.listener = listener;
    }

    @Override
    public void execute() {
        SkuDetails details = (SkuDetails) PurchasesManager.runWithBillingManagerResult(helper -> getSkuDetailsForIndex(skuIndex, helper));

        if (details == null) {
            Logger.logVerbose("BGNPurchasesManager", "Sku details are still null, returning.");
            return;
        }

        Logger.logVerbose("BGNPurchasesManager", "Buy method called with sku: " + details.getSku());

        if (!PurchasesManager.isActivityValid(listener)) {
            Logger.logErrorWithThrowable("BGNPurchasesManager", "Activity is not valid, skipping processing. Dumping stack trace.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // Continues even when not eligible; PurchaseRetryTask waits for readiness.
        if (!PurchasesManager.isTrialEligible()) {
            PurchasesManager.startClientSetup(listener.getHostActivity().getApplication());
            Logger.logWarning("BGNPurchasesManager", "Billing client is not ready, waiting for initialization.");
        }

        PurchasesManager.getEventHandler().retry(true, new PurchaseRetryTask(this, details));
    }

    private static SkuDetails getSkuDetailsForIndex(int skuIndex, BillingHelper helper) {
        return helper.getSkuDetailsForType(skuIndex);
    }

    /**
     * Any failure puts the same task back on the queue, with no limit.
     */
    @Override
    public void onError(Exception e) {
        PurchasesManager.getEventHandler().enqueue(true, this);
    }
}

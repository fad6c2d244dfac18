/*
 * Second stage of a purchase, created by SkuPurchaseTask once SkuDetails are known. It starts the
 * billing helper's buy flow only when PurchasesManager.isTrialEligible reports true, meaning the
 * helper's isSubscriptionActive check holds. It then records the SKU's price label and id for
 * event tracking. When that check fails, or execute throws, the task hands itself back to the
 * dispatcher's retry queue.
 */
package com.syvano.purchases;

import app.core.PurchaseListener;

import app.support2.BillingTask;

import client.BillingHelper;

import com.android.billingclient.api.SkuDetails;

class PurchaseRetryTask extends BillingTask {

    final SkuPurchaseTask owner;
    final SkuDetails details;

    PurchaseRetryTask(SkuPurchaseTask skuPurchaseTask, SkuDetails details) {
        this.owner = skuPurchaseTask;
        this.details = details;
    }

    @Override
    public void execute() {
        if (PurchasesManager.isTrialEligible()) {
            PurchaseListener listener = owner.listener;
            int skuIndex = owner.skuIndex;

            // withBillingHelper gives FALSE when no helper is installed or the buy call returns
            // null, so buyInProgress stays false and no price, id or event is recorded.
            PurchasesManager.buyInProgress = PurchasesManager.withBillingHelper(helper -> buy(listener, skuIndex, helper), Boolean.FALSE);

            if (PurchasesManager.buyInProgress) {
                PurchasesManager.lastSkuPrice = PurchasesManager.getPriceLabel(details.getSku());
                PurchasesManager.lastSkuId = details.getSku();

                PurchasesManager.addSubscriptionEvent(PurchasesManager.lastSkuPrice);
            }
        } else {
            // The purchase is not dropped while the client is not ready; the same task with the
            // same SkuDetails is submitted for another attempt.
            PurchasesManager.getEventHandler().retry(true, this);
        }
    }

    private static Boolean buy(PurchaseListener listener, int skuIndex, BillingHelper helper) {
        return helper.buy(listener, skuIndex);
    }

    @Override
    public void onError(Exception e) {
        PurchasesManager.getEventHandler().retry(true, this);
    }
}

/*
 * A WorkManager worker that asks RevenueCatPurchaseManager to refresh customer info, then reports
 * success without checking how the refresh went.
 */
package com.syvano.megapurchasesdk.purchase

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import purchase.RevenueCatPurchaseManager
import app.core.SubscriptionState

class SubscriptionCheckWorkerManager(
    context: Context,
    workerParams: WorkerParameters
): Worker(context, workerParams) {
    override fun doWork(): ListenableWorker.Result {
        RevenueCatPurchaseManager.refreshCustomerInfo()
        SubscriptionState.FREE_TRIAL.name
        return ListenableWorker.Result.success()
    }
}

/*
 * Queries Firebase Dynamic Links for the link carried by an Intent and passes the outcome to every
 * callback waiting in DynamicLinkHandler.pendingCallbacks. execute waits one second, fetchLink
 * gets the FirebaseDynamicLinks instance, and requestLink starts the query on the main thread.
 * onFetchComplete then records the result or error in DynamicLinkHandler's static fields and posts
 * delivery to each callback on the main thread.
 */
package com.syvano.core;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.support2.AppUtils;
import app.support2.Logger;
import app.support2.IdBillingTask;
import app.support2.ResultCallback;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the Intent for the delayed fetch.
 */
class DeepLinkFetchTask extends IdBillingTask {
    final Intent intent;

    DeepLinkFetchTask(int id, Intent intent) {
        super(id);
        this.intent = intent;
    }

    private static void onFetchComplete(Task<PendingDynamicLinkData> task) {
        // The callbacks are copied and the shared set is emptied before delivery, so each waiting
        // callback is served once by this completion, and callbacks added afterwards are not part
        // of this delivery.
        Set<ResultCallback<PendingDynamicLinkData>> callbacks = new java.util.LinkedHashSet<>(DynamicLinkHandler.pendingCallbacks);
        DynamicLinkHandler.pendingCallbacks.clear();
        // Marked as queried whether the fetch succeeded or failed.
        DynamicLinkHandler.queried = true;

        if (task.isSuccessful()) {
            // The result may be null, which the checks below allow for; it is stored even then,
            // replacing any earlier link.
            DynamicLinkHandler.deepLink = task.getResult();

            Logger.logVerbose("DynamicLinkHandler", "Deep link queried. Has info: " + (
                    DynamicLinkHandler.deepLink != null
                            && DynamicLinkHandler.deepLink.getLink() != null
                            && DynamicLinkHandler.deepLink.getExtensions() != null
                            && DynamicLinkHandler.deepLink.getExtensions().size() > 0));

            if (DynamicLinkHandler.deepLink != null) {
                if (DynamicLinkHandler.deepLink.getExtensions() != null)
                    DynamicLinkHandler.logBundle(DynamicLinkHandler.deepLink.getExtensions());

                if (DynamicLinkHandler.deepLink.getLink() != null)
                    Logger.logVerbose("DynamicLinkHandler", "Received link: " +
                            DynamicLinkHandler.deepLink.getLink().toString());
            }

            // Delivery is posted to the main thread, so callbacks run there whatever thread the
            // listener fired on.
            AppUtils.runOnMain(() -> deliverResults(callbacks, task));
        } else {
            Logger.logWarningWithThrowable("DynamicLinkHandler", "Failed to fetch the deep link. Check cause for details.", task.getException());
            // Only the error is recorded on failure; deepLink keeps any earlier value.
            DynamicLinkHandler.deepLinkError = task.getException();
            AppUtils.runOnMain(() -> deliverFailures(callbacks, task));
        }
    }

    private static void deliverResult(Task<PendingDynamicLinkData> task, ResultCallback<PendingDynamicLinkData> callback) {
        // Reads the task's result again rather than the static field.
        callback.onResult(task.getResult());
    }

    private static void deliverResults(Set<ResultCallback<PendingDynamicLinkData>> callbacks, Task<PendingDynamicLinkData> task) {
        AppUtils.forEachNonNullSafe(callbacks, callback -> deliverResult(task, callback));
    }

    private static void deliverFailure(Task<PendingDynamicLinkData> task, ResultCallback<PendingDynamicLinkData> callback) {
        callback.onError("Failed to fetch the deep link. Check cause for details.", task.getException());
    }

    private static void deliverFailures(Set<ResultCallback<PendingDynamicLinkData>> callbacks, Task<PendingDynamicLinkData> task) {
        AppUtils.forEachNonNullSafe(callbacks, callback -> deliverFailure(task, callback));
    }

    private static void requestLink(FirebaseDynamicLinks dynamicLink, Intent intent) {
        dynamicLink.getDynamicLink(intent)
                .addOnCompleteListener(DeepLinkFetchTask::onFetchComplete);
    }

    private static void fetchLink(Intent intent) {
        try {
            FirebaseDynamicLinks dynamicLink = FirebaseDynamicLinks.getInstance();
            // When getInstance returns null nothing is requested, and the waiting callbacks are
            // not called.
            if (dynamicLink != null)
                AppUtils.runOnMain(() -> requestLink(dynamicLink, intent));
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DynamicLinkHandler", "Error while trying to fetch the deep link.", e);
            // Debuggable builds also pass the exception to AppUtils.throwOnNewThread; other builds
            // only log it.
            if (AppUtils.isDebuggable())
                AppUtils.throwOnNewThread(e);
        }
    }

    @Override
    public void execute() {
        // The fetch starts one second after execute is called and uses the Intent captured at
        // construction.
        AppUtils.runDelayed(1000L, () -> fetchLink(intent));
    }
}

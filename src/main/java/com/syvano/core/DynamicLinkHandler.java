/*
 * Holds the shared static state of the deep-link query and starts that query for an activity's
 * Intent. handleIntent drops calls that lack an activity, an application or an Intent, then hands
 * a DeepLinkFetchTask to BgnAnalytics.runWhenInitialized. When that task completes, it fills
 * deepLink or deepLinkError, sets queried and notifies pendingCallbacks. logBundle prints a
 * Bundle's entries and descends into nested Bundles.
 */
package com.syvano.core;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syvano.analytics.BgnAnalytics;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.support2.AppUtils;
import app.support2.Logger;
import app.support2.ResultCallback;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicLinkHandler {
    /**
     * Insertion-ordered and synchronized, so the completion copy notifies callbacks in the order
     * they were added.
     */
    static final Set<ResultCallback<PendingDynamicLinkData>> pendingCallbacks =
            Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Last successful result; null before any success or when the query returned no link.
     */
    static PendingDynamicLinkData deepLink;
    static Exception deepLinkError;
    /**
     * Set by the first completed query, successful or not.
     */
    static boolean queried = false;

    static void handleIntent(BgnBaseActivity activity, Intent intent) {
        if (activity == null || activity.getApplication() == null) return;

        Application app = activity.getApplication();
        if (app == null) return;

        AppUtils.ifNotNull(intent, nonNullIntent -> dispatchIntent(app, activity, nonNullIntent));
    }

    private static void dispatchIntent(@NonNull Application app,
                                       @NonNull BgnBaseActivity baseHost,
                                       @NonNull Intent intent) {

        // Tasks from the same activity class get the same id, taken from the hash of its class
        // name (sign bit cleared: task ids are never negative).
        BgnAnalytics.runWhenInitialized(app,
                new DeepLinkFetchTask(baseHost.getClass().getName().hashCode() & Integer.MAX_VALUE, intent));
    }

    private static void logBundleEntry(@NonNull Bundle bundle, @NonNull String key) {
        Object obj = bundle.get(key);
        // Nested Bundles are logged recursively, one level of recursion per level of nesting.
        if (obj instanceof Bundle) {
            Logger.logVerbose("DynamicLinkHandler", "Logging inner bundle from key: " + key);
            logBundle((Bundle) obj);
        } else if (obj != null) {
            Logger.logVerbose("DynamicLinkHandler", "Key: " + key + ", value: " + obj);
        } else {
            Logger.logVerbose("DynamicLinkHandler", "Key: " + key + ", value: null");
        }
    }

    static void logBundle(@NonNull Bundle bundle) {
        AppUtils.forEachNonNullSafe(bundle.keySet(), key -> logBundleEntry(bundle, key));
    }
}

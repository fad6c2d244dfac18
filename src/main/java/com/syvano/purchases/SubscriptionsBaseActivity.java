/*
 * Activity base that keeps a subscription analytics event tracked by PurchaseTracker only while
 * the screen is in the foreground. The event name arrives as an intent extra in onCreate. onResume
 * adds it and getAdditionalEvent() to the tracker, and onPause removes both from
 * PurchaseTracker.activeEvents. Every startActivity overload first sets launchingActivity2, which
 * makes the next onPause keep the events, and sends the child an empty event extra so it does not
 * take the same one.
 */
package com.syvano.purchases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.syvano.analytics.AnalyticsManager;
import com.syvano.core.BGNBaseActivity;

import java.util.Set;

import unnamed.LifecycleTracker;
import unnamed.AnalyticsLog;
import unnamed.PurchaseConfig;
import unnamed.PurchaseHost;
import unnamed.PurchaseTracker;

public abstract class SubscriptionsBaseActivity extends BGNBaseActivity implements PurchaseHost {
    /**
     * Empty until onCreate finds a non-empty extra. onPause skips an empty value, while onResume
     * still passes it to addTrackEvent.
     */
    public String targetEvent = "";
    /**
     * Set by each startActivity overload and cleared in onResume, so only the pause caused by
     * launching a child keeps the events tracked.
     */
    public boolean launchingActivity2 = false;

    public void onRefreshSubscriptions() {
    }

    public void onPrepareSubscriptions() {
    }

    public void onReleaseSubscriptions() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        // With no intent, or an extra that is null or empty, the field keeps its previous value.
        if ((intent = getIntent()) != null) {
            String targetEvent = intent.getStringExtra("com.example.analyticsmodule.TARGET_EVENT");
            if (!TextUtils.isEmpty(targetEvent)) this.targetEvent = targetEvent;
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (isTaskRoot()) {
                boolean trackerActive = PurchaseTracker.active;
            }
        } catch (Exception e) {
        }

        // Drops this activity from the shared registry before the superclass tears it down.
        LifecycleTracker.activities.remove(this);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // We are launching a new activity therefore we don't want to untrack current subscriptions.
        if (launchingActivity2) return;

        // Read into a local that is later reassigned to the additional event, so both names go
        // through the same removal steps.
        String targetEvent = this.targetEvent;
        boolean trackerActive = PurchaseTracker.active;
        if (!TextUtils.isEmpty(targetEvent)) {
            Set activeEvents = PurchaseTracker.activeEvents;
            activeEvents.remove(targetEvent);
            if (PurchaseConfig.INSTANCE.loggingEnabled) {
                AnalyticsManager.prepareLogging();
                TextUtils.join("_", activeEvents);
                AnalyticsLog.forTag("BGNPurchasesManager");
            }
        }
        if (!TextUtils.isEmpty(targetEvent = getAdditionalEvent())) {
            Set activeEvents = PurchaseTracker.activeEvents;
            activeEvents.remove(targetEvent);
            if (PurchaseConfig.INSTANCE.loggingEnabled) {
                AnalyticsManager.prepareLogging();
                TextUtils.join("_", activeEvents);
                AnalyticsLog.forTag("BGNPurchasesManager");
            }
        }
    }

    /**
     * Defaults to empty, which onPause skips; subclasses can return a second event to track
     * alongside targetEvent.
     */
    public String getAdditionalEvent() {
        return "";
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Clears the flag set when a child was launched, so that after returning here the next
        // pause untracks normally.
        launchingActivity2 = false;
        PurchaseTracker.addTrackEvent(targetEvent);
        PurchaseTracker.addTrackEvent(getAdditionalEvent());
    }

    @Override
    public final void startActivity(Intent intent) {
        launchingActivity2 = true;
        // The empty extra means a child built on this class leaves its own targetEvent empty
        // instead of inheriting this one, which stays tracked here.
        super.startActivity(intent.putExtra("com.example.analyticsmodule.TARGET_EVENT", ""));
    }

    @Override
    public final void startActivity(Intent intent, Bundle options) {
        launchingActivity2 = true;
        super.startActivity(intent.putExtra("com.example.analyticsmodule.TARGET_EVENT", ""), options);
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode) {
        launchingActivity2 = true;
        super.startActivityForResult(intent.putExtra("com.example.analyticsmodule.TARGET_EVENT", ""), requestCode);
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        launchingActivity2 = true;
        super.startActivityForResult(intent.putExtra("com.example.analyticsmodule.TARGET_EVENT", ""), requestCode, options);
    }

    /**
     * Don't override.
     *
     * @return this instance.
     */
    @Override
    public final Context asContext() {
        return this;
    }

    /**
     * Don't override.
     *
     * @return Always true.
     */
    public final boolean isReady() {
        return true;
    }

    /**
     * Don't override.
     *
     * @return this instance if it's ready using {@link #isReady()} or null.
     */
    public final AppCompatActivity asAppCompatActivity() {
        // Since isReady() returns true, this always yields this activity.
        return !isReady() ? null : this;
    }

    /**
     * Don't override.
     *
     * @return False.
     */
    @Override
    public final boolean isRemoveAllInstances() {
        return false;
    }

    /**
     * Don't override.
     *
     * @return False.
     */
    @Override
    public final boolean isListenAllChanges() {
        return false;
    }
}

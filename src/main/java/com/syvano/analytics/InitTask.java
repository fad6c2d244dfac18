/*
 * Applies the third-party switch to every SDK on a background thread. When enabling, it starts
 * each component; a Facebook failure is rethrown on a new thread and the others are swallowed. It
 * starts a Flurry session if a key exists, marks initializing, snapshots eventQueue and runs the
 * copy while holding callbackLock. It then clears the queue, clears initializing and wakes threads
 * waiting on initLock. When disabling, it turns each component off and ends any Flurry session.
 */
package com.syvano.analytics;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import app.support2.AppUtils;

import java.util.concurrent.LinkedBlockingQueue;

class InitTask implements Runnable {
    final boolean enable;
    final Application application;

    InitTask(boolean enable, Application application) {
        this.enable = enable;
        this.application = application;
    }

    private void stopFlurry() {
        if (BgnAnalytics.INSTANCE.flurrySessionActive) {
            try {
                // Errors while ending the session are ignored and the flag is cleared regardless.
                FlurryAgent.onEndSession(application);
            } catch (Exception ignored) {

            }
            BgnAnalytics.INSTANCE.flurrySessionActive = false;
        }
    }

    private void startFlurry(Application application) {
        // A session is built only once; without a key, Flurry is deregistered so
        // isComponentEnabled stays false and no events go to it.
        if (!BgnAnalytics.INSTANCE.flurrySessionActive && !TextUtils.isEmpty(BgnAnalytics.INSTANCE.flurryKey)) {
            new FlurryAgent.Builder()
                    .withLogEnabled(AppUtils.isDebuggable())
                    .withLogLevel(AppUtils.isDebuggable() ? Log.VERBOSE : Log.ASSERT)
                    .withListener(new FlurrySessionListener(this, application))
                    .build(application, BgnAnalytics.INSTANCE.flurryKey);
            BgnAnalytics.INSTANCE.flurrySessionActive = true;
        } else if (TextUtils.isEmpty(BgnAnalytics.INSTANCE.flurryKey)) {
            BgnAnalytics.INSTANCE.queuesByType.remove(AnalyticsComponentType.FLURRY_ANALYTICS);
        }
    }

    @Override
    public void run() {
        if (enable) {
            try {
                BgnAnalytics.initFacebook(application);
            } catch (Exception e) {
                AppUtils.throwOnNewThread(e);
            }
            try {
                BgnAnalytics.initFirebaseAnalytics(application);
            } catch (Exception ignored) {

            }
            try {
                BgnAnalytics.initFirebaseMessaging(application);
            } catch (Exception ignored) {

            }
            try {
                BgnAnalytics.initCrashlytics(application);
            } catch (Exception ignored) {

            }
            // setComponentState skips this when Flurry was never registered through setFlurryKey.
            BgnAnalytics.setComponentState(AnalyticsComponentType.FLURRY_ANALYTICS, true, () -> startFlurry(application));

            synchronized (BgnAnalytics.INSTANCE.initLock) {
                BgnAnalytics.INSTANCE.initializing = true;
            }
            LinkedBlockingQueue<Runnable> eventsCopy;
            synchronized (BgnAnalytics.INSTANCE.eventQueue) {
                // Copying lets the replay run without holding the queue lock, so replayed tasks
                // can call enqueueTask.
                eventsCopy = new LinkedBlockingQueue<>(BgnAnalytics.INSTANCE.eventQueue);
            }
            synchronized (BgnAnalytics.INSTANCE.callbackLock) {
                // Holding callbackLock lets runAfterInit recognize tasks called from this replay
                // and run them directly.
                AppUtils.drainQueueSafe(eventsCopy, Runnable::run);
            }
            BgnAnalytics.INSTANCE.eventQueue.clear();
            synchronized (BgnAnalytics.INSTANCE.initLock) {
                // Clearing the flag and notifying under initLock releases threads blocked in
                // waitForInitialization.
                BgnAnalytics.INSTANCE.initializing = false;
                BgnAnalytics.INSTANCE.initLock.notifyAll();
            }
        } else {
            BgnAnalytics.disableFacebookSdk(application);
            BgnAnalytics.disableFirebaseAnalyticsSdk(application);
            BgnAnalytics.disableFirebaseMessagingSdk(application);
            BgnAnalytics.disableCrashlyticsSdk(application);
            // Ends the Flurry session only if it was registered and last recorded as enabled.
            BgnAnalytics.setComponentState(AnalyticsComponentType.FLURRY_ANALYTICS, false, this::stopFlurry);
        }
    }
}

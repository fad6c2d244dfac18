/*
 * Removes the progress overlay from its WindowManager ten seconds after it attaches, unless it
 * detaches first. The constructor builds a single removal task; attaching schedules that task on
 * the main thread, and detaching cancels it and unregisters the listener. This way, a view that
 * has already been removed is not removed a second time.
 */
package com.syvano.core.crosspromotions;

import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import app.support2.AppUtils;

class ProgressViewAttachListener implements View.OnAttachStateChangeListener {
    final View view;
    final WindowManager windowManager;
    final Runnable removeTask;

    private static void removeView(View progressView, WindowManager windowManager) {
        if (progressView != null && ViewCompat.isAttachedToWindow(progressView)) {
            try {
                // Removes synchronously; any exception from the removal is ignored.
                windowManager.removeViewImmediate(progressView);
            } catch (Exception ignored) {
            }
        }
    }

    ProgressViewAttachListener(View view, WindowManager windowManager) {
        this.view = view;
        this.windowManager = windowManager;

        this.removeTask = () -> removeView(view, windowManager);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        AppUtils.runOnMainDelayed(10000, removeTask);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        AppUtils.removeFromMain(removeTask);
        // After unregistering, attaching the same view again schedules no new removal.
        view.removeOnAttachStateChangeListener(this);
    }
}

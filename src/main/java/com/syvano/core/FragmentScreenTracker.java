package com.syvano.core;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.syvano.analytics.BgnAnalytics;

public final class FragmentScreenTracker {
    private FragmentScreenTracker() {
    }

    /**
     * Logs the screen view, as ActivityScreenTracker does, the first time the fragment resumes.
     */
    public static void trackScreenView(Fragment fragment, String screenName) {
        fragment.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                fragment.getLifecycle().removeObserver(this);
                BgnAnalytics.logScreenView(fragment.requireContext(), screenName, true);
            }
        });
    }
}

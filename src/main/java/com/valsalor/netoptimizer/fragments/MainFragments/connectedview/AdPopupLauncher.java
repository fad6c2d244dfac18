package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class AdPopupLauncher {
    public static void showAdPopup(AppCompatActivity context, Data launchData, String partnerAppPackageName, int containerViewId, boolean isAfterConnection) {
        // Returns early on a null activity or when G0() is true.
        if (context == null || context.getSupportFragmentManager().G0()) return;
        FragmentTransaction fm = context.getSupportFragmentManager().beginTransaction();

        // Fades on enter and exit, and the same when popped.
        fm.setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out);


        // The package name decides which popup fragment is created.
        if (DataLayout.isTapTasticPackage(launchData.getPackageName())) {
            fm.c(containerViewId, new AdPopupFragment().setData(launchData).setAnimated(isAfterConnection), AdPopupFragment.class.getSimpleName());
            fm.g(AdPopupFragment.class.getSimpleName());
        } else {
            fm.c(containerViewId, new ConfigListener().setData(launchData).setAfterConnect(isAfterConnection), ConfigListener.class.getSimpleName());
            fm.g(ConfigListener.class.getSimpleName());
        }

        // The container is made visible before the commit. Any exception is swallowed, so on
        // failure no popup appears and notifyPopupChanged is skipped.
        try {
            context.findViewById(containerViewId).setVisibility(View.VISIBLE);
            fm.j();
            LifecycleRegistrar.notifyPopupChanged();

        } catch (Exception ignored) {
        }
    }
}

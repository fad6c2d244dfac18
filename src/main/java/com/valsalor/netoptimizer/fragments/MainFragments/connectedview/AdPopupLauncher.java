package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class AdPopupLauncher {
    public static void showAdPopup(AppCompatActivity context, Data launchData, String partnerAppPackageName, int containerViewId, boolean isAfterConnection) {
        // Returns early on a null activity or when the state is already saved.
        if (context == null || context.getSupportFragmentManager().isStateSaved()) return;
        FragmentTransaction fm = context.getSupportFragmentManager().beginTransaction();

        // Fades on enter and exit, and the same when popped.
        fm.setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out);


        // The package name decides which popup fragment is created.
        if (DataLayout.isTapTasticPackage(launchData.getPackageName())) {
            fm.add(containerViewId, new AdPopupFragment().setData(launchData).setAnimated(isAfterConnection), AdPopupFragment.class.getSimpleName());
            fm.addToBackStack(AdPopupFragment.class.getSimpleName());
        } else {
            fm.add(containerViewId, new ConnectedViewFragment().setData(launchData).setAfterConnect(isAfterConnection), ConnectedViewFragment.class.getSimpleName());
            fm.addToBackStack(ConnectedViewFragment.class.getSimpleName());
        }

        // The container is made visible before the commit. Any exception is swallowed, so on
        // failure no popup appears and the cached IP is not cleared.
        try {
            context.findViewById(containerViewId).setVisibility(View.VISIBLE);
            fm.commitAllowingStateLoss();
            SessionState.clearCachedIp();

        } catch (Exception ignored) {
        }
    }
}

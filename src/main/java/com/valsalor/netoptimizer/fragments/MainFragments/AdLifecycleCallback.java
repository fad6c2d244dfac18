/*
 * Runs a stored task once, on the fragment's next view creation. It unregisters itself first, then
 * runs the task only if the fragment is still added.
 */
package com.valsalor.netoptimizer.fragments.MainFragments;

import com.syvano.core.BaseFragment;
import com.syvano.core.LifecycleCallbacks;

class AdLifecycleCallback implements LifecycleCallbacks<BaseFragment> {
    final AdLoadCallback owner;
    final Runnable runnable;

    AdLifecycleCallback(AdLoadCallback owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void onViewCreated(BaseFragment baseFragment) {
        baseFragment.removeLifecycleCallbacks(this);
        if (baseFragment.isAdded())
            runnable.run();
    }
}

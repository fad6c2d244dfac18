/*
 * One-shot page listener for MainActivity's ViewPager: onPageScrolled and onPageSelected do
 * nothing. When scrolling becomes idle, it finds the first Tab1 among the fragment manager's
 * fragments and passes it to the consumer if Tab1 is present and not animating. It then posts its
 * own removal.
 */
package com.valsalor.netoptimizer.activities;

import androidx.viewpager.widget.ViewPager;

import com.valsalor.netoptimizer.fragments.MainFragments.Tab1;

import app.support2.AppUtils;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {

    final MainActivity activity;
    final AppUtils.Consumer<Tab1> consumer;

    TabPageChangeListener(MainActivity activity, AppUtils.Consumer<Tab1> consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }

    private void removeSelfListener() {
        // Checked because the removal runs later, from a posted Runnable, and the pager field may
        // be null by then.
        if (activity.viewPager != null) {
            activity.viewPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {
        if (i == ViewPager.SCROLL_STATE_IDLE) {
            Tab1 instanceFragment = AppUtils.firstInstance(
                    activity.getSupportFragmentManager().getFragments(),
                    Tab1.class
            );

            // When Tab1 is missing or still animating, the consumer is skipped, but the listener
            // is removed anyway, so the consumer is not retried on a later idle state.
            if (instanceFragment != null && !instanceFragment.isAnimatingState()) {
                consumer.run(instanceFragment);
            }

            // The listener is removed after this callback has returned.
            activity.viewPager.post(this::removeSelfListener);
        }
    }
}

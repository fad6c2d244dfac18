/*
 * Turns ViewPager page selections into dot-indicator updates on the fragment. It reduces the
 * pager's large looping positions to an index from 0 to pageCount − 1.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import androidx.viewpager.widget.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {

    final ConnectedViewFragment fragment;
    final Integer pageCount;

    PageChangeListener(ConnectedViewFragment fragment, Integer pageCount) {
        this.fragment = fragment;
        this.pageCount = pageCount;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Example: with pageCount 3, position 3001 selects dot 1. pageCount must be non-zero, or
        // the modulo throws ArithmeticException.
        fragment.selectDot(i % pageCount);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}

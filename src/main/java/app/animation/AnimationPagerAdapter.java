/*
 * Builds AnimationFragment pages for an endless pager. The reported count is Integer.MAX_VALUE,
 * and each position is mapped back onto the real arrays by modulo, so the same animations repeat
 * in order; getRealCount gives the number of distinct pages.
 */
package app.animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class AnimationPagerAdapter extends FragmentStatePagerAdapter {
    private final int[] animationResIds;
    private final String[] texts;
    private final int pageCount;

    public AnimationPagerAdapter(FragmentManager fragmentManager, int[] animationResIds, String[] texts) {
        super(fragmentManager);
        this.animationResIds = animationResIds;
        this.texts = texts;
        this.pageCount = animationResIds.length;
    }

    @Override
    public Fragment getItem(int position) {
        // With three animations, position 7 maps to index 1. animationResIds must be non-empty or
        // the modulo divides by zero, and a non-null texts array must be at least as long.
        int localPos = position % pageCount;

        // Create new fragment
        return new AnimationFragment()
                .setAnimationRes(animationResIds[localPos])
                .setText(texts != null ? texts[localPos] : null);
    }

    public int getRealCount() {
        return pageCount;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}

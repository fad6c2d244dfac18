/*
 * After a row's fade-out ends, hides that row and starts the next index. If resetTextViews set
 * textHidden meanwhile, the chain stops instead and the flag is cleared for the next run.
 */
package com.valsalor.netoptimizer.fragments.MainFragments;

import android.view.View;
import android.view.animation.Animation;

class TextFadeOutListener implements Animation.AnimationListener {
    final TextAnimationListener owner;

    TextFadeOutListener(TextAnimationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        if (owner.tab.isAdded()) {
            owner.textView.setVisibility(View.INVISIBLE);
            if (!owner.tab.textHidden) {
                TextAnimationListener listener = owner;
                listener.tab.animateTextInfo(listener.index + 1);
            } else {
                owner.tab.textHidden = false;
            }

        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

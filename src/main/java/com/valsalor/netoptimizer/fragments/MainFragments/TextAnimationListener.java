/*
 * Chains the tab's text rows. When a row's fade-in ends, rows 1 to 3 start their fade-out with a
 * TextFadeOutListener attached. Rows 4 and up, or a detached tab, end the sequence by clearing
 * isTextAnimating.
 */
package com.valsalor.netoptimizer.fragments.MainFragments;

import android.view.animation.Animation;
import android.widget.TextView;

class TextAnimationListener implements Animation.AnimationListener {
    final Tab1 tab;
    final int index;
    final TextView textView;
    final Animation animation;

    TextAnimationListener(Tab1 tab, int index, TextView textView, Animation animation) {
        this.tab = tab;
        this.index = index;
        this.textView = textView;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (index < 4 && tab.isAdded()) {


            textView.startAnimation(this.animation);
            this.animation.setAnimationListener(new TextFadeOutListener(this));
        } else {
            tab.isTextAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

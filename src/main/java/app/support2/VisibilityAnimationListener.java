/*
 * Animation listener that makes the view visible when an animation starts and applies a chosen
 * visibility through ViewHelper when it ends, so the visibility change is posted and visibility
 * listeners are notified. Each callback is forwarded to an optional delegate after this class's
 * own step.
 */
package app.support2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class VisibilityAnimationListener implements AnimationListener {

    final View view;
    final AnimationListener delegate;
    final int visibility;

    VisibilityAnimationListener(View view, AnimationListener delegate, int visibility) {
        this.view = view;
        this.delegate = delegate;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A visibility other than VISIBLE, INVISIBLE or GONE leaves the view as it is.
        switch (visibility) {
            case View.VISIBLE:
                ViewHelper.show(view);
                break;
            case View.INVISIBLE:
                ViewHelper.setInvisible(view);
                break;
            case View.GONE:
                ViewHelper.setGone(view);
                break;
        }

        if (delegate != null) {
            delegate.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (delegate != null) {
            delegate.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Puts the view into VISIBLE through ViewHelper.show while the animation runs.
        ViewHelper.show(view);

        if (delegate != null) {
            delegate.onAnimationStart(animation);
        }
    }
}

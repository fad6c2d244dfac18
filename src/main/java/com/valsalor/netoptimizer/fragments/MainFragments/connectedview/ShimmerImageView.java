/*
 * An image view that shimmers: one animator slides it across its parent's width forever, while a
 * second fades it in and out each time the slide starts or repeats. Starting waits, through
 * pendingStart, until the view is shown, and visibility changes pause or resume both animators.
 * Detaching cancels the slide, removes the listeners and marks a start as pending, so the next
 * attach starts again. The cycle length comes from an attribute and is at least 100 ms.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.valsalor.netoptimizer.R;

public class ShimmerImageView extends androidx.appcompat.widget.AppCompatImageView implements Animator.AnimatorListener {

    private float duration;

    private ObjectAnimator translateAnimator;
    private ObjectAnimator alphaAnimator;

    private View parentView;

    /**
     * Works in fractions of the parent's width, so 0 is no offset and 1 is one full parent width
     * to the right. Example: a parent 400px wide and a value of 0.25 give a translation of 100px.
     * Reads return 0 and writes are ignored until the parent is known, and writes are also skipped
     * when the view has neither width nor height.
     */
    private final Property<View, Float> shimmerTranslateProperty = new Property<View, Float>(float.class, "shimmer_translate_x_fraction_alpha") {
        @Override
        public Float get(View view) {
            if (parentView == null)
                return 0f;
            return parentView.getWidth() > 0 ?
                    view.getTranslationX() / parentView.getWidth() :
                    0f;
        }

        @Override
        public void set(View view, Float value) {
            if (parentView == null || view.getWidth() <= 0 && view.getHeight() <= 0)
                return;
            view.setTranslationX(parentView.getWidth() * value);
        }
    };
    private boolean pendingStart = false;

    public ShimmerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(2131231227);
        setAdjustViewBounds(true);
        readAttributes(context, attrs);
        createAnimators();
    }

    public ShimmerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(2131231227);
        setAdjustViewBounds(true);
        readAttributes(context, attrs);
        createAnimators();
    }

    private void createAnimators() {
        // Goes 0 to 1 to 0 and plays once more in reverse; the listener restarts it on every start
        // and repeat of the slide.
        alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f, 0f);
        alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        alphaAnimator.setRepeatCount(1);
        alphaAnimator.setDuration((long) duration);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());

        // Restarts from the left on each repeat, at constant speed.
        translateAnimator = ObjectAnimator.ofFloat(this, shimmerTranslateProperty, 0f, 1f);
        translateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        translateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        translateAnimator.setDuration((long) duration);
        translateAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * When shown, a deferred start runs now and the animators are resumed, which does nothing
     * for ones that are not paused.
     */
    private void updateAnimationState() {
        if (isShown()) {
            if (pendingStart) {
                startAnimators(true);
            }
            if (animatorsReady()) {
                translateAnimator.resume();
                if (alphaAnimator.isPaused()) {
                    alphaAnimator.resume();
                }
            }
        } else if (isAnimating()) {
            if (translateAnimator != null) {
                translateAnimator.pause();
            }
            if (alphaAnimator != null && alphaAnimator.isRunning()) {
                alphaAnimator.pause();
            }
        }
    }

    private boolean animatorsReady() {
        return translateAnimator != null && alphaAnimator != null;
    }

    private boolean isAnimating() {
        return translateAnimator != null
                && alphaAnimator != null
                && translateAnimator.isRunning();
    }

    private boolean isAnimatorStarted() {
        return translateAnimator != null
                && alphaAnimator != null
                && translateAnimator.isStarted();
    }

    @SuppressLint("Recycle")
    private void readAttributes(Context context, AttributeSet attrs) {

        // Without an attribute set the theme's values are read. The duration defaults to 1250 ms
        // and is raised to 100 ms if lower.
        TypedArray arr = attrs == null ? context.obtainStyledAttributes(R.styleable.ShimmerImageView) : context.obtainStyledAttributes(attrs, R.styleable.ShimmerImageView);

        duration = Math.max(100, arr.getInt(0, 1250));

        arr.recycle();
    }

    /**
     * force skips the visibility check when the caller already knows the view is shown. The
     * listener is added only on a fresh start, so after a detach removed it, a restart adds it
     * back once.
     */
    private void startAnimators(boolean force) {
        if (!(force || isShown())) {
            pendingStart = true;
            return;
        }

        if (isAnimating())
            return;


        if (!isAnimatorStarted()) {
            translateAnimator.addListener(this);
            translateAnimator.start();
            alphaAnimator.start();
        }
        pendingStart = false;
    }

    public void startShimmer() {
        startAnimators(false);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Cancelling the slide cancels the fade with it.
        alphaAnimator.cancel();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (alphaAnimator.isRunning()) {
            alphaAnimator.end();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // Each new pass of the slide replays the fade from the start.
        alphaAnimator.start();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        alphaAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof View) {
            // The parent's width sets the slide distance; before this the property ignores writes.
            parentView = (View) getParent();
        }

        if (pendingStart) {
            startAnimators(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (translateAnimator != null && alphaAnimator != null) {
            translateAnimator.cancel();
            translateAnimator.removeAllListeners();
            alphaAnimator.removeAllListeners();
        }
        pendingStart = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both visibility callbacks route here because isShown depends on the view's own
        // visibility and that of its ancestors.
        updateAnimationState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }
}

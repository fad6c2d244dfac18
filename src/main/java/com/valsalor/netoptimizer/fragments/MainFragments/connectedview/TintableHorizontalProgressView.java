/*
 * Draws a rounded horizontal progress bar whose fill color shifts with progress along a gradient
 * given as stop percentages and matching colors. initialize reads and checks the two arrays,
 * inflates a track child and a fill child, and prepares an ObjectAnimator that drives the
 * "progress" property through setProgress. setProgress sizes the fill from the track width and
 * recolors it with blendColor. blendColor finds the stops below and above the fraction, maps each
 * to a color and mixes the two with ArgbEvaluator. Until the fill is measured, setProgress holds
 * the value, and a posted runnable animates to it once both children have a height.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.valsalor.netoptimizer.R;

import app.support2.AppUtils;

/**
 * View for displaying horizontal progress which can be colored.
 * The colors of the progress are set by two xml attributes:
 * <ul>
 * <li><b>gaps</b> - Integer array which represents progress percentages of the colors (e.g. {0, 5, 15}).</li>
 * <li><b>colors</b> - Array of color resources which represents color of progress (e.g. {#FFFFFF, #AACCDD, #FF5588}).</li>
 * </ul>
 * The gaps and colors arrays sizes must match and must not both be 1 ({@link IllegalStateException} otherwise),
 * and values in gaps must be in ascending order with distinct values ({@link IllegalArgumentException} otherwise).
 * If both arrays are empty then view defaults to two colors of the default color theme.
 **/
public class TintableHorizontalProgressView extends FrameLayout {
    /**
     * ArgbEvaluator blends the two colors channel by channel, alpha included.
     */
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private int[] colors;
    /**
     * Stop positions as fractions from 0 to 1, strictly ascending, one per entry of colors.
     */
    private float[] stops;
    private View progressView;
    private View trackView;
    private ColorTrackingDrawable progressDrawable, trackDrawable;
    private ValueAnimator progressAnimator;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean cornersApplied = false;
    private float progress = 0.0f;
    /**
     * Target held while setProgress waits for the children to get a height; the deferred runnable
     * animates to it and then resets it to 0.
     */
    private float pendingProgress = 0.0f;

    public TintableHorizontalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public TintableHorizontalProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Searches from the end for the largest stop strictly below value, returning -1 when there is
     * none, e.g. for 0 with stops {0, 0.5}.
     */
    private int indexOfStopBelow(float value) {
        for (int i = stops.length - 1; i >= 0; i--) {
            if (stops[i] < value) return i;
        }

        return -1;
    }

    private int resolveColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    private void setDefaultGradient() {
        stops = new float[]{0, 0.5f};
        colors = new int[]{resolveColor(R.color.colorPrimary), resolveColor(R.color.colorAccent)};
    }

    /**
     * Smallest stop strictly above value; when there is none it returns stops.length + 1, which
     * upperStop treats as the end of the bar.
     */
    private int indexOfStopAbove(float value) {
        for (int i = 0; i < stops.length; i++) {
            if (stops[i] > value) return i;
        }

        return stops.length + 1;
    }

    /**
     * Maps a fraction to the color of the segment that contains it, and a stop belongs to the
     * segment it ends. So with stops {0, 0.5} the fraction 0.5 yields colors[0], while exactly 0
     * and 1 go straight to the first and last colors.
     */
    private int colorForFraction(float fraction) {
        if (fraction == 0.0f) {
            return colors[0];
        } else if (fraction == 1.0f) {
            return colors[colors.length - 1];
        }

        for (int i = 0; i < colors.length; i++) {
            if (isFractionInSegment(fraction, i)) {
                return colors[i];
            }
        }
        // Return start color by default.
        return colors[0];
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TintableHorizontalProgressView);
        // Index 1: gaps array, index 0: colors array.
        int gapsResId = attributes.getResourceId(1, 0);
        int colorsResId = attributes.getResourceId(0, 0);
        attributes.recycle();
        // Custom colors need both attributes; if either is missing, the default two-color gradient
        // is used.
        if (colorsResId != 0 && gapsResId != 0) {
            int[] parsedStops = getResources().getIntArray(gapsResId);
            TypedArray colorIds = getResources().obtainTypedArray(colorsResId);
            int stopsCount = parsedStops.length;
            int colorsCount = colorIds.length();

            // Mismatched lengths, or one stop with one color, throw. colorIds is recycled first so
            // the TypedArray is returned even on this failure.
            if (parsedStops.length != colorIds.length() || (colorsCount == 1 && stopsCount == 1)) {
                colorIds.recycle();
                throw new IllegalStateException("Found incorrect sizes of gaps and color arrays on passed attributes. They must contain minimum of 2 values. Either leave them blank or use arrays that have more than 2 sizes. Gaps: " + stopsCount + ", colors: " + colorsCount);
            }

            if (stopsCount == 0 && colorsCount == 0) {
                setDefaultGradient();
            } else {
                colors = new int[colorsCount];
                stops = new float[stopsCount];

                for (int i = 0; i < colorsCount; i++) {
                    colors[i] = resolveColor(colorIds.getResourceId(i, 0));
                    // Percentages become fractions, e.g. 50 becomes 0.5.
                    stops[i] = parsedStops[i] / 100.0f;
                }
            }

            colorIds.recycle();

            // Check gaps for correctness.
            for (int i = 0; i < stops.length - 1; i++) {
                // Equal neighbours fail as well, so {0, 50, 50} throws.
                if (stops[i] >= stops[i + 1]) {
                    throw new IllegalArgumentException("Progress percentages should be in ascending order with distinct values, e.g. 0, 1, 2, 3 as separate items.");
                }
            }
        } else {
            setDefaultGradient();
        }

        // getChildAt relies on the inflated layout adding the track as the first child and the
        // fill as the second.
        View.inflate(getContext(), R.layout.view_colorful_horizontal_progressbar_drawables, this);
        trackView = getChildAt(0);
        progressView = getChildAt(1);
        trackDrawable = new ColorTrackingDrawable();
        // The track keeps a fixed light gray; only the fill is recolored as progress changes.
        trackDrawable.setColor(ContextCompat.getColor(getContext(), R.color.ap_lighter_gray));
        trackView.setBackground(trackDrawable);
        progressDrawable = new ColorTrackingDrawable();
        progressView.setBackground(progressDrawable);
        // The 0-to-1 values are replaced by setFloatValues before each run, so every animation
        // starts at the current progress.
        progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0.0f, 1.0f).setDuration(1500);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private boolean isValidIndex(float[] array, int index) {
        return isBetween(0, array.length - 1, index);
    }

    /**
     * Segments are open at the start and closed at the end, (stops[i], stops[i+1]], except the
     * last, which runs from its stop through 1 inclusive.
     */
    private boolean isFractionInSegment(float fraction, int segmentIndex) {
        int nextSegment = segmentIndex + 1;

        if (nextSegment >= stops.length) {
            return fraction >= stops[segmentIndex] && fraction <= 1;
        } else {
            return fraction > stops[segmentIndex] && fraction <= stops[nextSegment];
        }
    }

    private boolean isBetween(int min, int max, int value) {
        return value >= min && value <= max;
    }

    /**
     * Counts as measured if either width or height is above zero, so a child laid out with zero
     * height still passes.
     */
    private boolean isMeasured(View view) {
        return view != null && (view.getWidth() > 0 || view.getHeight() > 0);
    }

    /**
     * Uses the stored progress, which setProgressOnly can change without redrawing.
     */
    public int getCurrentProgressColor() {
        return blendColor(progress);
    }

    @Keep
    public float getProgress() {
        return progress;
    }

    public void addProgressUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        progressAnimator.addUpdateListener(listener);
    }

    public void cancelProgressAnimation(ValueAnimator.AnimatorUpdateListener listener) {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    /**
     * Falls back to 0 when no stop lies below the fraction.
     */
    public float lowerStop(float fraction) {
        int lower = indexOfStopBelow(fraction);
        boolean indexValid = isValidIndex(stops, lower);

        if (indexValid) return stops[lower];
        else return lower == -1 ? 0 : 1;
    }

    public int lowerColor(float fraction) {
        return colorForFraction(lowerStop(fraction));
    }

    /**
     * Falls back to 1 when no stop lies above the fraction, so the last segment ends at the end of
     * the bar.
     */
    public float upperStop(float fraction) {
        int upper = indexOfStopAbove(fraction);
        boolean indexValid = isValidIndex(stops, upper);

        if (indexValid) return stops[upper];
        else return upper >= stops.length ? 1 : 0;
    }

    public int upperColor(float fraction) {
        return colorForFraction(upperStop(fraction));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        progressDrawable.setCallback(null);
        trackDrawable.setCallback(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!cornersApplied) {
            // Half the height gives fully rounded ends, e.g. height 24 puts radius 12 in all eight
            // x and y corner values. This runs only on the first size change, so a later height
            // change keeps the old radius.
            float cornersRadius = h / 2.0f;
            float[] floatCorners = {cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius};
            trackDrawable.setCornerRadii(floatCorners);
            progressDrawable.setCornerRadii(floatCorners);
            cornersApplied = true;
        }
    }

    /**
     * With the default stops {0, 0.5}, fraction 0.25 lies between stops 0 and 0.5, which both map
     * to colorPrimary, so the result stays colorPrimary. Fraction 0.75 lies between 0.5 and 1,
     * which map to colorPrimary and colorAccent, and AppUtils.inverseLerp supplies the weight
     * between them.
     */
    public int blendColor(float fraction) {
        float blendFraction = (float) AppUtils.inverseLerp(lowerStop(fraction), upperStop(fraction), fraction);
        int upperColor = upperColor(fraction);
        int lowerColor = lowerColor(fraction);
        return (int) colorEvaluator.evaluate(blendFraction, lowerColor, upperColor);
    }

    @Keep
    public void setProgress(final float progress) {
        final FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        final FrameLayout.LayoutParams trackParams = (FrameLayout.LayoutParams) trackView.getLayoutParams();

        // Sizing waits until the fill has been measured; the new width is then derived from the
        // track's current width.
        if (isMeasured(progressView)) {
            this.progress = progress;
            int width = (int) AppUtils.lerp(0.0, trackView.getWidth(), progress);
            progressParams.width = width;
            progressView.requestLayout();
            if (progressDrawable != null) progressDrawable.setColor(blendColor(progress));
        } else {
            // Before layout, this runnable copies the view's height into any child still at zero
            // height and retries every 100 ms until both have one.
            progressView.post(new Runnable() {
                @Override
                public void run() {
                    boolean postAgain = false;

                    if (progressView.getHeight() == 0) {
                        progressParams.height = getHeight();
                        progressView.requestLayout();
                        postAgain = true;
                    }

                    if (trackView.getHeight() == 0) {
                        trackParams.height = getHeight();
                        trackView.requestLayout();
                        postAgain = true;
                    }

                    if (postAgain) {
                        progressView.postDelayed(this, 100L);
                    } else {
                        layoutListener = null;

                        // Animates only when the pending value differs from the current progress;
                        // this.progress itself changes only when the animator calls setProgress.
                        if (pendingProgress != TintableHorizontalProgressView.this.progress) {
                            animateProgressTo(pendingProgress);
                            pendingProgress = 0.0f;
                        }
                    }
                }
            });
            // Assigned after post, because the runnable runs later on the UI thread and reads
            // whatever value is pending then.
            pendingProgress = progress;
        }
    }

    /**
     * Only stores the value; the fill's width and color stay as they were until the next
     * setProgress.
     */
    public void setProgressOnly(float progress) {
        this.progress = progress;
    }

    public void removeProgressUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        progressAnimator.removeUpdateListener(listener);
    }

    public void setProgressAnimated(float progress, boolean animatedCall) {
        // A non-animated call, or an animation that cannot start because the fill is not yet
        // measured, falls back to setProgress, which sizes at once or defers.
        if (!animatedCall || !animateProgressTo(progress)) setProgress(progress);
    }

    private boolean animateProgressTo(float progress) {
        boolean startedAnimation = false;

        // Cancelling a running animation first lets a new target take over mid-run, starting from
        // whatever progress the cancelled run reached.
        if (progressAnimator != null && isMeasured(progressView)) {
            if (progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }

            progressAnimator.setFloatValues(this.progress, progress);
            progressAnimator.start();
            startedAnimation = true;
        }

        return startedAnimation;
    }
}

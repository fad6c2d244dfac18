/*
 * Draws an image with a soft shadow under it: the drawable is rendered into an offscreen bitmap,
 * darkened by a RenderScript color matrix, blurred in proportion to the elevation, and painted
 * before the normal image in onDraw. RenderScript objects are created on a shared background
 * executor at construction and on reattach, and released on detach. The volatile fields, the
 * detached flag and the two atomic flags coordinate that thread with the UI thread. When a draw
 * finds the scripts missing or failing, the retry flag makes the next finished setup request a
 * redraw. Every setter goes through invalidate, which drops the cached shadow so the next draw
 * rebuilds it.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix4f;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.valsalor.netoptimizer.R;

import com.makeramen.roundedimageview.RoundedDrawable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class ElevationRoundedImageView extends androidx.appcompat.widget.AppCompatImageView {


    // Set to true in the static block; every RenderScript step checks it, and blurBitmap returns
    // null when it is false.
    private static final boolean renderScriptEnabled;
    // Cached thread pool shared by all instances; it runs initRenderScript so script creation
    // stays off the UI thread.
    private static final ExecutorService blurExecutor;

    // Reused by onDraw to read and enlarge the canvas clip, so no Rect is allocated per frame.
    private final Rect clipBounds = new Rect();
    // Written on the executor thread and read by blurBitmap on the UI thread, hence volatile.
    private volatile RenderScript renderScript;
    private volatile ScriptIntrinsicBlur blurScript;
    private volatile ScriptIntrinsicColorMatrix colorMatrixScript;
    // Cached shadow; null means the next draw with positive elevation rebuilds it. Cleared by
    // invalidate.
    private Bitmap blurredBitmap = null;
    private AtomicBoolean renderScriptReady = new AtomicBoolean(false);
    // Set when a draw could not blur because the scripts were missing or failed; initRenderScript
    // consumes it and posts a redraw.
    private AtomicBoolean renderScriptRetry = new AtomicBoolean(false);
    private boolean shadowDisabled = false;
    private boolean forceClip = false;
    private boolean translucent = false;
    private boolean oval = false;
    private volatile boolean detached = false;
    // Counts consecutive blur failures and is reset to zero after a successful blur.
    private int retryCount = 0;
    private float elevation = 0;
    private float cornerRadius = 0;

    static {
        renderScriptEnabled = true;
        blurExecutor = Executors.newCachedThreadPool();
    }

    public ElevationRoundedImageView(Context context) {
        super(context);
        init(context, null);
    }


    public ElevationRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ElevationRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void throwIfDetached() throws CancellationException {
        if (detached)
            throw new CancellationException();
    }

    // Maps elevation linearly onto the blur radius, with 24dp of elevation giving the maximum of
    // 25. Example: at density 2, 24dp is 48px, so an elevation of 12px gives 12/48*25 = 6.25, and
    // anything at or above 48px gives 25.
    private float getBlurRadius() {
        float maxElevationPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, getResources().getDisplayMetrics());
        float blurRadius = (elevation / maxElevationPx) * 25;
        blurRadius = Math.min(blurRadius, 25);
        return blurRadius;
    }

    // Runs on blurExecutor. Detachment is checked between steps so setup stops early once the view
    // is gone; on the CancellationException what was created is released. If a draw already found the scripts
    // missing (retry flag), postInvalidate is used because this is not the UI thread.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private synchronized void initRenderScript() {
        try {
            throwIfDetached();
            renderScript = RenderScript.create(getContext());
            throwIfDetached();
            Element element = Element.U8_4(renderScript);
            throwIfDetached();
            blurScript = ScriptIntrinsicBlur.create(renderScript, element);
            throwIfDetached();
            colorMatrixScript = ScriptIntrinsicColorMatrix.create(renderScript);
            throwIfDetached();
            renderScriptReady.set(true);
            throwIfDetached();
            if (renderScriptRetry.getAndSet(false)) {
                throwIfDetached();
                postInvalidate();
            }
        } catch (CancellationException e) {
            releaseRenderScript();
        } catch (RSInvalidStateException e) {
            releaseRenderScript();
            renderScriptRetry.set(true);
        }
    }

    // blurBitmap may return null, which leaves the cache empty so the next draw tries again.
    private void updateBlurredBitmap() {
        if (getDrawable() != null)
            blurredBitmap = blurBitmap(createSourceBitmap(getDrawable()));
    }

    // The bitmap is the view size plus the integer blur radius on every side, so the blur can
    // spread past the image edges. Example: a 100x50 view with radius 6.25 gives 112x62. A 1x1
    // bitmap is used when either sum is non-positive.
    private Bitmap createSourceBitmap(Drawable drawable) {
        float blurRadius = getBlurRadius();
        Bitmap bitmap;
        // Only the integer part widens the bitmap, while the translate below uses the full float
        // radius.
        int iBlurRadius = (int) blurRadius;
        int width = getWidth() + (iBlurRadius * 2);
        int height = getHeight() + (iBlurRadius * 2);
        if (width <= 0 || height <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Shifts drawing by the padding plus the blur radius so the image sits inside the margin,
        // then applies the image matrix the ImageView uses for scaling.
        canvas.translate(getPaddingLeft() + blurRadius, getPaddingTop() + blurRadius);
        if (getImageMatrix() != null) {
            canvas.concat(getImageMatrix());
        }
        drawable.draw(canvas);
        return bitmap;
    }

    // Blurs the bitmap in place. The color matrix writes a darkened copy into a second allocation,
    // the blur reads that copy and writes into the first allocation, and the result is copied back
    // into the same bitmap and returned. Returns null when the scripts are not ready or when a
    // call fails.
    private Bitmap blurBitmap(Bitmap bitmap) {
        if (!renderScriptEnabled)
            return null;
        if (renderScript != null && colorMatrixScript != null && blurScript != null) {
            try {
                Allocation bitmapAllocation = Allocation.createFromBitmap(renderScript, bitmap);
                Allocation colorBitmapAllocation = Allocation.createTyped(renderScript, bitmapAllocation.getType());

                // Darkens the image into a shadow color before it is blurred
                Matrix4f matrix = translucent ? new Matrix4f(new float[]{
                        0.4f, 0f, 0f, 0f,
                        0f, 0.4f, 0f, 0f,
                        0f, 0f, 0.4f, 0f,
                        0f, 0f, 0f, 0.6f
                }) : new Matrix4f(new float[]{
                        0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0.4f
                });

                // Translucent mode keeps 40% of each color channel and 60% of alpha; otherwise
                // colors become black and alpha drops to 40%, so the shadow follows the image's
                // shape.
                colorMatrixScript.setColorMatrix(matrix);
                colorMatrixScript.forEach(bitmapAllocation, colorBitmapAllocation);

                blurScript.setRadius(getBlurRadius());
                blurScript.setInput(colorBitmapAllocation);
                // The darkened copy is the input and the output overwrites the original
                // allocation, so no third allocation is needed.
                blurScript.forEach(bitmapAllocation);

                bitmapAllocation.copyTo(bitmap);
                bitmapAllocation.destroy();
                colorBitmapAllocation.destroy();
                retryCount = 0;
                return bitmap;
            } catch (RSInvalidStateException | NullPointerException e) {
                // Post-increment: failures while the count is 0 or 1 schedule a fresh setup; from
                // the third consecutive failure no setup is scheduled until a blur succeeds and
                // resets the count.
                if (retryCount++ < 2) {
                    renderScriptRetry.set(true);
                    blurExecutor.execute(this::initRenderScript);
                }
                return null;
            }
        }
        // Scripts not created yet: the flag makes the pending setup request a redraw when it
        // finishes.
        renderScriptRetry.set(true);
        return null;
    }

    private boolean isClipChildren(ViewGroup p) {
        return p.getClipChildren();
    }

    private void init(Context context, AttributeSet attrs) {

        if (renderScriptEnabled) {
            // Setup only needs the context, so it starts before the attributes are read.
            blurExecutor.execute(this::initRenderScript);
        }
        setAdjustViewBounds(true);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.attrSetSecS);
        // The default is the platform elevation the view already has, truncated to an int.
        elevation = typedArray.getDimension(1, (int) getElevation());
        cornerRadius = typedArray.getDimension(2, 0);
        shadowDisabled = typedArray.getBoolean(0, false);
        translucent = typedArray.getBoolean(5, false);
        forceClip = typedArray.getBoolean(3, false);
        boolean ovalAttr = typedArray.getBoolean(4, false);
        typedArray.recycle();

        // setCornerRadius sets oval to false, so the attribute value is applied afterwards.
        setCornerRadius(cornerRadius);
        oval = ovalAttr;
    }

    private void destroyColorMatrix() {
        colorMatrixScript.destroy();
    }

    private void destroyBlur() {
        blurScript.destroy();
    }

    private void destroyRenderScript() {
        renderScript.destroy();
    }

    // Each destroy helper may throw on a null or already destroyed object; safeRun keeps one
    // failure from skipping the others.
    private void releaseRenderScript() {
        if (renderScriptEnabled) {
            safeRun(this::destroyColorMatrix);
            safeRun(this::destroyBlur);
            safeRun(this::destroyRenderScript);
        }
    }

    private void safeRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void invalidate() {
        // Dropping the cache here means the next draw with positive elevation rebuilds the shadow
        // from the current state.
        blurredBitmap = null;
        super.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        // Setup restarts only for a view that was detached before, since the constructor already
        // started it for the first attach.
        if (detached) {
            detached = false;
            if (renderScriptEnabled) {
                blurExecutor.execute(this::initRenderScript);
            }
        }

        // Turns off child clipping on the parent so the shadow, which extends past the view's
        // bounds, is not cut off. Skipped in layout preview.
        if (!isInEditMode() && getParent() instanceof ViewGroup) {
            ViewGroup nonClippedGroup = (ViewGroup) getParent();
            if (isClipChildren(nonClippedGroup)) {
                nonClippedGroup.setClipChildren(false);
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag stops a pending initRenderScript. It is cleared again in onAttachedToWindow.
        detached = true;
        renderScriptReady.set(false);
        // Clearing the retry flag keeps a late setup from posting a redraw to a detached view.
        renderScriptRetry.set(false);
        releaseRenderScript();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (!isInEditMode() && canvas != null) {
            // Non-rounded drawables are replaced by a RoundedDrawable with the current oval and
            // radius. fromDrawable can return something that is not a RoundedDrawable, which is
            // then left as it is.
            if (getDrawable() != null && !(getDrawable() instanceof RoundedDrawable)) {
                Drawable drawable = RoundedDrawable.fromDrawable(getDrawable());
                if (drawable instanceof RoundedDrawable) {
                    RoundedDrawable roundedDrawable = (RoundedDrawable) drawable;
                    roundedDrawable.setOval(oval);
                    roundedDrawable.setCornerRadius(cornerRadius);
                    setImageDrawable(drawable);
                }
            }
            if (blurredBitmap == null && elevation > 0f) {
                updateBlurredBitmap();
            }

            if (getDrawable() != null && blurredBitmap != null) {

                Rect drawableBounds;
                drawableBounds = getDrawable().copyBounds();

                canvas.save();
                if (!shadowDisabled) {
                    canvas.getClipBounds(clipBounds);
                    // A negative inset grows the clip by twice the blur radius on each side.
                    // Example: radius 6.25 gives an inset of -12, so blurred edges can draw
                    // outside the view.
                    clipBounds.inset((int) (getBlurRadius() * -2f), (int) (getBlurRadius() * -2f));
                    if (forceClip) {
                        canvas.clipRect(clipBounds);
                    } else {
                        canvas.save();
                        canvas.clipRect(clipBounds);
                    }
                    // The bitmap content is offset by the radius in both directions, so shifting
                    // left by the full radius and up by half of it lines the shadow up
                    // horizontally and leaves it half a radius lower than the image.
                    canvas.drawBitmap(blurredBitmap, drawableBounds.left - getBlurRadius(), (drawableBounds.top - (getBlurRadius() / 2f)), null);
                }
                canvas.restore();
            }
        }
        // The superclass draws the image after the shadow, so the image covers it.
        super.onDraw(canvas);
    }

    // Turns oval off and sets all four margins to the radius when the layout params support
    // margins; callers wanting an oval call setOval afterwards.
    public void setCornerRadius(float cornerRadius) {
        oval = false;
        this.cornerRadius = cornerRadius;
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).setMargins((int) cornerRadius, (int) cornerRadius, (int) cornerRadius, (int) cornerRadius);
        }
        invalidate();
    }

    @Override
    public void setElevation(float elevation) {
        this.elevation = elevation;
        // Feeds both the blur radius and the platform elevation.
        super.setElevation(elevation);
        invalidate();
    }

    public void setForceClip(boolean forceClip) {
        this.forceClip = forceClip;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
        invalidate();
    }
}

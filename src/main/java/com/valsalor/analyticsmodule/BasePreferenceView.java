/*
 * A LinearLayout that keeps an ordered list of lifecycle callbacks and sends them event objects as
 * the view is created, inflated, attached, detached, shown, hidden, focused and cleaned up. Resume
 * and pause events go out in pairs guarded by mResumed, so attach, detach and window visibility
 * changes can overlap without repeating them. The public dispatch methods each forward one call to
 * a single given callback. cleanup sends stop, detach and destroy and then empties the callback
 * list, and finalize posts cleanup to the main thread.
 */
package com.valsalor.analyticsmodule;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class BasePreferenceView extends LinearLayout implements
        LifecycleOwner<BasePreferenceView> {
    /**
     * Kept free of duplicates by addLifecycleCallbacks and emptied by cleanup.
     */
    private final List<LifecycleCallback<BasePreferenceView>> lifecycleCallbacks = new ArrayList<>();
    /**
     * True from a resume pair until the next pause pair.
     */
    private boolean mResumed = false;
    private boolean mRecycled = false;
    /**
     * Set by onBindViewHolder and cleared by cleanup; isActive reports it.
     */
    private boolean mActive = false;
    /**
     * Set on detach and cleared on attach; isAlive returns its negation, so a view that was never
     * attached counts as alive.
     */
    private boolean mDetached = false;
    /**
     * Passes null as the activity event to the single callback.
     */
    private void invokeActivityDestroyed(LifecycleCallback<BasePreferenceView> cb) {
        cb.onActivityEvent(this, null);
    }

    private void invokeAttached(LifecycleCallback<BasePreferenceView> cb) {
        cb.onAttached(this);
    }


    private void invokeBound(LifecycleCallback<BasePreferenceView> cb) {
        cb.onBound(this);
    }

    private void invokeCreated(LifecycleCallback<BasePreferenceView> cb) {
        cb.onCreated(this);
    }

    private void invokeDestroyed(LifecycleCallback<BasePreferenceView> cb) {
        cb.onDestroyed(this);
    }

    /**
     * Detached, paused, resumed and stopped all forward the same onStateChanged(this, null) call.
     */
    private void invokeDetached(LifecycleCallback<BasePreferenceView> cb) {
        cb.onStateChanged(this, null);
    }

    private void invokeInit(LifecycleCallback<BasePreferenceView> cb) {
        cb.onInit(this);
    }

    private void invokePaused(LifecycleCallback<BasePreferenceView> cb) {
        cb.onStateChanged(this, null);
    }

    private void invokeRecycled(LifecycleCallback<BasePreferenceView> cb) {
        cb.onRecycled(this);
    }

    private void invokeResumed(LifecycleCallback<BasePreferenceView> cb) {
        cb.onStateChanged(this, null);
    }

    private void invokeStopped(LifecycleCallback<BasePreferenceView> cb) {
        cb.onStateChanged(this, null);
    }

    private void invokeUnbound(LifecycleCallback<BasePreferenceView> cb) {
        cb.onUnbound(this);
    }
    /**
     * Each constructor sends its own create event after the superclass is built; at that point the
     * callback list is still empty.
     */
    public BasePreferenceView(final Context context) {
        super(context);

        dispatchLifecycleEvent(new CreateEvent(this));
    }

    private void dispatchFocusChanged(boolean focusChange,
                                      LifecycleCallback<BasePreferenceView> cb) {
        cb.onVisibilityChanged(this, focusChange);
    }

    /**
     * Pause and paused go out only if the view was resumed, so a detach followed by a hidden
     * window sends them once.
     */
    private void dispatchPause() {
        if (mResumed) {
            mResumed = false;

            dispatchLifecycleEvent(new PauseEvent(this));
            dispatchLifecycleEvent(new PausedEvent(this));
        }
    }

    /**
     * For example, attaching and then a VISIBLE window change send resume and resumed only on the
     * first of the two.
     */
    private void dispatchResume() {
        if (!mResumed) {
            mResumed = true;

            dispatchLifecycleEvent(new ResumeEvent(this));
            dispatchLifecycleEvent(new ResumedEvent(this));
        }
    }

    public BasePreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        dispatchLifecycleEvent(new CreateAttrsEvent(this));
    }

    public BasePreferenceView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dispatchLifecycleEvent(new CreateStyleEvent(this));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BasePreferenceView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        dispatchLifecycleEvent(new CreateStyleResEvent(this));
    }

    @SuppressWarnings("EmptyMethod")
    public void addActivityBlocker(final ActivityBlocker activityBlocker) { }

    @Override
    public void addLifecycleCallbacks(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        // Removing before adding drops a duplicate and moves an existing callback to the end, so
        // it is notified last; null is ignored.
        if (lifecycleCallback != null) {
            lifecycleCallbacks.remove(lifecycleCallback);
            lifecycleCallbacks.add(lifecycleCallback);
        }
    }

    @Override
    public Context asContext() {
        return getContext();
    }

    public void dispatchActivityDestroyed(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeActivityDestroyed(lifecycleCallback);

    }

    public void dispatchAttached(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeAttached(lifecycleCallback);

    }

    public void dispatchBound(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeBound(lifecycleCallback);

    }

    public void dispatchCreated(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeCreated(lifecycleCallback);
    }

    public void dispatchDestroyed(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeDestroyed(lifecycleCallback);

    }

    public void dispatchDetached(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeDetached(lifecycleCallback);

    }

    public void dispatchInit(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeInit(lifecycleCallback);

    }

    /**
     * Every lifecycle hook in this class goes through here, passing the event and the list to
     * MathUtils.forEachCallback.
     */
    public void dispatchLifecycleEvent(final MathUtils.Callback<LifecycleCallback<BasePreferenceView>> callback) {
        MathUtils.forEachCallback(lifecycleCallbacks, callback);
    }

    public void dispatchPaused(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokePaused(lifecycleCallback);

    }

    public void dispatchRecycled(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeRecycled(lifecycleCallback);

    }

    public void dispatchResumed(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeResumed(lifecycleCallback);

    }

    public void dispatchStopped(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeStopped(lifecycleCallback);

    }


    public void dispatchUnbound(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        invokeUnbound(lifecycleCallback);

    }

    /**
     * Forwards the flag to the callback's onVisibilityChanged.
     */
    public void dispatchVisibilityChanged(final boolean windowVisibilityChanged,
                                          final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        dispatchFocusChanged(windowVisibilityChanged, lifecycleCallback);
    }

    @Override
    public void executeIfAlive(final Runnable action) {
        LifecycleUtils.executeIfAlive(this, action);
    }

    @Override
    protected void finalize() throws Throwable {
        // Also runs during garbage collection; cleanup is posted to the main thread and sends the
        // stop, detach and destroy events again if cleanup already ran.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });

        super.finalize();
    }

    public String getScreenName() {
        return "";
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    public boolean isAlive() {
        return !mDetached;
    }

    public boolean isResumed() {
        return mResumed;
    }

    public void onBindViewHolder() {
        mActive = true;
    }
    /**
     * Resets active and recycled and sends stop, detach and destroy in that order, then clears the
     * list so later events reach only callbacks added afterwards. mResumed and mDetached are left
     * as they are.
     */
    public void cleanup() {
        mActive = false;
        mRecycled = false;

        dispatchLifecycleEvent(new StopEvent(this));
        dispatchLifecycleEvent(new DetachEvent(this));
        dispatchLifecycleEvent(new DestroyEvent(this));

        lifecycleCallbacks.clear();
    }

    @SuppressWarnings("EmptyMethod")
    public void removeActivityBlocker(final ActivityBlocker activityBlocker) { }

    @Override
    public void removeLifecycleCallbacks(final LifecycleCallback<BasePreferenceView> lifecycleCallback) {
        lifecycleCallbacks.remove(lifecycleCallback);
    }

    public void setRecycled(final boolean recycled) {
        mRecycled = recycled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reattaching makes the view alive again and clears recycled before resuming.
        mDetached = false;

        setRecycled(false);

        dispatchResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The view is marked not alive before pausing, so callbacks reacting to the pause already
        // see isAlive return false.
        mDetached = true;

        dispatchPause();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        dispatchLifecycleEvent(new InflateEvent(this));
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Focus events go out on every change, with no guard like the one for resume and pause.
        dispatchLifecycleEvent(new FocusChangedEvent(this, hasWindowFocus));
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only VISIBLE counts as shown; INVISIBLE and GONE both pause.
        if (visibility == View.VISIBLE) {
            dispatchResume();
        } else {
            dispatchPause();
        }
    }

}

/*
 * LinearLayout that gives registered LifecycleCallbacks a fragment-like lifecycle, driven by
 * window attachment and visibility. Attaching or becoming visible resumes the view; detaching or
 * becoming invisible pauses it. The mResumed flag makes each transition fire only once. cleanup
 * ends the lifecycle with stop and destroy, drops all callbacks, and is also posted to the main
 * thread from finalize.
 */
package com.syvano.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.support2.AppUtils;

import java.util.ArrayList;
import java.util.List;

@Keep
public class BGNBasePreferenceView extends LinearLayout implements LifecycleOwner<BGNBasePreferenceView> {
    /**
     * Holds each callbacks object at most once (see addLifecycleCallbacks).
     */
    private final List<LifecycleCallbacks<BGNBasePreferenceView>> lifecycleCallbacks = new ArrayList<>();
    /**
     * Tracked separately from mDetached, because an attached view is paused while its window is
     * not visible.
     */
    private boolean mResumed = false;
    private boolean mRecycled = false;
    private boolean mActive = false;
    private boolean mDetached = false;

    public BGNBasePreferenceView(Context context) {
        super(context);
        dispatchLifecycleEvent(callbacks -> callbacks.onViewStateRestored(this, null));
    }

    public BGNBasePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dispatchLifecycleEvent(callbacks -> callbacks.onViewStateRestored(this, null));
    }

    public BGNBasePreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dispatchLifecycleEvent(callbacks -> callbacks.onViewStateRestored(this, null));
    }

    @TargetApi(21)
    public BGNBasePreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        dispatchLifecycleEvent(callbacks -> callbacks.onViewStateRestored(this, null));
    }

    /**
     * Pause sends onPause then onDetach. Because mResumed guards it, a detach after the window
     * already went invisible sends nothing more.
     */
    private void dispatchPause() {
        if (mResumed) {
            mResumed = false;
            // Notify
            dispatchLifecycleEvent(callbacks -> callbacks.onPause(this));
            dispatchLifecycleEvent(callbacks -> callbacks.onDetach(this));
        }
    }

    /**
     * Resume sends onViewCreated then onResume every time, so callbacks can see onViewCreated more
     * than once over the view's life.
     */
    private void dispatchResume() {
        if (!mResumed) {
            mResumed = true;
            dispatchLifecycleEvent(callbacks -> callbacks.onViewCreated(this));
            dispatchLifecycleEvent(callbacks -> callbacks.onResume(this));
        }
    }

    public void addActivityBlocker(ActivityBlocker activityBlocker) {}

    /**
     * Marks the view active. Only cleanup clears this again.
     */
    public void onBindViewHolder() {
        mActive = true;
    }

    @Override
    public void addLifecycleCallbacks(@Nullable LifecycleCallbacks<BGNBasePreferenceView> callbacks) {
        // Remove-then-add moves an existing registration to the end, so it is never called twice
        // and is reached first.
        if (callbacks != null) {
            lifecycleCallbacks.remove(callbacks);
            lifecycleCallbacks.add(callbacks);
        }
    }

    @Override
    public Context asContext() {
        return getContext();
    }

    /**
     * Callbacks get onStop then onDestroy before the list is cleared. Later events reach nobody
     * until new callbacks are added.
     */
    public void cleanup() {
        mActive = false;
        mRecycled = false;

        dispatchLifecycleEvent(callbacks -> callbacks.onStop(this));
        dispatchLifecycleEvent(callbacks -> callbacks.onDestroy(this));
        lifecycleCallbacks.clear();
    }

    /**
     * Walks the list from last to first, so the most recently added callbacks are notified first.
     */
    public void dispatchLifecycleEvent(AppUtils.Consumer<LifecycleCallbacks<BGNBasePreferenceView>> consumer) {
        AppUtils.forEachReversed(lifecycleCallbacks, consumer);
    }

    /**
     * Aliveness here is isAlive, which only tracks window attachment.
     */
    public void executeIfAlive(Runnable runnable) {
        LifecycleRunner.runIfAlive(this, runnable);
    }

    @Override
    protected void finalize() throws Throwable {
        // May run on the finalizer thread, so cleanup is posted to the main thread.
        AppUtils.runOnMain(this::cleanup);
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

    public boolean isAttached() {
        return !mDetached;
    }

    public boolean isResumed() {
        return mResumed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;

        // Attaching clears any recycled mark before the resume is dispatched.
        setRecycled(false);
        dispatchResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;

        dispatchPause();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dispatchLifecycleEvent(callbacks -> callbacks.onPostCreate(this, null));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        dispatchLifecycleEvent(callbacks -> callbacks.onWindowFocusChanged(this, hasWindowFocus));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any non-VISIBLE value, INVISIBLE or GONE, pauses the view.
        if (visibility == View.VISIBLE) {
            dispatchResume();
        } else {
            dispatchPause();
        }
    }

    public void removeActivityBlocker(ActivityBlocker activityBlocker) {}

    @Override
    public void removeLifecycleCallbacks(LifecycleCallbacks<BGNBasePreferenceView> callbacks) {
        lifecycleCallbacks.remove(callbacks);
    }

    public void setRecycled(boolean recycled) {
        mRecycled = recycled;
    }
}

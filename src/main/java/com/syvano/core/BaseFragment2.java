/*
 * Preference fragment base that mirrors its lifecycle into boolean flags and fans each lifecycle
 * event out to the LifecycleCallbacks registered on it. Most events call super first and notify
 * listeners afterwards. Activity and permission results go to listeners newest first, and onDetach
 * notifies and then drops every listener and blocker. Each startActivity and
 * startActivityForResult override asks the registered ActivityBlockers first and silently skips
 * the launch when one objects. Permission and application lookups delegate to the hosting
 * BgnBaseActivity when there is one, and the post, remove and obtainMessage methods share one
 * LifecycleHandler.
 */
package com.syvano.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support2.AppUtils;
import app.support2.BuildFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BaseFragment2 extends androidx.preference.PreferenceFragmentCompat implements FragmentHost<BaseFragment2> {
    /**
     * Registration order matters. Adding an existing listener moves it to the end, most events are
     * dispatched oldest first, and result callbacks are dispatched newest first.
     */
    private final List<LifecycleCallbacks<BaseFragment2>> lifecycleManagers = new ArrayList<>();
    private final List<ActivityBlocker> activityBlockers = new ArrayList<>();

    private boolean isCreated = false;
    private boolean isStarted = false;
    private boolean isResumed = false;
    /**
     * Debug-only marker set by onWindowFocusChanged, so the focus listener in onViewCreated can
     * detect an override that skips super.
     */
    private boolean mCalled = false;
    /**
     * Three states: null before the first onViewCreated, false while a view exists, and true after
     * onDestroyView. In the null state both isFragmentViewCreated and isFragmentViewDestroyed
     * return false.
     */
    private Boolean viewDestroyed;

    /**
     * Every post, remove and obtainMessage method below goes through this one handler, so removals
     * only affect work posted through this fragment.
     */
    private final Handler handler = new LifecycleHandler(this);

    /**
     * Result launches ask shouldBlockStartActivityForResult with the request code; the
     * one-argument overload below asks shouldBlockStartActivity instead.
     */
    private boolean isStartActivityBlocked(Intent intent, int requestCode) {
        return AppUtils.anyMatchingReversed(activityBlockers, (b) -> b.shouldBlockStartActivityForResult(intent, requestCode));
    }

    private boolean isStartActivityBlocked(Intent intent) {
        return AppUtils.anyMatchingReversed(activityBlockers, (b) -> b.shouldBlockStartActivity(intent));
    }

    /**
     * Removing first keeps a blocker from being listed twice and moves a re-added one to the end.
     */
    public void addActivityBlocker(ActivityBlocker blocker) {
        activityBlockers.remove(blocker);
        activityBlockers.add(blocker);
    }

    @Override
    public void addLifecycleCallbacks(@NonNull LifecycleCallbacks<BaseFragment2> lifecycleCallbacks) {
        lifecycleManagers.remove(lifecycleCallbacks);
        lifecycleManagers.add(lifecycleCallbacks);
    }

    @Override
    public Context asContext() {
        return requireContext();
    }

    /**
     * Without a BgnBaseActivity host it returns the activity's Application only if it is an
     * instance of clazz. It returns null otherwise, or when there is no activity. With such a host
     * it defers to getApplicationAs.
     */
    public final <T extends Application> T getApp(Class<T> clazz) {
        if (getBaseActivity() == null)
            return getActivity() == null || !clazz.isInstance(getActivity().getApplication()) ? null : (T) getActivity().getApplication();
        return getBaseActivity().getApplicationAs(clazz);
    }

    /**
     * Callers treat null as meaning there is no BgnBaseActivity host, either because the fragment
     * is detached or because another activity type hosts it.
     */
    protected final BgnBaseActivity getBaseActivity() {
        return AppUtils.castIfInstance(getActivity(), BgnBaseActivity.class);
    }

    /**
     * This check and the two below return false when there is no BgnBaseActivity host, so a
     * detached fragment never reports a granted permission.
     */
    public final boolean hasAllPermissions(String... permissions) {
        return getBaseActivity() != null && getBaseActivity().hasAllPermissions(permissions);
    }

    public final boolean hasAnyPermission(String... permissions) {
        return getBaseActivity() != null && getBaseActivity().hasAnyPermission(permissions);
    }

    public final boolean hasPermission(String permission) {
        return getBaseActivity() != null && getBaseActivity().hasPermission(permission);
    }

    @Override
    public boolean hasWindowFocus() {
        return getBaseActivity() != null && getBaseActivity().hasWindowFocus();
    }

    @Override
    public boolean isAlive() {
        // True from the moment the fragment is added until onDestroyView. That includes the time
        // before the first view is created, since viewDestroyed is still null then.
        return isAdded() && !isFragmentViewDestroyed();
    }

    public boolean isAttached() {
        return isAdded();
    }

    public final boolean isFragmentCreated() {
        return isCreated;
    }

    /**
     * This and the other inverse checks are also true before the matching callback has ever run,
     * since every flag starts false.
     */
    public final boolean isFragmentDestroyed() {
        return !isCreated;
    }

    public final boolean isFragmentPaused() {
        return !isResumed;
    }

    @Override
    public final boolean isFragmentResumed() {
        return isResumed;
    }

    public final boolean isFragmentStarted() {
        return isStarted;
    }

    public final boolean isFragmentStopped() {
        return !isStarted;
    }

    public boolean isFragmentViewCreated() {
        return Boolean.FALSE.equals(viewDestroyed);
    }

    public final boolean isFragmentViewDestroyed() {
        return Boolean.TRUE.equals(viewDestroyed);
    }

    public final Message obtainMessage() {
        return handler.obtainMessage();
    }

    @CallSuper
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onActivityCreated(this));
    }

    @CallSuper
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach listeners in reverse registration order.
        AppUtils.forEachReversed(lifecycleManagers, (f) -> f.onActivityResult(this, requestCode, resultCode, data));
    }

    @Override
    public boolean onBackPressed() {
        // Returns false so a back press is not consumed unless a subclass overrides this.
        return false;
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before listeners run, so isFragmentCreated is already true inside their onCreate.
        isCreated = true;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onCreate(this, savedInstanceState));
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before listeners run, so isFragmentDestroyed is already true inside their
        // onDestroy.
        isCreated = false;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onDestroy(this));
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set before listeners run, so isAlive already returns false inside their onDestroyView.
        viewDestroyed = true;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onDestroyView(this));
    }

    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onDetach(this));
        // Listeners and blockers are dropped after the last notification. A fragment that is
        // attached again starts with none, and owners must register anew.
        lifecycleManagers.clear();
        activityBlockers.clear();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onPause(this));
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.forEachReversed(lifecycleManagers, (f) -> f.onRequestPermissionsResult(this, requestCode, permissions, grantResults));
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onResume(this));
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Listeners write into outState before super saves it; this is the one event here that
        // notifies before super.
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onSaveState(this, outState));
        super.onSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onStart(this));
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onStop(this));
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the view as live before the debug check and the listeners run.
        viewDestroyed = false;

        if (BuildFlags.DEBUG) {
            // Verifies that subclasses overriding onWindowFocusChanged call through to this class.
            ViewTreeObserver.OnWindowFocusChangeListener focusChanged = (b) -> {
                mCalled = false;
                onWindowFocusChanged(b);
                if (!mCalled)
                    throw new IllegalStateException("You must call onWindowFocusChanged on BaseFragment.");
            };
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focusChanged);

            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // A ViewTreeObserver that is no longer alive throws on removal, so the
                    // listener is removed only while the observer is alive.
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChanged);
                    }

                }
            });
        }

        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onViewCreated(this, savedInstanceState));
    }

    @CallSuper
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Listeners get onRestoreState only when there is a saved bundle, unlike onCreate, which
        // forwards a possibly null one.
        if (savedInstanceState != null) {
            AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onRestoreState(this, savedInstanceState));
        }
    }

    @CallSuper
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Overrides must reach this line; the debug listener installed in onViewCreated throws if
        // the flag is not set.
        mCalled = true;
        AppUtils.forEachNonNullSafe(lifecycleManagers, (f) -> f.onWindowFocusChanged(this, hasFocus));
    }

    public final void post(Runnable r) {
        handler.post(r);
    }

    public final void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void removeActivityBlocker(ActivityBlocker blocker) {
        activityBlockers.remove(blocker);
    }

    public final void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    @Override
    public void removeLifecycleCallbacks(@NonNull LifecycleCallbacks<BaseFragment2> lifecycleCallbacks) {
        lifecycleManagers.remove(lifecycleCallbacks);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /**
     * Returns false without asking when BuildFlags.permissionsDisabled is set or when nothing is
     * missing. Otherwise it requests only the missing permissions and returns true. Example: with
     * CAMERA granted and RECORD_AUDIO not, it requests RECORD_AUDIO alone and returns true. With
     * no BgnBaseActivity host, hasPermission is false for every entry, so all of them are
     * requested.
     */
    protected final boolean requestPermissions(int requestCode, String... permissions) {
        if (BuildFlags.permissionsDisabled) {
            return false;
        }

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.size() > 0) {
            requestPermissions(missingPermissions.toArray(new String[0]), requestCode);
            return true;
        }

        return false;
    }

    /**
     * Throws from requireActivity when there is no activity, and from Objects.requireNonNull when
     * getApplicationAs returns null. Without a BgnBaseActivity host the cast to T is not checked
     * here.
     */
    public final <T extends Application> T requireApp(Class<T> clazz) {
        if (getBaseActivity() == null)
            return (T) requireActivity().getApplication();
        return Objects.requireNonNull(getBaseActivity().getApplicationAs(clazz));
    }

    @CallSuper
    @Override
    public void startActivity(Intent intent) {
        // A blocked launch returns silently without reaching super.
        if (isStartActivityBlocked(intent))
            return;

        super.startActivity(intent);
    }

    @CallSuper
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (isStartActivityBlocked(intent, requestCode))
            return;

        super.startActivityForResult(intent, requestCode);
    }

    public final Message obtainMessage(int what) {
        return handler.obtainMessage(what);
    }

    public final void removeCallbacks(Runnable r, Object token) {
        handler.removeCallbacks(r, token);
    }

    public final void removeMessages(int what, Object object) {
        handler.removeMessages(what, object);
    }

    public final Message obtainMessage(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    @CallSuper
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Blockers see only the intent; options go to super unchanged.
        if (isStartActivityBlocked(intent))
            return;

        super.startActivity(intent, options);
    }

    @CallSuper
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (isStartActivityBlocked(intent, requestCode))
            return;

        super.startActivityForResult(intent, requestCode, options);
    }
}

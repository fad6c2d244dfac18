package com.syvano.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.support2.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain fragment base: tracks its own lifecycle state and fans each event out to registered
 * callbacks. Destroying the fragment also releases the callbacks (onRelease).
 */
public abstract class BaseFragment extends Fragment implements FragmentHost<BaseFragment> {
    private final List<LifecycleCallbacks<BaseFragment>> lifecycleCallbacks = new ArrayList<>();

    private boolean isStarted = false;
    private boolean isResumed = false;
    private boolean viewDestroyed = false;

    private final Handler handler = new LifecycleHandler(this);

    @Override
    public void addLifecycleCallbacks(@NonNull LifecycleCallbacks<BaseFragment> callbacks) {
        lifecycleCallbacks.remove(callbacks);
        lifecycleCallbacks.add(callbacks);
    }

    @Override
    public void removeLifecycleCallbacks(@NonNull LifecycleCallbacks<BaseFragment> callbacks) {
        lifecycleCallbacks.remove(callbacks);
    }

    @Override
    public Context asContext() {
        return requireContext();
    }

    /**
     * The host activity when it is a BgnBaseActivity, otherwise null.
     */
    public final BgnBaseActivity getBaseActivity() {
        return AppUtils.castIfInstance(getActivity(), BgnBaseActivity.class);
    }

    @Override
    public boolean hasWindowFocus() {
        return getBaseActivity() != null && getBaseActivity().hasWindowFocus();
    }

    /**
     * True while added and its view, if one was created, is not destroyed.
     */
    @Override
    public boolean isAlive() {
        return isAdded() && !viewDestroyed;
    }

    @Override
    public final boolean isFragmentResumed() {
        return isResumed;
    }

    public final boolean isFragmentStarted() {
        return isStarted;
    }

    public final void executeIfAlive(Runnable r) {
        LifecycleRunner.runIfAlive(this, r);
    }

    public final void post(Runnable r) {
        handler.post(r);
    }

    public final void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public final void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @CallSuper
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onWindowFocusChanged(this, hasFocus));
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onAttach(this));
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onCreate(this, savedInstanceState));
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDestroyed = false;
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onViewCreated(this));
    }

    @CallSuper
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
            AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onViewStateRestored(this, savedInstanceState));
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onStart(this));
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onResume(this));
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onPause(this));
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onStop(this));
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onSaveInstanceState(this, outState));
        super.onSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onDestroyView(this));
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onDestroy(this));
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onRelease(this));
    }

    /**
     * Callbacks are cleared after the detach dispatch; a reattached fragment starts with none.
     */
    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onDetach(this));
        lifecycleCallbacks.clear();
    }

    @CallSuper
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onActivityResult(this, requestCode, resultCode, data));
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.forEachReversed(lifecycleCallbacks, c -> c.onRequestPermissionsResult(this, requestCode, permissions, grantResults));
    }
}

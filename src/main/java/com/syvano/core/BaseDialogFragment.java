/*
 * Shows a fragment's layout inside its own Dialog, with the window stretched to full size over a
 * translucent black backdrop, and passes its lifecycle on to registered LifecycleCallbacks. Each
 * lifecycle override calls the superclass, updates the matching flag, then notifies the callbacks;
 * result and permission events reach the most recently registered callback first. Activity starts
 * are offered to the ActivityBlocker list, newest first, and reach the superclass only when none
 * blocks them. The inherited show methods do nothing. Closing runs from back press through
 * onCancel and tryDismiss to dismiss, which removes every instance of the same subclass and
 * empties the back stacks before firing the dismiss listener and onDismissed.
 */
package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support2.AppUtils;
import app.support2.Logger;
import app.support2.BuildFlags;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for dialog fragments that are shown in a full size {@link Dialog} window with a
 * translucent backdrop. Subclasses provide their layout via {@link #getLayoutId(Context)} and
 * may consume back presses via {@link #onBackPressed()}.
 *
 * @see DialogFragment
 * @see FragmentHost
 */
@SuppressWarnings("unused")
public abstract class BaseDialogFragment extends DialogFragment implements FragmentHost<BaseDialogFragment> {
    /**
     * Holds the runtime class name, so every instance of one subclass shares it; dismiss and
     * resolveFragmentManager match fragments by it.
     */
    private final String tag;
    private DialogInterface.OnDismissListener dismissListener = null;

    /**
     * These flags follow the lifecycle; resumed is set in onResume, cleared in onPause, and is
     * what isFragmentResumed reports.
     */
    private boolean created = false, started = false, resumed = false;
    /**
     * Set by onWindowFocusChanged and read by the debug check in onViewCreated to learn whether an
     * override called through.
     */
    private boolean focusReceived = false;
    /**
     * Null until the first view is created, false while a view exists and true after
     * onDestroyView; isFragmentViewDestroyed treats null as not destroyed.
     */
    private Boolean viewDestroyed;

    /**
     * addLifecycleCallbacks keeps this free of duplicates, and onDetach empties it, so callbacks
     * must register again after a later attach.
     */
    private final List<LifecycleCallbacks<BaseDialogFragment>> lifecycleCallbacks = new ArrayList<>();
    /**
     * Consulted newest first by isStartActivityBlocked; one blocking entry is enough to stop a
     * start.
     */
    private final List<ActivityBlocker> intentInterceptors = new ArrayList<>();

    /**
     * Creates a new instance of this object.
     */
    public BaseDialogFragment() {
        super();
        // getClass gives the concrete subclass, so the tag is the subclass name and not
        // BaseDialogFragment.
        tag = getClass().getName();
    }

    // Returns the layout to inflate; a non-positive value results in no view.
    protected abstract int getLayoutId(Context context);

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // A blocked start is dropped silently, so no result arrives for that request code.
        if (!isStartActivityBlocked(intent, requestCode))
            super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Overrides {@link DialogFragment#show(FragmentManager, String)}; the call is ignored and
     * only an error is logged.
     *
     * @param fragmentManager The fragment manager passed by the caller.
     * @param tag The tag passed by the caller.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        Logger.logError(BaseDialogFragment.class.getSimpleName(), "Ignoring show call, use show() instead.");
    }

    /**
     * Overrides {@link DialogFragment#show(FragmentTransaction, String)}; the call is ignored,
     * an error is logged and -1 is returned.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        Logger.logError(BaseDialogFragment.class.getSimpleName(), "Ignoring show call, use show() instead.");
        return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs after the superclass has handled the result, with the newest callback first.
        AppUtils.forEachReversed(lifecycleCallbacks, callback -> callback.onRequestPermissionsResult(this, requestCode, permissions, grantResults));
    }

    @Override
    public void dismiss() {
        // A detached fragment has nothing to dismiss, and this also ensures getActivity below has
        // an activity to return.
        if (!isAdded()) return;

        FragmentManager fm = resolveFragmentManager();
        // Once state is saved or the manager is destroyed, dismiss returns without removing
        // anything and without notifying the listener or the callbacks.
        if (fm == null || fm.isDestroyed() || fm.isStateSaved()) return;

        // Collects every BaseDialogFragment whose tag equals this one, so all instances of the
        // same subclass are removed together, not only this one.
        List<Fragment> candidates = new ArrayList<>();
        for (Fragment fr : fm.getFragments()) {
            if (fr instanceof BaseDialogFragment) {
                if (!((BaseDialogFragment) fr).tag.equals(tag)) continue;
                candidates.add(fr);
            }
        }

        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);

        for (Fragment candidate : candidates) {
            ft.remove(candidate);
        }

        // popBackStackImmediate runs pending transactions before popping, so this removal takes
        // effect before the loop below returns.
        ft.commitAllowingStateLoss();
        // Pops every back stack entry in this manager, not only entries tied to this dialog; the
        // count is read once, so each iteration uses a step even when nothing is popped.
        int steps = fm.getBackStackEntryCount();
        for (; steps > 0; steps--) {
            fm.popBackStackImmediate();
        }

        // Repeats the removal on the activity's support manager, which catches instances of this
        // subclass held there when the resolved manager was the parent fragment's.
        fm = getActivity().getSupportFragmentManager();
        candidates.clear();
        for (Fragment fr : fm.getFragments()) {
            if (fr instanceof BaseDialogFragment) {
                if (!((BaseDialogFragment) fr).tag.equals(tag)) continue;
                candidates.add(fr);
            }
        }

        ft = fm.beginTransaction()
                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);

        for (Fragment candidate : candidates) {
            ft.remove(candidate);
        }

        ft.commitAllowingStateLoss();

        steps = fm.getBackStackEntryCount();
        for (; steps > 0; steps--) {
            fm.popBackStackImmediate();
        }

        // The listener is read into a local and the field cleared afterwards, so a later dismiss
        // does not call it again; onDismiss receives null rather than a DialogInterface, so
        // listeners must not use their argument.
        DialogInterface.OnDismissListener dismissListener = this.dismissListener;
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }

        this.dismissListener = null;
        // Callbacks hear onDismissed only after the fragments are removed.
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyDismissed);
    }

    /**
     * Cancelling tries to dismiss this dialog. The dialog cancels itself on back presses
     * that are not consumed by {@link #onBackPressed()}.
     *
     * {@inheritDoc}
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Routes cancels through tryDismiss, so an exception during dismissal is logged instead of
        // thrown.
        tryDismiss();
    }

    /**
     * This will capture all back presses from the user.
     *
     * @return Returns true if the back press is consumed, otherwise return false to invoke
     * {@link #onCancel(DialogInterface)} from dismissing this back press.
     */
    @Override
    public boolean onBackPressed() { return false; }

    /**
     * Resolves the fragment manager this dialog is attached to.
     * <p>
     * The parent fragment manager is checked first, then the activity's support
     * fragment manager.
     * @return The {@link FragmentManager} holding this dialog under its tag,
     * or null if the dialog is not attached to either of them.
     */
    private @Nullable FragmentManager resolveFragmentManager() {
        if (!isAdded()) return null;
        // Identity comparison means a different instance of the same subclass, registered under
        // the shared tag, does not count as a match.
        FragmentManager sfm = getParentFragmentManager();
        if (sfm.findFragmentByTag(tag) == this) {
            return sfm;
        }

        // Falls back to the activity's manager when the parent manager does not hold this instance
        // under the tag.
        sfm = getActivity().getSupportFragmentManager();
        if (sfm.findFragmentByTag(tag) == this) {
            return sfm;
        }

        return null;
    }

    /**
     * Try dismiss the current dialog.
     * If an exception is thrown meanwhile then do nothing and just dump the exception.
     *
     * @return Returns true if the dialog was dismissed. False if it could not be dismissed
     * or an exception was thrown.
     */
    public boolean tryDismiss() {
        if (!isAdded()) return false;

        FragmentManager fm = resolveFragmentManager();
        if (fm == null
                || fm.isDestroyed()
                || fm.findFragmentByTag(tag) != this) {
            return false;
        }

        // Returns true whenever dismiss finishes without throwing, including its early return when
        // the manager's state is saved.
        try {
            dismiss();
            return true;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(BaseDialogFragment.class.getSimpleName(), "Dumping exception for fragment: " + tag, AppUtils.asException(e));
            return false;
        }
    }

    /**
     * Applies the no-title style before the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the current theme and changes only the style; this has to happen before
        // onCreateDialog builds the Dialog from getTheme.
        setStyle(STYLE_NO_TITLE, getTheme());
        super.onCreate(savedInstanceState);

        created = true;
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, l -> l.onCreate(this, savedInstanceState));
    }

    /*
    Stretches the dialog window and applies a translucent backdrop.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;

        // Runs after super.onStart so the dialog already exists; a missing dialog or window is
        // skipped.
        AppUtils.ifNotNull(getDialog(), BaseDialogFragment::styleDialog);
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyStop);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyResume);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyPause);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyDetach);

        // Callbacks hear onDetach before both lists are emptied.
        lifecycleCallbacks.clear();
        intentInterceptors.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.viewDestroyed = false;
        // Only debug builds register this listener, so in release builds nothing here calls
        // onWindowFocusChanged when focus changes.
        if (BuildFlags.DEBUG) {
            // Verifies that subclasses call through to onWindowFocusChanged.
            final ViewTreeObserver.OnWindowFocusChangeListener listener = hasWindowFocus -> {
                // The flag is reset before each call, and the base onWindowFocusChanged sets it,
                // so an override that skips super leaves it false and triggers the exception.
                focusReceived = false;
                onWindowFocusChanged(hasWindowFocus);
                if (!focusReceived) {
                    throw new IllegalStateException("You must call onWindowFocusChanged on " +
                            BaseDialogFragment.class.getSimpleName() + ".");
                }
            };

            view.getViewTreeObserver().addOnWindowFocusChangeListener(listener);

            // Remove the listener once the view is detached.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Do nothing.
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // A ViewTreeObserver that is no longer alive throws on removal, so the
                    // listener is removed only from a live one.
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeOnWindowFocusChangeListener(listener);
                    }
                }
            });
        }

        AppUtils.forEachNonNullSafe(lifecycleCallbacks, l -> l.onViewCreated(this, savedInstanceState));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Callbacks are told only when there is saved state, so a fresh creation does not notify
        // them.
        if (savedInstanceState != null) {
            AppUtils.forEachNonNullSafe(lifecycleCallbacks, l -> l.onViewStateRestored(this, savedInstanceState));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, l -> l.onActivityCreated(this));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Callbacks write into outState before the superclass adds its own entries.
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, l -> l.onSaveInstanceState(this, outState));
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding the Dialog's onBackPressed without calling super replaces the default cancel:
        // a non-cancelable dialog ignores back entirely, and a cancelable one asks onBackPressed
        // first and calls onCancel only when that returns false.
        return new Dialog(requireContext(), getTheme()) {
            @SuppressLint("MissingSuperCall")
            @Override
            public void onBackPressed() {
                if (BaseDialogFragment.this.isCancelable() && !BaseDialogFragment.this.onBackPressed()) {
                    BaseDialogFragment.this.onCancel(this);
                }
            }
        };
    }

    private static void styleDialog(Dialog dialog) {
        AppUtils.ifNotNull(dialog.getWindow(), BaseDialogFragment::styleWindow);
    }

    private static void styleWindow(Window window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // ARGB value of black with alpha 0x40, that is 64 of 255 or about 25 percent opacity,
        // drawn behind the full-size layout.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getLayoutId is called twice and must return the same value both times; zero or a
        // negative value yields a null view, and the fragment manager then skips onViewCreated, so
        // the debug focus check and the onViewCreated callbacks do not run.
        if (getLayoutId(inflater.getContext()) > 0) {
            return inflater.inflate(getLayoutId(inflater.getContext()), container, false);
        } else {
            Logger.logWarning(BaseDialogFragment.class.getSimpleName(), "Layout ID is not " +
                    "valid, returning null view. Fragment: " + tag);
        }

        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void startActivity(Intent intent) {
        if (!isStartActivityBlocked(intent))
            super.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (!isStartActivityBlocked(intent))
            super.startActivity(intent, options);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (!isStartActivityBlocked(intent, requestCode))
            super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isAlive() {
        // Before the first view exists, viewDestroyed is null, so an added fragment counts as
        // alive; after onDestroyView it does not.
        return isAdded() && !isFragmentViewDestroyed();
    }

    @Override
    public final boolean isFragmentResumed() {
        return resumed;
    }

    @Override
    public boolean hasWindowFocus() {
        // Asks the decor view of the dialog's window rather than the fragment's own view, because
        // the dialog owns the window that takes focus.
        return getDialog() != null
                && getDialog().getWindow() != null
                && getDialog().getWindow().getDecorView().hasWindowFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Marks the call for the debug check in onViewCreated; overrides must call through so this
        // flag is set.
        focusReceived = true;

        AppUtils.forEachNonNullSafe(lifecycleCallbacks, callback -> this.notifyWindowFocusChanged(hasFocus, callback));
    }

    @Override
    public Context asContext() {
        return requireContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The newest registered callback hears the result first.
        AppUtils.forEachReversed(lifecycleCallbacks, callback -> callback.onActivityResult(this, requestCode, resultCode, data));
    }

    public final boolean isFragmentViewDestroyed() {
        // Boolean.TRUE.equals treats the null initial value as false without unboxing it.
        return Boolean.TRUE.equals(this.viewDestroyed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Set after super, so isAlive already returns false when callbacks hear onDestroyView.
        this.viewDestroyed = true;
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyDestroyView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        created = false;
        AppUtils.forEachNonNullSafe(lifecycleCallbacks, this::notifyDestroy);
    }

    private boolean isStartActivityBlocked(Intent intent, int requestCode) {
        // The newest interceptor is asked first, and any one that blocks stops the start.
        return AppUtils.anyMatchingReversed(intentInterceptors, block -> isBlockedForResult(intent, requestCode, block));
    }

    private boolean isStartActivityBlocked(Intent intent) {
        return AppUtils.anyMatchingReversed(intentInterceptors, block -> isBlocked(intent, block));
    }

    @Override
    public void addLifecycleCallbacks(LifecycleCallbacks<BaseDialogFragment> callbacks) {
        // Removing first moves an already registered callback to the end instead of adding a
        // duplicate, so the reversed walks then treat it as newest; matching uses the callback's
        // equals.
        lifecycleCallbacks.remove(callbacks);
        lifecycleCallbacks.add(callbacks);
    }

    @Override
    public void removeLifecycleCallbacks(LifecycleCallbacks<BaseDialogFragment> callbacks) {
        lifecycleCallbacks.remove(callbacks);
    }

    private static boolean isBlocked(Intent intent, ActivityBlocker block) {
        return block.shouldBlockStartActivity(intent);
    }

    private static boolean isBlockedForResult(Intent intent, int requestCode, ActivityBlocker block) {
        return block.shouldBlockStartActivityForResult(intent, requestCode);
    }

    private void notifyWindowFocusChanged(boolean hasFocus, LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onWindowFocusChanged(this, hasFocus);
    }

    private void notifyStart(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onStart(this);
    }

    private void notifyStop(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onStop(this);
    }

    private void notifyResume(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onResume(this);
    }

    private void notifyPause(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onPause(this);
    }

    private void notifyDetach(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onDetach(this);
    }

    private void notifyDestroyView(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onDestroyView(this);
    }

    private void notifyDestroy(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onDestroy(this);
    }

    private void notifyDismissed(LifecycleCallbacks<BaseDialogFragment> callback) {
        callback.onDismissed(this);
    }
}

/*
 * Contract for fragment hosts that are lifecycle owners of a T, itself a Fragment and
 * LifecycleOwner; it exposes attachment, context, the child fragment manager, back-press handling,
 * window focus and resumed state.
 */
package com.syvano.core;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentHost<T extends Fragment & LifecycleOwner<?>> extends LifecycleOwner<T> {
    boolean isAdded();

    @Nullable
    Context getContext();

    FragmentManager getChildFragmentManager();

    boolean onBackPressed();

    boolean hasWindowFocus();

    void onWindowFocusChanged(boolean focused);

    boolean isFragmentResumed();
}

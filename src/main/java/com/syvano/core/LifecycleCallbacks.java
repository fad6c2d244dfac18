package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Lifecycle events a {@link LifecycleOwner} (activity, fragment, dialog, view) fans out to its
 * listeners. Every callback does nothing by default, so a listener overrides only what it needs.
 */
public interface LifecycleCallbacks<T extends LifecycleOwner<?>> {
    default void onCreate(T owner, Bundle savedInstanceState) {}
    default void onPostCreate(T owner, Bundle savedInstanceState) {}
    default void onAttach(T owner) {}
    default void onActivityCreated(T owner) {}
    default void onViewCreated(T owner) {}
    default void onViewCreated(T owner, Bundle savedInstanceState) {}
    default void onViewStateRestored(T owner, Bundle savedInstanceState) {}
    default void onRestoreInstanceState(T owner, Bundle savedInstanceState) {}
    default void onRestoreState(T owner, Bundle savedInstanceState) {}
    default void onStart(T owner) {}
    default void onResume(T owner) {}
    default void onPostResume(T owner) {}
    default void onAttachedToWindow(T owner) {}
    default void onWindowFocusChanged(T owner, boolean hasFocus) {}
    default boolean onKeyEvent(T owner, KeyEvent event) {return false;}
    default boolean onKeyDown(T owner, KeyEvent event) {return false;}
    default void onUserInteraction(T owner) {}
    default void onUserLeaveHint(T owner) {}
    default void onBackPressed(T owner) {}
    default void onActivityResult(T owner, int requestCode, int resultCode, Intent data) {}
    default void onRequestPermissionsResult(T owner, int requestCode, String[] permissions, int[] grantResults) {}
    default void onSaveInstanceState(T owner, Bundle outState) {}
    default void onSaveState(T owner, Bundle outState) {}
    default void onLowMemory(T owner) {}
    default void onPause(T owner) {}
    default void onPreStop(T owner) {}
    default void onStop(T owner) {}
    default void onDetachedFromWindow(T owner) {}
    default void onDestroyView(T owner) {}
    default void onDetach(T owner) {}
    default void onDismissed(T owner) {}
    default void onFinish(T owner) {}
    default void onRelease(T owner) {}
    default void onLifecycleEnd(T owner) {}
    default void onDestroy(T owner) {}
    default void onPostDestroy(T owner) {}
}

package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The default of each {@link LifecycleCallbacks} callback, for listeners that implement every
 * callback and hand the ones they do not use back here: nothing happens, key events are not
 * consumed.
 */
public final class LifecycleDefaults {
    private LifecycleDefaults() {}

    public static void onCreate(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle savedInstanceState) {}
    public static void onPostCreate(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle savedInstanceState) {}
    public static void onAttach(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onActivityCreated(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onViewCreated(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onViewCreated(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle savedInstanceState) {}
    public static void onViewStateRestored(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle savedInstanceState) {}
    public static void onRestoreInstanceState(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle savedInstanceState) {}
    public static void onRestoreState(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle savedInstanceState) {}
    public static void onStart(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onResume(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onPostResume(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onAttachedToWindow(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onWindowFocusChanged(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, boolean hasFocus) {}
    public static boolean onKeyEvent(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, KeyEvent event) {return false;}
    public static boolean onKeyDown(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, KeyEvent event) {return false;}
    public static void onUserInteraction(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onUserLeaveHint(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onBackPressed(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onActivityResult(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, int requestCode, int resultCode, Intent data) {}
    public static void onRequestPermissionsResult(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, int requestCode, String[] permissions, int[] grantResults) {}
    public static void onSaveInstanceState(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle outState) {}
    public static void onSaveState(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner, Bundle outState) {}
    public static void onLowMemory(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onPause(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onPreStop(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onStop(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onDetachedFromWindow(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onDestroyView(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onDetach(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onFinish(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onLifecycleEnd(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onDestroy(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
    public static void onPostDestroy(LifecycleCallbacks<?> callbacks, LifecycleOwner<?> owner) {}
}

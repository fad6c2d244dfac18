package ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts made from the application context, so a toast outlives the screen that asked for it.
 * show() does nothing without a context (a detached fragment).
 */
public class Toasts {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context.getApplicationContext(), resId, duration);
    }

    public static void show(Context context, int resId) {
        if (context != null) makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, CharSequence text) {
        if (context != null) makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

package threading;

import android.os.Looper;

public final class ThreadCheck {
    private ThreadCheck() {
    }

    /**
     * Throws when called off the main thread.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Must be called on the main thread, called on: " + Thread.currentThread().getName());
    }
}

package intents;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * PendingIntent factory: from API 31 a PendingIntent must state its mutability, so these are made
 * immutable there.
 */
public class PendingIntents {

    private static int withImmutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, withImmutable(flags));
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, withImmutable(flags));
    }
}

package v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers local-broadcast receivers under a name, so other parts can ask whether a receiver (and
 * so the component that owns it) is currently registered.
 */
public class ReceiverHelper {
    private static final Map<String, IntentFilter> registered = new ConcurrentHashMap<>();

    public static void register(Context context, String name, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        registered.put(name, filter);
    }

    public static void unregister(Context context, String name, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        registered.remove(name);
    }

    /** Whether a receiver is registered under this name. */
    public static boolean isFlagSet(Context context, String name) {
        return registered.containsKey(name);
    }

    /** Whether a registered receiver listens for any of these actions. */
    public static boolean checkFlag(Context context, String... actions) {
        for (IntentFilter filter : registered.values()) {
            for (String action : actions) {
                if (filter.hasAction(action)) return true;
            }
        }
        return false;
    }
}

package app.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

/**
 * Tells the app's other processes that a multi-process preferences file was written, so they
 * reread it.
 */
public final class PrefsChangeNotifier
{
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_PID = "pid";
    private static volatile PrefsChangeNotifier instance;

    private final Context context;
    private final String action;

    private PrefsChangeNotifier(Context context) {
        this.context = context;
        this.action = context.getPackageName() + ".PREFS_CHANGED";
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new PrefsChangeNotifier(appContext);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getStringExtra(EXTRA_NAME);
                if (name != null && intent.getIntExtra(EXTRA_PID, 0) != Process.myPid()) {
                    SharedPrefsWrapper.reload(name);
                }
            }
        };
        IntentFilter filter = new IntentFilter(instance.action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    public static PrefsChangeNotifier getInstance() {
        return instance;
    }

    public void notifyNameChanged(String name) {
        context.sendBroadcast(new Intent(action)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_PID, Process.myPid()));
    }

    public void notifyWrapperChanged(SharedPrefsWrapper prefs) {
        notifyNameChanged(prefs.name);
    }
}

package startup;

import android.content.Context;

/**
 * Start-up hook of the SDK core: BaseApplication.initSdks calls it first, and NetOptimizer.onCreate
 * calls it again after starting its services. Nothing in the program names work for it beyond that
 * point in the start, so it runs once and does nothing else.
 */
public class StartupTasks {
    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        initialized = true;
    }
}

package startup;

import android.content.Context;

/**
 * Start-up hook of the SDK core: BaseApplication.initSdks calls it first, and NetOptimizer.onCreate
 * calls it again after starting its services. Nothing in the program names work for it beyond that
 * point in the start, so it does nothing else.
 */
public class StartupTasks {
    public static void initialize(Context context) {
    }
}

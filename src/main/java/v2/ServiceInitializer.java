package v2;

import android.app.Application;
import android.content.Intent;

import app.dranero.ConnectionChangeService;
import app.dranero.DraneRoHelper;

/**
 * Starts the app's long-running services when the app starts.
 */
public class ServiceInitializer {
    /**
     * The auto-optimize service runs while the user has auto-optimize switched on; it is started
     * here unless it is already running.
     */
    public static void init(Application application) {
        if (DraneRoHelper.isDraneRoEnabled(application) && !DraneRoHelper.isServiceRunning(application)) {
            application.startService(new Intent(application, ConnectionChangeService.class));
        }
    }
}

package com.valsalor.netoptimizer.workmanager;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

public class ServiceController {

    /**
     * Matches by class name among this app's running services.
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }
}

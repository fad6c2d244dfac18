package app.dranero;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import v4.Prefs;

import com.syvano.analytics.BgnAnalytics;

public class DraneRoHelper {
    /*  Returns true if ConnectionChangeService is alive and running.*/
    public static boolean isServiceRunning(Context context) {
        // Matches by class name. On Android 8.0 and later getRunningServices lists only this app's
        // own services.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (ConnectionChangeService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }
    
    //在用户允许下开启AutoBoost功能
    public static void setDraneRo(Context context, boolean active) { //sets the boolean that indicates if AutoBoost should be active or not
        // Only calls from an Activity are logged as a user choice. Other contexts change the
        // setting without an analytics event.
        if(context instanceof Activity) {
            // 打点宝宝
            BgnAnalytics.newEventForKey(context, "Settings_DraneRo_switch")
                    .addParam("user_choice", active)
                    .send();
        }

        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        Prefs.putBoolean(context, "draneRo", active);

        // The lock flag always takes the new draneRo value, so turning the feature off also
        // unlocks the connection notification.
        Prefs.putBoolean(context, "isConnectionChanegeNotificationLocked", active);

        // The auto-optimize service runs exactly while the feature is on.
        Intent service = new Intent(context, ConnectionChangeService.class);
        if (active) ContextCompat.startForegroundService(context, service); else context.stopService(service);
    }
    
    public static boolean isDraneRoEnabled(Context context) {//返回是否开启AutoBoost
        return Prefs.getBoolean(context, "draneRo", false);
    }
}

/*
 * Posts an ongoing notification half a second after the call, with a fixed string resource as its
 * title and the given value as its text, creating its channel first on Android O and later.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.valsalor.netoptimizer.R;

public class ConnectionNotifier {
    public void postConnectionNotification(Context context, String value) {
        // Handler() binds to the calling thread's Looper, so the caller must be on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel id here must match the id of the channel created below, or the
                // notification is posted to a channel that does not exist on Android O and later.
                Notification notification = new NotificationCompat.Builder(
                        context, "connectionChangeServiceBaseNotification")
                        .setContentTitle(context.getString(R.string.auto_boost))
                        .setContentText(value)
                        .setPriority(2)
                        .setSmallIcon(R.drawable.ic_noti_logo)
                        .setOngoing(true)
                        .build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("connectionChangeServiceBaseNotification", "Auto boost notification", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                // The fixed id 1 makes each call replace the previous notification instead of
                // adding another.
                mNotificationManager.notify(1, notification);
            }
        }, 500);
    }
}

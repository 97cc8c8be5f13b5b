/*
 * Builds notifications on one fixed channel ID. channel registers that channel on Android 8.0 and
 * later each time it is called and returns the ID the builder needs. createNotification builds the
 * same notification with no tap intent.
 */
package free.vpn.proxy.secure.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import free.vpn.proxy.secure.R;

/** The app's notifications, on its default channel. */
public class ManagerNotifications {
    static String channel(Context context) {
        String id = "default_notification_channel";
        // Creating a channel that already exists leaves the user's settings for it in place. Below
        // API 26 there are no channels, and the compat builder ignores the ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return id;
    }

    public static Notification getVPNNotification(Context context, PendingIntent intent, String title, String text) {
        return new NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }

    public static Notification createNotification(String title, String text, Context context) {
        return getVPNNotification(context, null, title, text);
    }
}

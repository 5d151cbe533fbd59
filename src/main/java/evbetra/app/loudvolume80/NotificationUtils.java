/*
 * Builds the ongoing notification that MyService passes to startForeground, and cancels it again
 * when the service stops. One instance is shared through getInstance; a later call keeps that
 * instance but swaps the static context it builds with. On Android O and later the notification
 * channel is created before the notification, because Notification.Builder needs a channel id
 * there. Tapping the notification opens MainActivity. Each built notification is kept in a map
 * under lastId, which is also the id clearNotification cancels.
 */
package evbetra.app.loudvolume80;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();
    private static Context context;
    private static NotificationUtils instance;

    private NotificationManager manager;
    /**
     * Never changed in this class, so every notification is stored and cancelled under this one
     * id.
     */
    private int lastId = 10119;
    private HashMap<Integer, Notification> notifications;
    private String boosterChannel = "booster_channel80";
    private String boosterChannelName = "loud_booster_notification_channel80";
    private String boosterChannelDescription = "loud booster channel for changing volume";

    private NotificationUtils(Context ctx) {
        context = ctx;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();
    }

    public static NotificationUtils getInstance(Context ctx) {
        // The first caller's context also supplies the NotificationManager, which later calls keep
        // using.
        if (instance == null) {
            instance = new NotificationUtils(ctx);
        } else {
            context = ctx;
        }

        return instance;
    }

    public Notification createInfoNotification(String message) {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel that already exists does not make a second one, so this runs
            // safely on every call.
            NotificationChannel channel = new NotificationChannel(boosterChannel, boosterChannelName, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(boosterChannelDescription);
            notificationManager.createNotificationChannel(channel);

            // FLAG_CANCEL_CURRENT below cancels any earlier PendingIntent for the same target
            // before making a new one.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notification = new Notification.Builder(context, boosterChannel)
                    .setSmallIcon(R.drawable.notification_boost)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.app_name))
                    .build();
            // Stored under the fixed lastId, so each call replaces the previous entry.
            notifications.put(lastId, notification);
        }else {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notification_boost)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.app_name))
                    .build();
            notifications.put(lastId, notification);
        }

        return notification;
    }

    public void clearNotification() {
        // Removes the notification shown under lastId.
        manager.cancel(lastId);
    }
}

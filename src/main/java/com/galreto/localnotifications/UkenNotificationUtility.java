package com.galreto.localnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * A utility class responsible for providing helper methods for working with Notifications.
 */
public class UkenNotificationUtility {

    /**
     * Constructs a new Notification object based on the passed in arguments.
     * @param context The context the notification will run in.
     * @param intent The PendingIntent used for launching the app in response to a notification.
     * @param notificationManager The NotificationManager used for notifying the system of a new notification.
     * @param body The notification body text.
     * @param group Used for notification grouping.
     * @return Returns the constructed Notification object.
     */
    static Notification createAndroidNotification(Context context, PendingIntent intent, NotificationManager notificationManager, String body, String group) {
        // The channel must exist before the builder uses its id, or the notification is not shown
        // on devices that require channels.
        String channelId = registerNotificationChannel(context, notificationManager);
        int iconId = getDefaultIcon(context);

        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(getAppNameLabel(context))
                .setContentText(body)
                .setSmallIcon(iconId)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setGroup(group)
                .setVibrate(new long[]{0, 250, 200, 350});

        return notificationBuilder.build();
    }

    /** Retrieves the label of the current app. */
    public static String getAppNameLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Attempts to retrieve the id of the unique icon to use as the default icon in notifications.
     * Define this icon in your plugin by creating an icon named Assets/Plugins/Android/res/drawable/notification_icon.png
     * @param context The context to retrieve the default icon from.
     * @return Returns the id of the default icon for the application.
     */
    public static int getDefaultIcon(Context context) {
        String packageName = context.getPackageName();
        Resources res = context.getResources();
        // getIdentifier returns 0 when the app has no drawable with this name.
        int result = res.getIdentifier("notification_icon", "drawable", packageName);
        if(result != 0)
            return result;

        PackageManager pm = context.getPackageManager();

	ApplicationInfo ai = null;
	try
	{
		ai = pm.getApplicationInfo(packageName, 0);
	} catch (final PackageManager.NameNotFoundException e) {}

	// Falls back to the app's own icon, or to the system default icon if the package info cannot
	// be read.
	return (ai != null ? ai.icon : android.R.drawable.sym_def_app_icon);
    }

    /** Constructs the name of the notification channel.
     * @param context The context to retrieve the notification channel name from.
     * @return Returns the notification channel name. */
    public static String getNotificationChannelName(Context context) {
        return context.getPackageName();
    }

    /** Retrieves the correct pending intent flags necessary for building an intent.
     * @param flags The intent flags to include in the returned value.
     * @return Returns new intent flags with appropriate values. */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require a mutability flag; for example FLAG_UPDATE_CURRENT
            // becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Registers the notification channel with the notification manager.
     * @param context The context used to retrieve the channel name.
     * @param notificationManager The notification manager used to register the channel with the system.
     * @return Returns the name of the created notification channel.
     */
    private static String registerNotificationChannel(Context context, NotificationManager notificationManager) {
        // The channel id is the package name, the same id the group summary uses.
        String channelId = getNotificationChannelName(context);

        // Channels exist from Android 8.0 (O); older versions ignore the id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return channelId;
        }

        // Only create the channel if it does not exist yet.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        // An existing channel is returned as is, so the name and importance below only apply when
        // the channel is first created.
        if(channel != null) {
            return channelId;
        }

        String appName = getAppNameLabel(context);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        channel = new NotificationChannel(channelId, appName, importance);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);

        return channelId;
    }
}

/*
 * Handles each alarm broadcast that scheduling sets up, and ignores any broadcast not tagged
 * "local" or lacking an id. It posts a notification whose tap opens the app's launch activity,
 * carrying the id and JSON payload back for the activity to queue for Unity. After posting, it
 * counts the active notifications in the same group and, when there are two or more, posts one
 * inbox-style summary for that group under a fixed id.
 */
package com.galreto.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/* A BroadcastReceiver class used for handling incoming local notifications.
    	To add this class to your application make sure to add it as a receiver in your AndroidManifest.xml
*/
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";
    /**
     * Summary id; it is excluded from the group count, and each new summary replaces the last one.
     */
    private static final int STACKING_NOTIFICATION_ID = 9876;

    /** Builds an intent ready for launching the application's main activity. */
    private Intent getDefaultIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Retrieves the name of the application. */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the literal label is used
        // instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /** Checks to see if the system contains more than one existing notification in the group. If so, a stacking summary notification is posted for the group. */
    private void sendStackNotificationIfNeeded(Context context, String groupKey, String title) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        int numGroupNotifications = 0;
        ArrayList<StatusBarNotification> groupNotifications = new ArrayList<StatusBarNotification>();
        for(StatusBarNotification activeNotification : notificationManager.getActiveNotifications()) {
            String notificationGroupKey = activeNotification.getNotification().getGroup();
            // Only members of this group count; the summary itself is skipped so it never inflates
            // the total.
            if(groupKey != null && groupKey.equals(notificationGroupKey) && activeNotification.getId() != STACKING_NOTIFICATION_ID) {
                numGroupNotifications++;
                groupNotifications.add(activeNotification);
            }
        }

        // With zero or one member no summary is needed; with three members the text reads "3 new
        // activities".
        if(numGroupNotifications <= 1) {
            return;
		}

        String channelId = UkenNotificationUtility.getNotificationChannelName(context);
        NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, channelId);
        summaryNotificationBuilder.setContentTitle(title).setContentText(String.format("%d new activities", numGroupNotifications));

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for(StatusBarNotification activeNotification : groupNotifications) {
            // EXTRA_TEXT holds the body set through setContentText; members with no body still
            // count but add no line.
            String payload = (String)activeNotification.getNotification().extras.get(Notification.EXTRA_TEXT);
            if(payload != null) {
                inboxStyle.addLine(payload);
			}
        }

        inboxStyle.setSummaryText(String.format("%d new activities", numGroupNotifications));
        summaryNotificationBuilder.setStyle(inboxStyle);

        summaryNotificationBuilder.setGroup(groupKey).setGroupSummary(true);
        summaryNotificationBuilder.setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH);
        int iconId = UkenNotificationUtility.getDefaultIcon(context);
        summaryNotificationBuilder.setSmallIcon(iconId);

        // The cast applies before the division, so the millisecond time is truncated to int and
        // then divided by 1000 to give the request code.
        PendingIntent pendingSummaryActionIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis()/1000, getDefaultIntent(context), UkenNotificationUtility.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));
        summaryNotificationBuilder.setContentIntent(pendingSummaryActionIntent);
        summaryNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        Notification groupSummary = summaryNotificationBuilder.build();
        notificationManager.notify(STACKING_NOTIFICATION_ID, groupSummary);
    }

    /**
     * Called when the system receives a new local notification.
     * @param context The context of the passed in Intent.
     * @param intent The intent received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("notification_type");
        // Intents built for scheduling always carry "local" here; anything else is not ours.
        if (type == null || !type.equals("local")) {
            Log.d(TAG, "Received a notification but it was not of type local.");
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // -1 marks a missing id, so an id of -1 is also rejected below.
        int notificationId = intent.getIntExtra("local_notification_id", -1);
        String groupId = intent.getStringExtra("local_notification_group");
        if(groupId == null) {
        	// Notifications with no group share the package name as their group, so they still
        	// stack together.
        	groupId = context.getPackageName();
	    }

        if (notificationId == -1) {
            Log.d(TAG, "Received a notification but it did not have a valid local_notification_id.");
            return;
        }
        String body = intent.getStringExtra("local_notification_message");

        Intent launchIntent = getDefaultIntent(context);
        // These extras reach ServicesActivity, which queues the payload for Unity.
        launchIntent.putExtra("notification_type", type);
        launchIntent.putExtra("local_notification_id", notificationId);
        launchIntent.putExtra("local_notification_payload", intent.getStringExtra("local_notification_payload"));
        // Using the notification id as the request code gives each notification its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, UkenNotificationUtility.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        Log.d(TAG, "Showing local notification!");
        Notification notification = UkenNotificationUtility.createAndroidNotification(context, pendingIntent, notificationManager, body, groupId);
        // Posting first ensures the new notification appears among the active ones counted for the
        // summary.
        notificationManager.notify(notificationId, notification);

        sendStackNotificationIfNeeded(context, groupId, getApplicationName(context));
    }
}

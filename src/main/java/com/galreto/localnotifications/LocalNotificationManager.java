package com.galreto.localnotifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for working with the Android local notification system.
 * The class provides scheduling and cancelling of local notifications.
 */
public class LocalNotificationManager {
    private static final String TAG = "LocalNotificationManager";
    public static final String TARGET_MONOBEHAVIOUR_RECEIVE = "Com.Uken.LocalNotifications.LocalNotificationManager";
    public static final String TARGET_MONOMETHOD_RECEIVE = "ReceiveNotification";
    public static final String TARGET_MONOBEHAVIOUR_CHECK = "Com.Uken.LocalNotifications.AndroidLocalNotificationsHelper";
    public static final String TARGET_MONOMETHOD_CHECK = "SetShouldCheckForNotifications";

    private Context context;

    public static LocalNotificationManager instance = new LocalNotificationManager();

    /** Retrieves a singleton of the manager.
     * @return Returns the current instance of the LocalNotificationManager singleton.
     */
    public static LocalNotificationManager instance() {
        return LocalNotificationManager.instance;
    }

    /** Prepares an intent used for sending notifications.
     * The built intent is used for sending notifications to Android's @ref LocalNotificationReceiver.
     * @param notificationId The id of the notification.
     * @return Returns an intent ready for use by a LocalNotificationReceiver.
     */
    private Intent buildBaseNotificationIntent(int notificationId) {
        // PendingIntents are matched by action, package, class and request code, not by extras, so
        // schedule and both cancel paths must build this intent the same way or a cancel will miss
        // the alarm.
        Intent intent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        intent.setPackage(this.context.getPackageName());
        // The explicit class sends the broadcast only to LocalNotificationReceiver, which then
        // checks the "notification_type" extra, not the action.
        intent.setClass(this.context, LocalNotificationReceiver.class);
        intent.putExtra("notification_type", "local");
        intent.putExtra("local_notification_id", notificationId);
        return intent;
    }

    /** Cancels a local notification with the given id.
     * @param id The id of the notification to cancel.
     * @return Returns true if the notification was cancelled successfully.
     */
    public boolean cancel(int id) {
        if (!contextExists()) {
            return false;
        }
        // Returns false only when no context has been set; otherwise true, even if no alarm or
        // notification with this id existed.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = buildBaseNotificationIntent(id);
        // The request code must equal the id used in schedule so this PendingIntent matches the
        // scheduled alarm and the alarm is removed.
        am.cancel(PendingIntent.getBroadcast(context, id, intent, UkenNotificationUtility.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes the notification already shown under this id, since the receiver posts it
        // with the same id.
        notificationManager.cancel(id);

        Log.d(TAG, "Cancelled notification with id: " + id);
        return true;
    }

    /** Cancels all outstanding notifications in the given range.
     * @param startId The first id to cancel from.
     * @param count The number of ids incrementing from the startId to attempt cancelling.
     * */
    public void cancelAll(int startId, int count) {
        if (!contextExists()) {
            return;
        }

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Covers ids startId to startId + count - 1; a count of 0 or less cancels no alarms but
        // still runs the cancelAll below.
        for (int i = startId; i < startId + count; i++) {
            Intent intent = buildBaseNotificationIntent(i);
            am.cancel(PendingIntent.getBroadcast(context, i, intent, UkenNotificationUtility.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears every notification this app is showing, not only the given range, including
        // the group summary.
        notificationManager.cancelAll();

        Log.d(TAG, "Cancelled all outstanding notifications.");
    }

    /** Flushes the @ref LocalNotificationQueue into Unity. */
    public void flushQueue() {
        if (!contextExists()) {
            return;
        }

        if (LocalNotificationQueue.instance() == null) {
            Log.d(TAG, "Notification Queue is null.");
            return;
        }

        LocalNotificationQueue.instance().flush();
    }

    /** Schedules a new local notification.
    @param notificationId The unique id for the notification.
    @param body The body text for the notification.
    @param payloadTranslationKey An optional key retained and returned to Unity when the notification is tapped by the user.
    @param threadKey An id used for grouping multiple notifications together.
    @param millisecondsSinceEpoc The number of milliceconds since the epoc that the notification will first trigger.
    */
    public void schedule(int notificationId, String body, String payloadTranslationKey, String threadKey, long millisecondsSinceEpoc) {
        if (!contextExists()) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = buildBaseNotificationIntent(notificationId);
        intent.putExtra("local_notification_message", body);
        intent.putExtra("local_notification_group", threadKey);
        // If building the JSON fails, the intent has no payload extra, and a tap on that
        // notification is never queued for Unity.
        try {
            JSONObject payloadObj = new JSONObject();
            // The notification id doubles as "local_notification_type" in the payload Unity
            // receives.
            payloadObj.put("local_notification_type", notificationId);
            // With org.json, putting a null value removes the key, so a null translation key is
            // left out of the payload.
            payloadObj.put("translation_key", payloadTranslationKey);

            intent.putExtra("local_notification_payload", payloadObj.toString());
        } catch (JSONException e) {
            Log.d(TAG, "Failed to create local notification payload object with exception: " + e.toString());
        }

        // Scheduling again with an id already in use reuses the same PendingIntent, replacing its
        // extras and its alarm time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, UkenNotificationUtility.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT) );
        // RTC_WAKEUP uses wall-clock time and wakes the device; a time already past fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, millisecondsSinceEpoc, pendingIntent);

        Log.d(TAG, "Scheduled a local notification with id: " + notificationId + " at time: " + millisecondsSinceEpoc + ". The current time is: " + System.currentTimeMillis());
    }

    /**
     * Sets the application context for the manager.
     * @param context The context of the running Android applicaiton. (Used for retrieving alarm services)
     */
    public void setContext(Context context) {
        // Every public method does nothing until this is set.
        this.context = context;
    }

    private boolean contextExists() {
        if (context == null) {
            Log.d(TAG, "An android context did not exist when it was required.");
            return false;
        }
        return true;
    }
}

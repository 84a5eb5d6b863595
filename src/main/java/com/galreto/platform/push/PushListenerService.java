/*
 * Turns incoming Firebase data messages into system notifications that reopen the app.
 * onMessageReceived drops messages whose origin field is not the expected value, derives a numeric
 * id from uid, and builds a launch PendingIntent that carries origin and uid back to the app.
 * createAndroidNotification registers a channel named after the package if it is missing, then
 * builds the notification with the app label as title and the message as text. The same id posts
 * it, so a repeated uid replaces the earlier notification.
 */
package com.galreto.platform.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushListenerService extends FirebaseMessagingService {
	private final static String TAG = "PushListenerService";

	private Notification createAndroidNotification(Context context, PendingIntent intent, NotificationManager manager, String message, String unityPackageName) {
		String channelId = registerNotificationChannel(context, manager);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

		notificationBuilder
			.setContentTitle(getAppNameLabel(context))
			.setContentText(message)

		// Default app icon can be overridden by a 'notification_icon' drawable resource
			.setSmallIcon(getDefaultIcon(context))
			.setContentIntent(intent)
			.setWhen(System.currentTimeMillis())

		// Will only alert once until user interacts
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setGroup(unityPackageName)

		// Normal length vibration
			.setVibrate(new long[] { 0, 250, 200, 350 });

		return notificationBuilder.build();
	}

	private String getAppNameLabel(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	/**
	 * Resolves the small icon at run time. A drawable named notification_icon comes first
	 * (getIdentifier returns 0 when none exists), then the application icon, and the platform
	 * default only if package info cannot be read.
	 */
	private int getDefaultIcon(Context context) {
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		int iconId = resources.getIdentifier("notification_icon", "drawable", packageName);
		if (iconId != 0) {
			return iconId;
		}

		PackageManager pkgMgr = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pkgMgr.getApplicationInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException exception) {
		}

		if (appInfo != null) {
			return appInfo.icon;
		}
		else {
			return android.R.drawable.sym_def_app_icon;
		}
	}

	private Intent getDefaultIntent(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * Android 12 (API 31, S) requires a PendingIntent to declare mutability, so FLAG_IMMUTABLE is
	 * added there and older versions get the flags unchanged.
	 */
	private int getPendingIntentFlags(int intentFlags) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
			intentFlags | PendingIntent.FLAG_IMMUTABLE :
			intentFlags;
	}

	private String registerNotificationChannel(Context context, NotificationManager manager) {
		String packageName = context.getPackageName();

		// Channels exist from Android 8.0 (O); reuse the channel if it has already been registered
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager.getNotificationChannel(packageName) != null) {
			return packageName;
		}

		// The channel id is the package name, which is also the notification group. On Android 8+
		// the channel importance, not the builder priority, sets how the notification alerts.
		NotificationChannel channel = new NotificationChannel(packageName, getAppNameLabel(context), NotificationManager.IMPORTANCE_HIGH);
		channel.enableVibration(true);
		manager.createNotificationChannel(channel);
		return packageName;
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();

		// Do nothing if we are unable to parse a message origin, or if the message is not from Uken.
		String origin = data.get("origin");
		if (origin == null || !origin.equals("uken")) {
			Log.d(TAG, "Skipping message handling due to origin.");
			return;
		}

		String messageString = data.get("message");
		String uidString = data.get("uid");

		int uid;
		try {
			// A missing or non-numeric uid makes parseInt throw, including for null. The id then
			// falls back to the current time truncated to int, while the raw uidString still goes
			// into the extras.
			uid = Integer.parseInt(uidString);
		} catch (NumberFormatException e) {
			Log.d(TAG, "Failed to parse uid string to int. Using current time in milliseconds as uid.");
			uid = (int) System.currentTimeMillis();
		}

		Context baseContext = getBaseContext();

		Intent intent = getDefaultIntent(baseContext);
		intent.putExtra("origin", "uken");
		intent.putExtra("uid", uidString);

		// uid is the request code, so distinct uids get distinct PendingIntents, and
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same uid.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			baseContext,
			uid,
			intent,
			getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager manager = (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);

		manager.notify(
			uid,
			createAndroidNotification(
				baseContext,
				pendingIntent,
				manager,
				messageString,
				baseContext.getPackageName()));
	}
}

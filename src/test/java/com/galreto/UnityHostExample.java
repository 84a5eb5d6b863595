/*
 * One JUnit method plays a whole session under Robolectric. It alternates the calls the game makes
 * on LocalNotificationManager, NativeShareActivity and AWSIoTCoreBridge with the events Android
 * would deliver, and prints the outcome of each stage. step and showUnity share the unitySeen
 * cursor, so each UnitySendMessage entry logged under UnityPlayer.TAG is printed once, under the
 * heading that was current when it arrived. The order of the stages matters: setContext comes
 * before any scheduling, alarms fire before the tap, and the share handlers are registered before
 * getMenuIntent. The last stage talks to AwsIotCoreStandIn over real sockets on other threads, so
 * it waits by polling and sleeping rather than by idling the looper.
 */
package com.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.galreto.localnotifications.LocalNotificationManager;
import com.galreto.localnotifications.ServicesActivity;
import com.galreto.platform.awsiotcoreunity.AWSIoTCoreBridge;
import com.galreto.platform.push.PushListenerService;
import com.galreto.stubs.AwsIotCoreStandIn;
import com.galreto.unitynativeplugin.NativeShareActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the game's Unity scripts, which create the plug-in's classes and call them as the
 * game does, and the system where Android would act (firing alarms, a tap, Firebase, the chooser).
 * Robolectric is Android; it prints what the game receives and what the notification shade shows.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnityHostExample {
    /**
     * Index of the first ShadowLog entry under UnityPlayer.TAG not yet printed; only showUnity
     * advances it, and it is never reset because the whole example is a single test method.
     */
    private int unitySeen;

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so it is a usable Context
        // for setContext; the controller is kept so the later tap can be delivered with newIntent.
        ActivityController<ServicesActivity> game = Robolectric.buildActivity(ServicesActivity.class).setup();
        Activity activity = game.get();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager shade = activity.getSystemService(NotificationManager.class);
        LocalNotificationManager notifications = LocalNotificationManager.instance();

        step("Game: setContext, then schedule notifications 1 and 2 in thread \"rewards\" and 3 alone");
        // LocalNotificationsTest shows that schedule, cancel, cancelAll and flushQueue do nothing
        // on a manager without a context, so this call must come first.
        notifications.setContext(activity);
        long now = System.currentTimeMillis();
        // Trigger times are one, two and three minutes ahead in wall-clock milliseconds; the third
        // argument ends up as translation_key in the tap payload, and the fourth is the
        // notification group.
        notifications.schedule(1, "Your daily reward is waiting", "daily_reward", "rewards", now + 60_000);
        notifications.schedule(2, "A friend sent you 50 coins", "friend_gift", "rewards", now + 120_000);
        // With a null thread, the tests expect this notification to be grouped under the package
        // name and to get no summary.
        notifications.schedule(3, "The weekend tournament starts", "tournament", null, now + 180_000);
        System.out.println("  alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());

        // cancel returns true when it removed the alarm, so the next count is expected to read 2
        // instead of 3.
        step("Game: cancel(3) returns " + notifications.cancel(3));
        System.out.println("  alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());

        step("Android: the alarms fire");
        // The loop iterates over a copy so it does not depend on whether firing changes the
        // shadow's list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        // The broadcasts sent by the fired alarms reach LocalNotificationReceiver only when the
        // main looper runs, so the shade must not be read before idle().
        shadowOf(Looper.getMainLooper()).idle();
        // Per the tests, two notifications in thread "rewards" also bring a summary under id 9876
        // whose inbox lines repeat both texts.
        showShade(shade);

        step("Android: the player taps notification 1 while the game runs");
        // Sending the content intent starts ServicesActivity. Because the game is already running,
        // the started intent is taken from the application shadow and handed to the live activity
        // with newIntent, which queues the payload rather than delivering it.
        shadowOf(shade).getNotification(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        game.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        showUnity();

        step("Game: flushQueue()");
        // flushQueue sends each queued payload to Unity as JSON with local_notification_type and
        // translation_key, then empties the queue; a second call would send nothing.
        notifications.flushQueue();
        showUnity();

        step("Firebase: a push message arrives");
        // PushListenerService reads origin, message and uid from the data map; a numeric uid
        // becomes the notification id (500 here), and any other origin shows nothing.
        Robolectric.setupService(PushListenerService.class).onMessageReceived(new RemoteMessage.Builder("game@fcm")
                .addData("origin", "uken").addData("message", "Your table is waiting!").addData("uid", "500").build());
        showShade(shade);

        step("Game: cancelAll(1, 2) clears the shade");
        // Per cancelAllRemovesAlarmsInRangeAndClearsShade, the arguments are a first id and a
        // count (1, 2 covers ids 1 and 2), and the whole shade is cleared, so the push
        // notification 500 and the summary go as well.
        notifications.cancelAll(1, 2);
        showShade(shade);

        step("Game: NativeShareActivity.setContent, then starts the activity");
        // setContent is static and is called before the activity exists, because the activity puts
        // this text into the chooser it opens when it is set up.
        NativeShareActivity.setContent("Solitaire", "Come play solitaire with me!");
        activity.startActivity(new Intent(activity, NativeShareActivity.class));
        // Under Robolectric, startActivity only records the intent; building an activity from the
        // recorded intent is what runs NativeShareActivity and makes it call
        // startActivityForResult with the chooser.
        NativeShareActivity share = Robolectric.buildActivity(NativeShareActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; that wrapped intent carries
        // the type and the shared text.
        Intent text = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  chooser (request " + chooser.requestCode + "): " + text.getType() + " \""
                + text.getStringExtra(Intent.EXTRA_TEXT) + "\"");
        step("Android: the player picks an app in the chooser");
        // receiveResult routes to onActivityResult. With RESULT_OK, Unity receives
        // ShareCallbackAndroid(success) and the activity finishes.
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        showUnity();

        step("Game: getMenuIntent() with Facebook, Twitter and a notes app installed");
        // The handlers are registered for a text/plain ACTION_SEND. getMenuIntent keeps only the
        // listed apps and puts Facebook first, so the notes app is dropped and the output lists
        // com.facebook.katana and then com.twitter.android.
        for (String app : new String[] {"org.example.notes", "com.twitter.android", "com.facebook.katana"}) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = app;
            handler.activityInfo.name = app + ".Share";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), handler);
        }
        Intent menu = share.getMenuIntent();
        System.out.println("  \"" + menu.getStringExtra(Intent.EXTRA_TITLE) + "\" "
                + ((Intent) menu.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        for (Parcelable target : menu.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            System.out.println("  target: " + ((LabeledIntent) target).getSourcePackage());
        }

        try (AwsIotCoreStandIn aws = new AwsIotCoreStandIn()) {
            AWSIoTCoreBridge bridge = new AWSIoTCoreBridge();
            step("Game: AWSIoTCoreBridge.connect to " + AwsIotCoreStandIn.ENDPOINT);
            bridge.connect(activity, AwsIotCoreStandIn.IDENTITY_POOL_ID, AwsIotCoreStandIn.ENDPOINT, "player-1");
            // Per AWSIoTCoreBridgeTest, Unity is told StatusChanged(Connecting) before
            // StatusChanged(Connected); the wait stops at the second.
            awaitUnity("StatusChanged(Connected)");
            step("Game: subscribe(\"tables/7\"); the game's server publishes two messages");
            bridge.subscribe("tables/7");
            // Publications are QoS 0 and not retained, so a message sent before the broker has
            // registered the subscription would be lost; hence the wait before publishing.
            aws.awaitSubscribed("tables/7", true);
            aws.publish("tables/7", "Player 2 joined");
            aws.publish("tables/7", "Player 2 moved K♠ to the foundation");
            // "moved" occurs only in the second message, so once it is seen both MessageReceived
            // calls have been logged.
            awaitUnity("moved");
            step("Game: unsubscribe(\"tables/7\"); the server publishes again");
            bridge.unsubscribe("tables/7");
            aws.awaitSubscribed("tables/7", false);
            aws.publish("tables/7", "Player 2 left");
            // No Unity message is expected after an unsubscribe, so there is nothing to poll for;
            // a fixed one-second sleep gives a stray delivery time to show up.
            Thread.sleep(1000);
            showUnity();
            step("Game: disconnect()");
            bridge.disconnect();
            // disconnect completes on the SDK's threads, so the example sleeps before it checks
            // that player-1 has left the broker's client list.
            Thread.sleep(1000);
            showUnity();
            System.out.println("  clients connected to the broker: " + aws.connectedClients());
        }
    }

    private void step(String what) {
        // Pending Unity messages are printed first, so they appear under the previous step's
        // heading and not under this one.
        showUnity();
        System.out.println(what);
    }

    /** Prints what the game's Unity scripts received since the last call. */
    private void showUnity() {
        List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; unitySeen < received.size(); unitySeen++) {
            System.out.println("  Unity received: " + received.get(unitySeen).msg);
        }
    }

    private void awaitUnity(String text) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart (ten seconds), matching a substring rather than a
        // whole message, and returns silently on timeout; showUnity then prints whatever arrived.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().noneMatch(item -> item.msg.contains(text)); i++) {
            Thread.sleep(100);
        }
        showUnity();
    }

    private static void showShade(NotificationManager shade) {
        StatusBarNotification[] shown = shade.getActiveNotifications();
        System.out.println("  shade shows " + shown.length + " notification(s)");
        for (StatusBarNotification item : shown) {
            Notification n = item.getNotification();
            System.out.println("  #" + item.getId() + " [" + n.getGroup() + "] " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            // Only inbox-style notifications such as the 9876 summary carry EXTRA_TEXT_LINES; for
            // the others it is null, which the loop condition handles.
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            for (int i = 0; lines != null && i < lines.length; i++) {
                System.out.println("      " + lines[i]);
            }
        }
    }
}

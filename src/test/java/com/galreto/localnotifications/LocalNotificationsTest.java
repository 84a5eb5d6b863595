/*
 * Tests LocalNotificationManager together with its receiver and the tap queue. Each test starts a
 * fresh ServicesActivity and points the singleton manager at it. It then schedules through the
 * manager, fires the alarms through ShadowAlarmManager, and inspects the shade and the
 * UnitySendMessage entries logged under UnityPlayer.TAG. The manager and LocalNotificationQueue
 * are singletons that outlive a test, so startGame empties the queue and forgetContext drops the
 * context. A tap is simulated by sending a notification's content intent: the resulting intent
 * either builds a new activity (a cold start) or goes to newIntent (a running game).
 */
package com.galreto.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * Group expected for a notification without a thread, and the package whose launch intent the
     * plain-launch test resolves.
     */
    private static final String PACKAGE = "com.galreto.solitaire.story";
    /**
     * Computed once when the class loads and shared by every test, so the assertion on
     * getTriggerAtMs compares against exactly the value passed to schedule.
     */
    private static final long IN_A_MINUTE = System.currentTimeMillis() + 60_000;

    private ActivityController<ServicesActivity> game;
    private AlarmManager alarms;
    private NotificationManager shade;
    private final LocalNotificationManager manager = LocalNotificationManager.instance();

    @Before
    public void startGame() {
        // Taps in earlier tests leave payloads in the singleton queue; without this, the size and
        // emptiness assertions would count them.
        LocalNotificationQueue.instance().queue.clear();
        game = Robolectric.buildActivity(ServicesActivity.class).setup();
        alarms = game.get().getSystemService(AlarmManager.class);
        shade = game.get().getSystemService(NotificationManager.class);
        manager.setContext(game.get());
    }

    @After
    public void forgetContext() {
        // The next test then starts from a manager with no context, until its own startGame sets a
        // new one.
        manager.setContext(null);
    }

    /** Fires every scheduled alarm as Android would. */
    private void fireAlarms() {
        // Copies the list so the loop does not depend on whether firing changes the shadow's list.
        for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        // Broadcasts from fired alarms are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game's scripts received through UnitySendMessage. */
    static List<String> unityReceived() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The intent that a tap on notification id sends. */
    private Intent tap(int id) throws Exception {
        shadowOf(shade).getNotification(id).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The caller decides how to deliver this intent: build a new activity from it for a cold
        // start, or pass it to newIntent for a running game.
        return shadowOf(game.get().getApplication()).getNextStartedActivity();
    }

    @Test
    public void scheduledAlarmShowsNotificationWhenItFires() {
        manager.schedule(7, "Your daily reward is ready", "daily_reward", "rewards", IN_A_MINUTE);

        ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        // RTC_WAKEUP means the trigger time is in wall-clock milliseconds, matching IN_A_MINUTE,
        // which is built from System.currentTimeMillis.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(IN_A_MINUTE, alarm.getTriggerAtMs());
        assertNull(shadowOf(shade).getNotification(7));

        fireAlarms();
        Notification shown = shadowOf(shade).getNotification(7);
        assertEquals("Solitaire Story", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily reward is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("rewards", shown.getGroup());
        assertEquals(com.galreto.notification.icons.R.drawable.notification_icon, shown.getSmallIcon().getResId());
        assertEquals(1, shadowOf(shade).size());
    }

    @Test
    public void belowAndroid8NotificationShowsWithoutChannel() {
        // SDK_INT 25 sends the code under test down its pre-Android-8 path; notification channels
        // exist only from API 26, so none may be created.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        manager.schedule(7, "Your daily reward is ready", "daily_reward", "rewards", IN_A_MINUTE);
        fireAlarms();

        assertEquals("Your daily reward is ready", shadowOf(shade).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(shade).getNotificationChannels().isEmpty());
    }

    @Test
    public void loneNotificationWithoutThreadGroupsUnderPackageWithNoSummary() {
        manager.schedule(3, "Alone", null, null, IN_A_MINUTE);
        fireAlarms();

        assertEquals(PACKAGE, shadowOf(shade).getNotification(3).getGroup());
        // The summary is posted under id 9876, and a lone notification must not get one.
        assertNull(shadowOf(shade).getNotification(9876));
    }

    @Test
    public void twoNotificationsInOneThreadGetASummary() {
        manager.schedule(1, "A friend sent you coins", "coins", "friends", IN_A_MINUTE);
        manager.schedule(2, "A friend beat your score", "score", "friends", IN_A_MINUTE);
        fireAlarms();

        Notification summary = shadowOf(shade).getNotification(9876);
        assertEquals("2 new activities", summary.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("friends", summary.getGroup());
        assertEquals("Solitaire Story", summary.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        // The order of the summary's lines is not fixed, so the check compares them as a set.
        assertTrue(List.of(lines[0].toString(), lines[1].toString())
                .containsAll(List.of("A friend sent you coins", "A friend beat your score")));
    }

    @Test
    public void cancelRemovesAlarmAndShownNotification() {
        manager.schedule(4, "Shown", null, null, IN_A_MINUTE);
        fireAlarms();
        // Scheduling again after the first notification is shown leaves both a pending alarm and a
        // shown notification for id 4, so a single cancel has to remove both.
        manager.schedule(4, "Scheduled again", null, null, IN_A_MINUTE);

        assertTrue(manager.cancel(4));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(shade).getNotification(4));
    }

    @Test
    public void cancelAllRemovesAlarmsInRangeAndClearsShade() {
        manager.schedule(5, "Shown", null, null, IN_A_MINUTE);
        fireAlarms();
        for (int id = 10; id <= 12; id++) {
            manager.schedule(id, "Later " + id, null, null, IN_A_MINUTE);
        }

        // The arguments are a first id and a count: (10, 2) removes the alarms for 10 and 11,
        // keeps 12, and also clears the notification 5 already shown.
        manager.cancelAll(10, 2);

        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        fireAlarms();
        assertEquals("Later 12", shadowOf(shade).getNotification(12).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(shade).size());
    }

    @Test
    public void withoutContextNothingIsDone() {
        // Before trying the unset manager, the test leaves one shown notification and one queued
        // payload, so it can check that neither is touched.
        manager.schedule(6, "Shown", "key", null, IN_A_MINUTE);
        fireAlarms();
        LocalNotificationQueue.instance().put("{\"local_notification_type\":6}");
        // This instance never receives setContext, so each call below must be a no-op: no alarm,
        // cancel returns false, and the shade and the queue keep one item each.
        LocalNotificationManager unset = new LocalNotificationManager();

        unset.schedule(8, "Never", null, null, IN_A_MINUTE);
        assertFalse(unset.cancel(6));
        unset.cancelAll(0, 10);
        unset.flushQueue();

        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(1, shadowOf(shade).size());
        assertEquals(1, LocalNotificationQueue.instance().queue.size());
    }

    @Test
    public void tapOnColdStartQueuesPayloadAndFlushSendsIt() throws Exception {
        manager.schedule(9, "Come back!", "come_back", null, IN_A_MINUTE);
        fireAlarms();
        Intent launch = tap(9);
        assertEquals(ServicesActivity.class.getName(), launch.getComponent().getClassName());

        // Cold start: a new activity built from the tap intent sends CHECK(true) at once, while
        // the payload waits in the queue until flushQueue.
        Robolectric.buildActivity(ServicesActivity.class, launch).setup();
        assertEquals(List.of(LocalNotificationManager.TARGET_MONOBEHAVIOUR_CHECK + "."
                + LocalNotificationManager.TARGET_MONOMETHOD_CHECK + "(true)"), unityReceived());

        manager.flushQueue();
        assertEquals(LocalNotificationManager.TARGET_MONOBEHAVIOUR_RECEIVE + "." + LocalNotificationManager.TARGET_MONOMETHOD_RECEIVE
                + "({\"local_notification_type\":9,\"translation_key\":\"come_back\"})", unityReceived().get(1));
        assertTrue(LocalNotificationQueue.instance().queue.isEmpty());
    }

    @Test
    public void tapsWhileRunningQueueInOrderAndFlushEmptiesQueue() throws Exception {
        manager.schedule(1, "First", "first", "t", IN_A_MINUTE);
        manager.schedule(2, "Second", null, "t", IN_A_MINUTE);
        fireAlarms();
        // Each tap made while running queues its payload in tap order; the two Unity messages
        // logged by the taps come before the flushed payloads.
        game.newIntent(tap(1));
        game.newIntent(tap(2));
        assertEquals(2, LocalNotificationQueue.instance().queue.size());

        manager.flushQueue();
        // The second flush adds nothing, which shows that the first one emptied the queue: four
        // messages in total, two from the taps and two payloads.
        manager.flushQueue();
        List<String> received = unityReceived();
        assertEquals(4, received.size());
        assertTrue(received.get(2).endsWith("({\"local_notification_type\":1,\"translation_key\":\"first\"})"));
        // With a null translation key, the payload has no translation_key field at all.
        assertTrue(received.get(3).endsWith("({\"local_notification_type\":2})"));
    }

    @Test
    public void launchWithoutNotificationTypeOrPayloadQueuesNothing() {
        // The plain launch intent has no notification_type, and the next intent has type "local"
        // but an empty payload; neither may queue anything or reach Unity.
        Intent plain = game.get().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        game.newIntent(plain);
        Intent empty = new Intent(plain).putExtra("notification_type", "local").putExtra("local_notification_payload", "");
        Robolectric.buildActivity(ServicesActivity.class, empty).setup();

        assertTrue(LocalNotificationQueue.instance().queue.isEmpty());
        assertTrue(unityReceived().isEmpty());
    }

    @Test
    public void receiverIgnoresOtherTypesAndMissingIds() {
        // The receiver acts only on type "local" with an id present; each of these two intents
        // fails one of those checks.
        Intent other = new Intent(game.get(), LocalNotificationReceiver.class)
                .putExtra("notification_type", "remote").putExtra("local_notification_id", 1);
        Intent noId = new Intent(game.get(), LocalNotificationReceiver.class)
                .putExtra("notification_type", "local");
        game.get().sendBroadcast(other);
        game.get().sendBroadcast(noId);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(shade).size());
    }
}

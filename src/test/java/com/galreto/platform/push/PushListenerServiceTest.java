/*
 * Feeds Firebase RemoteMessages straight into onMessageReceived of a service created by
 * Robolectric, then inspects the notification shade. The tests expect a message from the expected
 * origin to become a notification whose id is the numeric uid, and whose tap opens
 * ServicesActivity with origin and uid extras. Messages from any other origin produce nothing, and
 * a non-numeric uid still shows a notification.
 */
package com.galreto.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own service and its own
     * shade shadow.
     */
    private final PushListenerService service = Robolectric.setupService(PushListenerService.class);
    private final ShadowNotificationManager shade = shadowOf(service.getSystemService(NotificationManager.class));

    private void deliver(String origin, String message, String uid) {
        service.onMessageReceived(new RemoteMessage.Builder("game@fcm")
                .addData("origin", origin).addData("message", message).addData("uid", uid).build());
    }

    @Test
    public void ukenMessageShowsNotificationThatOpensTheApp() {
        deliver("uken", "Your tournament has started", "42");

        Notification shown = shade.getNotification(42);
        assertEquals("Solitaire Story", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your tournament has started", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.galreto.solitaire.story", shown.getGroup());
        // getSavedIntent returns the intent inside the PendingIntent, that is, what a tap would
        // start.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.galreto.localnotifications.ServicesActivity", open.getComponent().getClassName());
        assertEquals("uken", open.getStringExtra("origin"));
        assertEquals("42", open.getStringExtra("uid"));
    }

    @Test
    public void otherOriginIsSkippedAndNonNumericUidStillShows() {
        deliver("someone-else", "Not ours", "1");
        assertEquals(0, shade.size());

        // A non-numeric uid cannot serve as the id, yet the message is still shown, so the test
        // finds it through getAllNotifications.
        deliver("uken", "Daily bonus", "not-a-number");
        assertEquals(1, shade.size());
        Notification shown = shade.getAllNotifications().get(0);
        assertEquals("Daily bonus", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("not-a-number", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("uid"));
        // The skipped message's uid 1 never reaches the shade.
        assertNull(shade.getNotification(1));
    }

    @Test
    public void belowAndroid8MessageShowsWithoutChannel() {
        // SDK_INT 25 takes the path that posts without a channel; channels exist only from API 26.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        deliver("uken", "Your tournament has started", "42");

        assertEquals("Your tournament has started", shade.getNotification(42).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shade.getNotificationChannels().isEmpty());
    }
}

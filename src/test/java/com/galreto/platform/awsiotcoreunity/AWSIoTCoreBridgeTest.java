package com.galreto.platform.awsiotcoreunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.galreto.stubs.AwsIotCoreStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AWSIoTCoreBridgeTest {
    /**
     * Prefixes of the two kinds of Unity message, in the object.method( form; the status or the
     * JSON payload follows, then a closing parenthesis.
     */
    private static final String STATUS = "Com.Uken.AWSIoTCore.AWSIoTCore.StatusChanged(";
    private static final String MESSAGE = "Com.Uken.AWSIoTCore.AWSIoTCore.MessageReceived(";
    private static AwsIotCoreStandIn aws;

    private final AWSIoTCoreBridge bridge = new AWSIoTCoreBridge();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startAws() throws Exception {
        aws = new AwsIotCoreStandIn();
    }

    @AfterClass
    public static void stopAws() throws Exception {
        aws.close();
    }

    @After
    public void disconnect() {
        bridge.disconnect();
    }

    private static List<String> unityReceived() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to ten seconds for the game to receive the message. */
    private static void awaitUnity(String message) throws InterruptedException {
        for (int i = 0; i < 100 && !unityReceived().contains(message); i++) {
            Thread.sleep(100);
        }
        // The assertion repeats the check after the polling loop, which stops silently at ten
        // seconds, and shows the whole log on failure.
        assertTrue(message + " not in " + unityReceived(), unityReceived().contains(message));
    }

    private void connect(String clientId) throws InterruptedException {
        bridge.connect(context, AwsIotCoreStandIn.IDENTITY_POOL_ID, AwsIotCoreStandIn.ENDPOINT, clientId);
        awaitUnity(STATUS + "Connected)");
    }

    private void subscribe(String topic) throws InterruptedException {
        bridge.subscribe(topic);
        aws.awaitSubscribed(topic, true);
    }

    @Test
    public void connectReportsEachStatusChange() throws Exception {
        connect("player-1");
        List<String> received = unityReceived();
        int connecting = received.indexOf(STATUS + "Connecting)");
        // Connecting must be reported, and it must come before Connected.
        assertTrue(received.toString(), connecting >= 0 && connecting < received.indexOf(STATUS + "Connected)"));
        assertTrue(aws.connectedClients().contains("player-1"));
    }

    @Test
    public void subscribedTopicMessagesReachUnity() throws Exception {
        connect("player-2");
        subscribe("tables/7");
        aws.publish("tables/7", "{\"move\":\"K♠ to foundation\"}");
        // The payload is JSON: the topic has its slash escaped as \/, and the published text is
        // embedded as a JSON string with its quotes escaped.
        awaitUnity(MESSAGE + "{\"topic\":\"tables\\/7\",\"message\":\"{\\\"move\\\":\\\"K♠ to foundation\\\"}\"})");
    }

    @Test
    public void unsubscribedTopicMessagesStop() throws Exception {
        connect("player-3");
        subscribe("tables/8");
        subscribe("lobby");
        bridge.unsubscribe("tables/8");
        aws.awaitSubscribed("tables/8", false);

        aws.publish("tables/8", "after unsubscribe");
        aws.publish("lobby", "still subscribed");
        // Both messages go through the same publishing client, tables/8 first, so by the time the
        // lobby message has arrived a delivery on tables/8 would already have shown up.
        awaitUnity(MESSAGE + "{\"topic\":\"lobby\",\"message\":\"still subscribed\"})");
        assertFalse(unityReceived().toString().contains("after unsubscribe"));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        connect("player-4");
        bridge.disconnect();
        // disconnect finishes asynchronously, so the test polls up to ten seconds before it checks
        // the broker.
        for (int i = 0; i < 100 && aws.connectedClients().contains("player-4"); i++) {
            Thread.sleep(100);
        }
        assertFalse(aws.connectedClients().contains("player-4"));
    }

    @Test
    public void malformedEndpointThrows() {
        assertThrows(IllegalArgumentException.class,
                () -> bridge.connect(context, AwsIotCoreStandIn.IDENTITY_POOL_ID, "abc-ats.iot.us-east-1.amazonaws", "player-5"));
    }

    @Test
    public void beforeConnectCallsOnlyLog() {
        bridge.subscribe("tables/9");
        bridge.unsubscribe("tables/9");
        bridge.disconnect();

        assertTrue(unityReceived().isEmpty());
        // Before connect, subscribe, unsubscribe and disconnect each log one error under this tag
        // and send nothing to Unity.
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("AWSIoTCoreBridge");
        assertEquals(3, logged.size());
        assertTrue(logged.stream().allMatch(item -> item.type == Log.ERROR));
    }
}

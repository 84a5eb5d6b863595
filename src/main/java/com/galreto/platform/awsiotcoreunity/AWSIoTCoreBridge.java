/*
 * Bridges a Unity game to an MQTT broker on AWS IoT Core, authenticating through a Cognito
 * identity pool. connect builds the credentials provider and the shared mqttManager; disconnect,
 * subscribe and unsubscribe act only after connect has set that field, and otherwise log and
 * return. Status changes, failures and messages all go back to one Unity game object through
 * UnitySendMessage: status strings and error labels share the StatusChanged method, while messages
 * go to MessageReceived as JSON.
 */
package com.galreto.platform.awsiotcoreunity;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSIoTCoreBridge {
    private static final String UNITY_GAME_OBJECT_NAME = "Com.Uken.AWSIoTCore.AWSIoTCore";
    private static final String UNITY_STATUS_CHANGED_METHOD_NAME = "StatusChanged";
    private static final String UNITY_MESSAGE_RECEIVED_METHOD_NAME = "MessageReceived";

    private static final String TAG = "AWSIoTCoreBridge";
    private static final int EXPECTED_ENDPOINT_COMPONENTS = 5;
    private static final int EXPECTED_REGION_INDEX = 2;

    private CognitoCachingCredentialsProvider credentialsProvider;
    private AWSIotMqttManager mqttManager;

    /**
     * Splits the host name on literal dots (split takes a regex, hence the escape). For
     * abc-ats.iot.us-east-1.amazonaws.com that gives five parts, and index 2 yields us-east-1.
     * Fewer than five parts throw before any connection state is built.
     */
    private Regions extractRegionFromEndpoint(String awsEndpoint) {
        String[] endpointComponents = awsEndpoint.split("\\.");

        if (endpointComponents.length < EXPECTED_ENDPOINT_COMPONENTS) {
            throw new IllegalArgumentException("Failed to extract AWS region from IoT Endpoint.");
        }

        return Regions.fromName(endpointComponents[EXPECTED_REGION_INDEX]);
    }

    public void connect(Context context, String awsCognitoIdentityPoolId, String awsEndpoint, String awsClientId) {
        // The region is parsed outside the try block, so a malformed endpoint throws to the caller
        // instead of sending ConnectionError.
        Regions regions = extractRegionFromEndpoint(awsEndpoint);
        credentialsProvider = new CognitoCachingCredentialsProvider(context, awsCognitoIdentityPoolId, regions);

        mqttManager = new AWSIotMqttManager(awsClientId, awsEndpoint);

        try {
            mqttManager.connect(credentialsProvider, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                    // Each status arrives as the enum constant's toString text, so Unity must
                    // match those names as well as the error labels below.
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_STATUS_CHANGED_METHOD_NAME, status.toString());
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Received exception while attempting to connect: ", e);
            e.printStackTrace();
            // Failures thrown by the connect call arrive as the fixed label ConnectionError on the
            // same Unity method that carries status changes.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_STATUS_CHANGED_METHOD_NAME, "ConnectionError");
        }
    }

    public void disconnect() {
        if (mqttManager == null) {
            Log.e(TAG, "Failed to disconnect since AWSIotMqttManager is null.");
            return;
        }

        mqttManager.disconnect();
    }

    public void subscribe(String topic) {
        if (mqttManager == null) {
            Log.e(TAG, "Failed to subscribe since AWSIotMqttManager is null.");
            return;
        }

        try {
            // QoS 0 is MQTT at-most-once delivery, so messages missed while disconnected are not
            // redelivered.
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                    new AWSIotMqttNewMessageCallback() {
                        @Override
                        public void onMessageArrived(final String topic, final byte[] data) {
                            try {
                                // The payload is decoded as UTF-8 and wrapped with its topic in
                                // one JSON object, so a single Unity handler serves every
                                // subscribed topic.
                                String message = new String(data, "UTF-8");

                                JSONObject jsonMessage = new JSONObject();
                                jsonMessage.put("topic", topic);
                                jsonMessage.put("message", message);
                                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_MESSAGE_RECEIVED_METHOD_NAME, jsonMessage.toString());
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "Unsupported encoding exception received when converting message data to string.");
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON exception received when constructing message JSON object.");
                            }
                        }
                    });
        }
        catch (AmazonClientException e) {
            Log.e(TAG, "Received exception while attempting to subscribe: ", e);
            e.printStackTrace();
            // Subscribe failures reuse the status method with the SubscribeError label.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_STATUS_CHANGED_METHOD_NAME, "SubscribeError");
        }
    }

    public void unsubscribe(String topic) {
        if (mqttManager == null) {
            Log.e(TAG, "Failed to unsubscribe since AWSIotMqttManager is null.");
            return;
        }

        try {
            mqttManager.unsubscribeTopic(topic);
        }
        catch (AmazonClientException e) {
            Log.e(TAG, "Received exception while attempting to unsubscribe: ", e);
            e.printStackTrace();
            // Unsubscribe failures are reported the same way as subscribe failures, here as
            // UnsubscribeError.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, UNITY_STATUS_CHANGED_METHOD_NAME, "UnsubscribeError");
        }
    }
}

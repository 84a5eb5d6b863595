package com.galreto.localnotifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/** Unity Activity responsible for listening to intents and launching Unity.
    Place this Java file in your Assets/Plugins/Android folder and add it to your app's AndroidManifest.xml
    If you are handling the launching of Unity yourself, for instance by listening for app launches, add LocalNotificationQueue.instance().flush() to your extended UnityPlayerActivity's onCreate call.
*/
public class ServicesActivity extends UnityPlayerActivity
{
    private static final String TAG = "ServicesActivity";

    /** Overrides UnityPlayerActivity's onCreate method.
        Called to handle the launch of the Unity application.
        */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Covers a cold start from a notification tap, where the tap's extras arrive in the launch
        // intent.
        handleIntent(getIntent());
    }

    /** Overrides UnityPlayerActivity's onNewIntent method.
        Called when new intents are passed to the application.
        */
    @Override protected void onNewIntent(Intent intent)
    {
      super.onNewIntent(intent);
      // Covers taps while the activity already exists; the new intent is handled directly because
      // getIntent() is not updated here.
      handleIntent(intent);
    }

    /** Handles the incoming intent and routes it to the appropriate handling method.
       If the current intent is of a type we support (only local notifications currently) it is routed to the appropriate handler.
       For local notifications, the local notification is added to the notification queue and sent to Unity when ready.
        */
    private void handleIntent(Intent intent)
    {
      String type = intent.getStringExtra("notification_type");
      Log.d(TAG, "Attempting to handle intent.");
      // Ordinary launches carry no "notification_type" and are ignored.
      if(type == null) {
      	return;
  	  }

      if(type.equals("local")) {
        handleLocalNotificationIntent(intent);
  	  }
    }

    /**
     * Handles an incoming local notification intent by adding it to the active notification queue.
     * @param intent Intent to handle
    */
    private void handleLocalNotificationIntent(Intent intent) {
      Log.d(TAG, "Handling local notification intent.");
      String payload = intent.getStringExtra("local_notification_payload");
      // A null or empty payload is not queued, so Unity never hears about that tap.
      if(payload != null && !payload.isEmpty()) {
        Log.d(TAG, "Found a local notification payload in the intent. Adding it to the queue.");
        // Unity does not receive the payload here; it receives it only when the queue is flushed.
        LocalNotificationQueue.instance().put(payload);
      }
    }

}

package com.galreto.localnotifications;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Queue;

/** A utility queue class used for storing the queue of pending notifications. */
public class LocalNotificationQueue {
    private static final String TAG = "LocalNotificationQueue";

    private static LocalNotificationQueue instance = new LocalNotificationQueue();
    public Queue<String> queue = new ArrayDeque<String>();

    /**
     * Retrieves the instance of @ref LocalNotificationQueue singleton.
     * @return Returns the instance of @ref LocalNotificationQueue.
     */
    public static LocalNotificationQueue instance() {
        return instance;
    }

    /** Flushes all pending local notifications to Unity. */
    public synchronized void flush() {
        Log.d(TAG, "Flushing local notification queue with size: " + queue.size());
        // Payloads are sent in the order they were added, then all are removed, so each one
        // reaches Unity once.
        for (String notification : queue) {
            UnityPlayer.UnitySendMessage(LocalNotificationManager.TARGET_MONOBEHAVIOUR_RECEIVE, LocalNotificationManager.TARGET_MONOMETHOD_RECEIVE, notification);
        }
        queue.clear();
    }

    /**
     * Adds a local notification to the queue.
     * @param notification The notification to add to the queue.
     */
    public synchronized void put(String notification) {
        // Both methods share one lock, so a put cannot change the deque while flush is iterating
        // over it.
        queue.add(notification);
        // Only a "true" flag goes to Unity here; the payload itself stays queued until flush is
        // called.
        UnityPlayer.UnitySendMessage(LocalNotificationManager.TARGET_MONOBEHAVIOUR_CHECK, LocalNotificationManager.TARGET_MONOMETHOD_CHECK, "true");
    }
}

// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage logs what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    /**
     * Unity instead invokes method on that GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}

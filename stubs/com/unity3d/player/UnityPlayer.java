// Stand-in for the Unity engine's UnityPlayer (the host program), with only what the plug-in uses.
// It is not shipped: UnitySendMessage hands each message on to the game's part, a queue that the
// start (standin.Start) and the tests read.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {game object, method, message}. */
    public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
    }
}

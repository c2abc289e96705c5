/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the game brings at run time; it is
 * compiled with the library but left out of its jar. Only the members the library calls: the host
 * sets currentActivity, and UnitySendMessage prints what the game object would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity instead delivers message to methodName on the named game object.
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}

/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not served and not rebuilt), with only
 * the members that this project calls. UnitySendMessage delivers nothing: it logs, under the tag
 * "Unity", the object, method and payload, so that a run and a test can read what reached the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity, set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String payload) {
        Log.i("Unity", object + "." + method + " " + payload);
    }
}

/*
 * Stand-in for the Unity engine's UnityPlayerActivity, the game's screen (the engine is not served
 * and not rebuilt). It shows nothing; it sets UnityPlayer.currentActivity when it is created, and
 * isVisible is true while it is resumed.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    public static boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }
}

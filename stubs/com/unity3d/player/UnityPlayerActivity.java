/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine itself is not rebuilt here): it
 * creates the player view and shows it, pauses the player in onPause and onStop and resumes it in
 * onResume.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUnityPlayer.pause();
    }
}

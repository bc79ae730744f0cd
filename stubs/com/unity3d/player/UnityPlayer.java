/*
 * Stand-in for the Unity engine's player view (the engine itself is not rebuilt here): a plain
 * view that only records whether the player runs.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class UnityPlayer extends View {
    private boolean running;

    public UnityPlayer(Context context) {
        super(context);
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}

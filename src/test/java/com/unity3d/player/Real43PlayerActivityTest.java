/*
 * Launches Real43PlayerActivity the way the launcher does. It checks that the activity shows a
 * running UnityPlayer full screen without an action bar, and that the player keeps running after
 * pause and stop only while SessionKeepService.expect(true) holds.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorlanex.session.SessionKeepService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Real43PlayerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    /**
     * setup runs create, start and resume, so every test begins with the player running.
     */
    private final ActivityController<Real43PlayerActivity> activity =
            Robolectric.buildActivity(Real43PlayerActivity.class, launch).setup();
    /**
     * This is the protected player field of UnityPlayerActivity; the test sits in that class's
     * package so it can read it.
     */
    private final UnityPlayer player = activity.get().mUnityPlayer;

    @After
    public void reset() {
        // Clears the static expectation so it cannot carry into other tests.
        SessionKeepService.expect(false);
    }

    @Test
    public void launcherShowsTheRunningPlayerFullScreen() {
        assertEquals(Real43PlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0) == player);
        assertTrue(player.isRunning());
        assertTrue((activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.get().getActionBar());
    }

    @Test
    public void playerKeepsRunningInTheBackgroundOnlyWhileExpected() {
        SessionKeepService.expect(true);
        activity.pause();
        assertTrue(player.isRunning());
        activity.stop();
        assertTrue(player.isRunning());
        SessionKeepService.expect(false);
        // After returning to the foreground with expect(false), the player already stops at pause,
        // not only at stop.
        activity.restart().resume().pause();
        assertFalse(player.isRunning());
        activity.stop();
        assertFalse(player.isRunning());
    }
}

/*
 * The start (README): plays the host and the game's scripts; it asserts nothing, and the default
 * test run skips it.
 */
package com.dorlanex.real43;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;

import com.dorlanex.session.SessionKeepService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Real43Start {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Finds the launcher activity through the manifest's launch intent and drives it through
        // create, start and resume; the first child of its content view is taken to be the player.
        var app = RuntimeEnvironment.getApplication();
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        var activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        var player = (UnityPlayer) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(app.getApplicationInfo().loadLabel(app.getPackageManager()) + " started, player running: "
                + player.isRunning());
        // With expect(true) set, pause and stop should leave the player running; the printout
        // shows what happened.
        SessionKeepService.expect(true);
        activity.pause().stop();
        System.out.println("expect(true), in background, player running: " + player.isRunning());
        SessionKeepService.expect(false);
        // The activity returns to the foreground first, so the next pause and stop run with
        // expect(false).
        activity.restart().resume().pause().stop();
        System.out.println("expect(false), in background, player running: " + player.isRunning());

        SessionKeepService.expect(true);
        // Under Robolectric this only records the intent; getNextStartedService hands it to a
        // service controller, which runs onCreate and then onStartCommand with flags 0 and start
        // id 1.
        app.startForegroundService(new Intent(app, SessionKeepService.class));
        var service = Robolectric.buildService(SessionKeepService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        var note = shadowOf(service.get()).getLastForegroundNotification();
        // This is the most recent wake lock created in this run, which this script takes to be the
        // service's.
        var wake = ShadowPowerManager.getLatestWakeLock();
        var wifi = app.getSystemService(WifiManager.class);
        System.out.println("service started, channel " + note.getChannelId() + ", title "
                + note.extras.getString(Notification.EXTRA_TITLE) + ", wake lock held: " + wake.isHeld()
                + ", WiFi locks: " + shadowOf(wifi).getActiveLockCount() + ", keepPlayer: " + SessionKeepService.keepPlayer());
        // A second start with id 2; the times-held count shows whether it acquired the wake lock
        // again.
        service.startCommand(0, 2);
        System.out.println("started again, wake lock taken " + shadowOf(wake).getTimesHeld() + " time(s)");
        // Clears the static expectation before destroy, so the lock, notification and keepPlayer
        // state printed next reflect the teardown.
        SessionKeepService.expect(false);
        service.destroy();
        System.out.println("destroyed, wake lock held: " + wake.isHeld() + ", WiFi locks: "
                + shadowOf(wifi).getActiveLockCount() + ", notifications: "
                + shadowOf(app.getSystemService(NotificationManager.class)).size() + ", keepPlayer: "
                + SessionKeepService.keepPlayer());

        // This class has no static registration, so the keystore stub is added here, before save
        // looks it up.
        Security.addProvider(new AndroidKeyStoreProvider());
        Real43Credentials.save(app, System.getProperty("login", "guest"));
        byte[] saved = Files.readAllBytes(new File(app.getNoBackupFilesDir(), "last-login.bin").toPath());
        System.out.println("saved " + saved.length + " bytes, first byte " + saved[0] + "; load gives "
                + Real43Credentials.load(app));
    }
}

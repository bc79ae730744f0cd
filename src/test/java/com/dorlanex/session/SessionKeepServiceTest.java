/*
 * Drives SessionKeepService through Robolectric's service controller and checks what it holds
 * while started: a low-importance ongoing notification on the aion_session channel with the
 * data-sync foreground type, a wake lock, one WiFi lock and the keepPlayer flag. Destroying it
 * must release all of them, and a second start must not take a second lock.
 */
package com.dorlanex.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SessionKeepServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    /**
     * JUnit builds a new instance for each test, so each test gets its own controller.
     */
    private final ServiceController<SessionKeepService> service = Robolectric.buildService(SessionKeepService.class);

    @After
    public void reset() {
        // The expectation is static and would otherwise leak into later tests; destroy also runs
        // after a test that has already destroyed the service.
        SessionKeepService.expect(false);
        service.destroy();
    }

    @Test
    public void startedServiceHoldsTheSessionUntilDestroyed() {
        service.create().startCommand(0, 1);
        var note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("aion_session", note.getChannelId());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, notes.getNotificationChannel("aion_session").getImportance());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
        var wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld() && shadowOf(wifi).getActiveLockCount() == 1 && SessionKeepService.keepPlayer());

        service.destroy();
        assertFalse(wake.isHeld() || shadowOf(wifi).getActiveLockCount() > 0 || SessionKeepService.keepPlayer());
        assertEquals(0, shadowOf(notes).size());
    }

    @Test
    public void secondStartTakesNoSecondLockAndExpectCountsBeforeAnyStart() {
        // expect(true) alone turns keepPlayer on before the service has started.
        SessionKeepService.expect(true);
        assertTrue(SessionKeepService.keepPlayer());

        // Start ids 1 and 2 on one instance still give a single acquire and a single WiFi lock.
        service.create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }
}

/*
 * A foreground service that, while running, holds a CPU wake lock and a high-performance WiFi
 * lock. onStartCommand posts the notification, takes both locks and sets active, and onDestroy
 * undoes these steps in reverse order. The static flags expected and active are shared with the
 * Activity through keepPlayer.
 */
package com.dorlanex.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// 前台服务：切到后台时维持游戏连接。
// 同时持有 PowerManager.WakeLock(CPU) 与 WifiLock(WIFI)，代价是耗电。
public final class SessionKeepService extends Service {
	private static final String CHANNEL = "aion_session";
	private static final int NOTE = 43;

	/** 是否期望保持会话，由 expect() 设置。 */
	private static volatile boolean expected;

	/** 服务是否存活：onStartCommand 后置位，onDestroy 时清位。 */
	private static volatile boolean active;

	public static void expect(boolean live) {
		expected = live;
	}

	/** 为真时 Activity 在 onPause/onStop 后继续运行 Player。 */
	public static boolean keepPlayer() {
		// True as soon as expect(true) is called, even before the service has started, and also
		// while the service is running.
		return expected || active;
	}

	private PowerManager.WakeLock wake;
	private WifiManager.WifiLock wifi;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		var n = build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			// Android 10 起声明前台服务类型 dataSync。
			startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		else
			startForeground(NOTE, n);
		hold();
		active = true;
		// If the system kills the service, it won't recreate it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first so keepPlayer stops counting the service as running before the locks are
		// released.
		active = false;
		release();
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void hold() {
		// Each lock gets its own try, so a failure on one still lets the other be acquired and the
		// service keeps running.
		try {
			var pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (wake == null) {
				wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aion:session");
				// Not reference counted, so one release frees the lock however many times
				// onStartCommand acquired it.
				wake.setReferenceCounted(false);
			}
			if (!wake.isHeld())
				wake.acquire();
		} catch (Throwable ignored) {
		}
		try {
			var wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			if (wifi == null) {
				wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "aion:wifi");
				wifi.setReferenceCounted(false);
			}
			if (!wifi.isHeld())
				wifi.acquire();
		} catch (Throwable ignored) {
		}
	}

	private void release() {
		try {
			if (wake != null && wake.isHeld())
				wake.release();
		} catch (Throwable ignored) {
		}
		try {
			if (wifi != null && wifi.isHeld())
				wifi.release();
		} catch (Throwable ignored) {
		}
	}

	private Notification build() {
		var nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// IMPORTANCE_LOW keeps the ongoing notification silent.
		var ch = new NotificationChannel(CHANNEL, "游戏连接", NotificationManager.IMPORTANCE_LOW);
		ch.setShowBadge(false);
		nm.createNotificationChannel(ch);

		return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle("保持游戏连接").setContentText("切到后台时维持在线").setOngoing(true).build();
	}
}

package com.daldavel.module.c2dm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a push popup waits on the lock screen; whoever ends the popup releases
 * it.
 */
public class PushWakeLock {
	private static PowerManager.WakeLock cpuWakeLock = null;

	public static synchronized void acquireCpuWakeLock(Context context) {
		// Only one lock is ever held: a second acquire does nothing, so a single release ends it.
		if (cpuWakeLock != null)
			return;
		cpuWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DM:push");
		cpuWakeLock.acquire();
	}

	public static synchronized void releaseCpuLock() {
		if (cpuWakeLock != null) {
			cpuWakeLock.release();
			cpuWakeLock = null;
		}
	}
}

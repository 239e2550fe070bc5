/*
 * Holds at most one partial wake lock in a static field, keeping the CPU running while the screen
 * may be off.
 */
package com.dalvavik.imood.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a reminder is handled.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire( Context context ) {
		// Releasing first means a repeated acquire never leaves an earlier lock held without a
		// reference.
		release();
		PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
		wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "iMoodJournal:reminder" );
		wakeLock.acquire();
	}

	public static void release() {
		if( wakeLock != null && wakeLock.isHeld() ) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}

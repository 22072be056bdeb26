/*
 * Reads milliseconds since boot from SystemClock.uptimeMillis, a count that stops while the device
 * is in deep sleep.
 */
package berserker.android.corelib;

import android.os.SystemClock;

/**
 * Monotonic time source, unaffected by changes of the wall clock.
 */
public final class Clock {
	private Clock() {
	}

	public static long now() {
		return SystemClock.uptimeMillis();
	}
}

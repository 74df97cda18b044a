/*
 * Stand-in for the host's SystemClock.sleep off the main thread: Robolectric's only moves its
 * clock, so the app's background loops would spin. Like Android, this sleeps for real there and
 * lets no interrupt cut it short. robolectric.properties installs it.
 */
package com.brinotix.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class HostClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		long end = System.nanoTime() + millis * 1000000;
		boolean interrupted = false;
		for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1000000) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}

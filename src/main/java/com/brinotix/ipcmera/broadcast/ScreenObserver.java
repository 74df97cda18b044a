/*
 * Registers one receiver for the screen-on and screen-off broadcasts and forwards each one to the
 * listener passed to requestScreenStateUpdate. Calls must pair: stop unregisters what request
 * registered, and calling stop without a prior request makes Android throw
 * IllegalArgumentException.
 */
package com.brinotix.ipcmera.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen turns on or off.
 */
public class ScreenObserver {
	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver;
	private ScreenStateListener mScreenStateListener;

	public ScreenObserver(Context mContext) {
		this.mContext = mContext;
		mScreenReceiver = new ScreenBroadcastReceiver();
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		// The listener is stored before registering, so the receiver cannot fire before it has a
		// listener.
		mScreenStateListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	public void stopScreenStateUpdate() {
		mContext.unregisterReceiver(mScreenReceiver);
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored, although the filter admits only these two.
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mScreenStateListener.onScreenOff();
			}
		}
	}
}

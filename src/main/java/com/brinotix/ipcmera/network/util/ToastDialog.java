package com.brinotix.ipcmera.network.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast of one string that shows for a given time.
 */
public class ToastDialog {
	private Toast mToast;

	public ToastDialog(Context context, int stringRes) {
		mToast = Toast.makeText(context, stringRes, Toast.LENGTH_SHORT);
	}

	public void show(int ms) {
		mToast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				mToast.cancel();
			}
		}, ms);
	}
}

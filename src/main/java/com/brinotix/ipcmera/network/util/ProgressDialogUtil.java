/*
 * Holds at most one shared progress dialog in static fields. Each show call dismisses the previous
 * dialog before it opens an indeterminate dialog that the user cannot cancel.
 */
package com.brinotix.ipcmera.network.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil {
	private static Context mContext;
	private static Dialog mProgressDialog;

	public static final void show(Context context) {
		show(context, null, null);
	}

	public static final void show(Context context, String title, String message) {
		dismiss();
		// A null title or message becomes an empty string.
		if (title == null) {
			title = "";
		}
		if (message == null) {
			message = "";
		}
		mContext = context;
		mProgressDialog = ProgressDialog.show(mContext, title, message, true,
				false);
	}

	public static final void dismiss() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}

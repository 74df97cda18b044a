/*
 * A fragment base that reaches into its host activity, cast to MainActivity. It exposes the
 * application context, the activity's NetService, the selected item of the left sliding menu and
 * content switching. Every helper calls getActivity, so each one needs the fragment to be
 * attached.
 */
package com.brinotix.ipcamera.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.brinotix.ipcamera.MainActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.jni.NetService;

public class Base extends Fragment {
	private final String TAG = getClass().getSimpleName();

	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public MainActivity getMyActivity() {
		return (MainActivity) getActivity();
	}
	
	public NetService getNetService() {
		return getMyActivity().getNetService();
	}
	
	public void setFragmentSelected(int index) {
		LeftSlidingMenu menu = (LeftSlidingMenu) getMyActivity()
				.getSupportFragmentManager().findFragmentById(
						R.id.main_left_fragment);
		// If the left menu fragment isn't found, the selection is skipped.
		if (menu != null) {
			menu.setFragmentSelected(index);
		}
	}

	public void switchContent(int index) {
		getMyActivity().switchContent(index);
	}

	public SharedPreferences getPreferences(int mode) {
		return getActivity().getPreferences(Context.MODE_PRIVATE);
	}
}

/*
 * Maps menu selections to content in two ways: by a menu and index pair for the left menu, or by
 * the id of a clicked view. It can also map a view id to an activity intent. Inputs without a case
 * give null or 0.
 */
package com.brinotix.ipcamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brinotix.ipcamera.HeadPortraitActivity;
import com.brinotix.ipcamera.MainActivity;
import com.brinotix.ipcamera.R;

public class Factory {
	public static final int MENU_LEFT = 0;
	public static final int MENU_RIGHT = 1;

	/**
	 * Only MENU_LEFT with an index from 1 to 4 gives a fragment; for example, (MENU_LEFT, 3) gives
	 * Settings. MENU_RIGHT or any other index gives null.
	 */
	public static Fragment getInstanceByIndex(int menu_id, int index) {
		Fragment fragment = null;
		switch (menu_id) {
		case MENU_LEFT:
			switch (index) {
			case 1:
				fragment = new Devices();
				break;
			case 2:
				fragment = new Media();
				break;
			case 3:
				fragment = new Settings();
				break;
			case 4:
				fragment = new Demos();
				break;
			}
			break;
		}
		return fragment;
	}

	/**
	 * Uses the same indices as getInstanceByIndex and returns the layout ids that getFragment
	 * accepts. For example, index 1 gives devices_layout, which getFragment turns into a Devices
	 * fragment. Unmatched input gives 0.
	 */
	public static int getResourceIDByIndex(int menu_id, int index) {
		int id = 0;
		switch (menu_id) {
		case MENU_LEFT:
			switch (index) {
			case 1:
				id = R.id.devices_layout;
				break;
			case 2:
				id = R.id.media_layout;
				break;
			case 3:
				id = R.id.settings_layout;
				break;
			case 4:
				id = R.id.demos_layout;
				break;
			}
			break;
		}
		return id;
	}

	/**
	 * For every known id, context must be a MainActivity, because its navigation layout is hidden
	 * as a side effect. An unknown id returns null and leaves the navigation layout as it is.
	 * devices_add_layout can be reached here but not through an index.
	 */
	public static Fragment getFragment(Context context, int id) {
		Fragment newContent = null;
		switch (id) {
		case R.id.devices_layout:
			newContent = new Devices();
			((MainActivity) context).mainNaviLayout.setVisibility(View.GONE);
			break;
		case R.id.media_layout:
			newContent = new Media();
			((MainActivity) context).mainNaviLayout.setVisibility(View.GONE);
			break;
		case R.id.devices_add_layout:
			newContent = new DevicesAdd();
			((MainActivity) context).mainNaviLayout.setVisibility(View.GONE);
			break;
		case R.id.settings_layout:
			newContent = new Settings();
			((MainActivity) context).mainNaviLayout.setVisibility(View.GONE);
			break;
		case R.id.demos_layout:
			newContent = new Demos();
			((MainActivity) context).mainNaviLayout.setVisibility(View.GONE);
			break;

		}
		return newContent;
	}
	
	/**
	 * Only the head-portrait view id gives an intent; any other id gives null.
	 */
	public static Intent getIntent(Context context, int id) {
		Intent newIntent = null;
		switch (id) {
		case R.id.menu_head_portrait:
			newIntent = new Intent(context, HeadPortraitActivity.class);
			break;

		}
		return newIntent;
	}
}

/*
 * Left sliding menu with five entries. A click highlights the chosen entry and passes the same
 * view id to switchContent to change the main content. The id given to the constructor highlights
 * the first entry once the view is built. An instance built with the no-argument constructor keeps
 * 0, which matches no entry.
 */
package com.brinotix.ipcamera.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinotix.ipcamera.R;

@SuppressLint("ValidFragment")
public class LeftSlidingMenu extends Base implements View.OnClickListener {
	private View devicesLayout;
	private View mediaLayout;
	private View settingsLayout;
	private View devicesAddLayout;
	private View demosLayout;
	private int defaultSelectID;

	public LeftSlidingMenu() {
	}

	public LeftSlidingMenu(int defaultID) {
		defaultSelectID = defaultID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_left_fragment, container,
				false);
		devicesLayout = view.findViewById(R.id.devices_layout);
		devicesLayout.setOnClickListener(this);
		mediaLayout = view.findViewById(R.id.media_layout);
		mediaLayout.setOnClickListener(this);
		settingsLayout = view.findViewById(R.id.settings_layout);
		settingsLayout.setOnClickListener(this);
		devicesAddLayout = view.findViewById(R.id.devices_add_layout);
		devicesAddLayout.setOnClickListener(this);
		demosLayout = view.findViewById(R.id.demos_layout);
		demosLayout.setOnClickListener(this);
		// Must run after all five views are found, because setFragmentSelected dereferences each
		// of them.
		setFragmentSelected(defaultSelectID);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The clicked view's id is the key for both the highlight and the content switch.
		int id = v.getId();
		setFragmentSelected(id);
		switchContent(id);

	}

	@Override
	public void setFragmentSelected(int id) {
		devicesLayout.setSelected(false);
		mediaLayout.setSelected(false);
		devicesAddLayout.setSelected(false);
		settingsLayout.setSelected(false);
		demosLayout.setSelected(false);
		switch (id) {
		case R.id.devices_layout:
			devicesLayout.setSelected(true);
			break;
		case R.id.media_layout:
			mediaLayout.setSelected(true);
			break;
		case R.id.devices_add_layout:
			devicesAddLayout.setSelected(true);
			break;
		case R.id.settings_layout:
			settingsLayout.setSelected(true);
			break;
		case R.id.demos_layout:
			demosLayout.setSelected(true);
			break;
		}
	}
}

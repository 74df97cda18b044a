/*
 * Offers four ways to add a device, and each of them opens its own activity: QR capture, LAN scan,
 * smart link or manual input. The fragment is the click listener for all four views and dispatches
 * on the clicked view's id.
 */
package com.brinotix.ipcamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinotix.ipcamera.InputAddActivity;
import com.brinotix.ipcamera.LanScanAddActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.SmartLinkActivity;
import com.brinotix.zxing.CaptureActivity;

public class DevicesAdd extends Base implements View.OnClickListener {
	private View qrScan;
	private View lanScan;
	private View smartLink;
	private View input;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_type_fragment, container,
				false);
		qrScan = view.findViewById(R.id.add_qr);
		qrScan.setOnClickListener(this);
		lanScan = view.findViewById(R.id.add_lan);
		lanScan.setOnClickListener(this);
		smartLink = view.findViewById(R.id.add_smartlink);
		smartLink.setOnClickListener(this);
		input = view.findViewById(R.id.add_input);
		input.setOnClickListener(this);
		return view;
	}

	/**
	 * An id with no case does nothing. Each activity is started with startActivity, so no result
	 * comes back to this fragment.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_qr:
			Intent it_qr = new Intent(getActivity(), CaptureActivity.class);
			startActivity(it_qr);
			break;
		case R.id.add_lan:
			Intent it_lan = new Intent(getActivity(), LanScanAddActivity.class);
			startActivity(it_lan);
			break;
		case R.id.add_smartlink:
			Intent it_smartlink = new Intent(getActivity(), SmartLinkActivity.class);
			startActivity(it_smartlink);
			break;
		case R.id.add_input:
			Intent it_input = new Intent(getActivity(), InputAddActivity.class);
			startActivity(it_input);
			break;
		default:
			break;
		}
	}

}

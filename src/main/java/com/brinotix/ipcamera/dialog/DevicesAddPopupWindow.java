/*
 * Shows a menu of ways to add a camera: QR code scan, LAN scan, smart link setup or manual input,
 * plus cancel. Clicking an option starts the matching activity and then closes this menu. A touch
 * released above the menu layout also closes it.
 */
package com.brinotix.ipcamera.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotix.ipcamera.InputAddActivity;
import com.brinotix.ipcamera.LanScanAddActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.SmartLinkActivity;
import com.brinotix.zxing.CaptureActivity;

public class DevicesAddPopupWindow extends Activity implements View.OnClickListener {

	private View qrScan;
	private View lanScan;
	private View smartLink;
	private View input;
	private View cancel;
	private LinearLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_popup_add_devices);

		qrScan = findViewById(R.id.add_qr);
		qrScan.setOnClickListener(this);
		lanScan = findViewById(R.id.add_lan);
		lanScan.setOnClickListener(this);
		smartLink = findViewById(R.id.add_smartlink);
		smartLink.setOnClickListener(this);
		input = findViewById(R.id.add_input);
		input.setOnClickListener(this);
		cancel = findViewById(R.id.add_cancel);
		cancel.setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.pop_layout);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_qr:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
			break;
		case R.id.add_lan:
			Intent lanScanIntent = new Intent(this, LanScanAddActivity.class);
			startActivity(lanScanIntent);
			break;
		case R.id.add_smartlink:
			Intent smartLinkIntent = new Intent(this, SmartLinkActivity.class);
			startActivity(smartLinkIntent);
			break;
		case R.id.add_input:
			Intent inputIntent = new Intent(this, InputAddActivity.class);
			startActivity(inputIntent);
			break;
		case R.id.add_cancel:
			finish();
			break;
		}
		// This runs after every click, so an option both launches its screen and closes the menu;
		// for cancel, finish is reached twice.
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The menu layout's top edge is the threshold: with the top at 800, a release at y 300
		// closes the menu, while one at y 900 does nothing.
		int height = layout.getTop();
		int y = (int) event.getY();
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if(y < height) {
				finish();
			}
		}
		// Returning true consumes every touch, whether or not it closes the menu.
		return true;
	}

}

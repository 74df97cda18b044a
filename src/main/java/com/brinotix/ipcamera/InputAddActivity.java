/*
 * Lets the user type a device ID and sends it with ManageDevicesObserver.sendAddBroadcast when the
 * add button is pressed, then closes. The back image closes without sending.
 */
package com.brinotix.ipcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;

/**
 * Adds a device by its typed ID.
 */
public class InputAddActivity extends Activity implements View.OnClickListener {

	private EditText serverIDEdtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_input_activity);
		serverIDEdtx = (EditText) findViewById(R.id.edtx_device_id);
		findViewById(R.id.btn_add_device).setOnClickListener(this);
		findViewById(R.id.imgv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_device:
			// The text is trimmed, so leading and trailing spaces never reach the broadcast. The
			// field is not checked for being empty before sending.
			ManageDevicesObserver.sendAddBroadcast(this, serverIDEdtx
					.getText().toString().trim());
			finish();
			break;
		case R.id.imgv_back:
			finish();
			break;
		}
	}
}

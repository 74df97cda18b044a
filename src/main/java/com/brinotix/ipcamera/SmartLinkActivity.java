/*
 * Sends the phone's current Wi-Fi credentials to a camera through the native smart-link call, then
 * reports the device it returns. onResume reads the connected SSID into the shared static SCParams
 * and pre-fills any password saved for that SSID. Next step stores the password in SCParams, saves
 * or clears it according to the checkbox, shows a cancelable dialog, takes a wake lock and starts
 * a background thread. That thread blocks in IPCameraNative.GetSmartLink. A non-null result
 * broadcasts an add for the returned ID, and a null result reports a timeout; both then release
 * the lock and finish the activity. The native ExitSmartlink is called from both dialog cancel
 * paths and from onDestroy.
 */
package com.brinotix.ipcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.smartlink.SCParams;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;

public class SmartLinkActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SmartLinkActivity";
	/**
	 * WifiInfo.getSSID returns this literal when no SSID is available, so it is compared by
	 * equals.
	 */
	private static final String UNKNOWN_SSID = "<unknown ssid>";
	/**
	 * Saved passwords are keyed per network as this prefix plus the SSID. A quoted SSID such as
	 * "\"Home\"" gives the key wifi_"Home".
	 */
	private static final String WIFI = "wifi_";
	private TextView wifissidTxtv;
	private EditText wifiPwdEdtx;
	private Button nextStepBtn;
	private CheckBox keepPwdChbx, showPwdChbx;
	private AlertDialog mDialog;
	PowerManager.WakeLock wakeLock = null;
	WifiInfo wifiInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_smartlink_activity);
		PowerManager powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Lock");
		findViews();
		super.onCreate(savedInstanceState);
	}

	private void findViews() {
		wifissidTxtv = (TextView) findViewById(R.id.txtv_wifi_ssid);
		wifiPwdEdtx = (EditText) findViewById(R.id.edtx_wifi_pwd);
		keepPwdChbx = (CheckBox) findViewById(R.id.chbx_keep_pwd);
		showPwdChbx = (CheckBox) findViewById(R.id.chbx_show_pwd);
		nextStepBtn = (Button) findViewById(R.id.btn_next_step);
		nextStepBtn.setOnClickListener(this);
		showPwdChbx.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Connection info is read again on every resume, so coming back after switching networks
		// picks up the new SSID.
		wifiInfo = ((WifiManager) getSystemService(Service.WIFI_SERVICE)).getConnectionInfo();
		SCParams.ConnectedSSID = wifiInfo.getSSID();
		// With no known SSID the password field is disabled, and neither the label nor a saved
		// password is filled in.
		if (UNKNOWN_SSID.equals(SCParams.ConnectedSSID)) {
			wifiPwdEdtx.setEnabled(false);
		} else {
			wifiPwdEdtx.setEnabled(true);
			String wifiStr = getResources().getString(R.string.connected_wifi) + SCParams.ConnectedSSID;
			wifissidTxtv.setText(wifiStr);
			wifiPwdEdtx.setText(getSavedWifi());
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next_step:
			String psk = wifiPwdEdtx.getText().toString();
			// An empty password does nothing: no save, no dialog and no configuration thread.
			if (psk.length() > 0) {
				// SCParams.ConnectedPasswd must be set before saveWifi, because saveWifi reads the
				// password from there and not from the field.
				SCParams.ConnectedPasswd = psk;
				if (keepPwdChbx.isChecked()) {
					saveWifi();
				} else {
					clearWifi();
				}
				// The dialog and wake lock are set up before the thread starts, so mDialog exists
				// by the time a result callback calls dismissConfigDialog.
				showConfigDialog();
				startConfig(psk);
			}
			break;
		case R.id.chbx_show_pwd:
			if(showPwdChbx.isChecked()) {
				wifiPwdEdtx.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else {
				wifiPwdEdtx.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			break;
		}
	}
	
	public void onActivityBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// ExitSmartlink runs on every destroy, whether or not a configuration was started.
		IPCameraNative.ExitSmartlink();
		super.onDestroy();
	}

	public void saveWifi() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(WIFI + SCParams.ConnectedSSID,
				SCParams.ConnectedPasswd).commit();
	}

	public void clearWifi() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Clearing stores an empty string rather than removing the key; getSavedWifi's default is
		// also "", so both read back the same.
		editor.putString(WIFI + SCParams.ConnectedSSID, "").commit();
	}

	public String getSavedWifi() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		return settings.getString(WIFI + SCParams.ConnectedSSID, "");
	}

	@SuppressLint("NewApi")
	public void showConfigDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.add_smartlink_loading, null);
		// The themed Builder constructor only exists from API 11, one above GINGERBREAD_MR1, and
		// SuppressLint silences the lint warning for that call.
		mDialog = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK) : new AlertDialog.Builder(this))
				.setTitle("WIFI: " + SCParams.ConnectedSSID)
				.setView(view)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								IPCameraNative.ExitSmartlink();
								Log.i(TAG, "Negative Cancel");
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						IPCameraNative.ExitSmartlink();
						Log.i(TAG, "Cancel");
					}
				}).show();
		// This acquire is matched by the delayed release in dismissConfigDialog.
		wakeLock.acquire();
	}

	public void dismissConfigDialog() {
		mDialog.dismiss();
		// dismissConfigDialog is only called from runOnUiThread runnables, so this Handler posts
		// to the UI thread. The 3000 ms delay keeps the screen awake for three seconds after the
		// dialog closes.
		Handler ha = new Handler();
		ha.postDelayed(new Runnable() {
			@Override
			public void run() {
				wakeLock.release(); // time dealy
			}
		}, 3000);
	}

	public void startConfig(final String pwd) {
		// GetSmartLink blocks until it has a result, so it runs off the UI thread. Its outcome is
		// passed back through runOnUiThread, because dialogs and toasts must be touched on that
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String serverID = IPCameraNative.GetSmartLink(pwd);
				// A non-null return is used as the device ID for the add broadcast; null is
				// treated as a timeout.
				if (serverID != null) {
					hwConfigSuccess(serverID);
				} else {
					hwConfigTimeout();
				}
			}

		}).start();
	}

	private void hwConfigSuccess(final String serverID) {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissConfigDialog();
				ManageDevicesObserver.sendAddBroadcast(SmartLinkActivity.this, serverID);
				String text = getResources().getString(R.string.configure_ok);// "配置成功";
				Toast.makeText(SmartLinkActivity.this, text, Toast.LENGTH_LONG)
						.show();
				Log.i(TAG, "连接成功");
				SmartLinkActivity.this.finish();
			}
		});
	}

	private void hwConfigTimeout() {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissConfigDialog();
				Log.i(TAG, " 连接超时");
				Toast.makeText(SmartLinkActivity.this,
						"连接超时..", Toast.LENGTH_LONG)
						.show();
				SmartLinkActivity.this.finish();
			}
		});
	}

}

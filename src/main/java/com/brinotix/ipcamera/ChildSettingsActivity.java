/*
 * Shows and edits the settings of one device taken by the "index" extra from the application's
 * shared device list, and writes them back to the database when the screen closes. The switch and
 * radio listeners change that shared DevicesInfo object at once, and nothing is saved until
 * onDestroy copies its fields into the "devices" row matching its serverID. When the device state
 * is 1, a background thread asks the native layer for the camera's firmware version. That result
 * decides whether tapping the version row offers an upgrade to UpdateService's server version.
 */
package com.brinotix.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.update.UpdateService;
import com.brinotix.switchbutton.lib.SwitchButton;

public class ChildSettingsActivity extends Activity implements
		View.OnClickListener {

	private TextView title;
	private View back;
	private DevicesInfo di;
	private View update;
	private TextView version;
	private TextView newestVersion;
	private SwitchButton sound;
	private RadioGroup definition;
	private RadioButton high;
	private RadioButton normal;
	/**
	 * Written by the fetch thread and read on the UI thread. It stays null until a fetch succeeds,
	 * which keeps the version row from offering an upgrade.
	 */
	String versionStr;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// di is null when onCreate returned early for a missing index, so there is nothing to
		// save.
		if (di == null) {
			return;
		}

		DevicesDao dao = new DevicesDao(this);
		ContentValues cv = new ContentValues();
		cv.put("connectMod", di.getConnectMod());
		cv.put("isReconnect", di.getIsReconnect());
		cv.put("userName", di.getUserName());
		cv.put("userPasswd", di.getUserPasswd());
		cv.put("loginTimeOut", di.getLoginTimeOut());
		cv.put("stream", di.getStream());
		cv.put("isAudio", di.getIsAudio());
		String whereClause = "serverID=?";
		String[] whereArgs = { di.getServerID() };

		dao.update("devices", cv, whereClause, whereArgs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_settings_activity);

		// Without an "index" extra the method returns before any view is looked up, leaving the
		// layout shown with no listeners.
		int index = getIntent().getIntExtra("index", -1);
		if (index != -1) {
			di = ((MainApplication) getApplication()).getDevicesList()
					.get(index);
		} else {
			return;
		}

		title = (TextView) findViewById(R.id.txtv_title);
		title.setText(di.getServerID());

		back = findViewById(R.id.imgv_back);
		back.setOnClickListener(this);
		update = findViewById(R.id.layout_version);
		update.setOnClickListener(this);
		version = (TextView) findViewById(R.id.txtv_version);
		newestVersion = (TextView) findViewById(R.id.txtv_newest_version);
		sound = (SwitchButton) findViewById(R.id.swit_sound_switch);
		// Audio value 3 checks the switch and 1 clears it. Any other value leaves the switch at
		// its layout default, and only a user toggle then rewrites the value as 3 or 1.
		if (di.getIsAudio() == 3) {
			sound.setChecked(true);
		} else if (di.getIsAudio() == 1) {
			sound.setChecked(false);
		}
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					di.setIsAudio(3);
				} else {
					di.setIsAudio(1);
				}
			}
		});

		high = (RadioButton) findViewById(R.id.rdo_high_definition);
		normal = (RadioButton) findViewById(R.id.rdo_normal_definition);
		// Stream 0 selects high definition and every other value selects normal; a new choice
		// stores 0 or 1.
		if (di.getStream() == 0) {
			high.setChecked(true);
		} else {
			normal.setChecked(true);
		}

		definition = (RadioGroup) findViewById(R.id.rdogp_definition);
		definition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rdo_high_definition:
					di.setStream(0);
					break;
				case R.id.rdo_normal_definition:
					di.setStream(1);
					break;
				}
			}
		});

		// Only state 1 starts the fetch; any other state hides the newest-version label and shows
		// a no-connection message instead.
		if (di.getState() == 1) {
			version.setText("获取中...");
			new Thread(new Runnable() {
				public void run() {
					versionStr = IPCameraNative.GetIpcVersion(di.getServerID());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (versionStr == null) {
								System.out.println("获取失败");
								version.setText("获取失败");
							} else {
								newestVersion.setVisibility(View.VISIBLE);
								System.out.println("获取成功");
								version.setText(versionStr);

								if (isLatestEdition()) {
									newestVersion.setText("最新版");
								} else {
									newestVersion
											.setText("点击升级至"
													+ UpdateService.devServerVersion);

								}
							}
						}
					});

				}
			}).start();
		} else {
			newestVersion.setVisibility(View.GONE);
			version.setText("设备无连接");
		}

	}

	/**
	 * Treats the device as current when its version equals the server version, or when the server
	 * version is null. Example: versions "A" and null make equals return false, then the null test
	 * returns true. Callers check versionStr for null first, since equals is called on it.
	 */
	private boolean isLatestEdition() {
		return this.versionStr.equals(UpdateService.devServerVersion)
				|| UpdateService.devServerVersion == null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgv_back:
			finish();
			break;

		case R.id.layout_version:
			// The dialog appears only after a successful fetch found a version different from the
			// server's.
			if (this.versionStr != null && !isLatestEdition()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setMessage(UpdateService.devVersionInfo)
						.setPositiveButton("升级",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										newestVersion.setVisibility(View.GONE);
										version.setText("准备升级");
										new Thread(new Runnable() {
											public void run() {
												// Runs off the UI thread. A result of 0 shows the
												// upgrading message; any other result shows the
												// failure text.
												final int res = IPCameraNative
														.SendIpcVersion(
																di.getServerID(),
																UpdateService.devServerVersion);
												runOnUiThread(new Runnable() {
													public void run() {
														if (res == 0) {
															version.setText("升级中，请注意摄像头语音提示。");
														} else {
															version.setText("升级失败");
														}
													}
												});

											}
										}).start();
									}
								});
				dialog.show();

			}
			break;
		}

	}

}

/*
 * Robolectric tests for the app update prompt, the firmware upgrade and the per-device settings
 * screen. They write server-side files under serverData before startMain so the update check reads
 * them. ServiceHost.get shows whether UpdateService is still running, and HostDownloads fetches
 * the enqueued APK on a real thread and broadcasts completion on the main looper. The settings
 * test saves two devices, waits until CAM-1 is online, changes settings, runs the upgrade and
 * reads the database row after destroy.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.update.UpdateService;
import com.brinotix.stubs.ServiceHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppHarness {

	/**
	 * Waits for an AlertDialog other than previous, so a second prompt is not mistaken for the
	 * first, then checks that it carries the new-version message.
	 */
	private static AlertDialog newDialog(AlertDialog previous) throws Exception {
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本,建议立即更新使用.", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void updateAsksAgainAfterCancelDownloadsAndDeletesAnUnsignedApk() throws Exception {
		// Server version 2 is above the installed one, and the "APK" is plain text, so it cannot
		// pass as a signed package.
		write(new File(serverData, "app/version.txt"), "2\n", "UTF-8");
		write(new File(serverData, "app/IPCamera.apk"), "not an apk", "UTF-8");
		MainActivity main = startMain();
		AlertDialog dialog = newDialog(null);
		// Cancel must stop UpdateService, and a check from the menu must then ask again.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(ServiceHost.get(UpdateService.class));
		main.findViewById(R.id.update_layout).performClick();
		dialog = newDialog(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The download is enqueued from main-looper work, so looper tasks are run one by one until
		// the download manager has a request.
		while (shadowOf(dm).getRequestCount() == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		File apk = new File(Environment.getExternalStorageDirectory(), "IPCamera/Download/IPCamera.apk");
		// The fetch runs on a real thread, so real time is polled for up to 10 s until the file
		// holds the 10 bytes of "not an apk".
		long end = System.currentTimeMillis() + 10000;
		while (apk.length() < 10 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("not an apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		// Once the service has stopped, the unsigned file must be deleted and no installer
		// activity started.
		waitFor("the check", () -> ServiceHost.get(UpdateService.class) == null);
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void sameAppVersionShowsNoDialogAndStops() throws Exception {
		startMain();
		// With no newer version on the server, the service stops and no dialog is shown.
		waitFor("the service to stop", () -> ServiceHost.get(UpdateService.class) == null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private ActivityController<ChildSettingsActivity> settings(int index) {
		// Opens settings for the device saved at position index, through resume.
		return Robolectric.buildActivity(ChildSettingsActivity.class,
				new Intent(app, ChildSettingsActivity.class).putExtra("index", index)).setup();
	}

	@Test
	public void settingsAreSavedOnLeavingAndFirmwareIsUpgraded() throws Exception {
		// The GB2312 file gives the newest firmware version on its first line and, after it, the
		// notes the upgrade dialog shows.
		write(new File(serverData, "device/version.txt"), "V1.0.5\n夜视更清晰\n", "GB2312");
		saveDevices("CAM-1", "CAM-NEW");
		startMain();
		// CAM-1 must be online and the notes held without the version line before the settings
		// screen opens.
		waitFor("CAM-1 online and the notes", () -> device(0).getState() == 1
				&& UpdateService.devVersionInfo.toString().equals("夜视更清晰\n"));
		ActivityController<ChildSettingsActivity> controller = settings(0);
		ChildSettingsActivity activity = controller.get();
		TextView version = activity.findViewById(R.id.txtv_version);
		TextView newest = activity.findViewById(R.id.txtv_newest_version);
		// The device reports V1.0.3, so the screen offers V1.0.5.
		waitFor("the firmware version", () -> version.getText().toString().equals("V1.0.3"));
		assertEquals("点击升级至V1.0.5", newest.getText().toString());
		// The sound switch and the HD choice are checked in the database only after destroy, as
		// isAudio 3 and stream 0.
		activity.findViewById(R.id.swit_sound_switch).performClick();
		activity.findViewById(R.id.rdo_high_definition).performClick();
		activity.findViewById(R.id.layout_version).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("夜视更清晰\n", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The upgrade is done once the native side reports V1.0.5 for CAM-1.
		waitFor("the upgrade", () -> "V1.0.5".equals(IPCameraNative.GetIpcVersion("CAM-1")));
		controller.pause().stop().destroy();
		DevicesDao dao = new DevicesDao(app);
		DevicesInfo saved = dao.queryList(DevicesInfo.class, "devices", null, "serverID=?",
				new String[] { "CAM-1" }, null, null, null).get(0);
		dao.close();
		assertEquals(3, saved.getIsAudio());
		assertEquals(0, saved.getStream());
		// CAM-NEW at index 1 is not connected, so its version field shows the no-connection text
		// and the newest-version line is GONE.
		ChildSettingsActivity offline = settings(1).get();
		assertEquals("设备无连接", ((TextView) offline.findViewById(R.id.txtv_version)).getText().toString());
		assertEquals(View.GONE, offline.findViewById(R.id.txtv_newest_version).getVisibility());
	}

	@Test
	public void settingsAndPlayerOpenedWithoutADeviceCloseWithoutSaving() {
		saveDevices("CAM-1");
		// With no index extra neither screen has a device; both run their whole lifecycle, and the
		// list must still hold exactly the one saved device.
		Robolectric.buildActivity(ChildSettingsActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(PlayerActivity.class).setup().pause().stop().destroy();
		assertEquals(1, app.getDevicesList().size());
	}
}

/*
 * Checks each way of adding a camera: typing its ID, tapping it in a LAN scan list, configuring it
 * over Wi-Fi with SmartLink, and reading a QR code from a camera frame. It also checks the add
 * screen and the popup that lead to these screens. A device counts as added only when
 * IPCameraNative reports it online and it appears, in the expected order, both in the app's device
 * list and in the devices table. The tests use the camera list that AppHarness writes, in which
 * CAM-NEW is the ID that GetSmartLink returns for WIFI_PASSWORD.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.dialog.DevicesAddPopupWindow;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class AddDevicesTest extends AppHarness {

	/**
	 * Reduces device records to their server IDs so that lists compare with assertEquals, order
	 * included.
	 */
	private List<String> ids(List<DevicesInfo> list) {
		return list.stream().map(DevicesInfo::getServerID).collect(Collectors.toList());
	}

	private List<String> saved() {
		DevicesDao dao = new DevicesDao(app);
		// Reads every row of the devices table; all selection, grouping and ordering arguments are
		// null.
		List<String> ids = ids(dao.queryList(DevicesInfo.class, "devices", null, null, null, null, null, null));
		dao.close();
		return ids;
	}

	/**
	 * Passes only when exactly the expected IDs, in that order, are in both the in-memory list and
	 * the table, so a duplicate add fails it.
	 */
	private void assertAdded(String... expected) throws Exception {
		waitFor(Arrays.toString(expected) + " online",
				() -> Arrays.stream(expected).allMatch(id -> IPCameraNative.GetState(id) == 1));
		assertEquals(Arrays.asList(expected), ids(app.getDevicesList()));
		assertEquals(Arrays.asList(expected), saved());
	}

	/**
	 * Drains the main looper after setup, so work the activity posted while starting has run
	 * before the test continues.
	 */
	private static <T extends Activity> T launch(Class<T> cls) {
		T activity = Robolectric.buildActivity(cls).setup().get();
		idle();
		return activity;
	}

	@Test
	public void typedIdIsAddedOnceAndEmptyAddsNothing() throws Exception {
		startMain();
		// Adds " CAM-1 ", then empty text, then "CAM-1". The padded ID must be trimmed, the empty
		// one must add nothing, and the repeat must not add a second row. The input screen
		// finishes each time.
		for (String typed : new String[] { " CAM-1 ", "", "CAM-1" }) {
			InputAddActivity input = launch(InputAddActivity.class);
			((EditText) input.findViewById(R.id.edtx_device_id)).setText(typed);
			input.findViewById(R.id.btn_add_device).performClick();
			assertTrue(input.isFinishing());
			assertAdded("CAM-1");
		}
	}

	@Test
	public void lanScanListsTheNetworkAndAddsTheTappedCamera() throws Exception {
		startMain();
		ActivityController<LanScanAddActivity> scan = Robolectric.buildActivity(LanScanAddActivity.class).setup();
		ListView list = scan.get().findViewById(R.id.lstv_scan_devices);
		waitFor("CAM-1 and CAM-2 listed", () -> list.getCount() == 2);
		assertEquals("CAM-2", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.txtv_camera_name)).getText());
		// Calling GetSmartLink with WIFI_PASSWORD returns CAM-NEW, and after it the next scan is
		// expected to list CAM-NEW as a third row.
		assertEquals("CAM-NEW", IPCameraNative.GetSmartLink(WIFI_PASSWORD));
		// A layout while the next scan runs and before the UI thread hears of it sees two rows.
		for (long end = System.currentTimeMillis() + 4000; list.getAdapter().getCount() == 2
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// Once the adapter count changes, or after four seconds, a layout with a height one pixel
		// larger makes the list re-read its adapter. The test then waits until the list itself
		// reports three rows.
		list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
		waitFor("CAM-NEW listed", () -> list.getCount() == 3);
		// Taps position 2, the third row, which holds CAM-NEW; the scan screen must finish on that
		// tap.
		list.performItemClick(null, 2, 2);
		assertTrue(scan.get().isFinishing());
		scan.pause().stop().destroy();
		// Tearing down the scan screen must not leave the test thread's interrupt flag set.
		// Thread.interrupted also clears the flag, so later sleeps are not cut short.
		assertFalse(Thread.interrupted());
		assertAdded("CAM-NEW");
	}

	/**
	 * With a password, types it and presses next; with null, only opens the screen so its
	 * prefilled password can be read.
	 */
	private SmartLinkActivity smartLink(String password) {
		SmartLinkActivity link = launch(SmartLinkActivity.class);
		if (password != null) {
			((EditText) link.findViewById(R.id.edtx_wifi_pwd)).setText(password);
			link.findViewById(R.id.btn_next_step).performClick();
		}
		return link;
	}

	/**
	 * Sets the SSID that the shadow WifiManager reports as the current connection, which is the
	 * network the SmartLink screen shows.
	 */
	private void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Test
	public void smartLinkAddsTheCameraThatJoins() throws Exception {
		startMain();
		joinWifi("home");
		smartLink(WIFI_PASSWORD);
		// A dialog shows while configuring and must be gone by the time the configure_ok toast
		// appears.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor("configured", () -> ShadowToast.showedToast(app.getString(R.string.configure_ok)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertAdded("CAM-NEW");
	}

	@Test
	public void smartLinkWrongPasswordOrCancelAddsNothing() throws Exception {
		startMain();
		joinWifi("home");
		// With a wrong password the configuration does not complete, and the screen finishes on
		// its own time-out.
		SmartLinkActivity wrong = smartLink("wrong");
		waitFor("the timeout", wrong::isFinishing);
		SmartLinkActivity cancelled = smartLink(WIFI_PASSWORD);
		// Lets the second configuration start before the negative button of its dialog cancels it.
		Thread.sleep(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the cancel", cancelled::isFinishing);
		// The native peer list still holds two entries and the app's device list stays empty, so
		// neither the wrong password nor the cancel added a camera.
		assertEquals(2, IPCameraNative.GetDevicesPeers().length);
		assertEquals(0, app.getDevicesList().size());
	}

	/**
	 * Switches to ssid and returns the password that the SmartLink screen prefills for it, without
	 * starting a configuration.
	 */
	private String savedPassword(String ssid) {
		joinWifi(ssid);
		return ((EditText) smartLink(null).findViewById(R.id.edtx_wifi_pwd)).getText().toString();
	}

	@Test
	public void smartLinkKeepsOrClearsThePasswordPerSsidAndShowsIt() throws Exception {
		// Before any Wi-Fi connection is set, the password field is disabled.
		assertFalse(launch(SmartLinkActivity.class).findViewById(R.id.edtx_wifi_pwd).isEnabled());
		joinWifi("home");
		// Configuring on "home" with "kept" stores that password for "home" only, so "office" gets
		// an empty field.
		SmartLinkActivity first = smartLink("kept");
		assertEquals("", savedPassword("office"));
		joinWifi("home");
		ActivityController<SmartLinkActivity> controller = Robolectric.buildActivity(SmartLinkActivity.class).setup();
		SmartLinkActivity link = controller.get();
		EditText pwd = link.findViewById(R.id.edtx_wifi_pwd);
		TextView ssid = link.findViewById(R.id.txtv_wifi_ssid);
		// One screen stays open while the network changes. Pause and resume make it re-read the
		// SSID and swap in the password saved for that network.
		for (String wifi : new String[] { "office", "home" }) {
			joinWifi(wifi);
			controller.pause().resume();
			assertTrue(ssid.getText().toString().contains(wifi));
			assertEquals(wifi.equals("home") ? "kept" : "", pwd.getText().toString());
		}
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		link.findViewById(R.id.chbx_show_pwd).performClick();
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		link.findViewById(R.id.chbx_show_pwd).performClick();
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		// Clicking the keep-password box before pressing next makes this configuration drop the
		// saved "home" password, so a new screen shows it empty.
		link.findViewById(R.id.chbx_keep_pwd).performClick();
		link.findViewById(R.id.btn_next_step).performClick();
		assertEquals("", savedPassword("home"));
		// Both configurations started on "home", the first and this one, must end and close their
		// screens.
		waitFor("both configs to end", () -> first.isFinishing() && link.isFinishing());
	}

	@Test
	public void qrCodeInAPreviewFrameAddsItsDevice() throws Exception {
		startMain();
		CaptureActivity capture = launch(CaptureActivity.class);
		// Reads the private camera field by reflection to reach the Camera that onResume opened,
		// whose shadow can deliver frames.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		// The frame has 640×480 luma bytes (307200) at white 255, followed by 153600 chroma bytes
		// at 128. A blank frame like this must not finish the activity.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		BitMatrix code = new QRCodeWriter().encode("CAM-2", BarcodeFormat.QR_CODE, 400, 400);
		// Draws the 400×400 code into the luma plane with its top-left corner at x 120, y 40,
		// black modules as 0 and white as 255. Since 120+400 ≤ 640 and 40+400 ≤ 480, the code fits
		// inside the frame.
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				frame[(y + 40) * 640 + x + 120] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertAdded("CAM-2");
	}

	/**
	 * Clicks each entry under root in turn and checks that the next started activity is the
	 * matching screen: QR, LAN scan, SmartLink, typed input.
	 */
	private static void assertOpens(Activity host, View root) {
		int[] entries = { R.id.add_qr, R.id.add_lan, R.id.add_smartlink, R.id.add_input };
		Class<?>[] screens = { CaptureActivity.class, LanScanAddActivity.class, SmartLinkActivity.class,
				InputAddActivity.class };
		for (int i = 0; i < entries.length; i++) {
			root.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void addScreenAndPopupOpenEachWay() throws Exception {
		MainActivity main = startMain();
		// First checks the four entries of the add screen inside the main content, then the same
		// four in a launched popup, which must finish after starting a screen.
		main.findViewById(R.id.devices_add_layout).performClick();
		idle();
		assertOpens(main, main.findViewById(R.id.main_content));
		DevicesAddPopupWindow popup = launch(DevicesAddPopupWindow.class);
		assertOpens(popup, popup.getWindow().getDecorView());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void popupClosesOnCancelOrATapAboveIt() {
		DevicesAddPopupWindow popup = launch(DevicesAddPopupWindow.class);
		popup.findViewById(R.id.add_cancel).performClick();
		assertTrue(popup.isFinishing());
		popup = launch(DevicesAddPopupWindow.class);
		int top = popup.findViewById(R.id.pop_layout).getTop();
		// A tap one pixel inside the top of the popup's panel leaves it open; a tap one pixel
		// above it closes the popup.
		for (int y : new int[] { top + 1, top - 1 }) {
			assertFalse(popup.isFinishing());
			popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		}
		assertTrue(popup.isFinishing());
	}
}

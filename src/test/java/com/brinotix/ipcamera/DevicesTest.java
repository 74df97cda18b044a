/*
 * Tests the main screen's device and demo lists. It covers how rows look as the background poll
 * marks devices online or offline, pull-down refresh and pull-up add, and the per-row refresh,
 * delete and settings actions. It also covers demo playback, pausing while the screen is off, and
 * the devices database with its upgrade scripts. Rows are read through look, which packs each row
 * into one string, so every expectation is a single comparison.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotix.ipcamera.database.DBHelper;
import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.dialog.DevicesAddPopupWindow;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.jni.NetService;
import com.brinotix.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DevicesTest extends AppHarness {

	private static PullToRefreshListView ptr(MainActivity main) {
		return main.findViewById(R.id.devices_list);
	}

	/**
	 * Advances the main looper 20 ms so posted list updates land, then turns a data index into a
	 * child view. The +1 skips the pull-to-refresh header, and subtracting the first visible
	 * position turns an adapter position into a child index.
	 */
	private static View row(MainActivity main, int index) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ListView list = ptr(main).getRefreshableView();
		return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
	}

	/** Name, shown controls, preview opacity and whether the device's own preview is shown. */
	private static String look(MainActivity main, int index) {
		View row = row(main, index);
		BitmapDrawable d = (BitmapDrawable) ((ImageView) row.findViewById(R.id.devices_preview)).getDrawable();
		// Adapter position index + 1, again skipping the header row.
		DevicesInfo di = (DevicesInfo) ptr(main).getRefreshableView().getItemAtPosition(index + 1);
		// For example, "CAM-GONE refresh 100" is an offline row, with the refresh control shown
		// and the image at alpha 100 but not the device's own bitmap. "CAM-1 255 preview" is an
		// online row, fully opaque and showing its own preview.
		return ((TextView) row.findViewById(R.id.devices_name)).getText()
				+ (row.findViewById(R.id.devices_state_load).getVisibility() == View.VISIBLE ? " loading" : "")
				+ (row.findViewById(R.id.devices_state_refresh).getVisibility() == View.VISIBLE ? " refresh" : "")
				+ " " + d.getAlpha() + (d.getBitmap() == di.getPreview() ? " preview" : "");
	}

	private static void pull(MainActivity main, boolean down) {
		PullToRefreshListView v = ptr(main);
		// A pull down starts 10 px from the top and moves +50 six times, ending at 310. A pull up
		// starts 100 px above the bottom and moves −50 six times, 300 px in all, before lifting.
		int y = down ? 10 : v.getHeight() - 100, step = down ? 50 : -50;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 0; i < 6; i++) {
			y += step;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, y, 0));
	}

	/**
	 * Takes the next started intent off the queue and checks its target class.
	 */
	private static Intent started(MainActivity main, Class<?> cls) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private List<DevicesInfo> saved() {
		DevicesDao dao = new DevicesDao(app);
		List<DevicesInfo> list = dao.queryList(DevicesInfo.class, "devices", null, null, null, null, null, null);
		dao.close();
		return list;
	}

	@Test
	public void listsSavedDevicesAndPollsThemIntoOnlineOrOffline() throws Exception {
		saveDevices("CAM-1", "CAM-GONE");
		MainActivity main = startMain();
		waitFor("the poll's result", () -> look(main, 0).equals("CAM-1 255 preview")
				&& look(main, 1).equals("CAM-GONE refresh 100"));
		assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.devices_settings).getVisibility());
	}

	@Test
	public void pullDownReaddsDevicesAndPullUpOpensTheAddPopup() throws Exception {
		saveDevices("CAM-1");
		MainActivity main = startMain();
		waitFor("CAM-1 online", () -> device(0).getState() == 1);
		// Tears down the native layer so CAM-1 is gone; only the pull-down refresh can bring it
		// back, and the wait also requires the refresh to have ended.
		IPCameraNative.NetUnInit();
		pull(main, true);
		waitFor("CAM-1 re-added", () -> IPCameraNative.GetState("CAM-1") == 1 && !ptr(main).isRefreshing());
		pull(main, false);
		waitFor("the add popup", () -> shadowOf(main).peekNextStartedActivity() != null);
		started(main, DevicesAddPopupWindow.class);
	}

	@Test
	public void pullDownBeforeTheServiceConnectsEndsTheRefresh() throws Exception {
		// Makes NetService unbindable, so the main screen never gets its service. A pull-down on
		// either the devices tab or the demos tab must still show refreshing and then stop.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NetService.class));
		MainActivity main = startMain();
		for (int entry : new int[] { R.id.devices_layout, R.id.demos_layout }) {
			main.findViewById(entry).performClick();
			idle();
			pull(main, true);
			assertTrue(ptr(main).isRefreshing());
			waitFor("the refresh to end", () -> !ptr(main).isRefreshing());
		}
	}

	@Test
	public void refreshButtonsTappedTogetherReaddEachOfflineDeviceOnce() throws Exception {
		saveDevices("CAM-1", "CAM-2");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		waitFor("both online", () -> look(main, 0).equals("CAM-1 255 preview") && look(main, 1).equals("CAM-2 255 preview"));
		// Removes both devices on the native side so the poll shows them offline, each with its
		// refresh control.
		IPCameraNative.DelServerID("CAM-1", 1);
		IPCameraNative.DelServerID("CAM-2", 1);
		waitFor("both offline", () -> look(main, 0).equals("CAM-1 refresh 100 preview")
				&& look(main, 1).equals("CAM-2 refresh 100 preview"));
		// The screen stays paused while the refreshes run and is resumed once both devices are
		// back. The rows must then show both online.
		c.pause();
		// Five demo adds wait in the pool's five threads, so both refreshes arrive before it runs either.
		CountDownLatch busy = new CountDownLatch(1);
		// This demo's getServerID waits on busy, so each updateDemo task that reads it holds a
		// pool thread until the latch is released.
		app.getDemoList().add(new DevicesInfo("CAM-GONE", 1, 1, "admin", "admin", 20000, 0, 1, 1, 1, null, 0) {
			@Override
			public String getServerID() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
				return super.getServerID();
			}
		});
		try {
			for (int i = 0; i < 5; i++) {
				main.getNetService().updateDemo();
			}
			row(main, 0).findViewById(R.id.devices_state_refresh).performClick();
			row(main, 1).findViewById(R.id.devices_state_refresh).performClick();
			// While the pool is held, the tapped CAM-2 row already shows its loading state.
			waitFor("connecting", () -> look(main, 1).equals("CAM-2 loading 100 preview"));
		} finally {
			// Released in finally so the held pool threads are freed even if the wait above fails.
			busy.countDown();
		}
		waitFor("both re-added", () -> IPCameraNative.GetState("CAM-1") == 1 && IPCameraNative.GetState("CAM-2") == 1);
		c.resume();
		waitFor("both online", () -> look(main, 0).equals("CAM-1 255 preview") && look(main, 1).equals("CAM-2 255 preview"));
		// Two taps must not add either device twice: there are two entries in memory and two rows
		// in the table.
		assertEquals(2, app.getDevicesList().size());
		assertEquals(2, saved().size());
	}

	@Test
	public void longPressDeleteRemovesRowDatabaseRowAndNetworkEntry() throws Exception {
		saveDevices("CAM-1", "CAM-2");
		MainActivity main = startMain();
		waitFor("both online", () -> look(main, 0).endsWith("255 preview") && look(main, 1).endsWith("255 preview"));
		// The first item of the long-press dialog deletes. The list then has one device row plus
		// its header and footer, three in all.
		row(main, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("CAM-2 255 preview", look(main, 0));
		assertEquals(3, ptr(main).getRefreshableView().getCount());
		assertEquals(1, saved().size());
		assertEquals("CAM-2", saved().get(0).getServerID());
		assertEquals(0, IPCameraNative.GetState("CAM-1"));
		assertEquals(1, IPCameraNative.GetState("CAM-2"));
	}

	@Test
	public void settingsButtonAndLongPressOpenThatDevicesSettings() throws Exception {
		saveDevices("CAM-1", "CAM-2");
		MainActivity main = startMain();
		row(main, 1).findViewById(R.id.devices_settings).performClick();
		assertEquals(1, started(main, ChildSettingsActivity.class).getIntExtra("index", -1));
		row(main, 1).performLongClick();
		// The second item of the same dialog opens the settings for that row's index, as the
		// settings button does.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(1, started(main, ChildSettingsActivity.class).getIntExtra("index", -1));
	}

	@Test
	public void demosArePolledRefreshedPlayedAndPausedWithTheScreen() throws Exception {
		// Demos are added straight into the app's demo list, and CAM-GONE below is expected to
		// stay offline.
		DevicesInfo demo = new DevicesInfo("CAM-1", 1, 1, "admin", "admin", 20000, 0, 1, 1, 1, null, 0);
		app.getDemoList().add(demo);
		app.getDemoList().add(new DevicesInfo("CAM-GONE", 1, 1, "admin", "admin", 20000, 0, 1, 1, 1, null, 0));
		MainActivity main = startMain();
		main.findViewById(R.id.demos_layout).performClick();
		waitFor("the demo online", () -> look(main, 0).equals("CAM-1 255 preview")
				&& look(main, 1).equals("CAM-GONE refresh 100"));
		// Demo rows hide the settings button but keep the space it takes.
		assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.devices_settings).getVisibility());
		// Clicking the offline demo (position 2, index 1) opens nothing; clicking the online one
		// (position 1, index 0) starts PlayerActivity with mode 1 and index 0.
		ptr(main).getRefreshableView().performItemClick(row(main, 1), 2, 1);
		assertNull(shadowOf(main).getNextStartedActivity());
		ptr(main).getRefreshableView().performItemClick(row(main, 0), 1, 0);
		Intent play = started(main, PlayerActivity.class);
		assertEquals(1, play.getIntExtra("mode", 0));
		assertEquals(0, play.getIntExtra("index", -1));
		IPCameraNative.NetUnInit();
		pull(main, true);
		waitFor("the demo re-added", () -> IPCameraNative.GetState("CAM-1") == 1 && !ptr(main).isRefreshing());
		waitFor("the demo online", () -> demo.getState() == 1);
		// While the screen is off, the poll stops: after the native layer is torn down and 1.5 s
		// pass, the demo still reads online. Turning the screen on resumes polling, which then
		// marks the demo offline.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		IPCameraNative.NetUnInit();
		Thread.sleep(1500);
		idle();
		assertEquals(1, demo.getState());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor("the poll again", () -> demo.getState() == 0);
	}

	@Test
	public void databaseMapsEveryColumnKeepsIdsUniqueAndUpgradesInOrder() throws Exception {
		DevicesDao dao = new DevicesDao(app);
		ContentValues v = new ContentValues();
		// Each column gets a distinct value and LAN_IP is null, so a swapped or dropped column
		// mapping shows in the joined string below.
		v.put(DevicesDao.SERVER_ID, "CAM-1");
		v.put(DevicesDao.CONNECT_MOD, 2);
		v.put(DevicesDao.IS_RECONNECT, 3);
		v.put(DevicesDao.USER_NAME, "u");
		v.put(DevicesDao.USER_PASSWD, "p");
		v.put(DevicesDao.LOGIN_TIME_OUT, 4);
		v.put(DevicesDao.CHANNEL, 5);
		v.put(DevicesDao.STREAM, 6);
		v.put(DevicesDao.IS_AUDIO, 7);
		v.put(DevicesDao.BLOCK, 8);
		v.putNull(DevicesDao.LAN_IP);
		v.put(DevicesDao.PORT, 9);
		dao.insert(DevicesDao.TABLE_NAME, v);
		DevicesInfo d = saved().get(0);
		assertEquals("CAM-1 2 3 u p 4 5 6 7 8 null 9", d.getServerID() + " " + d.getConnectMod() + " "
				+ d.getIsReconnect() + " " + d.getUserName() + " " + d.getUserPasswd() + " " + d.getLoginTimeOut()
				+ " " + d.getChannel() + " " + d.getStream() + " " + d.getIsAudio() + " " + d.getBlock() + " "
				+ d.getLanIP() + " " + d.getPort());
		try {
			// Inserting the same SERVER_ID again must fail on a unique constraint.
			dao.insert(DevicesDao.TABLE_NAME, v);
			fail("a second CAM-1 was saved");
		} catch (SQLiteConstraintException expected) {
		}
		dao.close();

		// Builds a zip laid out like an APK, with two upgrade scripts under assets/schema, and
		// serves it through the AssetManager of a ContextWrapper.
		File zip = tmp.newFile("updates.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("assets/schema/update1_2.sql"));
			z.write("ALTER TABLE devices\n ADD COLUMN a INTEGER;\n".getBytes());
			z.putNextEntry(new ZipEntry("assets/schema/update2_3.sql"));
			z.write("UPDATE devices SET a = port + 1;\n".getBytes());
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(zip.getPath());
		Context ctx = new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		// Opening the database at version 3 must run update1_2 and then update2_3. The second
		// script uses column a, which the first one adds, so a = port + 1 = 9 + 1 = 10 shows that
		// both ran, in that order.
		DBHelper helper = new DBHelper(ctx, "ipcamera.db", null, 3);
		try (Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT a FROM devices", null)) {
			cursor.moveToFirst();
			assertEquals(10, cursor.getInt(0));
		}
		helper.close();
	}
}

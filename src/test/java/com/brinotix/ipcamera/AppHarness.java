/*
 * Base class for the Robolectric tests. Before each test it writes a camera list into a temporary
 * folder and names that file in the ipcamera.cameras system property. It also fills a server
 * folder with app and device version files and an accounts file, then starts a StubServer on that
 * folder; after each test it stops the server. Subclasses launch screens through startMain and
 * keep pace with background threads through idle and waitFor, which run queued main-looper work.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcmera.network.util.Utils;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.stubs.ServiceHost;
import com.brinotix.stubs.StubServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its users do, on the stand-ins, with each test's own data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * The password is stored in accounts.txt only as its MD5 from Utils.md5, next to the UID 10001
	 * that the login tests expect.
	 */
	static final String WIFI_PASSWORD = "secret-wifi";
	static final String ACCOUNT = "13800000000";
	static final String PASSWORD = "abc123";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected MainApplication app;
	protected File serverData;
	private StubServer server;

	@Before
	public void startStandIns() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		File cameras = tmp.newFile("cameras.txt");
		write(cameras, "wifi " + WIFI_PASSWORD + "\ncamera CAM-1 127.0.0.31 8800 V1.0.3 1\n"
				+ "camera CAM-2 127.0.0.32 8800 V1.0.3 1\ncamera CAM-NEW - 8800 V1.0.3 0\n", "UTF-8");
		System.setProperty("ipcamera.cameras", cameras.getPath());
		serverData = tmp.newFolder("server");
		write(new File(serverData, "app/version.txt"), "1\n", "UTF-8");
		// The device version file is written in GB2312, not UTF-8.
		write(new File(serverData, "device/version.txt"), "V1.0.4\n修复夜视\n", "GB2312");
		write(new File(serverData, "accounts.txt"), ACCOUNT + " " + Utils.md5(PASSWORD) + " 10001\n",
				"UTF-8");
		server = StubServer.start(serverData);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	static void write(File file, String text, String charset) throws Exception {
		// Creates missing parent folders, such as app and device under the server folder, before
		// writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
	}

	/** Saves devices to the database and loads them as the app does when it starts. */
	protected void saveDevices(String... ids) {
		DevicesDao dao = new DevicesDao(app);
		for (String id : ids) {
			ContentValues values = new ContentValues();
			values.put(DevicesDao.SERVER_ID, id);
			values.put(DevicesDao.STREAM, 1);
			values.put(DevicesDao.IS_AUDIO, 1);
			dao.insert(DevicesDao.TABLE_NAME, values);
		}
		dao.close();
		// Re-runs the application's onCreate so it loads the rows just inserted, as it would at
		// startup.
		app.onCreate();
	}

	/** Launches the main screen the way Android does, with NetService created, started and bound. */
	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	protected static void idle() {
		// Runs every task queued on the main looper, including tasks that background threads have
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that first holds just
			// as the ten seconds run out still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Indexes the app's live device list, in load order.
	 */
	protected DevicesInfo device(int index) {
		return app.getDevicesList().get(index);
	}
}

/*
 * The start: launches the app in Robolectric (the host) from its launcher activity, with the
 * stand-ins running (the camera network with the cameras of stubs/native/cameras.txt, the account
 * and update server on loopback with stubs/server/data). It adds the listed cameras and one unknown
 * ID as a user would, lets the state poll run, prints the rows the device list shows and saves a
 * picture of the screen as target/start-screen.png. Run: see README.md.
 */
package com.brinotix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotix.ipcamera.MainActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;
import com.brinotix.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start(new File(System.getProperty("ipcamera.server.data")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String line : Files.readAllLines(new File(System.getProperty("ipcamera.cameras")).toPath())) {
			if (line.startsWith("camera ")) {
				ManageDevicesObserver.sendAddBroadcast(main, line.split("\\s+")[1]);
			}
		}
		ManageDevicesObserver.sendAddBroadcast(main, "IPC-999999");
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.devices_list)).getRefreshableView();
		System.out.println("Device list:");
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.devices_name);
			if (name != null) {
				View row = list.getChildAt(i);
				String state = row.findViewById(R.id.devices_state_load).getVisibility() == View.VISIBLE
						? "connecting" : row.findViewById(R.id.devices_state_refresh).getVisibility()
								== View.VISIBLE ? "offline" : "online";
				System.out.println("  " + name.getText() + "  " + state);
			}
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		server.stop();
	}
}

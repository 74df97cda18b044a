/*
 * Checks a cold start with two saved devices. The main screen must bind the same NetService
 * instance that ServiceHost holds, and the background poll must mark both devices online. The list
 * must then show two device rows once its pull-to-refresh header and footer are left out.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brinotix.ipcamera.jni.NetService;
import com.brinotix.stubs.ServiceHost;
import com.brinotix.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class AppStartTest extends AppHarness {

	@Test
	public void startsWithTheSavedDevicesMarkedByThePoll() throws Exception {
		saveDevices("CAM-1", "CAM-2");
		MainActivity main = startMain();
		assertNotNull(ServiceHost.get(NetService.class));
		assertTrue(main.getNetService() == ServiceHost.get(NetService.class));
		waitFor("the poll to mark both online", () -> device(0).getState() == 1
				&& device(1).getState() == 1);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.devices_list))
				.getRefreshableView();
		assertEquals(2, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}
}

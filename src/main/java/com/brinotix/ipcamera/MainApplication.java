/*
 * Keeps two process-wide lists of DevicesInfo: a demo list that starts empty, and a device list
 * loaded once from the "devices" table when the application is created. The getters and setters
 * hand out and replace these same list objects.
 */
package com.brinotix.ipcamera;

import android.app.Application;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.jni.DevicesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainApplication extends Application {

	private List<DevicesInfo> demoList;
	private List<DevicesInfo> devicesList;
	@Override
	public void onCreate() {
		super.onCreate();
		demoList = new ArrayList<DevicesInfo>();
		DevicesDao devDao = new DevicesDao(this);
        // The rows are copied into a CopyOnWriteArrayList, so iterating the list does not throw
        // ConcurrentModificationException if another thread changes it. The DAO is closed right
        // after this one query.
        devicesList = new CopyOnWriteArrayList<DevicesInfo>(devDao.queryList(DevicesInfo.class, "devices", new String[]{"*"}, null, null, null, null, null));
        devDao.close();
	}
	
	public List<DevicesInfo> getDemoList() {
		return demoList;
	}
	public void setDemoList(List<DevicesInfo> demoList) {
		this.demoList = demoList;
	}

	public List<DevicesInfo> getDevicesList() {
		return devicesList;
	}

	public void setDevicesList(List<DevicesInfo> devicesList) {
		this.devicesList = devicesList;
	}

}

/*
 * Carries add and delete requests for devices within one app by broadcast. The static senders
 * address intents to the app's own package, and an observer instance forwards received ones to its
 * listener. setManageDevicesListener registers the receiver and stopAddDevicesReceiver unregisters
 * it. Stop must therefore follow set, since unregistering a receiver that was never registered
 * throws.
 */
package com.brinotix.ipcmera.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ManageDevicesObserver {
	public static final String ADD_SERVER_ID_ACTION = "intent.action.ADD_SERVER_ID";
	public static final String ADD_SERVER_ID_NAME = "serverID";
	public static final String DEL_SERVER_ID_ACTION = "intent.action.DEL_SERVER_ID";
	public static final String DEL_SERVER_ID_INDEX = "index";

	private Context mContext;
	private ManageDevicesReceiver manageDevicesReceiver;

	public static void sendAddBroadcast(Context mContext, String serverID) {
		// An empty ID sends nothing.
		if (serverID.length() > 0) {
			Intent intent = new Intent();
			intent.setAction(ADD_SERVER_ID_ACTION);
			intent.setPackage(mContext.getPackageName());
			intent.putExtra(ADD_SERVER_ID_NAME, serverID);
			mContext.sendBroadcast(intent);
		}
	}

	public static void sendDelBroadcast(Context mContext, int index) {
		Intent intent = new Intent();
		intent.setAction(DEL_SERVER_ID_ACTION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(DEL_SERVER_ID_INDEX, index);
		mContext.sendBroadcast(intent);
	}

	public ManageDevicesObserver(Context mContext) {
		this.mContext = mContext;
		manageDevicesReceiver = new ManageDevicesReceiver();
	}

	public void stopAddDevicesReceiver() {
		mContext.unregisterReceiver(manageDevicesReceiver);
	}

	private void startAddDevicesReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ADD_SERVER_ID_ACTION);
		filter.addAction(DEL_SERVER_ID_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 the receiver is registered as not exported, so broadcasts from other
			// apps are not delivered.
			mContext.registerReceiver(manageDevicesReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(manageDevicesReceiver, filter);
		}
	}

	// 实现本观察者的回调接口，实现里面的方法返回相关数据
	public interface ManageDevicesListener {
		void addDevices(String serverID);

		void delDevices(int index);
	}

	private ManageDevicesListener listener;

	public void setManageDevicesListener(ManageDevicesListener listener) {
		this.listener = listener;
		// The receiver starts only here, so intents sent before a listener is set are missed.
		startAddDevicesReceiver();
	}

	/**
	 * 本地添加、删除信息（设备）管理（广播接受者）
	 */
	private class ManageDevicesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println(intent.getAction());
			switch (intent.getAction()) {
			case ADD_SERVER_ID_ACTION:
				String serverID = intent.getStringExtra(ADD_SERVER_ID_NAME);
				// Passes the ID as received; it is null if the extra is absent.
				listener.addDevices(serverID);
				break;
			case DEL_SERVER_ID_ACTION:
				// A missing index arrives as -1.
				int index = intent.getIntExtra(DEL_SERVER_ID_INDEX, -1);
				listener.delDevices(index);
				break;
			}
		}
	}
}

/*
 * Lists devices found by repeated LAN scans and, when one is tapped, broadcasts its ID as a device
 * to add and closes. A background ScanThread calls the native peer scan every few seconds and
 * posts messages to a static handler. The handler rebuilds the ID list shared with the adapter and
 * refreshes the ListView on the UI thread. onDestroy asks the thread to stop.
 */
package com.brinotix.ipcamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.jni.ScanInfo;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LanScanAddActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "LanScanAddActivity";

	private ListView listView;
	private ImageView back;
	private MyHandler handler;
	/**
	 * The same list object is given to the adapter, so handler edits show up on the next
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> list;
	private LanScanAdapter adapter;
	private ScanThread runnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_lanscan_activity);

		handler = new MyHandler(this);
		runnable = new ScanThread();

		list = new ArrayList<String>();
		adapter = new LanScanAdapter(list);

		listView = (ListView) findViewById(R.id.lstv_scan_devices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		back = (ImageView) findViewById(R.id.imgv_back);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The scan starts at once and runs until onDestroy calls stopRequest.
		new Thread(runnable).start();
	}

	@Override
	protected void onDestroy() {
		runnable.stopRequest();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String serverID = list.get(position);
		System.out.println(serverID);
		ManageDevicesObserver.sendAddBroadcast(this, serverID);
		finish();
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages arriving after that are logged and dropped.
		 */
		WeakReference<LanScanAddActivity> weakActivity;

		MyHandler(LanScanAddActivity activity) {
			weakActivity = new WeakReference<LanScanAddActivity>(activity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			LanScanAddActivity theActivity = weakActivity.get();
			if (theActivity == null) {
				Log.i(TAG, "theActivity==null");
				return;
			} else {
				Log.i(TAG, "theActivity!=null");
				// The scan thread sends its changes here, so the list changes only on the UI thread.
				if (msg.what == 1) {
					theActivity.list.clear();
				} else if (msg.what == 2) {
					theActivity.list.add((String) msg.obj);
				}
				// Every message ends in a refresh here, including what 0, which changes nothing
				// else and so only redraws.
				theActivity.adapter.notifyDataSetChanged();
			}
		}
	}

	class LanScanAdapter extends BaseAdapter {
		private ArrayList<String> serverIDList;

		public LanScanAdapter(ArrayList<String> serverIDList) {
			this.serverIDList = serverIDList;
		}

		@Override
		public int getCount() {
			return serverIDList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the ID string.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LanScanAddActivity.this)
						.inflate(R.layout.add_lanscan_item, null);
			}

			TextView name = (TextView) convertView
					.findViewById(R.id.txtv_camera_name);
			name.setText(this.serverIDList.get(position));
			return convertView;
		}
	}

	class ScanThread implements Runnable {
		private volatile boolean stopRequested;
		private Thread runThread;

		/**
		 * If the thread has not started yet, runThread is null and the flag alone ends the loop
		 * once run begins.
		 */
		public void stopRequest() {
			stopRequested = true;
			if (this.runThread != null)
				this.runThread.interrupt();
		}

		public void run() {
			runThread = Thread.currentThread();
			// Each pass sends message 0, then scans. A null result clears the list and retries
			// after 1 s. Otherwise the list is cleared, one message 2 per peer adds its UID, and
			// the thread waits 3 s. Example: two peers post 0, 1, 2, 2.
			while (!stopRequested) {

				handler.sendEmptyMessage(0);
				ScanInfo[] peers = IPCameraNative.GetDevicesPeers();

				if (peers == null) {
					Log.i(TAG, "Peers == null");
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(0);
					// SystemClock.sleep does not end on interrupt, so a stop request takes effect
					// only after the current wait.
					SystemClock.sleep(1000);
					continue;
				}

				handler.sendEmptyMessage(1);

				for (int i = 0; i < peers.length; i++) {
					ScanInfo peer = peers[i];
					Log.i(TAG, "uid : " + peer.getUid() + "    ip : "
							+ peer.getLanIP() + "   port : " + peer.getPort());
					handler.obtainMessage(2, peer.getUid()).sendToTarget();
				}
				SystemClock.sleep(3000);
			}
		}
	}
}

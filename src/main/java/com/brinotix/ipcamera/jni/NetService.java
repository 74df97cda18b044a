/*
 * Android Service that runs camera connectivity on worker threads. It initializes the native layer
 * and takes the device and demo lists from MainApplication. AddThread registers devices on a
 * five-thread pool, a single-thread scheduler polls state every second, and PlayVideoThread pulls
 * frames into a shared buffer. Clients get the service through LocalBinder and register preview
 * and player listeners, which are called from those worker threads. Add and delete broadcasts
 * update the database, the shared list and the native registration.
 */
package com.brinotix.ipcamera.jni;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.brinotix.ipcamera.MainApplication;
import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetService extends Service {

	private final static String TAG = "NetService";
	private AddThread addAllDevicesThread, addAllDemoThread;
	private CheckStateThread devicesCheckStateThread, demoCheckStateThread;
	private PlayVideoThread playVideoThread;
	private ScheduledExecutorService executor;
	private ExecutorService exec;
	private IBinder binder;

	private List<DevicesInfo> devicesList, demoList;
	/**
	 * Pool size shared by AddThread runs and the video loop. A running video loop holds one thread
	 * until it is stopped.
	 */
	private static final int ThreadNum = 5;

	private ManageDevicesObserver addDevicesObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		int res = IPCameraNative.NetInit();
		if (res != 0) {
			Log.e(TAG, "NetInit fail");
		}

		// Also called from onStartCommand. Each member is created only while null, so later calls
		// reuse the same lists, pool and runnables.
		initThreadPool();

		// 监听是否有设备添加
		addDevicesObserver = new ManageDevicesObserver(this);
		addDevicesObserver
				.setManageDevicesListener(new ManageDevicesObserver.ManageDevicesListener() {

					@Override
					public void addDevices(String serverID) {

						Log.d(TAG, "addDevices > " + serverID);
						// The returned object may not have been stored, if the insert failed.
						// AddThread still registers it natively when GetState reports 0.
						DevicesInfo di = addDevicesData(serverID);
						updatePreview();
						// A singleton list limits this run to the new device instead of the whole
						// list.
						exec.execute(new AddThread(Collections.singletonList(di)));
					}

					@Override
					public void delDevices(int index) {

						// The entry is read for the log before delDevicesData can remove it.
						Log.d(TAG,
								"del= "
										+ devicesList.get(index).getServerID());
						delDevicesData(index);
						updatePreview();
					}
				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

		addDevicesObserver.stopAddDevicesReceiver();

		// The video loop is told to stop and the pools take no new tasks. NetUnInit runs on its own
		// thread once their tasks have ended, so it can still be running after onDestroy returns.
		playVideoThread.stopRequest();
		exec.shutdown();
		if (executor != null) {
			executor.shutdown();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// Long.MAX_VALUE makes the wait effectively unbounded. An interrupt skips any
					// remaining wait and goes straight to NetUnInit.
					exec.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					if (executor != null) {
						executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					}
				} catch (InterruptedException e) {
				}
				IPCameraNative.NetUnInit();
			}
		}).start();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		initThreadPool();

		// Queued on every start command. Because AddThread only registers peers whose state is 0,
		// a repeat run just re-checks each device.
		updateDevices();
		updateDemo();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");

		// Created once, so every bind returns the same binder.
		if (binder == null) {
			binder = new LocalBinder();
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.i(TAG, "onRebind");
	}

	/** 连接服务 ---> 更新预览 */
	private OnUpdatePreviewListener previewListener;

	public interface OnUpdatePreviewListener {
		void updatePreview();
	}

	public void setOnUpdatePreviewListener(OnUpdatePreviewListener previewListener) {
		this.previewListener = previewListener;
	}

	/**
	 * Runs on the caller's thread: the scheduler thread for CheckStateThread, or the thread
	 * delivering the observer callbacks.
	 */
	private void updatePreview() {
		if (previewListener != null) {
			previewListener.updatePreview();
		}
	}

	/** 视频播放 ---> 更新视频 */
	private OnUpdatePlayerViewListener playerListener;

	public interface OnUpdatePlayerViewListener {
		void updateVideo();

		void initVideo(byte[] buf, int width, int height);

		void loadingCtrl(boolean isShow);

		void refreshCtrl(boolean isShowRefresh);
	}

	public void setOnUpdatePlayerListener(
			OnUpdatePlayerViewListener playerListener) {
		this.playerListener = playerListener;
	}

	private void updateVideo() {
		if (playerListener != null) {
			playerListener.updateVideo();
		}
	}

	/**
	 * Hands the listener the same array that GetVideoFrame later fills, so each frame becomes
	 * visible in place. startPlay allocates a new array and calls this again.
	 */
	private void initVideo(byte[] buf, int width, int height) {
		if (playerListener != null) {
			playerListener.initVideo(buf, width, height);
		}
	}

	/** 初始化各种Thread */
	private void initThreadPool() {

		if (devicesList == null) {
			devicesList = ((MainApplication) getApplication()).getDevicesList();
		}

		if (demoList == null) {
			demoList = ((MainApplication) getApplication()).getDemoList();
		}

		if (exec == null) {
			exec = Executors.newFixedThreadPool(ThreadNum);
		}

		if (addAllDevicesThread == null) {
			addAllDevicesThread = new AddThread(devicesList);
		}

		if (addAllDemoThread == null) {
			addAllDemoThread = new AddThread(demoList);
		}

		if (devicesCheckStateThread == null) {
			devicesCheckStateThread = new CheckStateThread(devicesList);
		}

		if (demoCheckStateThread == null) {
			demoCheckStateThread = new CheckStateThread(demoList);
		}

		if (playVideoThread == null) {
			playVideoThread = new PlayVideoThread();
		}

	}

	public void updateDevices() {
		exec.execute(addAllDevicesThread);
	}

	public void updateDemo() {
		exec.execute(addAllDemoThread);
	}

	public void startCheckStateThread(int module) {
		// A new scheduler is made only when none exists or the last one was shut down. While one
		// runs, further calls, even with the other module, do nothing. Modules other than 1 or 2
		// give an executor with nothing scheduled.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newScheduledThreadPool(1);

			switch (module) {

			case 1:
				// demo
				executor.scheduleWithFixedDelay(demoCheckStateThread, 0, 1000,
						TimeUnit.MILLISECONDS);
				break;
			case 2:
				// 设备列表
				executor.scheduleWithFixedDelay(devicesCheckStateThread, 0,
						1000, TimeUnit.MILLISECONDS);
				break;
			}

		}
	}

	public void stopCheckStateThread() {
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
	}

	/**
	 * Runs on the caller's thread. stopPlay waits for the loop to leave its fetch, stops playback
	 * with the old stream and zeroes buf. reStartPlay then stores the new code and starts playback
	 * again. The loop keeps spinning idle until getRequested is set once more.
	 */
	public void reStartPlaying(int code) {
		playVideoThread.stopPlay();
		playVideoThread.reStartPlay(code);
	}

	public void startPlayingThread(DevicesInfo di) {
		// The one PlayVideoThread instance is reused, so di, buf and runThread are shared by every
		// loop submitted.
		playVideoThread.setDevicesInfo(di);
		// Clears a stop flag left by an earlier stopRequest. Without this, the new loop would exit
		// at once.
		playVideoThread.startRequest();
		exec.execute(playVideoThread);
	}

	public void stopPlayingThread() {
		playVideoThread.stopRequest();
	}

	/** 检测状态线程 */
	class CheckStateThread implements Runnable {

		private List<DevicesInfo> list;

		public CheckStateThread(List<DevicesInfo> list) {
			this.list = list;
		}

		@Override
		public void run() {

			for (DevicesInfo peer : list) {
				boolean isStateChanged = false;
				int beforeState = peer.getState();
				int currentState;

				// On the first poll, -1 becomes 2 with no native query. A fresh device therefore
				// shows as connecting and triggers one preview notification.
				if (beforeState == -1) {
					currentState = 2;
				} else {
					currentState = IPCameraNative.GetState(peer.getServerID());
				}

				peer.setState(currentState);

				if (beforeState != currentState) {
					isStateChanged = true;
				}

				if (isStateChanged) {

					System.out.println(peer.getServerID() + "  beforeState = "
							+ beforeState + "   currentState = "
							+ currentState);
					switch (peer.getState()) {
					case 0:
						// 离线
						break;
					case 1:
						// 在线
						/** 重新获取预览图片 */
						setPreview(peer);
						break;
					case 2:
						// 连接中
						break;
					case 3:
						// 在线，连接出错（需要重连）
						/** 重新获取预览图片 */
						setPreview(peer);
						// State 3 is not kept. For example, with a before-state of 1 and native 3,
						// the preview is refetched and state returns to 1. If the next poll also
						// gives 3, it differs again, so the preview reloads every second while the
						// error lasts.
						peer.setState(beforeState);
						break;
					}
					updatePreview();
				}
			}
		}

		private void setPreview(DevicesInfo peer) {

			int width = 640;
			int height = 360;

			if (peer.getPreview() == null) {
				Bitmap bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
				peer.setPreview(bitmap);
			}

			// RGB_565: 2 bytes per pixel
			byte[] byArray = new byte[width * height * 2];
			int res;
			// Stops at the first 0. The buffer is copied into the bitmap whether or not any try
			// succeeded.
			for (int i = 0; i < 5; i++) {
				res = IPCameraNative.GetPic(byArray, peer.getServerID());
				Log.e(TAG, "=============== GetPic res = " + res);
				if (res == 0) {
					break;
				}
			}
			ByteBuffer rect = ByteBuffer.wrap(byArray);
			peer.getPreview().copyPixelsFromBuffer(rect);

		}

	}

	/** 播放视频线程 */
	class PlayVideoThread implements Runnable {
		private Thread runThread;
		private volatile boolean stopRequested;
		private volatile boolean getRequested;
		/**
		 * True while an iteration is between its getRequested check and the end of its native
		 * fetch. stopPlay waits on this flag.
		 */
		private volatile boolean isStartGet;
		private DevicesInfo di;
		byte[] buf;
		int state;

		public void setDevicesInfo(DevicesInfo di) {
			this.di = di;
		}

		public void startRequest() {
			stopRequested = false;
		}

		public void stopRequest() {
			// stopPlay wipes buf once the loop has left its fetch.
			stopRequested = true;
			if (runThread != null) {
				runThread.interrupt();
			}
		}

		private void startPlay() {
			int playRes = IPCameraNative.StartPlayVideo(di.getServerID(),
					di.getStream());
			int w = IPCameraNative.GetVideoFrameWidth();
			int h = IPCameraNative.GetVideoFrameHeight();
			// Two bytes per pixel: for example, 1280x720 gives 1843200 bytes.
			int bufSize = w * h * 2;
			Log.d(TAG, " playRes = " + playRes + " width = " + w
					+ "  height = " + h);
			buf = new byte[bufSize];

			// 初始化绘图类
			initVideo(buf, w, h);

			// Set last, so the loop fetches only once buf and the listener have been initialized.
			getRequested = true;
		}

		private void reStartPlay(int code) {
			di.setStream(code);
			startPlay();
		}

		private void stopPlay() {
			getRequested = false;
			// Polls every 10 ms so that StopPlayVideo and the zeroing of buf never overlap
			// GetVideoFrame writing into buf. When run() calls this after its loop, the flag is
			// already false.
			while (isStartGet) {
				SystemClock.sleep(10);
			}
			IPCameraNative.StopPlayVideo(di.getStream());
			Arrays.fill(buf, (byte) 0);
			updateVideo();
		}

		@Override
		public void run() {
			runThread = Thread.currentThread();

			startPlay();

			while (!stopRequested) {

				// Brackets the check and the native fetch so stopPlay can wait for it to finish.
				isStartGet = true;

				if (getRequested) {

					state = IPCameraNative.GetState(di.getServerID());
					// Frames are fetched only while the device is online. In any other state the
					// loop just sleeps and checks again.
					if (state == 1) {

						int res = IPCameraNative.GetVideoFrame(buf);
						if (res == 0) {
							updateVideo();
						}
					}
				}

				isStartGet = false;

				// The 10 ms pause limits the loop to about 100 iterations per second.
				SystemClock.sleep(10);
			}

			stopPlay();

		}

	}

	/** 添加线程 */
	class AddThread implements Runnable {
		List<DevicesInfo> list;

		public AddThread(List<DevicesInfo> list) {
			this.list = list;
		}

		@Override
		public void run() {

			for (DevicesInfo peer : list) {
				int state = IPCameraNative.GetState(peer.getServerID());
				// Only devices in state 0 are added. Identity 1 matches the value DelServerID uses
				// in delDevicesData.
				if (state == 0) {
					IPCameraNative.AddServerID(peer.getServerID(), 1);
				}
			}
		}

	}

	/** Binder */
	public final class LocalBinder extends Binder {
		public NetService getService() {
			return NetService.this;
		}
	}

	/** 添加设备到数据库 */
	private DevicesInfo addDevicesData(String serverID) {

		DevicesInfo peer = new DevicesInfo(serverID, 1, 1, "admin", "admin",
				20000, 0, 1, 1, 1, null, 0);

		DevicesDao dao = new DevicesDao(NetService.this);
		ContentValues values = new ContentValues();
		values.put("serverID", peer.getServerID());
		values.put("connectMod", peer.getConnectMod());
		values.put("isReconnect", peer.getIsReconnect());
		values.put("userName", peer.getUserName());
		values.put("userPasswd", peer.getUserPasswd());
		values.put("loginTimeOut", peer.getLoginTimeOut());
		values.put("channel", peer.getChannel());
		values.put("stream", peer.getStream());
		values.put("isAudio", peer.getIsAudio());
		values.put("block", peer.getBlock());
		values.put("lanIP", peer.getLanIP());
		values.put("port", peer.getPort());
		try {
			// A constraint failure skips adding to devicesList but still returns the object.
			dao.insert("devices", values);
			devicesList.add(peer);
		} catch (SQLiteConstraintException e) {
			Log.e("DevicesLanScan", e.getMessage());
		}
		dao.close();

		return peer;

	}

	private void delDevicesData(int index) {

		// 数据库
		DevicesDao dao = new DevicesDao(NetService.this);
		String serverID = devicesList.get(index).getServerID();
		String[] whereArgs = { serverID };
		int res = dao.delete("devices",
				"serverID=?", whereArgs);
		// The list entry and native registration are removed only when at least one database row
		// was deleted.
		if (res > 0) {
			IPCameraNative.DelServerID(serverID, 1);
			devicesList.remove(index);
		}
		dao.close();
	}

}

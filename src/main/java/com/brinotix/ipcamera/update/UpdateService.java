/*
 * Checks for a newer app build and, if one exists, downloads and installs it; it also fetches
 * device firmware version text. onCreate reads the installed version code, then starts two worker
 * threads: one reads a single integer from the app version file and messages the handler, the
 * other stores the device version's first line and remaining text in static fields. On the main
 * thread the handler compares versions and shows a system-alert dialog whose update button calls
 * download. That enqueues the APK with DownloadManager, saves the id in preferences and registers
 * a completion receiver, which installs the file only when its package name and signatures match
 * this app.
 */
package com.brinotix.ipcamera.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/************************************************************
 * 
 * <p>
 * Description:启动检查升级服务
 * </p>
 */
public class UpdateService extends Service {
	public static final String TAG = "UpdateService";
	private static final String DL_ID = "downloadId";

	public static final String APK_VERSION_URI = "http://203.0.113.10:8081/download/app/version.txt";
	public static final String APK_URI = "http://203.0.113.10:8081/download/app/IPCamera.apk";
	public static final String DEV_VERSION_URI = "http://203.0.113.10:8081/download/device/version.txt";

	// 存放下载文件夹的路径
	public static final String DOWNLOAD_FOLDER_NAME = "IPCamera/Download";
	// 存放下载的Apk的名称
	public static final String DOWNLOAD_FILE_NAME = "IPCamera.apk";
	/**
	 * Version codes compared by the handler; both start at 0 and the server one is reset to 0 when
	 * fetching or parsing fails.
	 */
	public static int apkServerVersion = 0;
	public static int apkLocalVersion = 0;
	public static String devServerVersion = null;
	/**
	 * Cleared at the start of each device check, then filled with every line after the first, each
	 * ending in a newline.
	 */
	public static StringBuffer devVersionInfo = new StringBuffer();
	public File updateDir = null;
	public File updateFile = null;

	/**
	 * Milliseconds, so both the connect and read limits are 10 seconds.
	 */
	public static final int TIMEOUT = 10 * 1000;// 超时
	/**
	 * Built while the service is constructed on the main thread, so messages sent from the worker
	 * thread are handled on the main looper, where the dialog can be shown.
	 */
	private Handler handler = new MyHandler(this);
	private DownloadManager downloadManager;
	private SharedPreferences prefs;

	@SuppressLint("HandlerLeak")
	static class MyHandler extends Handler {
		/**
		 * Held weakly so a queued message does not by itself keep the service alive.
		 */
		WeakReference<UpdateService> weakService;

		MyHandler(UpdateService service) {
			weakService = new WeakReference<UpdateService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final UpdateService theService = weakService.get();
			// For example, local 12 and server 13 shows the dialog; equal values, or a server
			// value of 0 after a failed fetch, stop the service instead.
			if (apkLocalVersion < UpdateService.apkServerVersion) {
				AlertDialog.Builder builder = new AlertDialog.Builder(theService.getApplicationContext());
				builder.setMessage("发现新版本,建议立即更新使用.")
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								theService.download();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								theService.stopSelf();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								theService.stopSelf();
							}
						});
				Dialog alertDialog = builder.create();
				// 单独为警告Dialog设定window类型为TYPE_SYSTEM_ALERT
				alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alertDialog.show();
			} else {
				theService.stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "------------------------- onCreate");
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkVersion();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "------------------------- onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	private void checkVersion() {
		try {
			PackageInfo packageInfo = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
			apkLocalVersion = packageInfo.versionCode;
			Log.e(TAG, "-------------------------  localVersion : " + packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			apkLocalVersion = 0;
			e.printStackTrace();
		}
		// 服务器版本
		Runnable apkVersionCheck = new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				URL url = null;
				HttpURLConnection con = null;
				InputStream is = null;
				InputStreamReader sr = null;
				BufferedReader br = null;
				String valueString = null;
				try {
					// 连接指定的资源
					url = new URL(APK_VERSION_URI);
					// 获取HTTP链接
					con = (HttpURLConnection) url.openConnection();
					// 设置连接超时时间
					con.setConnectTimeout(TIMEOUT);
					con.setReadTimeout(TIMEOUT);
					// 判断请求是否成功
					if (HttpURLConnection.HTTP_NOT_FOUND == con.getResponseCode()) {
						// Only 404 is rejected here; for other error codes getInputStream throws
						// an IOException, which the catch below also handles.
						throw new Exception("fail!");
					}
					is = con.getInputStream();
					sr = new InputStreamReader(is);
					br = new BufferedReader(sr);
					valueString = br.readLine();
					// Only the first line is read and parsed, so "13" gives 13; text that is not a
					// number throws and lands in the catch, which sets 0 and stops the service.
					apkServerVersion = Integer.parseInt(valueString);
					Log.e(TAG, "-------------------------  apkServerVersion : " + apkServerVersion);
					// The message's what value is ignored; the handler reads the static version
					// fields instead.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					apkServerVersion = 0;
					e.printStackTrace();
					stopSelf();
				} finally {
					// 关闭流
					try {
						if (is != null)
							is.close();
						if (sr != null)
							sr.close();
						if (br != null)
							br.close();
						if (con != null)
							con.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
						stopSelf();
					}
				}
			}
		};
		new Thread(apkVersionCheck).start();
		// 设备版本
		Runnable devVersionCheck = new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				URL url = null;
				HttpURLConnection con = null;
				InputStream is = null;
				InputStreamReader sr = null;
				BufferedReader br = null;
				String valueString = null;
				try {
					if (devVersionInfo.length() > 0) {
						devVersionInfo.setLength(0);
					}
					// 连接指定的资源
					url = new URL(DEV_VERSION_URI);
					// 获取HTTP链接
					con = (HttpURLConnection) url.openConnection();
					// 设置连接超时时间
					con.setConnectTimeout(TIMEOUT);
					con.setReadTimeout(TIMEOUT);
					// 判断请求是否成功
					if (HttpURLConnection.HTTP_NOT_FOUND == con.getResponseCode()) {
						throw new Exception("fail!");
					}
					is = con.getInputStream();
					// Read as GB2312. A body "V2.1\nfix A\nfix B" leaves devServerVersion as
					// "V2.1" and devVersionInfo as "fix A\nfix B\n".
					sr = new InputStreamReader(is, "gb2312");
					br = new BufferedReader(sr);
					devServerVersion = br.readLine();
					while (null != (valueString = br.readLine())) {
						devVersionInfo.append(valueString + "\n");
					}
					Log.e(TAG, "-------------------------  devServerVersion : " + devServerVersion);
					Log.e(TAG, "-------------------------  devVersionInfo : " + devVersionInfo);
				} catch (Exception e) {
					devServerVersion = null;
					e.printStackTrace();
					stopSelf();
				} finally {
					// 关闭流
					try {
						if (is != null)
							is.close();
						if (sr != null)
							sr.close();
						if (br != null)
							br.close();
						if (con != null)
							con.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
						stopSelf();
					}
				}
			}
		};
		new Thread(devVersionCheck).start();
	}

	final void download() {
		// 建立sd文件夹
		File file = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
		if (!file.exists() && !file.isDirectory()) {
			file.mkdirs();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URI));
		request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME, DOWNLOAD_FILE_NAME);
		// Allows the download over both Wi-Fi and mobile data.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		long downloadId = downloadManager.enqueue(request);
		// commit writes synchronously, so the id is stored before the receiver, which reads it
		// back, can run.
		prefs.edit().putLong(DL_ID, downloadId).commit();
		// DOWNLOAD_COMPLETE arrives for every DownloadManager download, so the receiver filters by
		// the saved id.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults of -1 here and 0 for the preference mean a missing extra and a missing
			// stored id can never be equal.
			long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			long reference = prefs.getLong(DL_ID, 0);
			Log.e(TAG, "myDownloadID : " + myDownloadID + "  reference: " + reference);
			if (reference == myDownloadID) {
				// Unregistered only on a matching id, so broadcasts for other downloads leave it
				// listening.
				UpdateService.this.unregisterReceiver(receiver); // 成功后删除广播
				// Rebuilds the destination the request used: external storage root, then
				// IPCamera/Download, then IPCamera.apk.
				String filePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
						.append(File.separator).append(DOWNLOAD_FOLDER_NAME).append(File.separator).append(DOWNLOAD_FILE_NAME)
						.toString();
				if (isSignedAsThisApp(filePath)) {
					installApk(Uri.parse("file://" + filePath));
				} else {
					Log.e(TAG, "downloaded apk does not match the installed package signature");
					new File(filePath).delete();
					stopSelf();
				}
			}
		};
	};

	@SuppressWarnings("deprecation")
	private boolean isSignedAsThisApp(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// Rejects an archive that cannot be parsed, has no signatures, or declares a different
		// package name.
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures element by element in order, so both the count
			// and the order must match.
			return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(Uri uri) {
		// ACTION_VIEW with the package-archive MIME type opens the system installer for the file
		// URI.
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Required because the activity is started from a service context, which has no task of
		// its own.
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(installIntent);
		stopSelf();
	}

}

/*
 * Runs one HTTP GET on a new background thread and reports the result through NetworkCallback on
 * the main thread. request formats the URL and calls OnPreExecute on the caller's thread. get then
 * fetches the body, and a Handler bound to the main looper posts it to deliver. deliver turns a
 * null body into OnTimeOut; otherwise it parses the JSON and branches on the rs field.
 */
package com.brinotix.ipcmera.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the account server, made off the UI thread. The reply's rs decides between
 * success (0) and failure; no reply within TIMEOUT is a time-out. Callbacks run on the UI thread.
 */
public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	/**
	 * Ten seconds, applied separately to connecting and to reading.
	 */
	public static final int TIMEOUT = 10 * 1000;

	private Context mContext;
	private NetworkCallback mCallback;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface NetworkCallback {
		void OnPreExecute();

		void OnExecuteSuccess(JSONObject result) throws JSONException;

		void OnExecuteFailure(JSONObject result) throws JSONException;

		void OnTimeOut();
	}

	public NetworkUtils(Context context, NetworkCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	/** method 1 is a GET of url formatted with args. */
	public void request(int method, String url, Object... args) {
		final String address = String.format(url, args);
		mCallback.OnPreExecute();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String reply = get(address);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(reply);
					}
				});
			}
		}).start();
	}

	private String get(String address) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		} catch (IOException e) {
			// Every IOException yields null and so reaches the caller as OnTimeOut. This includes
			// a time-out, a refused connection, or an HTTP error status that makes getInputStream
			// throw.
			Log.e(TAG, address + " : " + e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private void deliver(String reply) {
		if (reply == null) {
			mCallback.OnTimeOut();
			return;
		}
		try {
			JSONObject result = new JSONObject(reply);
			if (result.getInt("rs") == 0) {
				mCallback.OnExecuteSuccess(result);
			} else {
				mCallback.OnExecuteFailure(result);
			}
		} catch (JSONException e) {
			// In these cases only a log line is written and no callback follows: the JSON cannot
			// be parsed, rs is missing or not an integer, or a callback throws JSONException.
			Log.e(TAG, reply + " : " + e);
		}
	}
}

/*
 * Runs the live view of one camera, chosen by the "mode" and "index" intent extras, with controls
 * for sound, stream quality, remote recording, push-to-talk and screenshots. Once the device entry
 * is found, onCreate builds the views and listeners, creates the audio workers and binds
 * NetService. onServiceConnected then starts the video and applies the saved sound setting. Frames
 * reach PlayerView through the service's callbacks, and the audio workers run on a two-thread
 * pool. MyHandler brings panel-hiding, mic-level and screenshot results back to the UI thread, and
 * onDestroy writes the device settings back to the database before stopping everything.
 */
package com.brinotix.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.jni.NetService;
import com.brinotix.ipcamera.jni.NetService.OnUpdatePlayerViewListener;
import com.brinotix.ipcamera.widget.AngleIndicatorView;
import com.brinotix.ipcamera.widget.PlayerView;
import com.brinotix.ipcamera.widget.PlayerView.OnAnglePlayerListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends Activity {
	public static final String TAG = "PlayerActivity";

	public static final int PLAY_MODE_DEMOS = 1;
	public static final int PLAY_MODE_DEVICES = 2;

	/**
	 * Holds PLAY_MODE_DEMOS or PLAY_MODE_DEVICES from the intent, or -1 when the extra is missing,
	 * and selects which application list the device is read from.
	 */
	int mode;

	/** handler for panel hiding, mic level and screenshot messages */
	private Handler handler;

	private NetServiceConn conn;
	private NetService netService;

	private OrientationEventListener mOrientationListener;

	private View playerPortTitlePanel;
	private View playerPortCtrlPanel;
	private View playerLandCtrlPanel;
	/**
	 * Tracks whether the landscape control panel is shown; landCtrlPlayerPanel flips it and the
	 * delayed message 0 hides the panel again.
	 */
	private boolean playerPanelVisible;
	private ImageButton backLandBt;
	private ImageButton backPortBt;

	private ImageButton switchDirectionPortBt;
	private ImageButton switchDirectionLandBt;
	/**
	 * The orientation last forced by a button or by back; the orientation listener compares
	 * against it to decide when to hand rotation back to the sensor.
	 */
	private int requestedOrientation;

	private ImageButton volPortBt;
	private ImageButton volLandBt;
	private Button switchDefinitionPortBt;
	private Button switchDefinitionLandBt;
	private ImageButton recordPortBt;
	private ImageButton micPortBt;
	private ImageButton screenshotPortBt;

	private ProgressBar loadBar;
	private ImageButton refreshBt;
	private AngleIndicatorView anglePortView;

	private PlayerView playerView;

	private SoundThread soundThread;
	private MicThread micThread;
	/**
	 * Two threads, so speaker playback and microphone sending can run at the same time.
	 */
	private ExecutorService exec;

	private Dialog mRecordDialog;
	private ImageView dialogImg;
	private TextView dialogTextView;

	private DevicesInfo di;

	/**
	 * Local toggle for the camera-side recording; it only flips on each tap and is not read back
	 * from the camera.
	 */
	private boolean isRemoteRecord = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		// Everything below, including the service binding, is skipped when the intent has no mode
		// or index.
		if (getDevicesInfoList()) {
			initView();
			setListener();
			exec = Executors.newFixedThreadPool(2);
			soundThread = new SoundThread();
			micThread = new MicThread();

			conn = new NetServiceConn();
			Intent it = new Intent(this, NetService.class);
			bindService(it, conn, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "-----------onConfigurationChanged  "
				+ newConfig.orientation + "   " + this.getRequestedOrientation());
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			// landCtrlPlayerPanel toggles, so it is called only when the panel is hidden; this
			// shows it and schedules it to hide after 5 seconds.
			if (!playerPanelVisible) {
				landCtrlPlayerPanel();
			}
			gonePortCtrlPlayerPanel();
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			// Going back to portrait, the toggle is used to hide a visible landscape panel and
			// cancel its pending hide message.
			if (playerPanelVisible) {
				landCtrlPlayerPanel();
			}
			visiblePortCtrlPlayerPanel();
		}
	}

	@Override
	public void onBackPressed() {
		int ori = getResources().getConfiguration().orientation;
		Log.i(TAG, "onBackPressed   ori=" + ori);
		// In landscape, back first forces portrait and re-enables the listener, so sensor rotation
		// returns once the device is held upright; only in portrait does back close the screen.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(requestedOrientation);
			mOrientationListener.enable();
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// With no device loaded there are no settings to write back.
		if (di == null) {
			return;
		}
		DevicesDao dbDao = new DevicesDao(this);
		ContentValues values = new ContentValues();
		values.put("connectMod",
				di.getConnectMod());
		values.put("isReconnect",
				di.getIsReconnect());
		values.put("userName", di.getUserName());
		values.put("userPasswd",
				di.getUserPasswd());
		values.put("loginTimeOut",
				di.getLoginTimeOut());
		values.put("stream", di.getStream());
		values.put("isAudio", di.getIsAudio());

		// The row is matched on serverID, so the connection, login, stream and sound choices made
		// here persist for this camera.
		String[] whereArgs = { di.getServerID() };
		dbDao.update("devices", values,
				"serverID" + "=?", whereArgs);
		// Audio is stopped, and its resources are freed on another thread once the pool's runs have
		// ended.
		soundThread.stopRequest();
		micThread.stopRequest();
		exec.shutdown();
		new Thread(new Runnable() {
			public void run() {
				try {
					exec.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				// The AudioTrack and AudioRecord are released only after awaitTermination, so they
				// are never freed while a run method is still writing or reading them.
				soundThread.release();
				micThread.release();
			}
		}).start();

		/* stop playing thread */
		if (netService != null) {
			// The state is set before the service stops the playing thread.
			di.setState(3);
			netService.stopPlayingThread();
		}
		unbindService(conn);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	/**
	 * Returns true whenever both extras are present; di is set only for the two known modes, from
	 * the demo list or the device list at that index.
	 */
	private boolean getDevicesInfoList() {
		boolean res = false;
		mode = getIntent().getIntExtra("mode", -1);
		int index = getIntent().getIntExtra("index", -1);
		Log.i(TAG, "OnCreate mode = " + mode + "  index = " + index);
		if (index != -1 && mode != -1) {
			res = true;
			switch (mode) {
			case PLAY_MODE_DEMOS:
				di = ((MainApplication) getApplication()).getDemoList().get(
						index);
				break;
			case PLAY_MODE_DEVICES:
				di = ((MainApplication) getApplication()).getDevicesList().get(
						index);
				break;
			}
		}
		return res;
	}

	public void initView() {
		handler = new MyHandler(this);
		playerPortTitlePanel = findViewById(R.id.player_port_title_layout);
		playerPortCtrlPanel = findViewById(R.id.player_port_ctrl_layout);

		playerLandCtrlPanel = findViewById(R.id.player_land_ctrl_layout);

		playerView = (PlayerView) findViewById(R.id.player_view);

		backPortBt = (ImageButton) findViewById(R.id.player_port_back);
		backLandBt = (ImageButton) findViewById(R.id.player_land_back);

		switchDirectionPortBt = (ImageButton) findViewById(R.id.player_port_switch_direction);
		switchDirectionLandBt = (ImageButton) findViewById(R.id.player_land_switch_direction);

		volPortBt = (ImageButton) findViewById(R.id.player_port_ctrl_volume);
		volLandBt = (ImageButton) findViewById(R.id.player_land_ctrl_volume);
		switchDefinitionPortBt = (Button) findViewById(R.id.player_port_switch_definition);
		switchDefinitionLandBt = (Button) findViewById(R.id.player_land_switch_definition);

		recordPortBt = (ImageButton) findViewById(R.id.player_port_video_record);
		micPortBt = (ImageButton) findViewById(R.id.player_port_mic);
		screenshotPortBt = (ImageButton) findViewById(R.id.player_port_video_screenshot);

		anglePortView = (AngleIndicatorView) findViewById(R.id.player_angle);

		loadBar = (ProgressBar) findViewById(R.id.devices_state_load);
		refreshBt = (ImageButton) findViewById(R.id.devices_state_refresh);
	}

	public void setListener() {
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				// Near 0 degrees the device is upright; if portrait was forced, rotation is handed
				// back to the sensor and the listener turns itself off.
				if (((rotation < 10) || (rotation > 350))) {
					if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						disable();
					}
				} else if ((rotation < 100 && rotation > 80)
						|| (rotation < 190 && rotation > 170)) {

				} else if (rotation < 280 && rotation > 260
						&& requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					disable();
				}
			}
		};

		playerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				landCtrlPlayerPanel();
			}
		});

		// The angle indicator shows how far the video has been dragged, scaled from pixels to the
		// indicator's range.
		playerView.setOnAnglePlayerListener(new OnAnglePlayerListener() {
			int maxOffset;

			@Override
			public void setOffset(int offset) {
				// Pixels per angle step; with maxOffset 400 and a max move angle of 80, s is 5, so
				// an offset of -150 shows 30.
				float s = (float) maxOffset / anglePortView.getMaxMoveAngle();
				// The absolute value makes left and right drags show the same magnitude.
				int v = (int) (Math.abs(offset) / s);

				anglePortView.setMoveAngle(v);
				anglePortView.invalidate();
			}

			@Override
			public void setMaxOffset(int maxOffset) {
				this.maxOffset = maxOffset;
			}
		});

		backPortBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		// The landscape back button shares this listener, so in landscape it rotates to portrait
		// instead of leaving.
		OnClickListener switchDirectionListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int ori = getResources().getConfiguration().orientation;
				if (ori == Configuration.ORIENTATION_LANDSCAPE) {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				// The listener is enabled after forcing so that sensor rotation can take over once
				// the device reaches the forced pose.
				setRequestedOrientation(requestedOrientation);
				mOrientationListener.enable();
			}
		};
		backLandBt.setOnClickListener(switchDirectionListener);
		switchDirectionPortBt.setOnClickListener(switchDirectionListener);
		switchDirectionLandBt.setOnClickListener(switchDirectionListener);

		OnClickListener volPortListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sound state as stored on the device: 1 means muted and 3 means playing; the
				// selected state of both buttons marks muted.
				int values = di.getIsAudio();
				if (values == 1) {
					volPortBt.setSelected(false);
					volLandBt.setSelected(false);
					di.setIsAudio(3);
					soundThread.startRequest();
					// The same SoundThread object is resubmitted on each unmute; startRequest must
					// come first or its loop would exit at once.
					exec.execute(soundThread);
				} else if (values == 3) {
					volPortBt.setSelected(true);
					volLandBt.setSelected(true);
					di.setIsAudio(1);
					soundThread.stopRequest();
				}
			}
		};
		volPortBt.setOnClickListener(volPortListener);
		volLandBt.setOnClickListener(volPortListener);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog index is the stream number; choosing the current stream only closes
				// the dialog, and any other choice restarts playback on that stream and relabels
				// both buttons.
				if (which != di.getStream()) {
					String[] definition = getResources().getStringArray(
							R.array.player_definition);
					switch (which) {
					case 0:
						netService.reStartPlaying(0);
						switchDefinitionPortBt.setText(definition[0]);
						switchDefinitionLandBt.setText(definition[0]);
						break;
					case 1:
						netService.reStartPlaying(1);
						switchDefinitionPortBt.setText(definition[1]);
						switchDefinitionLandBt.setText(definition[1]);

						break;
					}
				}
				dialog.dismiss();
			}
		};

		OnClickListener switchDefinitionListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens with the current stream pre-checked, and its item click is
				// handled by onClickListener above.
				AlertDialog ad = new AlertDialog.Builder(PlayerActivity.this)
						.setSingleChoiceItems(R.array.player_definition,
								di.getStream(), onClickListener).create();
				ad.show();
			}
		};
		// The button labels index the definition array with the saved stream number, so the stream
		// must lie within that array.
		switchDefinitionPortBt.setText(getResources().getStringArray(
				R.array.player_definition)[di.getStream()]);
		switchDefinitionLandBt.setText(getResources().getStringArray(
				R.array.player_definition)[di.getStream()]);

		switchDefinitionPortBt.setOnClickListener(switchDefinitionListener);
		switchDefinitionLandBt.setOnClickListener(switchDefinitionListener);

		recordPortBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRemoteRecord) {
					isRemoteRecord = false;
					v.setSelected(isRemoteRecord);
					// The camera is addressed by its serverID; the button's selected state mirrors
					// isRemoteRecord.
					IPCameraNative.SendCmdStopRecord(di.getServerID());

				} else {
					isRemoteRecord = true;
					v.setSelected(isRemoteRecord);
					IPCameraNative.SendCmdStartRecord(di.getServerID());

				}
			}
		});

		// Push-to-talk: pressing shows the level dialog and starts sending the microphone to the
		// camera, and lifting or cancelling stops it.
		micPortBt.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showMicDialog();
					v.setSelected(true);
					micThread.startRequest();
					exec.execute(micThread);
					break;
				case MotionEvent.ACTION_UP:
					// After performClick this case falls through to ACTION_CANCEL, so lifting runs
					// the same cleanup as a cancelled gesture.
					v.performClick();
				case MotionEvent.ACTION_CANCEL:

					if (mRecordDialog.isShowing()) {
						mRecordDialog.dismiss();
					}
					v.setSelected(false);
					micThread.stopRequest();
					break;

				}
				// Returning false leaves the event to the view's own handling.
				return false;
			}
		});

		screenshotPortBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A photo command goes to the camera, and a copy of the current frame is also
				// saved on the phone.
				IPCameraNative.SendCmdTakePhoto(di.getServerID());
				Animation anim = AnimationUtils.loadAnimation(
						PlayerActivity.this, R.anim.fade_in);
				playerView.startAnimation(anim);
				// Compressing and writing the file happen off the UI thread; the result is
				// reported back through the handler.
				new Thread(new Runnable() {
					public void run() {
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						String date = sDateFormat.format(new Date());
						File folder = Environment
								.getExternalStoragePublicDirectory("IPCamera/Image");
						if (!folder.exists() && !folder.isDirectory()) {
							folder.mkdirs();
						}
						// Files are named by the second they are taken, for example
						// 20240105_093012.png, so a second shot in the same second replaces the
						// first.
						File pic = new File(folder.getPath(), date + ".png");
						if (pic.exists()) {
							pic.delete();
						}
						try {
							FileOutputStream out = new FileOutputStream(pic);
							// PNG is lossless, so the quality value 90 has no effect on the
							// output.
							playerView.getVideoBit().compress(
									Bitmap.CompressFormat.PNG, 90, out);
							out.flush();
							out.close();

							// The media scan broadcast makes the new picture visible to gallery
							// apps.
							Intent intent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri uri = Uri.fromFile(pic);
							intent.setData(uri);
							PlayerActivity.this.sendBroadcast(intent);

							// Message 2 carries the file path so MyHandler can show it in a toast
							// on the UI thread.
							handler.sendMessage(handler.obtainMessage(2,
									pic.getPath()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}).start();
			}

		});
	}

	private void showMicDialog() {
		// The dialog is built once and reused; each show resets the level image to the quietest
		// frame.
		if (mRecordDialog == null) {
			mRecordDialog = new Dialog(PlayerActivity.this, R.style.Dialogstyle);// 创建Dialog并设置样式主题
			mRecordDialog.setContentView(R.layout.dialog_record);
			dialogImg = (ImageView) mRecordDialog
					.findViewById(R.id.record_dialog_img);
			dialogTextView = (TextView) mRecordDialog
					.findViewById(R.id.record_dialog_txt);
		}
		dialogImg.setImageResource(R.drawable.record_animate_01);
		dialogTextView.setText("松开手指可取消录音");
		mRecordDialog.show();

	}

	/**
	 * Each call inverts the panel; showing it schedules message 0 to hide it after 5000 ms, and
	 * hiding it drops any pending message 0 so a stale one cannot act later.
	 */
	private void landCtrlPlayerPanel() {
		if (playerPanelVisible) {
			playerPanelVisible = false;
			invisibleLandCtrlPlayerPanel();
			handler.removeMessages(0);
		} else {
			playerPanelVisible = true;
			visibleLandCtrlPlayerPanel();
			handler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	private void invisibleLandCtrlPlayerPanel() {
		playerLandCtrlPanel.setVisibility(View.INVISIBLE);
	}

	private void visibleLandCtrlPlayerPanel() {
		playerLandCtrlPanel.setVisibility(View.VISIBLE);
	}

	private void visiblePortCtrlPlayerPanel() {
		playerPortTitlePanel.setVisibility(View.VISIBLE);
		anglePortView.setVisibility(View.VISIBLE);
		playerPortCtrlPanel.setVisibility(View.VISIBLE);
	}

	private void gonePortCtrlPlayerPanel() {
		playerPortTitlePanel.setVisibility(View.GONE);
		anglePortView.setVisibility(View.GONE);
		playerPortCtrlPanel.setVisibility(View.GONE);
	}

	/**
	 * Plays audio frames received from the camera
	 */
	class SoundThread implements Runnable {

		private AudioTrack mTrack;
		private volatile boolean stopRequested;
		private Thread runThread;

		/**
		 * The track is started in the constructor, so run can feed data at once without waiting
		 * for playback to begin.
		 */
		public SoundThread() {
			// 16 kHz stereo 16-bit is 4 bytes per frame, so the 8192-byte buffer in run holds 2048
			// frames, about 128 ms of sound.
			int outbuf_size = AudioTrack.getMinBufferSize(16000,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
					outbuf_size, AudioTrack.MODE_STREAM);
			mTrack.play();
			Log.i(TAG, " SoundThread -> outbuf_size = " + outbuf_size);
		}

		public void release() {
			if (mTrack != null) {
				mTrack.stop();
				mTrack.release();
				mTrack = null;
			}
		}

		public void startRequest() {
			stopRequested = false;
		}

		/**
		 * The interrupt does not wake SystemClock.sleep, which ignores interrupts; the loop
		 * instead sees the volatile flag at its next check, within about 30 ms.
		 */
		public void stopRequest() {
			stopRequested = true;
			if (runThread != null) {
				runThread.interrupt();
			}
		}

		@Override
		public void run() {
			runThread = Thread.currentThread();
			// Playback waits half a second before asking the native layer to start sending audio.
			SystemClock.sleep(500);

			IPCameraNative.StartPlayAudio();
			byte[] buf = new byte[8192];

			while (!stopRequested) {
				// Only a result of 0 counts as a frame, and the whole buffer is written to the
				// track each time.
				int res = IPCameraNative.GetAudioFrame(buf);
				if (res == 0 && mTrack != null) {
					mTrack.write(buf, 0, buf.length);
				}
				SystemClock.sleep(30);
			}

			// Native audio is stopped only after the loop has ended, so no GetAudioFrame call
			// overlaps it.
			IPCameraNative.StopPlayAudio();
		}
	}

	class MicThread implements Runnable {

		private AudioRecord mRecord;
		private volatile boolean stopRequested;
		private Thread runThread;

		/**
		 * 44.1 kHz mono 16-bit input; the 2048-byte read buffer in run is 1024 samples, about 23
		 * ms of sound per read.
		 */
		public MicThread() {
			int intbuf_size = AudioRecord.getMinBufferSize(44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					intbuf_size);
			Log.i(TAG, " audio ->  intbuf_size = " + intbuf_size);
		}

		public void release() {
			if (mRecord != null) {
				mRecord.release();
				mRecord = null;
			}
		}

		public void startRequest() {
			stopRequested = false;
		}

		public void stopRequest() {
			stopRequested = true;
			if (runThread != null) {
				runThread.interrupt();
			}
		}

		@Override
		public void run() {
			IPCameraNative.StartSendAudio();

			long time = System.currentTimeMillis();
			// Recording starts inside run, and stop is called after the loop, so each press starts
			// and stops the recorder once on the pool thread.
			mRecord.startRecording();

			byte[] buf = new byte[2048];
			while (!stopRequested) {
				int r = mRecord.read(buf, 0, buf.length);
				if (r > 0) {
					IPCameraNative.SendAudio(buf);

					// The level is measured at most every 100 ms, though every buffer read is
					// still sent to the camera.
					if (System.currentTimeMillis() - 100 > time) {
						long v = 0;
						time = System.currentTimeMillis();
						for (int i = 0; i < buf.length; i++) {
							// The level is a mean of squared bytes; for example, if all 2048 bytes
							// are 30 with r of 2048, the mean is 900, which MyHandler shows as the
							// second level image.
							v += buf[i] * buf[i];
						}
						double mean = v / (double) r;
						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = (int) mean;
						handler.sendMessage(msg);
					}
				}
			}

			mRecord.stop();
			IPCameraNative.StopSendAudio();
		}
	}

	/**
	 * Binding completes asynchronously, so netService is null until this runs and the video and
	 * saved sound state are started only from here.
	 */
	public class NetServiceConn implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			netService = ((NetService.LocalBinder) service).getService();
			netService
					.setOnUpdatePlayerListener(new OnUpdatePlayerViewListener() {

						@Override
						public void refreshCtrl(boolean flag) {
							refreshBt.setVisibility(flag ? View.VISIBLE
									: View.INVISIBLE);
						}

						@Override
						public void loadingCtrl(boolean flag) {
							loadBar.setVisibility(flag ? View.VISIBLE
									: View.INVISIBLE);
						}

						@Override
						public void updateVideo() {
							// postInvalidate is used because it may be called from a thread other
							// than the UI thread.
							playerView.postInvalidate();
						}

						@Override
						public void initVideo(byte[] bytes, int width,
								int height) {
							playerView.initVideoBytes(bytes, width, height);
						}
					});
			netService.startPlayingThread(di);
			int values = di.getIsAudio();
			// Applies the saved sound setting at startup with the same 1 and 3 meanings as the
			// volume buttons; exec and soundThread already exist because onCreate builds them
			// before binding.
			if (values == 1) {
				volPortBt.setSelected(true);
				volLandBt.setSelected(true);
				soundThread.stopRequest();
			} else if (values == 3) {
				volPortBt.setSelected(false);
				volLandBt.setSelected(false);
				soundThread.startRequest();
				exec.execute(soundThread);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect netService is null, and onDestroy then skips stopping the playing
			// thread.
			netService = null;
		}

	}

	/**
	 * MyHandler handles panel hiding, mic level and screenshot messages
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps delayed messages, such as the 5-second hide, from holding a
		 * finished activity in memory.
		 */
		WeakReference<PlayerActivity> weakActivity;

		MyHandler(PlayerActivity activity) {
			weakActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PlayerActivity theActivity = weakActivity.get();

			// Messages that arrive after the activity has been collected are dropped.
			if (theActivity == null) {
				System.out.println("theActivity==null");
			} else {
				switch (msg.what) {
				case 0: /* menu invisible */
					// The check stops a late hide message from toggling the panel back on when it
					// was already hidden.
					if (theActivity.playerPanelVisible) {
						theActivity.landCtrlPlayerPanel();
					}
					break;
				case 1:
					// The level from MicThread is mapped through fixed bands to fourteen images,
					// from quietest to loudest.
					int voiceValue = msg.arg1;
					if (voiceValue < 600.0) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_01);
					} else if (voiceValue > 600.0 && voiceValue < 1000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_02);
					} else if (voiceValue > 1000.0 && voiceValue < 1200) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_03);
					} else if (voiceValue > 1200.0 && voiceValue < 1400) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_04);
					} else if (voiceValue > 1400.0 && voiceValue < 1600) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_05);
					} else if (voiceValue > 1600.0 && voiceValue < 1800) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_06);
					} else if (voiceValue > 1800.0 && voiceValue < 2000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_07);
					} else if (voiceValue > 2000.0 && voiceValue < 3000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_08);
					} else if (voiceValue > 3000.0 && voiceValue < 4000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_09);
					} else if (voiceValue > 4000.0 && voiceValue < 6000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_10);
					} else if (voiceValue > 6000.0 && voiceValue < 8000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_11);
					} else if (voiceValue > 8000.0 && voiceValue < 10000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_12);
					} else if (voiceValue > 10000.0 && voiceValue < 12000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_13);
					} else if (voiceValue > 12000) {
						theActivity.dialogImg
								.setImageResource(R.drawable.record_animate_14);
					}
					break;
				case 2:
					// msg.obj is the saved screenshot path sent by the screenshot thread.
					Toast.makeText(theActivity,
							"图片已保存到 " + msg.obj.toString(), Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}
		}
	}

}

/*
 * Opens the camera in onResume and releases it in onPause, and draws the preview on the layout's
 * SurfaceView once its surface exists. Each preview frame goes to a ZXing QRCodeReader as a
 * luminance plane of the full preview size. The first frame that decodes stops further frame
 * callbacks, broadcasts the decoded text as a device to add through ManageDevicesObserver, and
 * finishes the activity. Frames without a code are ignored.
 */
package com.brinotix.zxing;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brinotix.ipcamera.R;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera's preview and adds the device whose ID a QR code in a preview frame holds.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * One reader serves every frame, and it is reset after each attempt, hit or miss, so nothing
	 * carries over from one frame to the next.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The surface can be created while no camera is open, for example after onPause has
			// released it; the preview display is then not set here.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Reads only the first width×height bytes of the frame as luminance, which is the Y plane
		// of an NV21 frame. The crop starts at 0,0, covers the full width and height, and is not
		// mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// The callback is cleared before broadcasting so that no later frame is decoded and
			// the same device is not added again before finish takes effect.
			camera.setPreviewCallback(null);
			ManageDevicesObserver.sendAddBroadcast(this, result.getText());
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame
		} finally {
			reader.reset();
		}
	}
}

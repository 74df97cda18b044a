/*
 * Robolectric tests open PlayerActivity on the first saved camera and check that its frames,
 * sound, definition switch, rotation, panning, recording, talk-back and screenshot reach the
 * screen and the native camera side. play runs before each test: it saves CAM-1, starts the main
 * screen, waits for the preview, sends System.out into out so said can search the camera's log
 * lines, and makes every AudioRecord read return bytes equal to level. leave restores System.out,
 * clears that source and tears the player down unless the test already did. Tests that check saved
 * settings destroy the player first and only then read the row through saved.
 */
package com.brinotix.ipcamera;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brinotix.ipcamera.database.DevicesDao;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.IPCameraNative;
import com.brinotix.ipcamera.widget.AngleIndicatorView;
import com.brinotix.ipcamera.widget.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppHarness {
	/**
	 * Collects what is printed to System.out during a test; lines such as "CAM-1: recording
	 * started" are matched against it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so leave can put the real standard output back.
	 */
	private final PrintStream stdout = System.out;
	private ActivityController<PlayerActivity> player;
	private PlayerActivity a;
	private PlayerView view;
	/**
	 * Value every microphone read is filled with; volatile because the audio reads run on another
	 * thread than the test that changes it.
	 */
	private volatile byte level;

	@Before
	public void play() throws Exception {
		saveDevices("CAM-1");
		startMain();
		waitFor("the preview", () -> device(0).getPreview() != null);
		System.setOut(new PrintStream(out, true));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				// Every read fills the whole requested range with the current level and reports it
				// full, e.g. level 30 gives size bytes of 30.
				Arrays.fill(b, offset, offset + size, level);
				return size;
			}
		});
		// Index 0 picks the device saved above; setup runs the activity through create, start and
		// resume.
		player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
				.putExtra("mode", 2).putExtra("index", 0)).setup();
		a = player.get();
		view = v(R.id.player_view);
		// Ready once a video bitmap exists, the view is laid out and its drawn pixel at (1,1) is
		// not black; masking with 0xffffff ignores alpha.
		waitFor("a frame on screen", () -> view.getVideoBit() != null && view.getWidth() > 0
				&& (shown(view).getPixel(1, 1) & 0xffffff) != 0);
	}

	@After
	public void leave() {
		System.setOut(stdout);
		ShadowAudioRecord.clearSource();
		// A test that already destroyed the player would otherwise drive it through pause, stop
		// and destroy a second time.
		if (!a.isDestroyed()) {
			player.pause().stop().destroy();
		}
	}

	@Test
	public void cameraFramesReachThePlayerView() throws Exception {
		// The default stream is 640x360; the wait below proves frames keep coming by requiring a
		// drawing that differs from this one.
		assertEquals(640, view.getVideoBit().getWidth());
		assertEquals(360, view.getVideoBit().getHeight());
		Bitmap shown = shown(view);
		waitFor("the next frame", () -> !shown.sameAs(shown(view)));
	}

	@Test
	public void soundButtonsPlayAndStopTheCameraAudioAndTheChoiceIsSaved() throws Exception {
		AtomicBoolean heard = new AtomicBoolean();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (byte b : data) {
				// compareAndSet(false, …) only ever sets heard to true, so it stays true once any
				// nonzero sample reaches an AudioTrack.
				heard.compareAndSet(false, b != 0);
			}
		});
		View port = v(R.id.player_port_ctrl_volume), land = v(R.id.player_land_ctrl_volume);
		// Both volume buttons start selected, and a click on either toggles both; deselecting them
		// is what lets the camera's sound play.
		assertTrue(port.isSelected() && land.isSelected());
		port.performClick();
		assertFalse(port.isSelected() || land.isSelected());
		waitFor("the camera's sound", heard::get);
		land.performClick();
		assertTrue(port.isSelected() && land.isSelected());
		// The wait ends once the native GetAudioFrame returns nonzero for a 4-byte buffer, which
		// this test takes as the sound having stopped.
		waitFor("the sound to stop", () -> IPCameraNative.GetAudioFrame(new byte[4]) != 0);
		// This third click turns the sound back on before leaving, and the saved row must then
		// hold isAudio 3.
		port.performClick();
		player.pause().stop().destroy();
		assertEquals(3, saved().getIsAudio());
	}

	@Test
	public void otherDefinitionRestartsTheStreamAtItsSizeAndRelabelsBothButtons() throws Exception {
		// The label starts as SD; choosing item 0 of the definition dialog restarts the stream at
		// 1280x720, labels both buttons HD and, after leaving, stores stream 0.
		Button port = v(R.id.player_port_switch_definition), land = v(R.id.player_land_switch_definition);
		assertEquals("SD", port.getText().toString());
		port.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1280, view.getVideoBit().getWidth());
		assertEquals(720, view.getVideoBit().getHeight());
		assertEquals("HD", port.getText().toString());
		assertEquals("HD", land.getText().toString());
		Bitmap shown = shown(view);
		waitFor("an HD frame", () -> !shown.sameAs(shown(view)));
		player.pause().stop().destroy();
		assertEquals(0, saved().getStream());
	}

	@Test
	public void directionButtonTurnsToLandscapeWithASelfHidingPanel() throws Exception {
		View panel = v(R.id.player_land_ctrl_layout);
		int[] portrait = {R.id.player_port_title_layout, R.id.player_port_ctrl_layout, R.id.player_angle};
		v(R.id.player_port_switch_direction).performClick();
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// Robolectric does not rotate by itself, so after the requested orientation is checked the
		// test applies the land qualifier and delivers the configuration change.
		turn("+land");
		for (int id : portrait) {
			assertEquals(GONE, v(id).getVisibility());
		}
		assertEquals(VISIBLE, panel.getVisibility());
		// The landscape panel shows on rotation and hides after 5 s of looper time; each tap on
		// the player view then toggles it.
		later(5);
		assertEquals(INVISIBLE, panel.getVisibility());
		view.performClick();
		assertEquals(VISIBLE, panel.getVisibility());
		view.performClick();
		assertEquals(INVISIBLE, panel.getVisibility());
		v(R.id.player_land_switch_direction).performClick();
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		turn("+port");
		for (int id : portrait) {
			assertEquals(VISIBLE, v(id).getVisibility());
		}
	}

	@Test
	public void dragInPortraitPansThePictureAndMovesTheAngleWithinTheFrame() throws Exception {
		AngleIndicatorView angle = v(R.id.player_angle);
		// still compares settled drawings so a frame half written by the play loop cannot make the
		// comparison pass.
		Bitmap before = still(view);
		// Dragging 30 px left pans the picture and gives a positive angle; a 1000 px drag either
		// way clamps it at getMaxMoveAngle or 0.
		drag(-30);
		assertFalse(before.sameAs(still(view)));
		assertTrue(angle(angle) > 0);
		drag(-1000);
		assertEquals(angle.getMaxMoveAngle(), angle(angle));
		drag(1000);
		assertEquals(0, angle(angle));
	}

	@Test
	public void recordStartsThenStopsRecordingOnTheCamera() {
		View record = v(R.id.player_port_video_record);
		record.performClick();
		assertTrue(record.isSelected());
		record.performClick();
		assertFalse(record.isSelected());
		// (?s) lets .* cross line breaks, so other output may come between the two log lines but
		// they must appear in this order.
		assertTrue(said().matches("(?s).*CAM-1: recording started.*CAM-1: recording stopped.*"));
	}

	@Test
	public void holdingTheMicSendsItsSoundToTheCameraWithTheLevelDialog() throws Exception {
		// Level 30 must show record_animate_02, the same mapping micLevelPicksItsImage checks for
		// every level.
		level = 30;
		View mic = v(R.id.player_port_mic);
		ImageView image = hold(mic);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && mic.isSelected());
		waitFor("the mic's level", () -> shows(image, R.drawable.record_animate_02));
		release(mic);
		assertFalse(dialog.isShowing() || mic.isSelected());
		// The number after "talk stopped, " must be positive; the whole output is the failure
		// message.
		Matcher m = Pattern.compile("(?s)CAM-1: talk started.*CAM-1: talk stopped, (\\d+) ").matcher(said());
		assertTrue(said(), m.find() && Long.parseLong(m.group(1)) > 0);
		// Clearing the output lets the next waits see only this talk, which must end when the
		// player is left while the mic is still held.
		out.reset();
		hold(mic);
		waitFor("the talk", () -> said().contains("talk started"));
		player.pause().stop().destroy();
		waitFor("leaving to end the talk", () -> said().contains("talk stopped"));
	}

	@Test
	public void screenshotTakesAPhotoOnTheCameraAndSavesTheShownFrame() throws Exception {
		v(R.id.player_port_video_screenshot).performClick();
		assertTrue(said().contains("camera CAM-1: photo taken"));
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast().toString();
		// The part of the toast after its first space is taken as the saved file's path, which
		// must lie in IPCamera/Image of public external storage.
		File png = new File(toast.substring(toast.indexOf(' ') + 1));
		assertEquals(Environment.getExternalStoragePublicDirectory("IPCamera/Image"), png.getParentFile());
		byte[] bytes = Files.readAllBytes(png.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The copy gives the video bitmap the same ARGB_8888 config as the decoded PNG, so sameAs
		// compares pixels only.
		assertTrue(saved.sameAs(view.getVideoBit().copy(Bitmap.Config.ARGB_8888, false)));
	}

	@Test
	public void backTurnsLandscapeToPortraitThenLeavesAndTheCameraStopsStreaming() throws Exception {
		v(R.id.player_port_switch_direction).performClick();
		turn("+land");
		// In landscape, back only turns to portrait; only the next back, in portrait, finishes the
		// activity.
		a.onBackPressed();
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertFalse(a.isFinishing());
		turn("+port");
		a.onBackPressed();
		assertTrue(a.isFinishing());
		player.pause().stop().destroy();
		// A nonzero GetVideoFrame for a 2-byte buffer is the test's sign that the camera stopped
		// streaming.
		waitFor("the stream to stop", () -> IPCameraNative.GetVideoFrame(new byte[2]) != 0);
	}

	@Test
	public void micLevelPicksItsImage() throws Exception {
		View mic = v(R.id.player_port_mic);
		ImageView image = hold(mic);
		// levels[i - 1] must make the dialog show record_animate_i, walked from 120 down to 10,
		// e.g. 39 shows record_animate_05 and 10 shows record_animate_01.
		int[] levels = {10, 30, 33, 37, 39, 41, 43, 50, 60, 70, 85, 95, 105, 120};
		for (int i = levels.length; i > 0; i--) {
			// The byte cast loses nothing here because every level is at most 127.
			level = (byte) levels[i - 1];
			int id = a.getResources().getIdentifier(String.format("record_animate_%02d", i), "drawable",
					a.getPackageName());
			waitFor("image " + i + " at level " + level, () -> shows(image, id));
		}
		release(mic);
	}

	@Test
	public void tapHidingTheLandscapePanelCancelsItsAutoHide() throws Exception {
		View panel = v(R.id.player_land_ctrl_layout);
		v(R.id.player_port_switch_direction).performClick();
		turn("+land");
		// Timeline in looper seconds: the tap at 0 hides the panel and the tap at 4 shows it, so
		// the first auto-hide due at 5 must not fire; the panel is still visible at 6 and hides by
		// 9, 5 s after the second tap.
		view.performClick();
		later(4);
		view.performClick();
		later(2);
		assertEquals(VISIBLE, panel.getVisibility());
		later(3);
		assertEquals(INVISIBLE, panel.getVisibility());
	}

	private <T extends View> T v(int id) {
		return a.findViewById(id);
	}

	private String said() {
		return out.toString();
	}

	/**
	 * Reads the first row of the devices table, CAM-1 here, with a DAO it opens and closes itself.
	 */
	private DevicesInfo saved() {
		DevicesDao dao = new DevicesDao(app);
		DevicesInfo row = dao.queryList(DevicesInfo.class, DevicesDao.TABLE_NAME, null, null, null,
				null, null, null).get(0);
		dao.close();
		return row;
	}

	/**
	 * The qualifier changes the resources' configuration; configurationChange then delivers it to
	 * the activity.
	 */
	private void turn(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		player.configurationChange(app.getResources().getConfiguration());
	}

	/**
	 * Advances only the main looper's clock, so delayed posts such as the panel's auto-hide run
	 * without real waiting.
	 */
	private static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static MotionEvent touch(int action, int x) {
		// Every touch uses time 0 and y=10; only the action and x differ.
		return MotionEvent.obtain(0, 0, action, x, 10, 0);
	}

	private void drag(int dx) {
		// Starting at x=1500 keeps the end point positive even for a 1000 px drag left.
		view.dispatchTouchEvent(touch(ACTION_DOWN, 1500));
		view.dispatchTouchEvent(touch(ACTION_MOVE, 1500 + dx));
		view.dispatchTouchEvent(touch(ACTION_UP, 1500 + dx));
	}

	private static ImageView hold(View mic) {
		mic.dispatchTouchEvent(touch(ACTION_DOWN, 0));
		// Pressing the mic opens the level dialog; its image view is returned for the level
		// checks.
		return ShadowDialog.getLatestDialog().findViewById(R.id.record_dialog_img);
	}

	private void release(View mic) throws Exception {
		mic.dispatchTouchEvent(touch(ACTION_UP, 0));
		// Returns only after the camera logged the end of the talk.
		waitFor("the talk to end", () -> said().contains("talk stopped"));
	}

	private static boolean shows(ImageView image, int drawable) {
		// Compares by the resource id the shown drawable was created from.
		return shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
	}

	private static int angle(AngleIndicatorView angle) throws Exception {
		// moveAngle is read by reflection.
		Field moveAngle = AngleIndicatorView.class.getDeclaredField("moveAngle");
		moveAngle.setAccessible(true);
		return moveAngle.getInt(angle);
	}

	/** The picture once the play loop, held at its SystemClock.sleep, stops writing. */
	private static Bitmap still(View v) throws Exception {
		Bitmap last = null;
		// last starts null and sameAs(null) is false, so at least two drawings 50 ms apart are
		// made; the loop returns once two in a row match.
		for (Bitmap now = shown(v); !now.sameAs(last); now = shown(v)) {
			last = now;
			Thread.sleep(50);
		}
		return last;
	}

	private static Bitmap shown(View v) {
		// Draws the view as it is now into a new ARGB_8888 bitmap of the view's size.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}

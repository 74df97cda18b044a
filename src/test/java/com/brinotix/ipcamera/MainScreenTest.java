/*
 * Robolectric tests drive MainActivity through clicks, swipes and back presses and check which
 * fragment fills main_content, which side menu is shown, the text of the latest dialog or toast,
 * and which activity starts next. Each test builds its own main screen with startMain.
 * dialogMessage reads the most recent AlertDialog, so it must be called after the click that opens
 * one. The swipe helper feeds raw MotionEvents to the sliding menu and then advances the main
 * looper's clock so the menu can finish moving.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brinotix.ipcamera.fragment.Demos;
import com.brinotix.ipcamera.fragment.Devices;
import com.brinotix.ipcamera.fragment.DevicesAdd;
import com.brinotix.ipcamera.fragment.Media;
import com.brinotix.ipcamera.fragment.Settings;
import com.brinotix.ipcamera.update.UpdateService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppHarness {

	/**
	 * Reads the laid-out android.R.id.message view of the newest AlertDialog; with no dialog shown
	 * yet, getLatestAlertDialog gives null and the call fails with a NullPointerException.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void leftMenuSwitchesAndMarksTheContent() {
		MainActivity main = startMain();
		// entries and shown are parallel arrays: a click on entries[i] must put a shown[i]
		// fragment into main_content, e.g. settings_layout brings up Settings.
		int[] entries = { R.id.media_layout, R.id.settings_layout, R.id.devices_add_layout,
				R.id.demos_layout, R.id.devices_layout };
		Class<?>[] shown = { Media.class, Settings.class, DevicesAdd.class, Demos.class, Devices.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			idle();
			Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
			assertEquals(shown[i], content.getClass());
			// Every entry is checked after each click, so a selection left over from the previous
			// entry also fails: only the entry just clicked may be selected.
			for (int entry : entries) {
				assertEquals(entry == entries[i], main.findViewById(entry).isSelected());
			}
		}
	}

	@Test
	public void titleButtonsOpenTheMenus() {
		MainActivity main = startMain();
		main.findViewById(R.id.main_title_left_btn).performClick();
		// Advances the paused looper's clock by 500 ms so the opening menu can settle before
		// isShown is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(main.findViewById(R.id.main_left_fragment).isShown());
		assertFalse(main.findViewById(R.id.main_right_fragment).isShown());
		// The left menu is closed first so the right button starts from the content view, and the
		// next check also shows that the left menu is hidden again.
		main.getSlidingMenu().showContent();
		main.findViewById(R.id.main_title_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(main.findViewById(R.id.main_right_fragment).isShown());
		assertFalse(main.findViewById(R.id.main_left_fragment).isShown());
	}

	@Test
	public void aSwipeOnTheContentOpensAndClosesTheLeftMenu() {
		MainActivity main = startMain();
		// A drag from x=20 to x=300 opens the left menu and the drag back from 300 to 20 closes
		// it.
		swipe(main.getSlidingMenu(), 20, 300);
		assertTrue(main.findViewById(R.id.main_left_fragment).isShown());
		swipe(main.getSlidingMenu(), 300, 20);
		assertFalse(main.findViewById(R.id.main_left_fragment).isShown());
	}

	private static void swipe(View view, float fromX, float toX) {
		// Sends DOWN, ten MOVEs and UP at y=200, 20 ms apart, each MOVE a tenth further along;
		// from 20 to 300 the MOVEs land at 48, 76, … 300 and UP comes at t+220.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 200, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void aboutShowsTheVersionName() {
		MainActivity main = startMain();
		main.findViewById(R.id.about_layout).performClick();
		assertEquals("当前版本号：1.0", dialogMessage());
	}

	@Test
	public void updateWithoutANewerVersionSaysSo() throws Exception {
		MainActivity main = startMain();
		// The click waits until UpdateService.apkServerVersion reads 1, so the comparison behind
		// the dialog uses the server's value.
		waitFor("the server's version", () -> UpdateService.apkServerVersion == 1);
		main.findViewById(R.id.update_layout).performClick();
		assertEquals("当前为最新版本，无需更新。", dialogMessage());
	}

	@Test
	public void logoutOpensLoginWithoutExiting() {
		MainActivity main = startMain();
		main.findViewById(R.id.logout_layout).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Logout both starts LoginActivity and finishes the main screen, but isExit must stay
		// false.
		assertTrue(main.isFinishing());
		assertFalse(main.isExit);
	}

	@Test
	public void headPortraitOpensItsScreen() {
		MainActivity main = startMain();
		main.findViewById(R.id.menu_head_portrait).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HeadPortraitActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		MainActivity main = startMain();
		// The first back press only shows the exit_app toast; the second follows with no looper
		// time passing, so it falls well inside two seconds and finishes the activity.
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}

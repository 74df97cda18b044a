/*
 * Hosts the main screen inside a sliding-menu activity with a left and a right menu, and controls
 * how long the background services run. On creation it starts and binds NetService and starts
 * UpdateService, then places the default content fragment and both menu fragments before inflating
 * the main layout. Other code reaches the bound service through getNetService and can be told when
 * binding completes via setOnNetServiceConnListener. switchContent swaps the content fragment or
 * starts an activity for a menu index. On destroy it unbinds and, while isExit is true, stops both
 * services and ends the process.
 */
package com.brinotix.ipcamera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brinotix.ipcamera.fragment.Factory;
import com.brinotix.ipcamera.fragment.LeftSlidingMenu;
import com.brinotix.ipcamera.fragment.RightSlidingMenu;
import com.brinotix.ipcamera.jni.NetService;
import com.brinotix.ipcamera.update.UpdateService;
import com.brinotix.slidingmenu.lib.SlidingMenu;
import com.brinotix.slidingmenu.lib.app.SlidingFragmentActivity;

public class MainActivity extends SlidingFragmentActivity implements
		View.OnClickListener {

	public View mainNaviLayout;

	private View mainNaviQRView;

	private View mainNaviScanView;

	private View mainNaviInputView;

	private ImageButton mainTitleLeftBtn;

	private ImageButton mainTitleRightBtn;

	/**
	 * Stays true unless other code clears it; while true, destroying this activity also stops both
	 * services and exits the process.
	 */
	public boolean isExit = true;

	private SlidingMenu sm;

	/**
	 * Time of the last back press that showed the exit hint; 0 until the first press.
	 */
	private long mExitTime;

	private NetServiceConn conn;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so callers of getNetService
	 * must handle null.
	 */
	private NetService netService;

	public NetService getNetService() {
		return netService;
	}

	public static final String TAG = "MainActivity";

	/**
	 * The default index passed with the left group to Factory at creation.
	 */
	public static final int def = 1;

	@Override
	public void onBackPressed() {
		// A second back press within 2000 ms finishes the activity. Example: presses at 0 ms and
		// 1500 ms exit, while presses at 0 ms and 2500 ms show the hint twice. Since mExitTime
		// starts at 0, the first press always shows the hint.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this,
					getResources().getString(R.string.exit_app),
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		initComponent();
		initSlidingMenu(Factory.MENU_LEFT, def);
		setContentView(R.layout.main_activity);
		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		unInitComponent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_title_left_btn:
			sm.showMenu();
			break;
		case R.id.main_title_right_btn:
			sm.showSecondaryMenu(true);
			break;
		case R.id.navi_item_qr:
			System.out.println("navi_item_qr");
			break;
		case R.id.navi_item_scan:
			System.out.println("navi_item_scan");
			break;
		case R.id.navi_item_input:
			System.out.println("navi_item_input");
			break;
		default:
			break;
		}
	}

	private void initComponent() {
		conn = new NetServiceConn();
		Intent intent = new Intent(this, NetService.class);
		startService(intent);
		// Because the service was also started, it keeps running after unbindService until
		// stopService.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

		// The same intent is retargeted, so UpdateService is started but not bound.
		intent.setClass(this, UpdateService.class);
		startService(intent);
	}

	private void unInitComponent() {
		unbindService(conn);
		if (isExit) {
			Intent intent = new Intent(this, NetService.class);
			stopService(intent);
			intent.setClass(this, UpdateService.class);
			stopService(intent);
			// Ends the whole process, not only this activity.
			System.exit(0);
		}
	}

	private void initView() {
		mainTitleLeftBtn = (ImageButton) findViewById(R.id.main_title_left_btn);
		mainTitleLeftBtn.setOnClickListener(this);
		mainTitleRightBtn = (ImageButton) findViewById(R.id.main_title_right_btn);
		mainTitleRightBtn.setOnClickListener(this);
		mainNaviLayout = findViewById(R.id.man_navi_layout);
		mainNaviQRView = findViewById(R.id.navi_item_qr);
		mainNaviQRView.setOnClickListener(this);
		mainNaviScanView = findViewById(R.id.navi_item_scan);
		mainNaviScanView.setOnClickListener(this);
		mainNaviInputView = findViewById(R.id.navi_item_input);
		mainNaviInputView.setOnClickListener(this);
	}

	private void initSlidingMenu(int group, int index) {
		Fragment defaultSelectfragment = Factory.getInstanceByIndex(group,
				index);
		int defaultSelectID = Factory.getResourceIDByIndex(group, index);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, defaultSelectfragment).commit();

		setBehindContentView(R.layout.menu_left_layout);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_left_fragment,
						new LeftSlidingMenu(defaultSelectID)).commit();

		sm = getSlidingMenu();
		// LEFT_RIGHT enables the secondary menu configured below, which the right title button
		// opens.
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setBehindOffsetRes(R.dimen.life_menu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowDrawable(R.drawable.menu_shadow);
		sm.setFadeEnabled(true);
		sm.setBehindScrollScale(0.333f);

		sm.setSecondaryMenu(R.layout.menu_right_layout);
		sm.setSecondaryShadowDrawable(R.drawable.menu_shadow);
		sm.setRightMenuOffsetRes(R.dimen.right_menu_offset);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_right_fragment, new RightSlidingMenu())
				.commit();

	}

	/**
	 * Factory may return a fragment, an intent, both or neither for an index. A fragment replaces
	 * the content and closes the menu; an intent starts its activity.
	 */
	public void switchContent(int index) {
		Fragment fragment = Factory.getFragment(this, index);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_content, fragment).commit();
			getSlidingMenu().showContent();
		}
		Intent intent = Factory.getIntent(this, index);
		if (intent != null) {
			startActivity(intent);
		}
	}

	public class NetServiceConn implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			netService = ((NetService.LocalBinder) service).getService();
			// The listener fires only for connections made after it is set; a listener set later
			// is not called for an earlier connection.
			if (onNetServiceConnListener != null)
				onNetServiceConnListener.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			netService = null;
		}
	}

	public interface OnNetServiceConnListener {
		void onServiceConnected();
	}

	private OnNetServiceConnListener onNetServiceConnListener;

	public void setOnNetServiceConnListener(OnNetServiceConnListener l) {
		onNetServiceConnListener = l;
	}
}

/*
 * Shows the demo camera list in a pull-to-refresh list, using the application's demo list and the
 * adapter in demo mode, which hides the per-row settings. Once the activity's NetService is
 * available, the fragment starts the state-checking thread and registers a preview listener. That
 * listener posts message 1 to a handler, which redraws the list. Pulling down runs a background
 * task that asks the service to update the demos. Screen on and off events start and stop the
 * state thread, and onDestroy stops both the screen observer and the thread.
 */
package com.brinotix.ipcamera.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinotix.ipcamera.MainActivity;
import com.brinotix.ipcamera.MainApplication;
import com.brinotix.ipcamera.PlayerActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.adapter.DevicesAdapter;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.NetService;
import com.brinotix.ipcmera.broadcast.ScreenObserver;
import com.brinotix.pulltorefresh.library.ILoadingLayout;
import com.brinotix.pulltorefresh.library.PullToRefreshBase;
import com.brinotix.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.List;

public class Demos extends Base {
	private List<DevicesInfo> dataList;
	private DevicesAdapter adapter;
	private PullToRefreshListView listView;
	private Handler handler = new MyHandler(this);
	private ScreenObserver mScreenObserver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataList = ((MainApplication) getActivity().getApplication()).getDemoList();
		adapter = new DevicesAdapter(getActivity(), 1);
		// The adapter holds this same list object, so the handler's notifyDataSetChanged is enough
		// to show changes made to its entries.
		adapter.setList(dataList);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("Demos------onCreateView");
		View view = inflater.inflate(R.layout.devices_fragment, container, false);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.devices_list);
        listView.setAdapter(adapter);
        
        
 		// Only the pull-down end gets labels, and the last-updated label is set once, when the
 		// view is created.
 		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
 		startLabels.setPullLabel("Pull to refresh");
 		startLabels.setRefreshingLabel("Loading...");
 		startLabels.setReleaseLabel("Release to refresh");
 		 
 		// 更新显示的label
 		String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
 				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
 		startLabels.setLastUpdatedLabel(label);
 		 
 		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
 			 
 					@Override
 					public void onPullDownToRefresh(
 							PullToRefreshBase<ListView> refreshView) {
 						new GetDataTask().execute(0);
 					}
 					 
 					@Override
 					public void onPullUpToRefresh(
 							PullToRefreshBase<ListView> refreshView) {
 					}
 		 
 		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count one row before the first demo, so tapping position 3 maps to
				// demo index 2.
				int index = position - 1;
				// Only demos that already have a preview bitmap open the player.
				if(dataList.get(index).getPreview() != null) {
					Intent intent = new Intent(getActivity(), PlayerActivity.class);
					intent.putExtra("mode", PlayerActivity.PLAY_MODE_DEMOS);
					intent.putExtra("index", index);
					startActivity(intent);
				}
			}
		});	
		// If the service isn't available yet, setup waits for the activity's connection callback;
		// otherwise it runs immediately.
		if(getNetService() == null) {
			getMyActivity().setOnNetServiceConnListener(new MainActivity.OnNetServiceConnListener() {
				@Override
				public void onServiceConnected() {
					setNetService();
				}
			});
		} else {
			setNetService();
		}
		return view;
	}

	private void setNetService() {
		getNetService().startCheckStateThread(1);
		getNetService().setOnUpdatePreviewListener(
				new NetService.OnUpdatePreviewListener() {

					@Override
					public void updatePreview() {
						// Posting to the handler moves the adapter refresh onto the thread that
						// created this fragment's handler, instead of the thread calling the
						// listener.
						handler.sendEmptyMessage(1);
					}
				});
		mScreenObserver = new ScreenObserver(getActivity());
		mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
			
			@Override
			public void onScreenOn() {
				getNetService().startCheckStateThread(1);
			}
			
			@Override
			public void onScreenOff() {
				getNetService().stopCheckStateThread();
			}
		});		
	}

 	/**
 	 * Param 0 means a manual refresh. It waits one second, then runs updateDemo on the background
 	 * thread once the service has connected.
 	 */
 	private class GetDataTask extends AsyncTask<Integer, Integer, Integer> {
 		
 		// 后台处理部分
 		@Override
 		protected Integer doInBackground(Integer... params) {
 			switch (params[0]) {
			case 0: //手动刷新
				// The task sleeps one second before asking for an update; with no service it just
				// returns.
				SystemClock.sleep(1000);
				if(getNetService() != null) {
					getNetService().updateDemo();
				}
				break;
			}
 			return params[0];
 		}
 		 
 		// 这里onProgressUpdate是在UI线程中执行
 		protected void onProgressUpdate(Integer... values) {
 			super.onProgressUpdate(values);
 		}
 		 
 		// 后台处理完调用
 		protected void onPostExecute(Integer result) {
 			// Runs on the UI thread after the background step and ends the refresh animation
 			// whether or not an update ran.
 			listView.onRefreshComplete();
 			 
 		}
 	}
 	
 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 		if(mScreenObserver != null) {
 			mScreenObserver.stopScreenStateUpdate();
 		}
 		if(getNetService() != null) {
 			getNetService().stopCheckStateThread();	
 		}
 	}
 	
	static class MyHandler extends Handler {
		/**
		 * Holds the fragment weakly so queued messages don't keep a destroyed fragment in memory;
		 * messages that arrive after it is collected are dropped.
		 */
		WeakReference<Demos> weakFragment;

		MyHandler(Demos fragment) {
			weakFragment = new WeakReference<Demos>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Demos fragment = weakFragment.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				fragment.adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}

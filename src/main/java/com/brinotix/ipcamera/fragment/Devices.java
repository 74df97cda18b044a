/*
 * Shows the device list held by the application in a pull-to-refresh list and turns gestures on it
 * into actions. Pulling down asks the network service to update the devices, and pulling up opens
 * the add-device window. A tap opens the player for a device that has a preview, and a long press
 * offers delete or per-device settings. When the network service reports a preview update, a
 * message goes through a handler that redraws the adapter. The service's state-check thread runs
 * from resume to pause and is stopped again on destroy.
 */
package com.brinotix.ipcamera.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinotix.ipcamera.ChildSettingsActivity;
import com.brinotix.ipcamera.MainActivity;
import com.brinotix.ipcamera.MainApplication;
import com.brinotix.ipcamera.PlayerActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.adapter.DevicesAdapter;
import com.brinotix.ipcamera.dialog.DevicesAddPopupWindow;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcamera.jni.NetService;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;
import com.brinotix.pulltorefresh.library.ILoadingLayout;
import com.brinotix.pulltorefresh.library.PullToRefreshBase;
import com.brinotix.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.List;

public class Devices extends Base implements AbsListView.OnScrollListener {
	private static final String TAG = "Devices";
	private PullToRefreshListView listView;
	private DevicesAdapter adapter;
	private List<DevicesInfo> dataList;
	
	public Devices(){
		Log.i(TAG, "Devices()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// dataList and the adapter share the list returned by the application, so every index used
		// below is a position in that list.
		dataList = ((MainApplication)getActivity().getApplication()).getDevicesList();
		adapter = new DevicesAdapter(getActivity(), 2);
		adapter.setList(dataList);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.devices_fragment, container, false);		
		SharedPreferences setting = getPreferences(Context.MODE_PRIVATE);
		// The flag defaults to true, so the guide overlay appears only on the first view creation.
		// The flag is committed as false before the overlay is shown, and a tap on the overlay
		// hides it.
		Boolean user_first = setting.getBoolean("FIRST", true);
		if (user_first) {
			setting.edit().putBoolean("FIRST", false).commit();			
			view.findViewById(R.id.guide_preview_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.guide_preview_layout).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);					
				}
			});
		}
		
		listView = (PullToRefreshListView)view.findViewById(R.id.devices_list);
		listView.setAdapter(adapter);
		// BOTH enables both pull directions. The refresh listener below maps them to a GetDataTask
		// argument: 0 for pulling down and 1 for pulling up.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("Pull to refresh");
		startLabels.setRefreshingLabel("Loading...");
		startLabels.setReleaseLabel("Release to refresh");
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("Pull to add devices");
		endLabels.setRefreshingLabel("");
		endLabels.setReleaseLabel("Release to add devices");
		
		// Update the LastUpdatedLabel
		String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE);
		// The last-updated text is set once, to the time the view was created; the refresh paths
		// below do not change it.
		startLabels.setLastUpdatedLabel(label);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {				
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask().execute(0);	
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask().execute(1);
			}
		});
		
		listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list position is shifted down by one before it indexes dataList, so a tap at
				// position 1 opens element 0. A device whose preview is null ignores the tap.
				final int index = position - 1;	
				if(dataList.get(index).getPreview() != null){
					Intent intent = new Intent(getActivity(), PlayerActivity.class);
					intent.putExtra("mode", PlayerActivity.PLAY_MODE_DEVICES);
					intent.putExtra("index", index);
					startActivity(intent);
				}				
			}			
		});
		
		listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int index = position - 1;
				// The dialog's which follows the order of this string array. Choice 0 broadcasts a
				// delete for index, choice 1 opens settings for index, and any other choice does
				// nothing.
				String[] items = getResources().getStringArray(R.array.devices_select_item);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							ManageDevicesObserver.sendDelBroadcast(getActivity(), index);
							break;
						case 1:
							Intent intent = new Intent(getActivity(), ChildSettingsActivity.class);
							intent.putExtra("index", index);
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());				
				builder.setItems(items, listener).show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
		// If the service is not bound yet, setup waits for the activity's connection callback;
		// otherwise it runs at once.
		if (getNetService() == null) {
			getMyActivity().setOnNetServiceConnListener(
					new MainActivity.OnNetServiceConnListener() {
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

	/**
	 * Starts the state-check thread and registers the preview listener. The listener posts message
	 * 1 instead of touching the adapter directly, so the redraw runs on the thread whose looper
	 * the handler was created with.
	 */
	private void setNetService() {
		getNetService().startCheckStateThread(2);
		getNetService().setOnUpdatePreviewListener(
				new NetService.OnUpdatePreviewListener() {
					@Override
					public void updatePreview() {
						handler.sendEmptyMessage(1);
					}
				});
	}

	/**
	 * The Integer argument selects the action and is returned unchanged. onPostExecute ends the
	 * refresh animation in both directions, so the pull-up indicator is also cleared after the add
	 * window is opened.
	 */
	private class GetDataTask extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			switch(params[0]){
			case 0://Pull down to refresh
				// Waits one second before asking for an update, so the refreshing indicator stays
				// up at least that long.
				SystemClock.sleep(1000);
				// If the service is not connected yet, a pull-down only waits and then ends the
				// refresh.
				if(getNetService() != null){
					getNetService().updateDevices();
				}
				break;
			case 1://Pull up to add devices
				Intent intent = new Intent(getActivity(), DevicesAddPopupWindow.class);
				startActivity(intent);
				break;
			default:
				break;
			}		
			return params[0];
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			listView.onRefreshComplete();
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Restarts the check thread that onPause stops, so polling runs only while the fragment is
		// resumed.
		if(getNetService() != null){
			getNetService().startCheckStateThread(2);
		}		
	}

	@Override
	public void onPause() {
		super.onPause();	
		Log.i(TAG, "onPause");
		if(getNetService() != null){
			getNetService().stopCheckStateThread();
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(getNetService() != null){
			getNetService().stopCheckStateThread();
		}
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {			
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {			
	}
	
	private Handler handler = new MyHandler(this);
	
	/**
	 * Holds the fragment through a weak reference so queued messages do not keep it alive; if it
	 * has been collected, the message is dropped. Only what == 1 is handled, and it redraws the
	 * list from the shared data.
	 */
	static class MyHandler extends Handler {
		WeakReference<Devices> weakFragment;
		MyHandler(Devices fragment){
			weakFragment = new WeakReference<Devices>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Devices fragment = weakFragment.get();
			if(fragment != null){
				switch(msg.what){					
				case 1:
					fragment.adapter.notifyDataSetChanged();
					break;	
				}
			}
		}
		
	};
}

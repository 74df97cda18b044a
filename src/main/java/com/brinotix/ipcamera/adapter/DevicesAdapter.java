package com.brinotix.ipcamera.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotix.ipcamera.ChildSettingsActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.jni.DevicesInfo;
import com.brinotix.ipcmera.broadcast.ManageDevicesObserver;

import java.util.List;

/**
 * Rows for a device list. With mode 1 the settings button is hidden. With mode 2 it opens
 * ChildSettingsActivity for that row. setList must be called before the adapter is attached, since
 * getCount reads the list directly.
 */
public class DevicesAdapter extends BaseAdapter {
	private List<DevicesInfo> list;
	private LayoutInflater mInflater;
	private Context context;
	private int mode;
	private Drawable initDrawable;
	public List<DevicesInfo> getList() {
		return list;
	}

	public void setList(List<DevicesInfo> list) {
		this.list = list;
	}

	/**
	 * @param context
	 * @param mode 1表示demo模式 2表示正常模式
	 */
	public DevicesAdapter(Context context, int mode) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mode = mode;
	}

	/**
	 * The number of items is the number of devices in the list.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the device at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Use the list index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are only positions, so they change when the list is reordered or shortened.
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.devices_fragment_item,
					null);
			holder.name = (TextView) convertView
					.findViewById(R.id.devices_name);
			holder.stateTx = (TextView) convertView
					.findViewById(R.id.devices_state_tx);
			holder.stateRefreshImg = (ImageButton) convertView
					.findViewById(R.id.devices_state_refresh);
			holder.stateProgressBar = (ProgressBar) convertView
					.findViewById(R.id.devices_state_load);
			holder.settings = (ImageButton) convertView
					.findViewById(R.id.devices_settings);
			holder.preview = (ImageView) convertView
					.findViewById(R.id.devices_preview);
			// Every freshly inflated row overwrites this with its preview's drawable. Copies of
			// that drawable are then the placeholder for any row without a bitmap.
			initDrawable = holder.preview.getDrawable();
			// Set a tag to the convert view, so we can access views quickly in
			// the future.
			convertView.setTag(holder);

		} else {
			// Get our ViewHolder back to avoid unneccessary calls to
			// findViewById() on each row
			holder = (ViewHolder) convertView.getTag();
		}
		// A mode other than 1 or 2 leaves the settings button as it was inflated or recycled.
		switch(mode) {
		case 1://demo模式
			holder.settings.setVisibility(View.INVISIBLE);
			break;
		case 2://正常模式
			holder.settings.setVisibility(View.VISIBLE);
			holder.settings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, ChildSettingsActivity.class);
					// The index is the row position, so it is only valid while the list keeps its
					// order.
					intent.putExtra("index", position);
					context.startActivity(intent);
				};
			});
			break;
		}
		final DevicesInfo di = list.get(position);
		// Bind the data efficiently with the holder.
		holder.name.setText(di.getServerID());
		holder.stateTx.setVisibility(View.INVISIBLE);
		holder.stateRefreshImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting state 2 first makes the next bind of this row show the progress bar
				// instead of the refresh button.
				di.setState(2);
				ManageDevicesObserver.sendAddBroadcast(context, di.getServerID());
			};
		});
		if(di.getPreview() != null) {
			holder.preview.setImageBitmap(di.getPreview());
		} else {
			// Each row gets its own copy of the placeholder, so the alpha set below applies to this
			// row alone.
			holder.preview.setImageDrawable(initDrawable.getConstantState().newDrawable().mutate());
		}
		// State 1 is full opacity with no controls. State 0 is dimmed (100 of 255) with the
		// refresh button. State 2 is dimmed with the progress bar. Any other value keeps the
		// recycled view's previous visibility and alpha.
		switch (di.getState()) {
		case 1:
			holder.preview.getDrawable().setAlpha(255);
			holder.stateRefreshImg.setVisibility(View.INVISIBLE);
			holder.stateProgressBar.setVisibility(View.INVISIBLE);
			break;
		case 0:
			holder.preview.getDrawable().setAlpha(100);
			holder.stateRefreshImg.setVisibility(View.VISIBLE);
			holder.stateProgressBar.setVisibility(View.INVISIBLE);
			break;
		case 2:
			holder.preview.getDrawable().setAlpha(100);
			holder.stateRefreshImg.setVisibility(View.INVISIBLE);
			holder.stateProgressBar.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView stateTx;
		public ImageView preview;
		public ImageButton stateRefreshImg;
		public ProgressBar stateProgressBar;
		public ImageButton settings;
	}
}

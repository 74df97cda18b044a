/*
 * Gives PullToRefreshBase a ListView, placing the loading views as its header and footer. It also
 * answers whether the list rests at its top or bottom, so a pull may begin. Positions count the
 * header and footer: with 3 adapter items, getCount is 5 and the footer is position 4.
 */
package com.brinotix.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView. The start loading view is the list's header, so the adapter's items
 * start at position 1; the end loading view is its footer.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	ListView createRefreshableView(Context context, View startLayout, View endLayout) {
		ListView listView = new ListView(context);
		// Both are added before any adapter is set.
		listView.addHeaderView(startLayout, null, false);
		listView.addFooterView(endLayout, null, false);
		return listView;
	}

	@Override
	boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		// With no children laid out yet, the list counts as being at its top.
		if (listView.getChildCount() == 0) {
			return true;
		}
		// At the top means that position 0, the header, is the first visible child and is not
		// scrolled up under the top padding.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		int count = listView.getChildCount();
		// With no children laid out yet, the list counts as being at its bottom.
		if (count == 0) {
			return true;
		}
		// The last position, the footer, must be visible with its bottom inside the bottom
		// padding.
		return listView.getLastVisiblePosition() == listView.getCount() - 1
				&& listView.getChildAt(count - 1).getBottom()
						<= listView.getHeight() - listView.getPaddingBottom();
	}

	@Override
	void onEndLayoutResized() {
		ListView listView = getRefreshableView();
		// Selecting the last position, the footer, scrolls the list so the footer stays visible as
		// it grows.
		listView.setSelection(listView.getCount() - 1);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}

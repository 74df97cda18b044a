package com.brinotix.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a scrollable view and lets the user pull it past its start (and, in Mode.BOTH, past its
 * end) to ask for a refresh. The subclass places the two loading views inside the wrapped view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		PULL_FROM_START, BOTH
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LoadingLayout mStartLayout;
	private final LoadingLayout mEndLayout;
	private final T mRefreshableView;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing = false;
	private boolean mBeingDragged = false;
	private boolean mPullingFromStart = true;
	private boolean mPastThreshold = false;
	private float mDownX;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mStartLayout = new LoadingLayout(context, true);
		mEndLayout = new LoadingLayout(context, false);
		mRefreshableView = createRefreshableView(context, mStartLayout, mEndLayout);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Creates the wrapped view with the start and end loading views already in it. */
	abstract T createRefreshableView(Context context, View startLayout, View endLayout);

	abstract boolean isReadyForPullStart();

	abstract boolean isReadyForPullEnd();

	/** Called after the end loading view changed height, to keep it in sight. */
	abstract void onEndLayoutResized();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/** Ends the refresh: both loading views collapse at once and show their pull label again. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		mStartLayout.setHeight(0);
		mStartLayout.setState(LoadingLayout.STATE_PULL);
		mEndLayout.setHeight(0);
		mEndLayout.setState(LoadingLayout.STATE_PULL);
	}

	public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>();
		if (includeStart) {
			layouts.add(mStartLayout);
		}
		if (includeEnd) {
			layouts.add(mEndLayout);
		}
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence pullLabel) {
				for (LoadingLayout layout : layouts) {
					layout.setPullLabel(pullLabel);
				}
			}

			@Override
			public void setRefreshingLabel(CharSequence refreshingLabel) {
				for (LoadingLayout layout : layouts) {
					layout.setRefreshingLabel(refreshingLabel);
				}
			}

			@Override
			public void setReleaseLabel(CharSequence releaseLabel) {
				for (LoadingLayout layout : layouts) {
					layout.setReleaseLabel(releaseLabel);
				}
			}

			@Override
			public void setLoadingDrawable(Drawable drawable) {
				for (LoadingLayout layout : layouts) {
					layout.setLoadingDrawable(drawable);
				}
			}

			@Override
			public void setTextTypeface(Typeface tf) {
				for (LoadingLayout layout : layouts) {
					layout.setTextTypeface(tf);
				}
			}

			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				for (LoadingLayout layout : layouts) {
					layout.setLastUpdatedLabel(label);
				}
			}
		};
	}

	/*
	 * Events reach onInterceptTouchEvent while the wrapped view handles the gesture; once a pull
	 * starts it returns true and the rest of the gesture comes to onTouchEvent. If no child took
	 * the down event, the whole gesture comes to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				startDragIfNeeded(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				startDragIfNeeded(ev);
			} else {
				pullTo(ev.getY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				// A cancelled gesture collapses without a refresh.
				release(ev.getActionMasked() == MotionEvent.ACTION_UP);
			}
			return true;
		}
		return false;
	}

	private void onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mBeingDragged = false;
	}

	private void startDragIfNeeded(MotionEvent ev) {
		if (mRefreshing) {
			return;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && isReadyForPullStart()) {
			mPullingFromStart = true;
			mBeingDragged = true;
		} else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
			mPullingFromStart = false;
			mBeingDragged = true;
		}
		if (mBeingDragged) {
			pullTo(ev.getY());
		}
	}

	/** The loading view grows by half the distance the finger moved from where it went down. */
	private void pullTo(float y) {
		LoadingLayout layout = mPullingFromStart ? mStartLayout : mEndLayout;
		float distance = mPullingFromStart ? y - mDownY : mDownY - y;
		int height = Math.max(0, Math.round(distance / 2));
		mPastThreshold = height >= layout.getRefreshingHeight();
		layout.setHeight(height);
		layout.setState(mPastThreshold ? LoadingLayout.STATE_RELEASE : LoadingLayout.STATE_PULL);
		if (!mPullingFromStart) {
			onEndLayoutResized();
		}
	}

	private void release(boolean refresh) {
		LoadingLayout layout = mPullingFromStart ? mStartLayout : mEndLayout;
		if (refresh && mPastThreshold) {
			mRefreshing = true;
			layout.setHeight(layout.getRefreshingHeight());
			layout.setState(LoadingLayout.STATE_REFRESHING);
			if (mListener != null) {
				if (mPullingFromStart) {
					mListener.onPullDownToRefresh(this);
				} else {
					mListener.onPullUpToRefresh(this);
				}
			}
		} else {
			layout.setHeight(0);
			layout.setState(LoadingLayout.STATE_PULL);
		}
	}
}

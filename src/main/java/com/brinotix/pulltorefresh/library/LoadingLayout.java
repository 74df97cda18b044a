package com.brinotix.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view shown above (start) or below (end) the list while it is pulled. Its height is set by
 * the pull, not by its content: 0 when collapsed, and the content is clipped until it fits.
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

	static final int STATE_PULL = 0;
	static final int STATE_RELEASE = 1;
	static final int STATE_REFRESHING = 2;

	private final ImageView mImage;
	private final TextView mLabel;
	private final TextView mLastUpdated;
	private final int mRefreshingHeight;
	private CharSequence mPullLabel = "Pull to refresh";
	private CharSequence mReleaseLabel = "Release to refresh";
	private CharSequence mRefreshingLabel = "Refreshing...";
	private int mState = STATE_PULL;
	private int mHeight = 0;

	LoadingLayout(Context context, boolean start) {
		super(context);
		setOrientation(VERTICAL);
		// The start view sticks to the list below it, the end view to the list above it.
		setGravity(Gravity.CENTER_HORIZONTAL | (start ? Gravity.BOTTOM : Gravity.TOP));
		float density = getResources().getDisplayMetrics().density;
		mRefreshingHeight = Math.round(60 * density);
		int padding = Math.round(6 * density);
		setPadding(0, padding, 0, padding);

		int imageSize = Math.round(20 * density);
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImage.setVisibility(View.GONE);
		addView(mImage, new LayoutParams(imageSize, imageSize));

		mLabel = new TextView(context);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mLabel.setText(mPullLabel);
		addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mLastUpdated = new TextView(context);
		mLastUpdated.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mLastUpdated.setVisibility(View.GONE);
		addView(mLastUpdated, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The content is measured at its natural size, but the view takes the pulled height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getMeasuredWidth(), mHeight);
	}

	/** The height past which letting go refreshes, and which the view keeps while refreshing. */
	int getRefreshingHeight() {
		return mRefreshingHeight;
	}

	void setHeight(int height) {
		if (height != mHeight) {
			mHeight = height;
			requestLayout();
		}
	}

	void setState(int state) {
		mState = state;
		updateLabel();
	}

	private void updateLabel() {
		switch (mState) {
		case STATE_RELEASE:
			mLabel.setText(mReleaseLabel);
			break;
		case STATE_REFRESHING:
			mLabel.setText(mRefreshingLabel);
			break;
		default:
			mLabel.setText(mPullLabel);
			break;
		}
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		updateLabel();
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		updateLabel();
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		updateLabel();
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mImage.setImageDrawable(drawable);
		mImage.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mLabel.setTypeface(tf);
		mLastUpdated.setTypeface(tf);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdated.setText(label);
		mLastUpdated.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}
}

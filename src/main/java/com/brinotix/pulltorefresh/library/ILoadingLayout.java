/*
 * Setters for a pull-to-refresh loading view: its pull, release, refreshing and last-updated
 * labels, its drawable and its text typeface.
 */
package com.brinotix.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setLoadingDrawable(Drawable drawable);

	public void setTextTypeface(Typeface tf);

	public void setLastUpdatedLabel(CharSequence label);
}

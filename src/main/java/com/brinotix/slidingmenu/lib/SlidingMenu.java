/*
 * Moves a content view aside, by drag or by call, to reveal a menu lying under it on the left or
 * right. Every position change goes through setOffset, which moves the content and both menus and
 * repaints. moveTo sets a resting state and either jumps to its offset or animates through
 * setOffset. onInterceptTouchEvent uses onDown and checkStartDrag to decide whether a horizontal
 * drag begins. onTouchEvent then follows the finger within the mode's range, and settle picks the
 * resting state on release. onLayout restores mState's offset whenever the widths may have
 * changed.
 */
package com.brinotix.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds a content view above a left menu and a right (secondary) menu. The content is moved
 * aside with translationX: right by the left menu's width to show the left menu, left by the
 * right menu's width to show the right one. A menu's width is this view's width minus its
 * offset, the part of the content that stays in view while the menu is open.
 */
public class SlidingMenu extends ViewGroup {

	/**
	 * Values for setMode. The mode limits only dragging, through getMinOffset and getMaxOffset;
	 * showMenu and showSecondaryMenu open either side whatever the mode.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/**
	 * With this touch mode a drag may start while the content is closed. With any other value,
	 * canDrag allows a drag only while a menu is partly or fully open.
	 */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Resting states that moveTo records. getTargetOffset maps each one to an offset.
	 */
	private static final int STATE_CONTENT = 0;
	private static final int STATE_LEFT = 1;
	private static final int STATE_RIGHT = 2;

	// Children in drawing order: both menus below, the content on top.
	private final FrameLayout mMenuFrame;
	private final FrameLayout mSecondaryMenuFrame;
	private final FrameLayout mContentFrame;

	private int mMode = LEFT;
	/**
	 * The default of 0 is not TOUCHMODE_FULLSCREEN, so the closed content cannot be dragged until
	 * the mode is set.
	 */
	private int mTouchModeAbove;
	/**
	 * Pixels of content left in view when the left menu (mBehindOffset) or the right menu
	 * (mRightMenuOffset) is open. For example, a 1080-pixel view with an offset of 200 gives an
	 * 880-pixel menu.
	 */
	private int mBehindOffset;
	private int mRightMenuOffset;
	/**
	 * Parallax factor used by setOffset. 0 keeps the menus still; 1 moves them exactly with the
	 * content.
	 */
	private float mScrollScale;
	private boolean mFadeEnabled;
	/**
	 * The dimming drawMenuEdge applies as a menu starts to open. It falls linearly to none when
	 * the menu is fully open.
	 */
	private float mFadeDegree;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	private final int mShadowWidth;
	private final Paint mFadePaint = new Paint();

	// The content's horizontal offset: > 0 while the left menu shows, < 0 for the right one.
	private int mOffset;
	/**
	 * The state the view rests in or is animating toward. It changes only in moveTo, never during
	 * a drag.
	 */
	private int mState = STATE_CONTENT;
	/**
	 * The running open or close animation, or null.
	 */
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private final int mFlingVelocity;
	private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	private float mDownX;
	private float mDownY;
	/**
	 * Finger x and content offset when the drag began. From here the offset follows the finger, so
	 * the slop travelled before the drag started is not applied.
	 */
	private float mDragStartX;
	private int mDragStartOffset;
	private boolean mIsDragging;
	/**
	 * Set once the gesture proves to be vertical, so it cannot become a drag before the next down.
	 */
	private boolean mIsUnableToDrag;
	/**
	 * True when a gesture starts on the visible strip of content while a menu is open; a tap there
	 * closes the menu.
	 */
	private boolean mDownOnContent;

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mSecondaryMenuFrame = new FrameLayout(context);
		mContentFrame = new FrameLayout(context);
		addView(mMenuFrame);
		addView(mSecondaryMenuFrame);
		addView(mContentFrame);
		// The menus start hidden; setOffset shows one only while the content is moved aside.
		mMenuFrame.setVisibility(INVISIBLE);
		mSecondaryMenuFrame.setVisibility(INVISIBLE);
		float density = getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel: at density 2, 15 * 2 + 0.5 = 30.5 truncates to 30.
		mShadowWidth = (int) (15 * density + 0.5f);
		// Release speed in pixels per second above which settle follows the fling direction, for
		// example 800 at density 2.
		mFlingVelocity = (int) (400 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFadePaint.setColor(Color.BLACK);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindOffsetRes(int resId) {
		// requestLayout remeasures the menu frames, and onLayout then re-applies the resting
		// offset with the new width.
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setRightMenuOffsetRes(int resId) {
		mRightMenuOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setBehindScrollScale(float scale) {
		mScrollScale = scale;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getDrawable(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getContext().getDrawable(resId);
	}

	/**
	 * Inflating with attach set to true adds the layout's views to the frame. Removing the old
	 * ones first makes a repeated call replace the menu.
	 */
	public void setMenu(int layoutResId) {
		mMenuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, true);
	}

	public void setSecondaryMenu(int layoutResId) {
		mSecondaryMenuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenuFrame, true);
	}

	public void setContent(View view) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(view, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		moveTo(STATE_LEFT, true);
	}

	public void showSecondaryMenu(boolean animate) {
		moveTo(STATE_RIGHT, animate);
	}

	public void showContent() {
		moveTo(STATE_CONTENT, true);
	}

	private int getMenuWidth() {
		// Never negative: an offset wider than the view gives a zero-width menu.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private int getSecondaryMenuWidth() {
		return Math.max(0, getWidth() - mRightMenuOffset);
	}

	/**
	 * The lowest offset a drag may reach. It is negative only in RIGHT or LEFT_RIGHT mode; for
	 * example, width 1080 with a right offset of 200 gives -880.
	 */
	private int getMinOffset() {
		return mMode == RIGHT || mMode == LEFT_RIGHT ? -getSecondaryMenuWidth() : 0;
	}

	private int getMaxOffset() {
		return mMode == LEFT || mMode == LEFT_RIGHT ? getMenuWidth() : 0;
	}

	/**
	 * STATE_LEFT gives the left menu's width, STATE_RIGHT its negative counterpart for the right
	 * menu, and STATE_CONTENT gives 0.
	 */
	private int getTargetOffset(int state) {
		return state == STATE_LEFT ? getMenuWidth()
				: state == STATE_RIGHT ? -getSecondaryMenuWidth() : 0;
	}

	private void moveTo(int state, boolean animate) {
		// The state is recorded before any animation starts, so a layout pass during the animation
		// knows where it is headed.
		mState = state;
		if (mAnimator != null) {
			// Cancelling runs the old animation's end listener, which clears mAnimator before the
			// new animation is stored.
			mAnimator.cancel();
		}
		int target = getTargetOffset(state);
		// With no animation requested, or nothing to move, the offset jumps directly to the
		// target.
		if (!animate || target == mOffset) {
			setOffset(target);
			return;
		}
		// Starts from the current offset, so an interrupted animation or a released drag continues
		// from where it stopped.
		final ValueAnimator animator = ValueAnimator.ofInt(mOffset, target);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The field is cleared only if it still refers to this animation, since a later
				// moveTo may have installed a new one.
				if (mAnimator == animation) {
					mAnimator = null;
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private void setOffset(int offset) {
		mOffset = offset;
		// translationX moves both drawing and touch mapping without a new layout pass.
		mContentFrame.setTranslationX(offset);
		// Only the menu on the side being opened is visible, so touches reach it alone.
		mMenuFrame.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		mSecondaryMenuFrame.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		// Parallax: each menu lags behind the content and is in place once fully open.
		mMenuFrame.setTranslationX((offset - getMenuWidth()) * mScrollScale);
		// By the same rule, the right menu sits at +440 when closed (width 880, scale 0.5) and at
		// 0 at offset -880.
		mSecondaryMenuFrame.setTranslationX((offset + getSecondaryMenuWidth()) * mScrollScale);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size the parent offers. The content fills it, and each menu is full
		// height and its own width wide.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mContentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		mMenuFrame.measure(MeasureSpec.makeMeasureSpec(
				Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
		mSecondaryMenuFrame.measure(MeasureSpec.makeMeasureSpec(
				Math.max(0, width - mRightMenuOffset), MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mContentFrame.layout(0, 0, width, height);
		// The left menu is anchored to the left edge and the right menu to the right edge, so each
		// one ends up under the gap the content leaves.
		mMenuFrame.layout(0, 0, mMenuFrame.getMeasuredWidth(), height);
		mSecondaryMenuFrame.layout(width - mSecondaryMenuFrame.getMeasuredWidth(), 0, width, height);
		// The widths may have changed (or a menu was shown before the first layout).
		if (mAnimator == null && !mIsDragging) {
			// This runs only when no animation or drag controls the offset. Otherwise a layout
			// pass would snap the content away from the finger or the animation.
			setOffset(getTargetOffset(mState));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the dimming and shadow go on top of them.
		super.dispatchDraw(canvas);
		if (mOffset > 0) {
			// The left menu shows from 0 to mOffset, and its shadow lies just left of the
			// content's edge. For example, offset 440 of 880 gives an open fraction of 0.5.
			drawMenuEdge(canvas, mShadow, 0, mOffset, mOffset - mShadowWidth,
					mOffset / (float) getMenuWidth());
		} else if (mOffset < 0) {
			// The content's right edge lies at width + mOffset. The shown part of the right menu
			// runs from there to the view's right, and its shadow starts at that edge.
			int edge = getWidth() + mOffset;
			drawMenuEdge(canvas, mSecondaryShadow, edge, getWidth(), edge,
					-mOffset / (float) getSecondaryMenuWidth());
		}
	}

	/** Dims the shown part of a menu (left to right), then draws the shadow strip at shadowLeft. */
	private void drawMenuEdge(Canvas canvas, Drawable shadow, int left, int right,
			int shadowLeft, float openFraction) {
		if (mFadeEnabled) {
			// For example, a fade degree of 0.35 at half open gives alpha (int)(255 * 0.35 * 0.5)
			// = 44. A fully open menu gets alpha 0.
			mFadePaint.setAlpha((int) (255 * mFadeDegree * (1 - Math.min(1f, openFraction))));
			canvas.drawRect(left, 0, right, getHeight(), mFadePaint);
		}
		if (shadow != null) {
			shadow.setBounds(shadowLeft, 0, shadowLeft + mShadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}

	private boolean canDrag() {
		// A drag can start while any menu is at least partly open, or at any time in fullscreen
		// touch mode.
		return mOffset != 0 || mTouchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	private boolean isOnContent(float x) {
		// The content covers screen x from mOffset to width + mOffset. At offset 880 in a
		// 1080-pixel view, only x from 880 to 1079 hits it.
		return x >= mOffset && x < getWidth() + mOffset;
	}

	private void onDown(MotionEvent ev) {
		mVelocityTracker.clear();
		mDownX = ev.getX();
		mDownY = ev.getY();
		mIsDragging = false;
		mIsUnableToDrag = false;
		// This is false while the content is closed, so a plain tap then goes to the content's own
		// children.
		mDownOnContent = mOffset != 0 && isOnContent(mDownX);
	}

	/** Starts a drag once the finger has moved horizontally past the touch slop. */
	private void checkStartDrag(MotionEvent ev) {
		if (mIsDragging || mIsUnableToDrag || !canDrag()) {
			return;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// Moving right needs room to open the left menu or close the right one, and moving left
		// the reverse. At a limit the gesture is not claimed.
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
				&& (dx > 0 ? mOffset < getMaxOffset() : mOffset > getMinOffset())) {
			mIsDragging = true;
			// The drag starts from the current finger position, not the down point, so the content
			// does not jump by the slop.
			mDragStartX = ev.getX();
			mDragStartOffset = mOffset;
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			if (getParent() != null) {
				// Stops ancestors, such as a scrolling parent, from taking over the rest of the
				// horizontal gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		} else if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
			// Vertical movement past the slop gives up on dragging for the rest of this gesture.
			mIsUnableToDrag = true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			mVelocityTracker.addMovement(ev);
			// While a menu shows, the content takes no touches: a tap on it closes the menu.
			return mDownOnContent;
		case MotionEvent.ACTION_MOVE:
			mVelocityTracker.addMovement(ev);
			checkStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The drag ends here too when the gesture finishes while still being intercepted.
			mIsDragging = false;
			break;
		}
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The gesture is claimed only if a drag could start; otherwise the down passes back to
			// the parent.
			return canDrag();
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			if (mIsDragging) {
				// The offset follows the finger from the drag start and is clamped to the mode's
				// range. In LEFT mode with width 880, a move of 300 to the right from 0 gives 300,
				// and a move of 1000 stops at 880.
				int offset = mDragStartOffset + (int) (ev.getX() - mDragStartX);
				setOffset(Math.max(getMinOffset(), Math.min(getMaxOffset(), offset)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				// The argument 1000 makes getXVelocity report pixels per second, the unit of
				// mFlingVelocity.
				mVelocityTracker.computeCurrentVelocity(1000);
				settle(mVelocityTracker.getXVelocity());
			} else if (mDownOnContent && isOnContent(ev.getX())) {
				showContent();
			}
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				// A cancelled drag has no meaningful velocity, so only the position decides.
				settle(0);
			}
			mIsDragging = false;
			break;
		}
		return true;
	}

	/** Opens or closes the menu being dragged, by the release velocity or else the position. */
	private void settle(float velocity) {
		// A fast release follows its direction; otherwise a menu more than half open stays open.
		// Offset 500 of 880 released slowly opens the left menu. Offset 300 flung left at 1000
		// px/s closes it.
		boolean fling = Math.abs(velocity) > mFlingVelocity;
		if (mOffset > 0 && (fling ? velocity > 0 : mOffset > getMenuWidth() / 2)) {
			moveTo(STATE_LEFT, true);
		} else if (mOffset < 0 && (fling ? velocity < 0 : -mOffset > getSecondaryMenuWidth() / 2)) {
			moveTo(STATE_RIGHT, true);
		} else {
			moveTo(STATE_CONTENT, true);
		}
	}
}

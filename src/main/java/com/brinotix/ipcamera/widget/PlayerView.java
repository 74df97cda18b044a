/*
 * Shows video frames that the caller writes into a byte array, copying them into an RGB_565 bitmap
 * on every draw and scaling them to 16:9. In portrait, onMeasure makes the height three quarters
 * of the width, and the frame is drawn wider than the view. Horizontal drags then pan the frame by
 * offset and report it through OnAnglePlayerListener. A fast swipe becomes one camera move on
 * OnPtzControlListener when the finger lifts. initVideoBytes must run before any frame is drawn.
 */
package com.brinotix.ipcamera.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class PlayerView extends ImageView {
    private ByteBuffer buffer = null;
    private Bitmap videoBit = null;
    private Rect resRect = null;
    private Rect desRect = null;
    private VelocityTracker mVelocityTracker;
    private MotionEvent mCurrentDownEvent;
    /**
     * How far, in pixels, the 16:9 frame overhangs the view in portrait; offset stays between
     * -maxOffset and 0.
     */
    private int maxOffset;
    private int offset;
    float startX;
    private OnPtzControlListener listener;
    private OnAnglePlayerListener angleListener;

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlayerView(Context context) {
        super(context);
        initView();
    }

    public Bitmap getVideoBit() {
        return videoBit;
    }

    public void setOnPtzControlListener(OnPtzControlListener listener) {
        this.listener = listener;
    }

    public void setOnAnglePlayerListener(OnAnglePlayerListener listener) {
        this.angleListener = listener;
    }

    private void initView() {
        setFocusable(true);
        resRect = new Rect();
        desRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specSizeW < specSizeH) {
            int w = specSizeW;
            // Example: a 1080 x 1920 spec gives h = 270·3 = 810, then w = 90·16 = 1440, so
            // maxOffset = 360; integer division truncates at each step.
            int h = w / 4 * 3;
            specSizeH = h;
            w = h / 9 * 16;
            maxOffset = w - specSizeW;
        } else
            maxOffset = 0;
        if (angleListener != null)
            angleListener.setMaxOffset(maxOffset);
        setMeasuredDimension(specSizeW, specSizeH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (videoBit != null) {
            buffer.rewind();
            videoBit.copyPixelsFromBuffer(buffer);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Letterboxes to 16:9, centered vertically; for 1920 x 1080, 1920/16·9 = 1080, so
                // top is 0.
                desRect.top = (getHeight() - getWidth() / 16 * 9) / 2;
                desRect.bottom = getWidth() / 16 * 9 + desRect.top;
                desRect.left = 0;
                desRect.right = getWidth();
            } else {
                desRect.top = 0;
                desRect.bottom = getHeight();
                // The frame keeps the full height, is 16/9 of it wide, and is shifted left by up
                // to maxOffset; offset -360 on an 810-high view shows the right edge of the
                // 1440-wide frame.
                desRect.left = offset;
                desRect.right = getHeight() / 9 * 16 + offset;
            }

            canvas.drawBitmap(videoBit, resRect, desRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mCurrentDownEvent != null)
                    mCurrentDownEvent.recycle();
                // Keeps a copy of the down event because the framework reuses the original;
                // ACTION_UP measures the swipe from it.
                mCurrentDownEvent = MotionEvent.obtain(event);
                startX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                int moveX = (int) (event.getX() - startX);
                startX = event.getX();
                // Steps the offset one pixel at a time, stopping at 0 or -maxOffset. The offset
                // changes only when an angle listener is set, because the step happens inside its
                // call.
                for (int i = 0; i < Math.abs(moveX); i++) {
                    if (moveX > 0) {
                        if (offset < 0) {
                            if (angleListener != null)
                                angleListener.setOffset(++offset);
                        }
                    } else {
                        if (offset > -maxOffset) {
                            if (angleListener != null)
                                angleListener.setOffset(--offset);
                        }
                    }

                    postInvalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at 8000; the swipe counts if either
                // axis exceeds 50.
                mVelocityTracker.computeCurrentVelocity(1000, 8000.0f);

                float vY = mVelocityTracker.getYVelocity();
                float vX = mVelocityTracker.getXVelocity();

                if (Math.abs(vY) > 50 || Math.abs(vX) > 50) {
                    final float x = (event.getRawX() - mCurrentDownEvent
                            .getRawX());
                    final float y = (event.getRawY() - mCurrentDownEvent
                            .getRawY());

                    float px = Math.abs(x);
                    float py = Math.abs(y);
                    // The larger raw displacement picks the axis. A swipe to the right calls
                    // deviceMoveLeft and a swipe down calls deviceMoveDown; zero falls to
                    // deviceMoveRight or deviceMoveUp.
                    if (px >= py) {
                        if (x > 0) {
                            if (listener != null)
                                listener.deviceMoveLeft();
                        } else if (x <= 0) {
                            if (listener != null)
                                listener.deviceMoveRight();
                        }
                    } else {
                        if (y > 0) {
                            if (listener != null)
                                listener.deviceMoveDown();
                        } else if (y <= 0) {
                            if (listener != null)
                                listener.deviceMoveUp();
                        }
                    }

                }

                // Released after each gesture; the next event obtains a new tracker.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;

            default:
                break;
        }

        // Portrait claims every event so drags keep arriving; landscape leaves handling to
        // ImageView.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void initVideoBytes(byte[] buf, int w, int h) {
        // The array is wrapped, not copied, so pixels written into buf appear on the next draw. It
        // needs at least w·h·2 bytes for RGB_565, or copyPixelsFromBuffer throws.
        buffer = ByteBuffer.wrap(buf);
        videoBit = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        resRect = new Rect(0, 0, w, h);
        desRect = new Rect();
    }

    public interface OnPtzControlListener {
        public void deviceMoveLeft();

        public void deviceMoveRight();

        public void deviceMoveUp();

        public void deviceMoveDown();
    }

    public interface OnAnglePlayerListener {
        void setMaxOffset(int maxOffset);

        void setOffset(int offset);
    }

}

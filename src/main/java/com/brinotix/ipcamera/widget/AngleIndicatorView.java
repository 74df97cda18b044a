/*
 * Places a dot drawable on an arc of a circle. Its angle is startAngle plus the value given to
 * setMoveAngle, and onDraw turns that angle into a point at radius r around (x, y).
 */
package com.brinotix.ipcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinotix.ipcamera.R;

public class AngleIndicatorView extends ImageView {

  private Drawable mThumb;

  final int startAngle = 247;
  int moveAngle;
  final int endAngle = 293;
  int x = 0;
  int y = 0;
  int r = 0;

  public AngleIndicatorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public AngleIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AngleIndicatorView(Context context) {
    super(context);
    init();
  }

  private void init() {
    mThumb = getResources().getDrawable(R.drawable.player_angle_dot);
    mThumb.setBounds(0, 0, mThumb.getIntrinsicWidth(), mThumb.getIntrinsicHeight());
    r = y = mThumb.getIntrinsicHeight()*2;
  }

  public void setMoveAngle(int moveAngle) {
    this.moveAngle = moveAngle;
  }

  /**
   * Span of valid moves: 293 - 247 = 46 degrees.
   */
  public int getMaxMoveAngle() {
    return endAngle - startAngle;
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Example: with a 20 px dot, r = y = 40. moveAngle 0 gives 247 degrees, so dx ≈ 40·(-0.39) =
    // -15.6 and dy ≈ 40 - 36.8 = 3.2.
    int finalMoveAngle = moveAngle + startAngle;

    float dx = (float) (x + Math.cos(Math.toRadians(finalMoveAngle)) * r);
    float dy = (float) (y + Math.sin(Math.toRadians(finalMoveAngle)) * r);
    canvas.translate(dx, dy);
    mThumb.draw(canvas);
  }

}

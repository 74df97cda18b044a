package com.brinotix.switchbutton.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a click toggles it. On is a green track with the knob on the right, off a grey
 * track with the knob on the left.
 */
public class SwitchButton extends CompoundButton {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (56 * density), (int) (32 * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float r = h / 2;
		paint.setColor(isChecked() ? 0xFF43A047 : 0xFF9E9E9E);
		canvas.drawRoundRect(0, 0, getWidth(), h, r, r, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(isChecked() ? getWidth() - r : r, r, r - 3, paint);
	}
}

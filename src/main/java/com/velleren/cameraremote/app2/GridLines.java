package com.velleren.cameraremote.app2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds overlay: two vertical and two horizontal lines over the drawing area. It is not
 * clickable, so touches go on to the views under it.
 */
public class GridLines extends View {
	private final Paint mPaint = new Paint();
	private RectF mArea = new RectF();

	public GridLines(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0x99FFFFFF);
		mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	/**
	 * Sets the drawing area, e.g. the preview's frame after its aspect ratio changed.
	 */
	public void resetGridLine(RectF area) {
		mArea = new RectF(area);
		invalidate();
	}

	// a new size of the view itself (the preview's frame was laid out again) becomes the area
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mArea = new RectF(0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stepX = mArea.width() / 3;
		float stepY = mArea.height() / 3;
		for (int i = 1; i < 3; i++) {
			canvas.drawLine(mArea.left + i * stepX, mArea.top, mArea.left + i * stepX, mArea.bottom, mPaint);
			canvas.drawLine(mArea.left, mArea.top + i * stepY, mArea.right, mArea.top + i * stepY, mPaint);
		}
	}
}

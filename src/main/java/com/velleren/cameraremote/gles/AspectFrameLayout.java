package com.velleren.cameraremote.gles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that takes the largest rectangle of a given width/height ratio that fits the space
 * its parent offers. Until a ratio is set it measures as a plain FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {
	private double mAspectRatio = -1;

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * widthOverHeight, e.g. 0.5625 for a 1280x720 preview shown in portrait.
	 */
	public void setAspectRatio(double widthOverHeight) {
		if (mAspectRatio != widthOverHeight) {
			mAspectRatio = widthOverHeight;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAspectRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// too wide for the ratio: narrow it, else lower it
			if (width > height * mAspectRatio) {
				width = (int) (height * mAspectRatio);
			}
			else {
				height = (int) (width / mAspectRatio);
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

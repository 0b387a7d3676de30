package com.velleren.cameraremote.app2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.View;

import com.velleren.cameraremote.MyCameraPreview;

import java.util.ArrayList;

/**
 * Overlay that draws a box around each face, found either in a preview frame (DetectFaces) or by
 * the camera's own detector (FaceDetected). An empty result clears the boxes.
 */
public class FaceDetectionView extends View {
	private static final int MaxFaces = 5;

	private final Paint mPaint = new Paint();
	private final ArrayList<RectF> mFaceRects = new ArrayList<RectF>();

	public FaceDetectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		mPaint.setAntiAlias(true);
	}

	/**
	 * Finds faces in an RGB_565 frame (the only format FaceDetector takes, with an even width), and
	 * scales their boxes from the frame to this view.
	 */
	public void DetectFaces(Bitmap frame) {
		mFaceRects.clear();
		try {
			if (frame != null) {
				FaceDetector.Face[] faces = new FaceDetector.Face[MaxFaces];
				int count = new FaceDetector(frame.getWidth(), frame.getHeight(), MaxFaces).findFaces(frame, faces);
				float scaleX = (float) getWidth() / frame.getWidth();
				float scaleY = (float) getHeight() / frame.getHeight();
				PointF eyes = new PointF();
				for (int i = 0; i < count; i++) {
					// The detector gives the point between the eyes and their distance: the box is
					// two distances wide and three high, the eyes in its upper third.
					faces[i].getMidPoint(eyes);
					float d = faces[i].eyesDistance();
					mFaceRects.add(new RectF((eyes.x - d) * scaleX, (eyes.y - d) * scaleY, (eyes.x + d) * scaleX, (eyes.y + 2 * d) * scaleY));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		invalidate();
	}

	/**
	 * Faces of the camera's detector, in its -1000..1000 coordinates.
	 */
	public void FaceDetected(Camera.Face[] faces) {
		mFaceRects.clear();
		if (faces != null) {
			for (Camera.Face face : faces) {
				mFaceRects.add(MyCameraPreview.GetFaceRect(face, getWidth(), getHeight()));
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (RectF rect : mFaceRects) {
			canvas.drawRect(rect, mPaint);
		}
	}
}

/*
 * Draws a circular countdown dial and runs the timer that drives it. A Handler-posted Runnable
 * advances a static elapsed time every 100 or 200 ms, correcting for lag against the wall clock,
 * and reports time and percentage through MyTimerEvents. Each draw is composed on an offscreen
 * bitmap: a background disc, a value arc sized to the time left, an inner disc that turns the arcs
 * into a ring, and centred remaining-time text. Timer state, the handler and the listener are
 * static, so every instance shares one countdown and one listener. SetTimerValue sets the
 * duration, StartTimer starts ticking, and ResetTimer or SetTimerValue stop rescheduling.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyTimerView extends View {
	

	
	/**
	 * Listener callbacks: OnTouch for every touch on the view, CurrentTime after each tick, and
	 * TimerLeftString each time the remaining-time text is formatted during a draw.
	 */
	public interface MyTimerEvents {
		void OnTouch(MotionEvent event);
		void CurrentTime(float CurrentTime, float Percentage);
		void TimerLeftString(String String);
	}
	
	/**
	 * Static, so the listener last set through any instance receives events from all of them.
	 */
	private static MyTimerEvents mMyTimerEvents;
	
	private int mCircleColor = -1;
	private int mArcBackColor = -1;
	private int mArcValueColor = Color.RED;
	private int mTextColor = 0xFFFFFFFF;

	private float mDensity;
	
	private Paint mCirclePaint;
	private Paint mArcBackPaint;
	private Paint mArcValuePaint;
	private Paint mBitmapPaint;
	private RectF mDrawingRect;
	private Path mPath;
	
	private int mWidth;
	private int mHeight;
	
	private Bitmap  mBitmap;
	private Canvas  mCanvas;
	private Rect    mBitmapRect;
	
	private Paint mTextPaint;
	private Rect mTextRect;

	/**
	 * Countdown length in seconds; it also picks the tick interval, with 30 or less giving 100 ms
	 * ticks and longer ones 200 ms.
	 */
	private static float mDuration = 60; //(Second)
	/**
	 * Elapsed seconds since start, advanced only by the runnable; 0 makes dispatchDraw show the
	 * idle dial.
	 */
	private static float mCurrentTime;
	private static float mPercentage;
	private static boolean mTimerRunning;
	private static long mTimeStart, mTimeEnd, mTimeRemaining;
	private static long mTimeDiff;
	
	private static Handler mTimerHandler;
	private static Runnable mTimerRunnable;
	//..................................................................................
	public MyTimerView(Context context) {
		this(context, null);
	}
	public MyTimerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MyTimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	//..................................................................................
	static {
		// The no-argument Handler binds to the looper of the thread that loads this class, so
		// ticks run on that thread.
		mTimerHandler = new Handler();
		mTimeStart = System.currentTimeMillis();
		mTimeEnd = mTimeStart + (long)(mDuration * 1000);
		mTimeRemaining = mTimeEnd - mTimeStart;
		mTimeDiff = mTimeRemaining - (long)mCurrentTime;
		
		// Advances the elapsed time, catching up with the wall clock when the handler lags behind
		mTimerRunnable = new Runnable() {
			@Override
			public void run() {
				long millis = System.currentTimeMillis();
				mTimeRemaining = mTimeEnd - millis;

				// Durations up to 30 s tick every 100 ms and step 0.1 s; longer ones tick every
				// 200 ms and step 0.2 s. Only positive lag is added back.
				if(mDuration <= 30) {
					mCurrentTime += 0.1;
					// With 100 ms ticks, 2.0 s becomes 2.1 s; if 2180 ms have passed since
					// mTimeStart, the lag is 80 ms and the time becomes 2.18 s.
					mTimeDiff = millis - (mTimeStart + (long)(mCurrentTime * 1000));
					if((mTimeDiff / 1000f) > 0) mCurrentTime += (mTimeDiff / 1000f);
					// Elapsed share of the duration plus a 0.5 rounding bias, capped at 100; for
					// example 15 s of 60 gives 25.5.
					mPercentage = (mCurrentTime * 100) / mDuration + 0.5f;
					if(mPercentage > 100) mPercentage = 100;
					// Reschedules through RunTimer, which posts only while mTimerRunning is true;
					// reaching the duration does not stop the loop, it only caps mPercentage.
					RunTimer(100);
				} else {
					mCurrentTime += 0.2;
					mTimeDiff = millis - (mTimeStart + (long)(mCurrentTime * 1000));
					if((mTimeDiff / 1000f) > 0) mCurrentTime += (mTimeDiff / 1000f);
					mPercentage = (mCurrentTime * 100) / mDuration + 0.5f;
					if(mPercentage > 100) mPercentage = 100;
					RunTimer(200);
				}
				
				// The listener is told after the next tick is already queued.
				if(mMyTimerEvents != null) mMyTimerEvents.CurrentTime(mCurrentTime, mPercentage);
	        }
	    };
	}	
	//..................................................................................
	public void init() {
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		
		// Colours are read from app resources and replace the field defaults.
		mCircleColor = getResources().getColor(R.color.bw00_20);
		mArcBackColor = getResources().getColor(R.color.bwff_60);
		mArcValueColor = getResources().getColor(R.color.redD_9e);
		mTextColor = getResources().getColor(R.color.bwff);

		mDensity = this.getContext().getResources().getDisplayMetrics().density;
		
		mCirclePaint = new Paint(Paint.DITHER_FLAG);
		mArcBackPaint = new Paint(Paint.DITHER_FLAG);
		mArcValuePaint = new Paint(Paint.DITHER_FLAG);
		
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		mArcBackPaint.setColor(mArcBackColor);
		mArcBackPaint.setStyle(Paint.Style.FILL);
		mArcBackPaint.setAntiAlias(true);
		mArcBackPaint.setXfermode(null);
		

		mArcValuePaint.setColor(mArcValueColor);
		mArcValuePaint.setStyle(Paint.Style.FILL);
		mArcValuePaint.setAntiAlias(true);
		mArcValuePaint.setXfermode(null);
		
		mTextRect = new Rect();
		mTextPaint = new Paint(Paint.DITHER_FLAG);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setColor(mTextColor);
		// Temporary size; the fitted size below overwrites it.
		mTextPaint.setTextSize(30 * 1);
		
		// Fits the text so the widest sample ("59" in selfie mode, otherwise "9.9.59") spans the
		// inner circle radius, mWidth/2 - mWidth/6; at width 300 that is 100 px. Before
		// measurement mWidth is 0, so the size comes out as 11, which is why StartTimer runs init
		// again.
		if(MyCameraPreview.CameraMode == MyCameraPreview.CameraModeSelfie) mTextPaint.setTextSize(getTextSize(mTextPaint, "59", (mWidth / 2) - (mWidth / 6)));
		else mTextPaint.setTextSize(getTextSize(mTextPaint, "9.9.59", (mWidth / 2) - (mWidth / 6)));
	}
	/**
	 * Writes the static field, replacing any listener registered by another instance.
	 */
	public void SetTimerEvent(MyTimerEvents MyTimerEvents) {
		this.mMyTimerEvents = MyTimerEvents;
	}
	//..................................................................................
	public void SetTimerValue(long Second) {
		// Only sets state and clears mTimerRunning, so any pending tick runs once more but does
		// not post another.
		mDuration = Second;
		mCurrentTime = 0;
		mPercentage = 0;
		
		mTimerRunning = false;
		mTimeStart = System.currentTimeMillis();
		mTimeEnd = System.currentTimeMillis() + (long)(mDuration * 1000);
		mTimeRemaining = mTimeEnd - mTimeStart;
		mTimeDiff = 0;
	}
	public void StartTimer() {
		try {
			// Runs init again so the text size is fitted to the width measured by now.
			init();
			mCurrentTime = 0;
			mPercentage = 0;
			mTimerRunning = true;
			mTimeStart = System.currentTimeMillis();
			mTimeEnd = System.currentTimeMillis() + (long)(mDuration * 1000);
			mTimeRemaining = mTimeEnd - mTimeStart;
			mTimeDiff = 0;

			// The first tick is posted one interval later, using the same interval the runnable
			// picks for this duration.
			if(mDuration <= 30) RunTimer(100);
			else RunTimer(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void ResetTimer() {
		try {
			// Clearing the flag stops RunTimer from posting further ticks.
			mTimerRunning = false;
			mCurrentTime = 0f;
			mPercentage = 0f;
			mTimeStart = System.currentTimeMillis();
			mTimeEnd = System.currentTimeMillis() + (long)(mDuration * 1000);
			mTimeRemaining = mTimeEnd - mTimeStart;
			mTimeDiff = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void RunTimer(long Millis) {
		try {
			// Removing any pending tick first keeps at most one tick queued.
			mTimerHandler.removeCallbacks(mTimerRunnable);
			if(mTimerRunning) mTimerHandler.postDelayed(mTimerRunnable, Millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//..................................................................................
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the sizes from the specs as given, whatever the spec mode, and records them.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if(mWidth != 0 && mHeight != 0) {
			setMeasuredDimension(width, height);
		} else {
			setMeasuredDimension(width, height);
		}
		mWidth = width;
		mHeight = height;
	}
	//..................................................................................
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;

		mDrawingRect = new RectF();
		mDrawingRect.left = 0;
		mDrawingRect.right = w;
		mDrawingRect.top = 0;
		mDrawingRect.bottom = h;

		try {
			// The dial is composed on this view-sized ARGB bitmap on each draw; if creation
			// throws, the exception is ignored and the earlier bitmap and canvas stay in place.
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mBitmapRect = new Rect(0, 0, w, h);
		} catch(Exception e) {
		}
	}
	//..................................................................................
	@Override
	protected void onDraw(Canvas canvas) {
		if (getRootView().isInEditMode()) return;

			try {

				super.onDraw(canvas);
				// Invalidating from onDraw schedules another frame, so the dial keeps redrawing
				// and shows new mCurrentTime values without the tick code touching the view.
				invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}
	//..................................................................................
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			if (getRootView().isInEditMode()) {
				super.dispatchDraw(canvas);
				return;
			}
			canvas.save();
			canvas.drawColor(0);
			
			String str = "0.0.0";
			if(MyCameraPreview.CameraMode == MyCameraPreview.CameraModeSelfie) str = "0";
			
			mCanvas.drawColor(0);
			
			// At zero elapsed time the dial shows no value arc and only the placeholder text.
			if(mCurrentTime == 0) {
				// Erases the full disc area in the bitmap with CLEAR, then repaints it with the
				// background colour.
				mArcBackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				mCanvas.drawArc(mDrawingRect, -90, 360, true, mArcBackPaint);
				mArcBackPaint.setXfermode(null);
				mCanvas.drawArc(mDrawingRect, -90, 360, true, mArcBackPaint);
				
				// Erases the inner disc and refills it with the circle colour, leaving a ring
				// mWidth/6 wide where the arcs show.
				mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				mCanvas.drawCircle(mWidth / 2, mHeight / 2, (mWidth / 2) - (mWidth / 6), mCirclePaint);
				mCirclePaint.setXfermode(null);
				mCanvas.drawCircle(mWidth / 2, mHeight / 2, (mWidth / 2) - (mWidth / 6), mCirclePaint);
				
				mTextPaint.getTextBounds(str, 0, str.length(), mTextRect);
				float x = (mWidth - mTextRect.width())  / 2;
				// y is the text baseline, offset by the text height so the text is centred; at
				// height 300 with 40 px text it is 170.
				float y = (mHeight - mTextRect.height()) / 2 + mTextRect.height();
				mCanvas.drawText(str, x, y, mTextPaint);
			} else {
				mArcBackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				mCanvas.drawArc(mDrawingRect, -90, 360, true, mArcBackPaint);
				mArcBackPaint.setXfermode(null);
				mCanvas.drawArc(mDrawingRect, -90, 360, true, mArcBackPaint);
				
				// Sweep for the time left: at 25.5 percent it is 360 - 91.8 = 268.2 degrees
				// clockwise from the top, shrinking toward 0 as time runs.
				float ndgr = 360 - ((mPercentage * 360) / 100);
				
				mCanvas.drawArc(mDrawingRect, -90, ndgr, true, mArcValuePaint);
				
				mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				mCanvas.drawCircle(mWidth / 2, mHeight / 2, (mWidth / 2) - (mWidth / 6), mCirclePaint);
				mCirclePaint.setXfermode(null);
				mCanvas.drawCircle(mWidth / 2, mHeight / 2, (mWidth / 2) - (mWidth / 6), mCirclePaint);
				
				String msLeft = getTimeLeft();
				mTextPaint.getTextBounds(msLeft, 0, msLeft.length(), mTextRect);
				float x = (mWidth - mTextRect.width())  / 2;
				float y = ((mHeight - mTextRect.height()) / 2) + mTextRect.height();
				mCanvas.drawText(msLeft, x, y, mTextPaint);
			}			
			// Copies the composed bitmap onto the view canvas before the children are drawn.
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, mBitmapPaint);
			super.dispatchDraw(canvas);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	//..................................................................................
	private String getTimeLeft() {
		String Timer = "0";
		try {
			if(mCurrentTime != 0) {
				int Hour, Minutes, Seconds;
				// Splits the seconds left into hours, minutes and seconds; for a 90 s duration
				// with 10.3 s elapsed, 79.7 gives seconds 19 and minutes 1.
				float fTime = mDuration - mCurrentTime;
				
				Seconds = (int) (fTime % 60f);
				Minutes = (int) (fTime / 60f);
				Hour = 0;
				
				// Hours are split off only once the minutes reach 60.
				if(Minutes >= 60) {
					Hour = Minutes / 60;
					Minutes = Minutes % 60;
				}
				// Counts the partial second, so 19 becomes 20 and shows "0.1.20"; with 59.5 s
				// left, 59 becomes 60 and carries over to "0.1.0".
				Seconds++;
				
				if(Seconds == 60) {
					Seconds = 0;
					Minutes++;
				}
				Timer = String.valueOf(Hour) + "." + 
						String.valueOf(Minutes) + "." + 
						String.valueOf(Seconds);
				if(MyCameraPreview.CameraMode == MyCameraPreview.CameraModeSelfie) Timer = String.valueOf(Seconds);
			} else {
				Timer = "0.0.0";
				if(MyCameraPreview.CameraMode == MyCameraPreview.CameraModeSelfie) Timer = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Timer;
		}
		
		try {
			// Requests a redraw and reports the text on every call, and dispatchDraw calls this on
			// each non-idle frame.
			invalidate();
			if(mMyTimerEvents != null) mMyTimerEvents.TimerLeftString(Timer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Timer;
	}
	//..................................................................................
	private int getTextSize(Paint paint, String strTest, float width) {
		// Raises the size from 11 one step at a time until the text is at least as wide as the
		// target, and returns that first size; a target of 0 or less gives 11.
		int fontSize = 10;
		try {
			if (paint == null) {
				paint = new Paint();
			}
			do {
				fontSize++;
				paint.setTextSize(fontSize);
			} while (paint.measureText(strTest) < width);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fontSize;
	}
	//..................................................................................
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		try {
			e.getAction();
			if(mMyTimerEvents != null) mMyTimerEvents.OnTouch(e);
		} catch(Exception ee) {
			ee.printStackTrace();
		}
		// Returning true consumes every touch, so this view receives the rest of each gesture.
		return true;
	}
	//..................................................................................

}

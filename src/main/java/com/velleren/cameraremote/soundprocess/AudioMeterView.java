/*
 * Draws a vertical sound-level bar with a threshold the user can move, and reports when the level
 * reaches that threshold. InitLayout stores the size and the threshold and starts an AudioMeter.
 * Each draw then reads the meter's current percentage and paints a red bar up from the bottom. It
 * also paints a green or gray box below the threshold line, depending on mStatus, plus the white
 * line and frame, and calls LevelOverflow(true) while the level is at or above the threshold.
 * onDraw invalidates on every pass, so drawing repeats and follows the meter. Lifting a finger
 * moves the threshold to that row.
 */
package com.velleren.cameraremote.soundprocess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.R;

public class AudioMeterView extends View
{
    public AudioMeterView(Context context) {
        this(context, null);

    }

    public AudioMeterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initMemberVariables();
    }

    /**
     * Implemented by the caller and passed to InitLayout; the view calls it only with true, once
     * per draw while the level is at or above the threshold.
     */
    public interface SoundLevel {
        void LevelOverflow(boolean trigger);
    }

    private AudioMeter mAudioMeter = null;
    private SoundLevel mSoundLevel = null;

    /**
     * Must run before the view draws, since dispatchDraw reads the meter created here. Calling it
     * again starts a fresh AudioMeter, which stops the earlier meter's recorder because the
     * recorder is shared.
     */
    public void InitLayout(int width, int height, int value, SoundLevel soundlevel)
    {
        mWidth = width;     //get dimensions for drawing
        mHeight = height;   //same here
        mValuePercentage = value;  //percentage of sound level desired
        // The level is counted from the bottom, as the bar grows and onTouchEvent reads it; integer
        // math gives the pixel row from the top. For example, 30% of a height of 200 gives row 140.
        mValue = mHeight - mValuePercentage * mHeight/100;  //line will be drawn on this pixel position

        requestLayout();    //request layout to recalculate size

        mAudioMeter = new AudioMeter();  //initialize Audio Meter
        mAudioMeter.start();
        mSoundLevel = soundlevel; //point to Audio Level interface in calling routine
    }

    /**
     * mStatus is static, so this picks the box colour for every AudioMeterView at once.
     */
    public void SetStatus(boolean status)
    {
        mStatus = status;
    }


    public void StopAudioMeter()
    {
        try
        {
            if (mAudioMeter != null)
                mAudioMeter.stop();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does the same as StopAudioMeter.
     */
    public void StopAudioMeterForVideoRecording()
    {
        try
        {
            if (mAudioMeter != null)
                mAudioMeter.stop();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void StartAudioMeterForDetection()
    {
        try
        {
            // Reuses the meter from InitLayout when there is one; start replaces any running
            // recorder.
            if (mAudioMeter == null)
                mAudioMeter = new AudioMeter();
            mAudioMeter.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both branches set the size offered by the parent, whatever InitLayout stored.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mWidth == 0 || mHeight == 0) {
            this.setMeasuredDimension(width, height);
        } else {
            this.setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try
        {
            // In the layout editor no meter exists, so only the default drawing is done.
            if (this.getRootView().isInEditMode()) {
                super.onDraw(canvas);
                return;
            }
            super.onDraw(canvas);
            // Requests the next frame at once, so the view keeps redrawing while it is shown.
            invalidate();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        try
        {
            if (this.getRootView().isInEditMode()) {
                super.dispatchDraw(canvas);
                return;
            }

            // Colour 0 is fully transparent, which clears the previous frame.
            canvas.drawColor(0);  //clear canvas

            int maxamplitude = mAudioMeter.CurrentAudioLevelPercent(); //get sound level
            // The math is done in integers before the float conversion: a height of 200 and a
            // level of 45 give 90, so the red bar spans rows 110 to 200.
            float maxamplitudescaled = mHeight * maxamplitude / 100;
            canvas.drawRect(0, mHeight - maxamplitudescaled, mWidth, mHeight, PaintMeterRed);  //draw a RED box
            if (mStatus)
                canvas.drawRect(0, mValue, mWidth, mHeight, PaintLevelBox);   //draw a GREEN box
            else
                canvas.drawRect(0, mValue, mWidth, mHeight, PaintLevelBoxGray);
            canvas.drawLine(0, mValue, mWidth, mValue, PaintLineWhite);         //draw the white threshold line
            canvas.drawRect(0, 0, mWidth, mHeight, PaintLineWhite);             //draw a white frame around bar
            // Compares the percentage with the stored threshold percentage, not the pixel row: a
            // level of 45 against a threshold of 30 fires.
            if (mSoundLevel != null)
                if (maxamplitude >= mValuePercentage)
                    mSoundLevel.LevelOverflow(true);  //watch if level is above preset value
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void initMemberVariables()
    {
        try
        {
            // The Paints are static, built once by the first view and then shared by all later
            // views.
            if (PaintLineWhite == null)
            {
                PaintLineWhite = new Paint();
                PaintLineWhite.setAntiAlias(true);
                PaintLineWhite.setStrokeWidth(4f);
                PaintLineWhite.setStyle(Paint.Style.STROKE);
                PaintLineWhite.setColor(AppShared.gResources.getColor(R.color.bwff_60));
            }

            if (PaintLevelBox == null)
            {
                PaintLevelBox = new Paint();
                PaintLevelBox.setAntiAlias(true);
                PaintLevelBox.setStyle(Paint.Style.FILL);
                PaintLevelBox.setColor(AppShared.gResources.getColor(R.color.green2D_60));
            }

            if (PaintLevelBoxGray == null)
            {
                PaintLevelBoxGray = new Paint();
                PaintLevelBoxGray.setAntiAlias(true);
                PaintLevelBoxGray.setStyle(Paint.Style.FILL);
                PaintLevelBoxGray.setColor(AppShared.gResources.getColor(R.color.bwff_60));
            }

            if (PaintMeterRed == null)
            {
                PaintMeterRed = new Paint();
                PaintMeterRed.setAntiAlias(true);
                PaintMeterRed.setStyle(Paint.Style.FILL_AND_STROKE);
                PaintMeterRed.setColor(AppShared.gResources.getColor(R.color.redDD));
            }

            // Each new view resets the shared status to the app-wide sound-trigger setting.
            mStatus = AppShared.gSoundTriggerEnabled;

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        event.getX();
        int y = (int) event.getY();
        // Only lifting the finger sets the threshold; down and move events are consumed with no
        // effect.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            mValue = y;
            // Converts the row back to a percentage counted from the bottom: y of 140 in a height
            // of 200 gives 100 - 70 = 30. This needs InitLayout to have set mHeight.
            mValuePercentage = Math.abs(100 - (y * 100)/mHeight);
        }
        return true;   //consume all touch events
    }

    private static Paint PaintLineWhite;
    private static Paint PaintLevelBox;
    private static boolean mStatus;
    private static Paint PaintLevelBoxGray;
    private static Paint PaintMeterRed;
    /**
     * mValue is the threshold as a pixel row from the top, and mValuePercentage is the same
     * threshold as a percentage from the bottom; InitLayout and onTouchEvent always set both
     * together.
     */
    private int mValue;
    private int mValuePercentage;
    private int mWidth;
    private int mHeight;

}

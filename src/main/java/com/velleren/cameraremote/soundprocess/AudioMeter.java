/*
 * Measures microphone loudness by running a MediaRecorder that writes to /dev/null and polling its
 * peak amplitude about every 20 ms on a Handler. start replaces any running recorder and begins
 * the poll. Each poll stores the peak, and that peak as a percentage of 32768, in static fields
 * that CurrentAudioLevel and CurrentAudioLevelPercent return. The recorder, the handler and the
 * levels are static, so every instance shares one recorder and one reading, and start on any
 * instance stops the recorder that another instance began.
 */
package com.velleren.cameraremote.soundprocess;

import android.media.MediaRecorder;
import android.os.Handler;

public class AudioMeter {
    private static MediaRecorder mRecorder;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread on which the class
     * is first initialised, and the poll runs there.
     */
    private static Handler AudioLevelHandler = new Handler();  //Volume Level Handler
    private static Runnable AudioLevelRunnable = new Runnable()  //Volume Level Runnable
    {
        public void run()
        {
            // After stop the poll keeps running and reports zero until a new recorder exists.
            if (mRecorder == null)
            {
                mMaxAmplitude = 0;
                mMaxAmplitudePercentage = 0;
            }
            else
            {
                mMaxAmplitude = mRecorder.getMaxAmplitude();  //get audio peak
                // Scales the 16-bit peak to a percentage in integer math: 16384 gives 50, and
                // 32767 gives 99.
                mMaxAmplitudePercentage = Math.abs((int) (((double)mMaxAmplitude * 100)/32768));
            }
            // Each pass schedules the next one 20 ms later through getAudioLevel, which is how the
            // loop keeps going.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    getAudioLevel();
                }
            }, 20);
        }
    };

    public void start()
    {
        //start Recorder
        try
        {
            stop();        //stop existing Audio Meter, if necessary
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            mRecorder.prepare();
            mRecorder.start();
            getAudioLevel();         //start polling the audio level
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // A recorder that failed to prepare or start is released, so the poll reads no level
            // from it.
            stop();
        }
    }

    public void stop()
    {
        try
        {
            if (mRecorder != null)
            {
                try
                {
                    mRecorder.stop();                //stop this recorder
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                mRecorder.release();
                mRecorder = null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * MediaRecorder.getMaxAmplitude reports the peak since its previous call, so calling this also
     * resets the peak that the next poll reads.
     */
    public double getMaxAmplitude()
    {
        if (mRecorder != null)
        {
            return (mRecorder.getMaxAmplitude()); //get amplitude
        }
        else
        {
            return 0;
        }
    }

    public double CurrentAudioLevel()
    {
        return (mMaxAmplitude);
    }

    public int CurrentAudioLevelPercent()
    {
        try
        {
            return(mMaxAmplitudePercentage);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return (0);
        }
    }

    private static void getAudioLevel()
    {
        try
        {
            // Drops a queued poll that has not yet run before posting a new one; the 20 ms delayed
            // call comes from a separate handler and is not affected.
            AudioLevelHandler.removeCallbacks(AudioLevelRunnable);  //drop pending Runnable
            AudioLevelHandler.post(AudioLevelRunnable);             //get current Amplitude data
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static double mMaxAmplitude;
    private static int mMaxAmplitudePercentage;
}

/*
 * Records the device screen to a video file through a MediaProjection that draws into a
 * MediaRecorder surface, with all state held in static fields shared by every instance. A
 * constructor must run first to store the Context and obtain the MediaProjectionManager. The
 * caller then launches GetScreenCaptureIntent, passes the returned result code and Intent to
 * InitMediaProjection, and only after that calls StartRecording. StartRecording configures and
 * prepares a fresh recorder through initMediaRecorder, then creates a virtual display of
 * AppShared's display size on its surface and starts recording. StopRecording tears the recorder
 * down, and ReleaseMediaProjection ends the session.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import java.io.FileDescriptor;

public class UtilMediaProjection {
    private static MediaRecorder mediaRecorder=null;
    private static MediaProjection mediaProjection;
    private static VirtualDisplay virtualDisplay;
    private static MediaProjectionManager mediaProjectionManager;

    private static String mVideoFilePath;
    private static CamcorderProfile mCamcorderProfile;

    /**
     * True only from a StartRecording that reached mediaRecorder.start() until the next
     * StopRecording that completes.
     */
    private static boolean isRecording;

    private static Context mContext;

    /**
     * Uses the static mContext stored by one of the other constructors; the manager is looked up
     * only when none has been stored yet.
     */
    public UtilMediaProjection() {
        if (mediaProjectionManager== null) {
            mediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        isRecording= false;
    }

    /**
     * Stores the context for StartRecording and fetches the system projection manager once; later
     * instances reuse the first manager.
     */
    public UtilMediaProjection(Context context) {
        try {
            mContext = context;
            isRecording= false;
            if (mediaProjectionManager== null) {
                mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like the context-only form and also remembers an output path; StartRecording replaces
     * that path with its own argument.
     */
    public UtilMediaProjection(Context context, String videoFilePath) {
        try {
            mContext = context;
            mVideoFilePath= videoFilePath;
            isRecording= false;
            if (mediaProjectionManager== null) {
                mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The returned Intent asks the user to allow screen capture; its result code and data are what
     * InitMediaProjection expects.
     */
    public static Intent GetScreenCaptureIntent()
    {
        return mediaProjectionManager.createScreenCaptureIntent();
    }

    /**
     * Returns false when any step throws, for example when getMediaProjection yields null and
     * registerCallback then fails on it. StartRecording depends on mediaProjection, so it should
     * follow only a true result.
     */
    public static boolean InitMediaProjection(int resultCode, Intent intent)
    {
        boolean result= true;
        try
        {
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, intent);
            // Passing a null Handler makes the callback run on the calling thread's looper.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Nothing to clean up here
                }
            }, null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            result= false;
        }
        return result;
    }

    public static void StartRecording(String videoFilePath)
    {
        try {
            // Save output file path
            mVideoFilePath= videoFilePath;

            // Ensure MediaRecorder is initialized
            initMediaRecorder();

            // The screen density is stored globally and handed to the virtual display. The
            // display's size comes from AppShared.DisplayWidth and DisplayHeight, not from these
            // metrics.
            DisplayMetrics metrics= mContext.getResources().getDisplayMetrics();
            AppShared.ScreenDensity= metrics.densityDpi;

            // Create the virtual display
            virtualDisplay= mediaProjection.createVirtualDisplay("Camera Remote", AppShared.DisplayWidth, AppShared.DisplayHeight,
                    AppShared.ScreenDensity,
                    0,
                    mediaRecorder.getSurface(), null, null);

            // Start recording
            mediaRecorder.start();
            // Set recording flag
            isRecording= true;
        }
        catch(Exception ex)
        {
            // A failure before start() leaves isRecording false, so IsRecording reports whether
            // recording really began.
            ex.printStackTrace();
        }
    }

    /**
     * Stops and frees the recorder first. The virtual display is released only when asked;
     * otherwise the virtualDisplay reference is kept.
     */
    public static void StopRecording(boolean resetVirtualDisplay) {
        try {
            releaseMediaRecorder();
            if (resetVirtualDisplay) {
                virtualDisplay.release();
            }
            // Reset recording flag
            isRecording = false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void ReleaseMediaProjection()
    {
        try {
            // ends the capture session; a new one needs InitMediaProjection
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            mediaProjection= null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static boolean IsRecording() {
        return isRecording;
    }

    private static void initMediaRecorder()
    {
        try {
            // Save output file path
            AppShared.gVideoFilePath = mVideoFilePath;

            // Any earlier recorder is reset and released, so each recording begins from a new,
            // unconfigured MediaRecorder.
            if (mediaRecorder!= null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder= null;
            }

            // Init media recorder
            mediaRecorder =  new MediaRecorder();

            // Set up video source
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            // Pick a camcorder profile for the screen cast quality, with fallbacks
            if (AppShared.ScreenCastQuality== 1) {
                // Quality 1 tries HIGH, then 1080P, then 720P; each later level is tried only when
                // the previous lookup left the profile null.
                mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                if (mCamcorderProfile== null) mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                if (mCamcorderProfile== null) mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            }
            else if (AppShared.ScreenCastQuality== 2) {
                // Quality 2 tries 480P, then QCIF, then QVGA; any other quality value uses the
                // LOW, QCIF, QVGA chain below.
                mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                if (mCamcorderProfile== null) mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
                if (mCamcorderProfile== null) mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            }
            else {
                mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                if (mCamcorderProfile== null) mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
                if (mCamcorderProfile== null) mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            }

            // With a profile, the audio source is CAMCORDER and the rates and codecs come from the
            // profile; without one, fixed settings are used. MediaRecorder needs its sources set
            // before the output format, so the audio source is chosen here, before
            // SetMediaRecorderProfile sets the format.
            if (mCamcorderProfile!= null)
            {
                if (AppShared.RecordSound) {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                }

                SetMediaRecorderProfile(mCamcorderProfile, AppShared.DisplayWidth, AppShared.DisplayHeight);
            }
            else
            {
                if (AppShared.RecordSound) {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
                // Fallback settings are MPEG-4 with H.264 video at 2048 * 1000 = 2,048,000 bit/s
                // and 30 fps at the display size. When sound is recorded, audio is mono AMR-NB at
                // 8000 Hz and 12200 bit/s.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setVideoEncodingBitRate(2048 * 1000);
                mediaRecorder.setVideoSize(AppShared.DisplayWidth, AppShared.DisplayHeight);
                mediaRecorder.setVideoFrameRate(30);
                if (AppShared.RecordSound) {
                    mediaRecorder.setAudioChannels(1);
                    mediaRecorder.setAudioSamplingRate(8000);
                    mediaRecorder.setAudioEncodingBitRate(12200);
                    //noinspection deprecation
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
            }

            // In user folder mode, output goes to a file descriptor opened for writing on the
            // current document's URI; otherwise it goes to the path copied into
            // AppShared.gVideoFilePath.
            if (Util.isUserFolderMode()) {
                FileDescriptor fd = AppShared.gActivity.getContentResolver().openFileDescriptor(AppShared.gCurrentDocumentFile.getUri(), "w").getFileDescriptor();
                mediaRecorder.setOutputFile(fd);
            } else {
                mediaRecorder.setOutputFile(AppShared.gVideoFilePath);
            }

            // Prepare MediaRecorder
            mediaRecorder.prepare();
        }
        catch(Exception ex)
        {
            // A failure here leaves the recorder unprepared or null, so StartRecording then fails
            // in turn and catches it.
            ex.printStackTrace();
        }
    }

    private static void releaseMediaRecorder()
    {
        try {
            if (mediaRecorder != null) {
                try {
                    // stop() can throw, for example when nothing was recorded. The finally block
                    // still resets and releases the recorder and clears the field for the next
                    // initMediaRecorder.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    // continue... release
                }
                finally
                {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder= null;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the profile's frame rate, video bit rate and codecs, but the caller's width and
     * height. The output format is set first because MediaRecorder accepts encoders, size and
     * rates only after it. Audio fields are set only when RecordSound is on, which matches whether
     * initMediaRecorder set an audio source.
     */
    public static void SetMediaRecorderProfile(CamcorderProfile CCP, int width, int height) {
        try {
            // Set output values
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoFrameRate(CCP.videoFrameRate);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoEncodingBitRate(CCP.videoBitRate);
            if (AppShared.RecordSound) {
                mediaRecorder.setAudioChannels(CCP.audioChannels);
                mediaRecorder.setAudioSamplingRate(CCP.audioSampleRate);
                mediaRecorder.setAudioEncodingBitRate(CCP.audioBitRate);
                mediaRecorder.setAudioEncoder(CCP.audioCodec);
            }
            mediaRecorder.setVideoEncoder(CCP.videoCodec);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

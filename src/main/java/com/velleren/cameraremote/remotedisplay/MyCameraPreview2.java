/*
 * Runs a camera preview on a SurfaceView and keeps one shared Camera, its cached parameters and
 * its capabilities in static fields that other code reads and writes. The surface callbacks drive
 * the lifecycle: surfaceCreated opens the camera if none is held and binds the holder,
 * surfaceChanged stops the preview, picks preview, picture and video sizes, applies settings and
 * orientation, then restarts the preview and notifies the listener, and surfaceDestroyed releases
 * the camera. Frames are pulled on request: RequestPreviewFrame installs a callback, the callback
 * stores the frame and may decode it to a rotated bitmap, and AutoFeed schedules the next request
 * after 50 ms. The constructor must run before SetCamera or ResetSurface, which dereference the
 * stored instance.
 */
package com.velleren.cameraremote.remotedisplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.MyCameraHelper;
import com.velleren.cameraremote.Util;
import com.velleren.cameraremote.UtilGraphic;

import java.util.ArrayList;
import java.util.List;

public class MyCameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Last constructed instance; SetCamera, ResetSurface and SetCameraDisplayOrientation rely on
     * it to reach the surface holder.
     */
    private static MyCameraPreview2 mCameraPreview;

    /**
     * Shared camera handle; null means no camera is held, and most callbacks return early in that
     * case.
     */
    public static Camera AppCamera;
    public static SurfaceHolder AppSurfaceHolder;

    /**
     * When true, each handled frame schedules another frame request 50 ms later; surfaceChanged
     * turns it on and the hardware face listener turns it off.
     */
    public static boolean AutoFeed = true;

    public static String FlashMode = Camera.Parameters.FLASH_MODE_OFF;
    public static int FrontCamId = 1;
    public static int RearCamId = 0;
    /**
     * Passed to Camera.getCameraInfo and compared with FrontCamId to tell the front camera from
     * the rear one.
     */
    public static int CameraId;
    /**
     * Display rotation in degrees from SetCameraDisplayOrientation, reused by GetFaceRect and
     * GetBitmapRotation so faces and bitmaps match the screen.
     */
    public static int CameraRotation;
    public static boolean HasRearCam = false;
    public static boolean HasFrontCam = false;
    public static boolean AutofocusInAction = false;
    public static boolean ZoomSupported = false;
    public static boolean CameraZoomEnabled = false;
    public static List<Integer> CameraZoomRatios;
    public static boolean IsZooming = false;
    public static int CameraZoomMax = 0;
    public static int CameraZoomValue = 0;

    public static boolean FaceDetectionEnabled = false;

    public static boolean MeteringAreaSupported = false;
    public static boolean FocusAreaSupported = false;

    public static boolean ExposureCompensationSupported = true;
    public static int MinExposureCompensation;
    public static int MaxExposureCompensation;
    public static float CompensationStep;
    public static int EvOneStepCount;
    /**
     * Filled only when the device reports a non-zero exposure compensation range.
     */
    public static ArrayList<String> EvList;

    public static List<String> ColorEffectList;
    public static String ColorEffectCurrent = Camera.Parameters.EFFECT_NONE;
    public static boolean HdrSupported = false;

    public static final int VIDEO_STATUS_RECORDING = 1;
    public static final int VIDEO_STATUS_NONE = 2;
    public static int VideoStatus = VIDEO_STATUS_NONE;
    /**
     * Cached copy of the camera settings; edits take effect only after AppCamera.setParameters,
     * and several methods re-read it from the camera first.
     */
    public static Camera.Parameters CameraParameters;

    public static boolean SaveLocation = false;
    private static Context mContext = null;
    private static Activity mActivity = null;
    /**
     * True on SDK levels above 3; chooses a one-shot frame callback over a persistent one that
     * must be cleared by hand after each frame.
     */
    private static boolean mOneShotPreviewCallback;

    public static Camera.Size PreviewSize;
    public static int PreviewWidth;
    public static int PreviewHeight;
    public static long FrameNumber;
    public static boolean PreviewSizeChanged = false;
    /**
     * Decoded pixel buffer; the decode runnable reallocates it whenever its length is not
     * PreviewWidth * PreviewHeight.
     */
    public static int[] PreviewDataInt;
    public static List<Camera.Size> PictureSizeList;
    public static List<Camera.Size> VideoSizeList;
    public static ArrayList<String> PictureSizeListString;
    public static ArrayList<String> VideoSizeListString;

    public static long VideoStartTime;
    public static long VideoEndTime;
    public static int VideoDuration = 1;
    public static String VideoFilePath = "";
    public static boolean VideoHiSpeed = false;

    private static int sdk;

    private String TAG = "com.velleren.easyselfie.classes.MyCameraPreview";

    /**
     * Posted by RequestPreviewFrame; installs whichever callback will deliver the next single
     * preview frame.
     */
    private static Handler PreviewRequestHandler = new Handler();
    private static Runnable PreviewRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppCamera == null)
                return;

            // Buffer mode delivers a frame only while a buffer is queued, so the buffer is added
            // back before the callback is installed.
            if (UsePreviewBuffer) {
                AppCamera.addCallbackBuffer(PreviewDataBuffer);
                AppCamera.setPreviewCallbackWithBuffer(CameraPreviewCallbackBuffer);
            } else {
                if (mOneShotPreviewCallback)
                    AppCamera.setOneShotPreviewCallback(CameraPreviewCallback);
                else
                    AppCamera.setPreviewCallback(CameraPreviewCallback);
            }
        }
    };

    public static byte[] PreviewData;
    public static Events PreviewEvents;
    /**
     * Receives one requested frame. With face detection off it makes no new request, so frames
     * stop arriving until RequestPreviewFrame is called again.
     */
    public static Camera.PreviewCallback CameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
                if (AppCamera == null)
                    return;

                PreviewData = data;

                if (FaceDetectionEnabled) {
                    // Bitmap mode hands the bytes to the decode handler, which re-requests a frame
                    // once it finishes; camera mode only re-requests, and only if AutoFeed is
                    // still on.
                    if (FaceDetectionMode == FaceDetectionModeBitmap) {
                        PreviewFrameImageHandler.obtainMessage(-1, data).sendToTarget();
                    } else {
                        if (AutoFeed)
                            AutoFeedHandler.obtainMessage().sendToTarget();
                    }
                }

                // On old SDK levels the persistent callback is cleared after one frame, so each
                // request yields one frame as the one-shot mode does.
                if (!mOneShotPreviewCallback)
                    AppCamera.setPreviewCallback(null);
        }
    };

    /**
     * Takes the picture whether focus succeeded or not; on failure autofocus is cancelled first.
     * Errors from takePicture are swallowed, and both in-progress flags are cleared on every path.
     */
    public static Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (!success) {
                // Reset AF.
                AppCamera.cancelAutoFocus();
            }
            try {
                AppCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
            } catch (Exception ee) {}

            MyCameraHelper.AutofocusInAction = false;
            AutofocusInAction = false;
        }
    };

    public static Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {}
    };

    public static Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {}
    };

    /**
     * Forwards the JPEG bytes to the listener; with no listener set, the resulting
     * NullPointerException is caught and printed.
     */
    public static Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                PreviewEvents.NewPhotoData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created at class initialisation, so it runs on that thread's looper; each message delays
     * AutoFeedRunnable by 50 ms before the next frame request.
     */
    private static final Handler AutoFeedHandler = new Handler() {
        public void handleMessage(Message msg) {
            postDelayed(AutoFeedRunnable, 50);
        }
    };

    private static final Runnable AutoFeedRunnable = new Runnable() {
        public void run() {
            RequestPreviewFrame();
        }
    };

    private static byte[] mFrameData = null;
    private static Bitmap mFrameBitmap = null;
    /**
     * Keeps the latest frame bytes in mFrameData and posts the decode on the same handler, so a
     * later message overwrites bytes not yet decoded.
     */
    public static final Handler PreviewFrameImageHandler = new Handler() {
        public void handleMessage(Message msg) {
            mFrameData = (byte[]) msg.obj;
            if (MyCameraPreview2.mFrameData != null)
                post(PreviewFrameImageRunnable);
        }
    };

    public static final Runnable PreviewFrameImageRunnable = new Runnable() {
        public void run() {
            // surfaceChanged leaves this buffer sized to the view, not the preview, so the first
            // decode often reallocates it; a 1080x1920 view gives 2,073,600 ints against 921,600
            // for a 1280x720 preview.
            if (MyCameraPreview2.PreviewDataInt.length != MyCameraPreview2.PreviewWidth * MyCameraPreview2.PreviewHeight)
                MyCameraPreview2.PreviewDataInt = new int[MyCameraPreview2.PreviewWidth * MyCameraPreview2.PreviewHeight];

            try {
                // Converts the frame bytes into PreviewDataInt at preview dimensions before
                // building the RGB_565 bitmap.
                UtilGraphic.decodeYUV420SP(MyCameraPreview2.PreviewDataInt, mFrameData, MyCameraPreview2.PreviewWidth, MyCameraPreview2.PreviewHeight);
                Events event = PreviewEvents;
                if (event != null) {
                    // Both branches build the same bitmap; GetBitmapRotation reads CameraInfo
                    // itself to decide on mirroring.
                    if (CameraId == FrontCamId) {
                        mFrameBitmap = Bitmap.createBitmap(PreviewDataInt, PreviewWidth, PreviewHeight, Bitmap.Config.RGB_565);
                        PreviewEvents.NewFrameImage(MyCameraPreview2.GetBitmapRotation(mFrameBitmap));
                    }
                    else {
                        mFrameBitmap = Bitmap.createBitmap(PreviewDataInt, PreviewWidth, PreviewHeight, Bitmap.Config.RGB_565);
                        PreviewEvents.NewFrameImage(MyCameraPreview2.GetBitmapRotation(mFrameBitmap));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the feed loop keeps going even when decoding or the listener
                // throws.
                if (AutoFeed)
                    AutoFeedHandler.obtainMessage().sendToTarget();
            }
        }
    };

    public static int FaceDetectionModeCamera = 1;
    public static int FaceDetectionModeBitmap = 2;
    /**
     * Starts in bitmap mode; the first hardware face report switches to camera mode, and
     * surfaceChanged switches back.
     */
    public static int FaceDetectionMode = MyCameraPreview2.FaceDetectionModeBitmap;
    /**
     * The first call switches to hardware mode and stops AutoFeed before the listener check, so
     * bitmap decoding stops even when no listener is set.
     */
    public static Camera.FaceDetectionListener PreviewFaceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            try {
                FaceDetectionMode = MyCameraPreview2.FaceDetectionModeCamera;
                AutoFeed = false;
                if (PreviewEvents == null)
                    return;

                if (FaceDetectionEnabled) {
                    PreviewEvents.FaceDetected(faces);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Result of the last GetBitmapRotation call; if bitmap creation throws, callers get the
     * previous bitmap or null.
     */
    public static Bitmap RotatedBitmap = null;

    public static boolean UsePreviewBuffer = false;
    public static byte[] PreviewDataBuffer = null;

    /**
     * Passes the raw bytes to the listener, then requeues the same array, which the camera then
     * overwrites with a later frame, so a listener that keeps the data has to copy it.
     */
    public static Camera.PreviewCallback CameraPreviewCallbackBuffer = new Camera.PreviewCallback() {
        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
                if (AppCamera == null)
                    return;

                // Clears only the persistent non-buffer callback on old SDK levels; the buffered
                // callback stays installed.
                if (!mOneShotPreviewCallback)
                    AppCamera.setPreviewCallback(null);

                if (PreviewEvents != null)
                    PreviewEvents.NewFrameData(data);

                AppCamera.addCallbackBuffer(PreviewDataBuffer);
        }
    };

    /**
     * Listener for camera output; within this class only NewFrameData, NewFrameImage,
     * NewPhotoData, SurfaceChangeFinished and FaceDetected are invoked.
     */
    public interface Events {
        void NewFrameData(byte[] data);
        void NewFrameImage(Bitmap bitmap);
        void VideoRecordingStatus(long ms);
        void CameraReleased();
        void NewPhotoData(byte[] data);
        void NewPhotoImage(Bitmap bitmap);
        void SurfaceChangeFinished();
        void Error(int value);
        void VideoSaved(String filePath);
        void FaceDetected(Camera.Face[] faces);
        void PhotoSaved(String path);
        void VideoRecordStarted();
        void VideoRecordStopped();
        void VideoPrepared();
    }

    /**
     * Registers this view as the shared instance, stores context, activity and listener, caches
     * parameters when a camera is given and subscribes to the surface callbacks.
     */
    public MyCameraPreview2(Context context, Activity activity, Camera camera, Events event) {
        super(context);
        mCameraPreview = this;
        // Build.VERSION.SDK is a string, so it is parsed to compare API levels.
        sdk = Integer.parseInt(Build.VERSION.SDK);
        MyCameraPreview2.mContext = context;
        MyCameraPreview2.mActivity = activity;
        PreviewEvents = event;

        if (camera != null) {
            AppCamera = camera;
            CameraParameters = camera.getParameters();
        }

        AppSurfaceHolder = getHolder();
        AppSurfaceHolder.addCallback(this);
        AppSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        AppShared.gDataProcessing = false;

        if (Integer.parseInt(Build.VERSION.SDK) <= 3)
            mOneShotPreviewCallback = false;
        else
            mOneShotPreviewCallback = true;
    }

    public static Context GetContext() {
        return mContext;
    }

    /**
     * Releases the held camera, which nulls AppCamera, then adopts the new one; camera must be
     * non-null or getParameters throws.
     */
    public static void SetCamera(Camera camera) {
        StopPreviewReleaseCamera();
        AppCamera = camera;
        CameraParameters =  camera.getParameters();
        AppSurfaceHolder = mCameraPreview.getHolder();
        AppSurfaceHolder.addCallback(mCameraPreview);
        AppSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Needs a held camera and a constructed instance; re-reads parameters and re-registers the
     * surface callback.
     */
    public static void ResetSurface() {
        CameraParameters =  AppCamera.getParameters();
        AppSurfaceHolder = mCameraPreview.getHolder();
        AppSurfaceHolder.addCallback(mCameraPreview);
        AppSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Stops the preview, sets the on-screen rotation and the saved-image rotation, then restarts
     * it. If a step throws, the restart is skipped; surfaceChanged restarts the preview in its
     * finally block.
     */
    public static void SetCameraDisplayOrientation(Activity activity) {
        try {
            if (activity != null)
                mActivity = activity;

            // Runs before the SDK and null checks, so it happens even when nothing else does.
            Util.LoadDeviceRotation(mActivity);
            // CameraInfo needs API level 9.
            if (Integer.parseInt(Build.VERSION.SDK) < 9)
                return;

            if (mCameraPreview == null)
                return;

            if (AppCamera == null)
                return;

            if (AppCamera != null)
                AppCamera.stopPreview();


            int result = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(CameraId, info);
            // Rear example: orientation 90 and gDegrees 270 give (90 - 270 + 360) % 360 = 180.
            // Front example: orientation 270 and gDegrees 90 give (360 - 0) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera image is mirrored, so the rotation is compensated
                result = (360 - ((info.orientation + AppShared.gDegrees) % 360)) % 360;
            }
            else {
                result = (info.orientation - AppShared.gDegrees + 360) % 360;
            }

            CameraRotation = result;
            AppCamera.setDisplayOrientation(result);
            // Rotation for captured images, from gOrientation, set through parameters and separate
            // from the display orientation above.
            int cameraRotation = Util.GetImageRotation(info, AppShared.gOrientation);

            CameraParameters = AppCamera.getParameters();
            CameraParameters.setRotation(cameraRotation);
            AppCamera.setParameters(CameraParameters);

            AppCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the camera by CameraId when surfaceDestroyed has released it. Errors are swallowed,
     * so a failed open leaves AppCamera null and surfaceChanged returns early.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //When user leaves app and returns, we have to grab camera
        try {
            if (AppCamera == null) {
                MyCameraHelper.GetCamerasAvailability(mContext);
                AppCamera = MyCameraHelper.GetCameraInstanceById(mContext, CameraId);
            }
            AppCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        AppShared.gViewFinderWidth = w;
        AppShared.gViewFinderHeight = h;

        // Each surface change returns to bitmap face mode with AutoFeed on, undoing what the
        // hardware face listener switched off.
        FaceDetectionMode = MyCameraPreview2.FaceDetectionModeBitmap;
        AutoFeed = true;

        if (holder.getSurface() == null)
            return;

        if (AppCamera == null)
            return;

        //stop preview before resizing or re-formatting it
        try {
            AppCamera.stopPreview();
        } catch (Exception e) {
            Util.SaveExceptionToFile(AppShared.RootFolder + "err_surfaceChanged_" +
                    String.valueOf(System.currentTimeMillis()) + ".txt", e);
        }

        CameraParameters = AppCamera.getParameters();

        sdk = Integer.parseInt(Build.VERSION.SDK);
        // The recording hint is set only for a rear camera on API 14 and later.
        if (sdk >= 14) {
            if (CameraId != MyCameraPreview2.FrontCamId) {
                CameraParameters.setRecordingHint(true);
            }
        }

        try {
            PreviewSize = null;
            List<Camera.Size> SupportedPreviewSizes = CameraParameters.getSupportedPreviewSizes();
            if (SupportedPreviewSizes != null) {
                // The larger view dimension is passed first, so a 1080x1920 portrait view asks for
                // about 1920x1080; with no match the first supported size is used.
                if (w > h) {
                    PreviewSize = MyCameraHelper.GetOptimalPreviewSizeForSelfie(SupportedPreviewSizes, w, h);
                }
                else {
                    PreviewSize = MyCameraHelper.GetOptimalPreviewSizeForSelfie(SupportedPreviewSizes, h, w);
                }

                if (PreviewSize == null)
                    PreviewSize = SupportedPreviewSizes.get(0);

                CameraParameters.setPreviewSize(PreviewSize.width, PreviewSize.height);
                PreviewWidth = PreviewSize.width;
                PreviewHeight = PreviewSize.height;
                PreviewDataInt = new int[PreviewSize.width * PreviewSize.height];
            }

            PictureSizeList = CameraParameters.getSupportedPictureSizes();
            if (PictureSizeList != null) {
                PictureSizeListString = new ArrayList<String>();

                Boolean FoundPictureSize = false;
                Camera.Size sizeMax = null;
                // Builds the size strings, tracks the largest size by area with ties keeping the
                // earlier one, and checks for an exact match with the saved preference.
                for (Camera.Size size : PictureSizeList) {
                    PictureSizeListString.add(String.valueOf(size.width) + "x" + String.valueOf(size.height));
                    if (sizeMax == null)
                        sizeMax = size;
                    else if (size.width * size.height > sizeMax.width * sizeMax.height)
                        sizeMax = size;

                    if ((String.valueOf(size.width) + "x" + String.valueOf(size.height)).equals(AppShared.Preview2PictureSize))
                        FoundPictureSize = true;
                }
                // A saved size the device lacks is replaced by the largest size, and the
                // preference is rewritten to match.
                if (FoundPictureSize) {
                    Point point = Util.GetStringToSizePoint(AppShared.Preview2PictureSize);
                    CameraParameters.setPictureSize(point.x, point.y);
                } else {
                    AppShared.Preview2PictureSize = Util.GetStringFromSize(sizeMax);
                    CameraParameters.setPictureSize(sizeMax.width, sizeMax.height);
                }
            }

            // Only the saved preference string is updated here; no video size is set on the
            // parameters. A device without separate video sizes records at the preview sizes.
            VideoSizeList = CameraParameters.getSupportedVideoSizes();
            if (VideoSizeList == null)
                VideoSizeList = SupportedPreviewSizes;
            if (VideoSizeList != null) {
                VideoSizeListString = new ArrayList<String>();

                boolean FoundVideoSize = false;
                Camera.Size sizeMax = null;
                for (Camera.Size size : VideoSizeList) {
                    VideoSizeListString.add(String.valueOf(size.width) + "x" + String.valueOf(size.height));
                    if (sizeMax == null)
                        sizeMax = size;
                    else if (size.width * size.height > sizeMax.width * sizeMax.height)
                        sizeMax = size;

                    if ((String.valueOf(size.width) + "x" + String.valueOf(size.height)).equals(AppShared.Preview2VideoSize))
                        FoundVideoSize = true;
                }
                // Only the preference string changes here.
                if (!FoundVideoSize) {
                    AppShared.Preview2VideoSize = Util.GetStringFromSize(sizeMax);
                }
            }

            // Applies the sizes before capabilities are read from the cached parameters.
            AppCamera.setParameters(CameraParameters);

            // When no preview sizes were reported PreviewSize is null, and this throws into the
            // catch, skipping the rest of setup.
            Log.i("DBG", String.valueOf(PreviewSize.width) + "x" + String.valueOf(PreviewSize.height));
            Log.i("DBG", String.format("%s", AppShared.Preview2PictureSize));
            Log.i("DBG", String.format("%s", AppShared.Preview2VideoSize));

            LoadSupportedParameterValues();

            // The saved color effect is applied only when the device lists effects.
            if (MyCameraPreview2.ColorEffectList != null)
                CameraParameters.setColorEffect(ColorEffectCurrent);

            AppCamera.setParameters(CameraParameters);

            MyCameraHelper.SetCameraParameterForSelfie(getContext(), AppCamera, AppShared.gPreferences, false);

            // Re-reads the parameters so the cached copy includes what the helper set on the
            // camera; the picture size stays the one chosen, not the helper's largest.
            CameraParameters = AppCamera.getParameters();
            AppCamera.setParameters(CameraParameters);
            // Reapplies the chosen picture size from the preference string.
            if (PictureSizeList != null)
                SetPictureSize();

            // Stops and restarts the preview internally; the finally block starts it again.
            SetCameraDisplayOrientation(mActivity);

            // The buffer is sized from the parameters that already hold the new preview size.
            if (UsePreviewBuffer)
                SetupPreviewCallbackWithBuffer(CameraParameters);

            if (PreviewDataInt == null)
                PreviewDataInt = new int[getWidth() * getHeight()];

            // Leaves the buffer at view size; the decode runnable resizes it to preview size on
            // the next frame.
            PreviewDataInt = new int[getWidth() * getHeight()];
        } catch (Exception e) {
            Util.SaveExceptionToFile(AppShared.RootFolder + "err_surfaceChanged_" +
                    String.valueOf(System.currentTimeMillis()) + ".txt", e);
        } finally {
            // Reached on every path past the null checks, so the preview restarts and the listener
            // hears of it even when setup failed.
            if (AppCamera != null)
                AppCamera.startPreview();

            Events event = PreviewEvents;
            if (event != null)
                event.SurfaceChangeFinished();
        }
    }

    // the picture size chosen on the camera screen (AppShared.Preview2PictureSize)
    public static void SetPictureSize() {
        // Needs a preference string in the size format and non-null CameraParameters and
        // AppCamera.
        Point point = Util.GetStringToSizePoint(AppShared.Preview2PictureSize);
        CameraParameters.setPictureSize(point.x, point.y);
        AppCamera.setParameters(CameraParameters);
    }

    /**
     * Below API 14 it returns at once, leaving the earlier support flags unchanged.
     */
    public static void LoadSupportedParameterValues() {
        try {
            if (sdk < 14)
                return;

            if (CameraParameters.getMaxNumFocusAreas() < 1)
                FocusAreaSupported = false;
            else
                FocusAreaSupported = true;

            if (CameraParameters.getMaxNumMeteringAreas() < 1)
                MeteringAreaSupported = false;
            else
                MeteringAreaSupported = true;

            MaxExposureCompensation = CameraParameters.getMaxExposureCompensation();
            MinExposureCompensation = CameraParameters.getMinExposureCompensation();
            CompensationStep = CameraParameters.getExposureCompensationStep();
            // A range of zero at both ends means exposure compensation is not supported.
            if (MaxExposureCompensation == 0 && MinExposureCompensation == 0)
                ExposureCompensationSupported = false;
            else
                ExposureCompensationSupported = true;

            if (ExposureCompensationSupported) {
                // Steps per whole EV; for example a step of 0.5 gives 2, so a range of -4 to 4
                // spans -2 EV to +2 EV.
                EvOneStepCount = (int) (1 / CompensationStep);
                EvList = MyCameraHelper.BuildExposureCompensationList(MinExposureCompensation, MaxExposureCompensation, EvOneStepCount, CompensationStep);
            }

            ColorEffectList = CameraParameters.getSupportedColorEffects();

            HdrSupported = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        StopPreviewReleaseCamera();
    }

    /**
     * Stops frames and the preview but keeps the camera; a one-shot callback is left alone since
     * it fires at most once.
     */
    public static void StopPreview() {
        try {
            if (AppCamera != null) {
                if (UsePreviewBuffer)
                    AppCamera.setPreviewCallbackWithBuffer(null);
                else if (!mOneShotPreviewCallback)
                    AppCamera.setPreviewCallback(null);

                AppCamera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Separate try blocks ensure release is attempted even if stopping fails; with no camera both
     * throw and are ignored, and AppCamera is nulled only after a successful release.
     */
    public static void StopPreviewReleaseCamera() {
        try {
            if (UsePreviewBuffer)
                AppCamera.setPreviewCallbackWithBuffer(null);
            else if (!mOneShotPreviewCallback)
                AppCamera.setPreviewCallback(null);

            AppCamera.stopPreview();
        } catch (Exception ex) {
            //we can ignore this exception
        }
        try {
            AppCamera.release();
            AppCamera = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Removing the pending run first merges repeated requests into a single callback install.
     */
    public static void RequestPreviewFrame() {
        PreviewRequestHandler.removeCallbacks(PreviewRequestRunnable);
        PreviewRequestHandler.post(PreviewRequestRunnable);
    }

    /**
     * Maps a face rectangle from driver coordinates into a view of the given size. With a
     * 1000x2000 view and rotation 90, the point (1000, 0) rotates to (0, 1000), scales to (0,
     * 1000) and shifts to (500, 2000). Below API 9 the rectangle comes back unchanged.
     */
    public static RectF GetFaceRect(Camera.Face face, int width, int height) {
        RectF rect = new RectF(face.rect.left, face.rect.top, face.rect.right, face.rect.bottom);
        try {
            Matrix matrix = new Matrix();

            if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CameraId, info);

                // Front camera is mirrored horizontally
                boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                matrix.setScale(mirror ? -1 : 1, 1);

                matrix.postRotate(CameraRotation);
                // Face coordinates range from -1000 to 1000; map them to view size
                matrix.postScale(width / 2000f, height / 2000f);
                matrix.postTranslate(width / 2f, height / 2f);
            }
            matrix.mapRect(rect);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }

    /**
     * Mirrors front-camera frames, rotates by CameraRotation with filtering, and stores the result
     * in the shared RotatedBitmap.
     */
    public static Bitmap GetBitmapRotation(Bitmap bitmap) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix matrix = new Matrix();
            if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CameraId, info);

                // Front camera is mirrored horizontally
                boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                matrix.setScale(mirror ? -1 : 1, 1);

                matrix.postRotate(CameraRotation);
            }
            RotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RotatedBitmap;
    }

    /**
     * Allocates one frame-sized buffer for the current parameters and installs the buffered
     * callback; surfaceChanged calls it after the preview size is set.
     */
    private void SetupPreviewCallbackWithBuffer(Camera.Parameters pp) {
        PreviewDataBuffer = new byte[MyCameraHelper.GetPreviewFrameSize(pp)];
        AppCamera.addCallbackBuffer(PreviewDataBuffer);
        AppCamera.setPreviewCallbackWithBuffer(CameraPreviewCallbackBuffer);
    }


}

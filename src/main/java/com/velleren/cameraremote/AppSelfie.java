/*
 * Runs a selfie camera screen. It opens a camera through MyCameraPreview inside a layout, keeps
 * the preview orientation and the saved photo rotation in step with the device, and starts a
 * countdown when a trigger fires: a loud sound reported through the SoundLevel callback, a
 * recognised spoken word, a shake, or the shutter button. When the countdown ends, the capture
 * path autofocuses, takes the picture, re-encodes the JPEG bytes delivered to NewPhotoData into
 * the selfie folder, plays a thumbnail animation and refreshes the photo count. Most state lives
 * in static fields shared with MyCameraPreview and AppShared. SelfiePhotoNumberLeft counts down a
 * burst, and mDataProcessing holds back new triggers while a photo is being handled. prepareApp
 * must bind the views in onCreate before any listener or handler uses them.
 */
package com.velleren.cameraremote;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.cameraremote.app2.FaceDetectionView;
import com.velleren.cameraremote.app2.GridLines;
import com.velleren.cameraremote.app2.ShakeListener;
import com.velleren.cameraremote.app2.VoiceRecognizerListener;
import com.velleren.cameraremote.gles.AspectFrameLayout;
import com.velleren.cameraremote.soundprocess.AudioMeterView;
import com.velleren.cameraremote.util.UriUtil;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Besides being the screen, the activity is the AudioMeterView.SoundLevel listener that
 * PrepareSoundMeter hands to the meter, so loud sounds reach LevelOverflow.
 */
public class AppSelfie extends AppCompatActivity implements AudioMeterView.SoundLevel {
    private static final String TAG = "App2CameraMode";
    /**
     * Milliseconds between starting autofocus in RunPhotoSave and DismissAutofocus taking the
     * picture, so every capture waits two seconds after focusing begins.
     */
    private static final int AutofocusDuration = 2000;

    /**
     * The class object is the lock, so it guards the static wake lock across every instance of the
     * activity and not just the current one.
     */
    private static final Object LOCK = AppSelfie.class;
    private static final String WAKELOCK_KEY = "CAMERA_MODE";
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Static handles set in onCreate, so static methods, handlers and callbacks can reach views
     * and post to the UI thread without an instance reference.
     */
    public static Activity mActivity;
    public static Context mContext;
    private AdService.BannerFragment adFragment;
    private static InterstitialAd fullscreenAd;

    /**
     * Filled from Build.VERSION.SDK_INT in onCreate. The panel open and close methods compare it
     * with 12 to choose between a plain visibility change and a ViewPropertyAnimator animation.
     */
    public static int SDK = 0;
    private static Resources mRes;
    private static String mCameraId;

    public static int   CameraRotation = 0;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private static boolean isFinishing=false;

    public static View decorView;
    public static OrientationEventListener mOrientationEventListener;

    private static GridLines mGridLines;
    private static FaceDetectionView mFaceDetectionView;
    private static AspectFrameLayout mAspectFrameLayout;

    private static ImageView btnGrid;
    private static ImageView btnFaceDetect;
    private static ImageView btnColorEffects;

    private static Spinner spinnerColorEffects;
    private static LinearLayout layoutColorEffects;

    private static ImageView btnOptions;

    private static ImageView btnFileExplorer;
    private static ImageView btnSettings;
    private static ImageButton btnTakePhoto;

    private static ImageView mAnimationImageView;

    private static TextView textViewPhotoCount;

    private static LinearLayout layoutOptions;

    /**
     * Set by setupPreviewEvents and published to AppHandlers and MyCameraPreview, which call back
     * into the activity through it.
     */
    private static MyCameraPreview.Events mPreviewEvents = null;
    private static MyTimerView.MyTimerEvents mMyTimerEvents = null;
    private static LinearLayout mLayoutCameraView;
    private static FrameLayout layoutCount;

    /**
     * These three handlers are created lazily by TakePhoto on the first capture and are then
     * reused for every later photo.
     */
    private static Handler mPhotoSaveHandler;
    private static RunPhotoSave mRunPhotoSave;
    private static Handler mAutoFocusHandler;
    private static LinearLayout layoutTimer;
    private static MyTimerView myTimerView;

    /**
     * On any message, rebuilds the view to match the camera preview. It resets the frame's aspect
     * ratio from the preview size, refits the grid lines to the frame's current size, and restarts
     * the preview frame feed.
     */
    public static Handler ResetCameraViewRatio = new Handler() {
              public void handleMessage(Message msg) {
                // AutoFeed is cleared first, so the check at the end requests a fresh frame with
                // code 13 unless something else has set the flag in the meantime.
                MyCameraPreview.AutoFeed=false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAspectFrameLayout == null ) {
                            mAspectFrameLayout = (AspectFrameLayout) mActivity.findViewById(R.id.aspectFrameLayout);
                        }
                        double previewRatio=0;

                        // At 90 or 270 degrees the preview is shown turned, so height over width
                        // is used. For example, a 640 by 480 preview at rotation 90 gives 480/640
                        // = 0.75, and at rotation 0 it gives 640/480 ≈ 1.33.
                        if (MyCameraPreview.CameraRotation==90 || MyCameraPreview.CameraRotation==270) {
                            previewRatio = (double) MyCameraPreview.PreviewHeight / (double) MyCameraPreview.PreviewWidth;
                        }
                        else {
                            previewRatio = (double) MyCameraPreview.PreviewWidth / (double)MyCameraPreview.PreviewHeight;
                        }
                        mAspectFrameLayout.setAspectRatio(previewRatio); // actual camera preview ratio

                        if (mGridLines == null) {
                            mGridLines = (GridLines) mActivity.findViewById(R.id.layoutGridLine);
                        }
                        // The grid is laid out over the frame's current pixel size, read after the
                        // aspect ratio has been set.
                        RectF newSize = new RectF(0, 0, mAspectFrameLayout.getWidth(), mAspectFrameLayout.getHeight());
                        mGridLines.resetGridLine(newSize);
                    }
                });
                if (!MyCameraPreview.AutoFeed) {
                    MyCameraPreview.AutoFeed = true;
                    MyCameraPreview.RequestPreviewFrame(13);
                }
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal and fullscreen are requested before setContentView, because window
        // features cannot be requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // the layout's sound meter takes its colours from gResources
        AppShared.gResources = getResources();
        setContentView(R.layout.activity_app_selfie);

        // Keeps the display lit while the activity is in front. The wake lock taken in onStart
        // works separately from this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActivity = this;
        mContext = this;

        decorView = getWindow().getDecorView();

        // Publishes this activity as the app-wide context and activity in AppShared for helpers
        // such as Util and MyCameraHelper.
        AppShared.gContext = this;
        AppShared.gActivity = this;

        mRes = getResources();
        AppShared.gResources = mRes;

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        AppShared.gDisplay = display;

        SDK = Build.VERSION.SDK_INT;

        // The app folders and the selfie folder are created before prepareApp, which counts the
        // photos in the selfie folder.
        Util.CheckAndCreateAppFolders();
        Util.CreateSelfieRecordFolder();

        prepareApp();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the app as being in the local camera mode whenever this screen starts.
        AppShared.gConnectionMode = 0;

        Util.LoadPreferenceSetting(mContext);

        isFinishing = false;
        // Does nothing unless a preview and its camera already exist, as on a return to the
        // screen. A new preview is built by the next line when none exists.
        setCameraDisplayOrientation(mActivity);
        SetCameraPreviewStatus(true);

        // Lock the wake-lock
        synchronized (LOCK) {
            // The wake lock is static, created once and shared across instances; LOCK serialises
            // acquire and release. It is not reference-counted, so the one release in finish frees
            // it however often onStart acquired it.
            if (mWakeLock == null) {
                // The system PowerManager supplies a partial wake lock, which keeps the CPU
                // running without keeping the screen on.
                PowerManager pm = (PowerManager) mContext.getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                mWakeLock.setReferenceCounted(false);
            }
            mWakeLock.acquire();
        }

        // From here on the sensor keeps AppShared.gOrientation current, and
        // setCameraDisplayOrientation reads it to rotate saved photos.
        SetOrientationEventListener(mContext);
    }

    @Override
    public void onRestart() {
        if (AppShared.AppPreview == null) {
            initCamera();
        }
        else {
            if (MyCameraPreview.AppCamera == null) {
                initCamera();
            }
        }
        UpdatePhotoCount();
        super.onRestart();
    }

    @Override
    public void finish() {
        try {
            boolean isDialogOpened = checkDialogOpened();
            if (isDialogOpened) return;

            isFinishing = true;

            synchronized(LOCK) {
                if (mWakeLock != null) {
                    mWakeLock.release();
                }
            }
            // Resetting the shared effect name means the next session starts without a color
            // effect.
            AppShared.ColorEffectCurrent = "none";

            ReleaseOrientationEventListener();

            if (AppShared.ShowAdView == true) {
                if (fullscreenAd != null && fullscreenAd.isLoaded()) {
                    fullscreenAd.show();
                }
            }

            if (mTextToSpeech != null) {
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
                mTextToSpeech = null;
            }
            if (mSpeechRecognizer != null) {
                mSpeechRecognizer.stopListening();
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        super.finish();
    }

    /**
     * Closes every open panel, not just the first one found, and returns true if any was open. If
     * a panel view is still null, the exception is printed and the result gathered so far is
     * returned.
     */
    private boolean checkDialogOpened() {
        boolean res=false;
        try {
            if (layoutSettings.getVisibility()==View.VISIBLE) {
                CloseSettings();
                res=true;
            }
            if (layoutOptions.getVisibility()==View.VISIBLE) {
                CloseOptions();
                res=true;
            }
            if (layoutColorEffects.getVisibility()==View.VISIBLE) {
                CloseColorEffects();
                res=true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Binds views and wires listeners in dependency order. PrepareSettings sets mTriggerModeId
     * before PrepareTriggerLayouts reads it, the color panel is bound before
     * SetupColorEffectSpinner, the timer views before PrepareTimer, and the count text before
     * UpdatePhotoCount. An exception stops the remaining bindings and leaves those static fields
     * null.
     */
    private void prepareApp() {
        try {

            mAspectFrameLayout = (AspectFrameLayout) findViewById(R.id.aspectFrameLayout);

            mLayoutCameraView = (LinearLayout) findViewById(R.id.layoutCameraView);
            mGridLines = (GridLines) findViewById(R.id.layoutGridLine);
            mFaceDetectionView = (FaceDetectionView) findViewById(R.id.layoutFaceDetectionView);
            layoutOptions = (LinearLayout) findViewById(R.id.layoutOptions);

            // Touching the grid or the preview closes any open panel. Returning false leaves the
            // touch unconsumed, so the views underneath still receive it.
            mGridLines.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    checkDialogOpened();
                    return false;
                }
            });

            mLayoutCameraView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    checkDialogOpened();
                    return false;
                }
            });

            // The camera is opened before the panels are built, so the preview exists when
            // settings and trigger layouts are set up.
            initCamera();

            PrepareSettings();
            PrepareTriggerLayouts();

            btnGrid = (ImageView)findViewById(R.id.imageViewGrid);
            btnGrid.setOnClickListener(btnGridListener);
            btnFaceDetect = (ImageView)findViewById(R.id.imageViewFaceDetect);
            btnFaceDetect.setOnClickListener(btnFaceDetectListener);
            btnColorEffects = (ImageView)findViewById(R.id.imageViewColorEffects);
            btnColorEffects.setOnClickListener(btnColorEffectsListener);

            spinnerColorEffects = (Spinner)findViewById(R.id.spinnerColorEffects);
            layoutColorEffects = (LinearLayout)findViewById(R.id.layoutColorEffects);
            SetupColorEffectSpinner();

            btnOptions = (ImageView)findViewById(R.id.imageViewOptions);
            btnOptions.setOnClickListener(btnOptionsListener);
            layoutTimer = (LinearLayout)findViewById(R.id.layoutTimer);
            myTimerView = (MyTimerView)findViewById(R.id.viewTimer);
            // The countdown flag is cleared before PrepareTimer, so the timer starts out hidden
            // and reset.
            AppShared.TimelapseRunning=false;
            PrepareTimer();

            btnTakePhoto = (ImageButton) findViewById(R.id.imageButtonAction);
            btnTakePhoto.setOnClickListener(takePhotoClickListener);
            btnSettings = (ImageView)findViewById(R.id.imageViewSettings);
            btnSettings.setOnClickListener(settingsClickListener);

            btnFileExplorer = (ImageView)findViewById(R.id.imageViewFileExplorer);
            btnFileExplorer.setOnClickListener(fileExplorerClickListener);

            mAnimationImageView = (ImageView)mActivity.findViewById(R.id.imageViewAnimation);
            layoutCount = (FrameLayout)mActivity.findViewById(R.id.layoutPhotoCount);
            textViewPhotoCount = (TextView)findViewById(R.id.textViewPhotoCount);
            UpdatePhotoCount();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setCameraDisplayOrientation(mActivity);
    }

    @SuppressLint("NewApi")
    public static void setCameraDisplayOrientation(Activity activity) {
        try {
            try {
                Util.LoadDeviceRotation(activity);
                // Camera.CameraInfo and getCameraInfo need API 9, so older platforms return before
                // touching the camera.
                if (Integer.parseInt(Build.VERSION.SDK) < 9) return;

                if (AppShared.AppPreview == null) return;
                if (MyCameraPreview.AppCamera == null) return;

                MyCameraPreview.AppCamera.stopPreview();

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(MyCameraPreview.CameraId, info);

                int rotation = AppShared.gOrientation;
                int degrees = 0;

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // front cam
                    degrees = (info.orientation + AppShared.gDegrees) % 360;
                    degrees = (360 - degrees) % 360;  // compensate the mirror
                }
                else {  // rear-facing
                    degrees = (info.orientation - AppShared.gDegrees + 360) % 360;
                }
                // Stored for ResetCameraViewRatio, which uses it to decide whether the preview
                // width and height are swapped.
                MyCameraPreview.CameraRotation=degrees;

                MyCameraPreview.AppCamera.setDisplayOrientation(degrees);

                // The saved photo's rotation is separate from the on-screen rotation.
                // Util.GetImageRotation derives it from the camera info and the sensor orientation
                // collected by the orientation listener.
                degrees = Util.GetImageRotation(info, rotation);
                MyCameraPreview.CameraParameters.setRotation(degrees);

                MyCameraPreview.AppCamera.setParameters(MyCameraPreview.CameraParameters);
                MyCameraPreview.AppCamera.startPreview();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        finally {
        }
    }

    /**
     * With true, creates the camera and preview only when no preview exists. With false, stops and
     * releases the camera, detaches the preview view and clears AppPreview, so a later true call
     * or onRestart builds everything again.
     */
    public void SetCameraPreviewStatus(boolean show) {
        try {
            if (show == true) {
                if (AppShared.AppPreview == null) {
                    initCamera();
                }
            }
            else {
                if (AppShared.AppPreview == null)  return;
                if (AppShared.AppPreview != null) {
                    MyCameraPreview.StopPreviewReleaseCamera();
                }
                try {
                    if (mLayoutCameraView != null) {
                        mLayoutCameraView.removeView(AppShared.AppPreview);
                    }
                }
                catch (Exception ig) { }
                AppShared.AppPreview = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the listener once and enables it only when the device can report orientation. The
     * callback stores the raw angle, which is 0 to 359 degrees, or
     * OrientationEventListener.ORIENTATION_UNKNOWN when the device lies flat.
     */
    public static void SetOrientationEventListener(Context context) {
        try {
            if (mOrientationEventListener == null) {
                mOrientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        AppShared.gOrientation = orientation;
                    }
                };
            }
            if (mOrientationEventListener.canDetectOrientation()) {
                mOrientationEventListener.enable();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disabling and dropping the listener means the next SetOrientationEventListener call builds a
     * new one with the context it is given.
     */
    public static void ReleaseOrientationEventListener() {
        try {
            if (mOrientationEventListener != null) {
                mOrientationEventListener.disable();
                mOrientationEventListener = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts MyCameraPreview in selfie mode, probes which cameras exist and waits 500 ms on the
     * calling thread. If a front or rear camera exists, it tears down any previous camera and
     * preview, then opens the camera for MyCameraPreview.CameraId and attaches a new preview.
     * Preferences and preview events are set up even when no camera exists. Any exception is
     * written to a timestamped file under AppShared.RootFolder.
     */
    public void initCamera() {
        try {

            MyCameraPreview.CameraMode = MyCameraPreview.CameraModeSelfie;

            MyCameraHelper.GetCamerasAvailability(mContext);

            Thread.sleep(500);
            if (MyCameraPreview.HasFrontCam || MyCameraPreview.HasRearCam) {
                if (AppShared.AppPreview != null) {
                    if (MyCameraPreview.AppCamera != null) {
                        // The preview callback is cleared before stopping and releasing, so no
                        // frame callback arrives for a released camera.
                        MyCameraPreview.AppCamera.setPreviewCallback(null);
                        MyCameraPreview.AppCamera.stopPreview();
                        MyCameraPreview.AppCamera.release();
                        MyCameraPreview.AppCamera = null;
                    }
                    AppShared.AppPreview = null;
                    // Removes every child of the camera container, not just the old preview.
                    if (mLayoutCameraView.getChildCount() > 0) mLayoutCameraView.removeAllViews();
                }

                Camera cameraInstance = MyCameraHelper.GetCameraInstanceByIdForSelfie(mContext, MyCameraPreview.CameraId);
                AppShared.AppPreview = new MyCameraPreview(mContext, cameraInstance, AppHandlers.CameraHandler);
                mLayoutCameraView.addView(AppShared.AppPreview);

                AppCameraSettings.getPreferenceValues(mContext);

                // Records the preview's layout-param size as the viewfinder size used elsewhere
                // through AppShared.
                AppShared.gViewFinderWidth = AppShared.AppPreview.getLayoutParams().width;
                AppShared.gViewFinderHeight = AppShared.AppPreview.getLayoutParams().height;
            }

            AppShared.gPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            setupPreviewEvents();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            String sLog = AppShared.RootFolder + "err_initCamera_" + String.valueOf(System.currentTimeMillis()) + ".txt";
            Util.SaveExceptionToFile(sLog, ex);
        }
    }

    private View.OnClickListener btnGridListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVISIBLE keeps the grid's space in the layout, and the button icon follows the
            // state.
            if (mGridLines.getVisibility() == View.VISIBLE) {
                mGridLines.setVisibility(View.INVISIBLE);
                btnGrid.setImageResource(R.drawable.ic_grid_on_disabled);
            }
            else {
                mGridLines.setVisibility(View.VISIBLE);
                btnGrid.setImageResource(R.drawable.ic_grid_on_normal);
            }
        }
    };

    private View.OnClickListener btnFaceDetectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turning detection off only hides the overlay and clears the flag. Turning it on also
            // sets AutoFeed and requests a frame with code 13, which restarts the frame feed that
            // supplies NewFrameImage.
            if (mFaceDetectionView.getVisibility() == View.VISIBLE) {
                mFaceDetectionView.setVisibility(View.INVISIBLE);
                btnFaceDetect.setImageResource(R.drawable.ic_action_person);
                MyCameraPreview.FaceDetectionEnabled = false;
            }
            else {
                mFaceDetectionView.setVisibility(View.VISIBLE);
                btnFaceDetect.setImageResource(R.drawable.ic_action_person_green);
                MyCameraPreview.FaceDetectionEnabled = true;
                MyCameraPreview.AutoFeed = true;
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    };

    private View.OnClickListener btnColorEffectsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layoutColorEffects.getVisibility() == View.VISIBLE) {
                CloseColorEffects();
            }
            else {
                // The adapter is rebuilt on every open, so the list reflects
                // AppShared.ColorEffectList at that moment.
                SetupColorEffectSpinner();
                OpenColorEffects();
            }
        }
    };

    private void OpenColorEffects() {
        try {
            // ViewPropertyAnimator (animate) needs API 12. Older platforms just switch visibility
            // with no animation.
            if (SDK < 12) {
                layoutColorEffects.setVisibility(View.VISIBLE);
                return;
            }

            layoutColorEffects.setVisibility(View.VISIBLE);
            // Slides back from wherever CloseColorEffects left the panel, which is its own height
            // down with alpha 0, to its layout position at full alpha.
            layoutColorEffects.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutColorEffects.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void CloseColorEffects() {
        try {
            if (SDK < 12) {
                layoutColorEffects.setVisibility(View.GONE);
                return;
            }
            // The panel slides down by its own height while fading. For example, a 300 px tall
            // panel ends at translationY 300 with alpha 0, and it becomes GONE only once the
            // animation ends.
            int h = layoutColorEffects.getHeight();

            layoutColorEffects.animate()
                    .translationY(h)
                    .alpha(0.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutColorEffects.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null or empty effect list disables the panel and spinner and returns. Otherwise a new
     * adapter is set, the selection listener is attached only the first time, and both views are
     * enabled.
     */
    public static void SetupColorEffectSpinner() {
        try {
            if (AppShared.ColorEffectList == null || AppShared.ColorEffectList.size() < 1) {
                layoutColorEffects.setEnabled(false);
                spinnerColorEffects.setEnabled(false);
                return;
            }

            ArrayAdapter dataAdapter = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, AppShared.ColorEffectList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerColorEffects.setAdapter(dataAdapter);
            if (spinnerColorEffects.getOnItemSelectedListener() == null) {
                spinnerColorEffects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The selected text becomes the current effect name and is passed to
                        // MyCameraHelper.UpdateColorEffect to apply it to the camera.
                        AppShared.ColorEffectCurrent = spinnerColorEffects.getSelectedItem().toString();
                        if (AppShared.ColorEffectList != null) {
                            MyCameraHelper.UpdateColorEffect(AppShared.ColorEffectCurrent);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
            layoutColorEffects.setEnabled(true);
            spinnerColorEffects.setEnabled(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private View.OnClickListener takePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a countdown is running, a press cancels it. While a photo is being saved, a
            // press is ignored. Otherwise the burst counter is refilled and a new countdown
            // begins.
            if (AppShared.TimelapseRunning == true) {
                StopTimer();
                return;
            }
            if (mDataProcessing) return;

            SelfiePhotoNumberLeft = AppShared.SelfieTotalPhotoNumber;
            StartTimer();
        }
    };

    private Handler mTimerHandler = new Handler();
    /**
     * Fires when the countdown delay elapses. The timer is hidden first, then the capture starts.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            StopTimer();
            TakePhoto();
        }
    };

    /**
     * Everything follows the TimelapseRunning flag, so StartTimer and StopTimer only set the flag
     * and call this. When running, the view shows the selected seconds. When not running, the view
     * is hidden and reset.
     */
    private static void PrepareTimer() {
        try {
            if (AppShared.TimelapseRunning == true) {
                layoutTimer.setVisibility(View.VISIBLE);
                layoutTimer.invalidate();
                if (myTimerView != null) myTimerView.invalidate();
                int selectedSeconds = GetTimerSeconds();
                myTimerView.SetTimerValue(selectedSeconds);
            }
            else {
                layoutTimer.setVisibility(View.INVISIBLE);
                myTimerView.ResetTimer();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns AppShared.SelfTimerValue, which the settings radio group sets to 1, 3 or 5.
     */
    private static int GetTimerSeconds() {
        int secs=0;
        try {
            secs = AppShared.SelfTimerValue;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return secs;
    }

    /**
     * The end of the countdown is not taken from these view callbacks. It comes from
     * mTimerRunnable, which StartNewTimerSession posts.
     */
    private static void LoadTimerEvents() {
        try {
            mMyTimerEvents = new MyTimerView.MyTimerEvents() {
                @Override
                public void CurrentTime(float seconds, float millisec) {
                    GetTimerSeconds();
                }

                @Override
                public void TimerLeftString(String timeLeft) {
                    }

                @Override
                public void OnTouch(MotionEvent event) {
                    try {
                        event.getAction();
                    }
                    catch (Exception ex) { }
                }
            };
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the flag before PrepareTimer so the timer is shown. The view's event object is created
     * once and then reused.
     */
    private void StartTimer() {
        try {
            AppShared.TimelapseRunning=true;
            PrepareTimer();

            if (mMyTimerEvents == null) {
                LoadTimerEvents();
            }
            myTimerView.SetTimerEvent(mMyTimerEvents);
            StartNewTimerSession();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void StartNewTimerSession() {
        try {
            AppShared.TimelapseRunning=true;
            myTimerView.ResetTimer();
            myTimerView.StartTimer();

            // Removing any pending capture first means a restarted countdown never leaves two
            // captures queued. With SelfTimerValue 3, the capture runs 3 × 1000 = 3000 ms later.
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler.postDelayed(mTimerRunnable, GetTimerSeconds() * 1000);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void StopTimer() {
        try {
            // The flag is cleared before PrepareTimer so the timer view is hidden, and the pending
            // capture is removed so a cancelled countdown takes no photo.
            AppShared.TimelapseRunning=false;

            mTimerHandler.removeCallbacks(mTimerRunnable);
            PrepareTimer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HandleSettingsClick();
        }
    };

    private View.OnClickListener fileExplorerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, AppFileExplorer.class);
            // SINGLE_TOP with CLEAR_TOP reuses an explorer already at the top of the task, or
            // clears the activities above an existing one, instead of stacking a new copy. The
            // explorer opens in the selfie folder.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("STARTFOLDER", AppShared.SelfieRecordFolder);
            startActivity(intent);
        }
    };

    /**
     * Builds the callback object the preview uses. Photo JPEG bytes go to SavePhotoData, while
     * preview frame images and camera face results go to the face overlay. The other callbacks are
     * left empty. The same object is registered with both AppHandlers and MyCameraPreview.
     */
    private void setupPreviewEvents() {
        try {
            mPreviewEvents = new MyCameraPreview.Events() {
                @Override
                public void NewPhotoData(byte[] photoBuffer) {
                    SavePhotoData(photoBuffer);
                }

                @Override
                public void NewPhotoImage(Bitmap photoImage) {
                }

                @Override
                public void NewFrameData(byte[] frameBuffer) {
                }

                @Override
                public void NewFrameImage(Bitmap frameImage) {
                    if (mFaceDetectionView == null) {
                        mFaceDetectionView = (FaceDetectionView) mActivity.findViewById(R.id.layoutFaceDetectionView);
                    }
                    mFaceDetectionView.DetectFaces(frameImage);
                }

                @Override
                public void NewBatteryDiskStatus(Util.BatteryStatusData batteryStatus, long[] diskStatus) {
                }

                @Override
                public void FaceDetected(Camera.Face[] faces) {
                    if (mFaceDetectionView == null) {
                        mFaceDetectionView = (FaceDetectionView) mActivity.findViewById(R.id.layoutFaceDetectionView);
                    }
                    mFaceDetectionView.FaceDetected(faces);
                }
            };
            AppHandlers.PreviewEvents = mPreviewEvents;
            MyCameraPreview.PreviewEvents = mPreviewEvents;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the full decoded photo only while SavePhotoData runs, and is recycled there.
     */
    private static Bitmap NewPhotoImage=null;
    /**
     * True from TakePhoto until the save path finishes through CheckAndPrepareTrigger, or until
     * RunPhotoSave finds no camera. Every trigger checks it before starting.
     */
    private static boolean mDataProcessing = false;
    private static long mProcessingStart=System.currentTimeMillis();
    /**
     * Time the last save finished. LevelOverflow requires at least 2000 ms after it before a sound
     * can start a new burst.
     */
    private static long mProcessingEnd=System.currentTimeMillis();

    /**
     * Marks a photo as in progress, shows the status text, creates the handlers on the calling
     * thread's looper the first time, and posts RunPhotoSave 20 ms later.
     */
    private void TakePhoto() {
        try {
            mDataProcessing = true;
            mProcessingStart = System.currentTimeMillis();
            textViewVoiceCommand.setText("Taking photo...");
            SaveResult=false;

            if (mPhotoSaveHandler == null) {
                mPhotoSaveHandler = new Handler();
            }
            if (mRunPhotoSave == null) {
                mRunPhotoSave = new RunPhotoSave();
            }
            if (mAutoFocusHandler == null) {
                mAutoFocusHandler = new Handler();
            }

            mPhotoSaveHandler.postDelayed(mRunPhotoSave, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Without a camera it clears the busy flag and shows a message, and the burst count is left as
     * it was. Otherwise it restarts the preview, starts autofocus and schedules DismissAutofocus
     * after AutofocusDuration.
     */
    private class RunPhotoSave implements Runnable {

        @Override
        public void run() {
            if (MyCameraPreview.AppCamera == null) {
                NewPhotoImage = null;
                mDataProcessing = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(mActivity.getWindow().getDecorView(), "Failed to take photo, camera not available.", Snackbar.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            MyCameraPreview.AutofocusInAction = true;
            MyCameraPreview.AppCamera.startPreview();
            MyCameraPreview.AppCamera.autoFocus(MyCameraPreview.autoFocusCallback);
            mDismissAutofocus = new DismissAutofocus();
            mAutoFocusHandler.postDelayed(mDismissAutofocus, AutofocusDuration);
        }
    }

    /**
     * Takes the picture only if AutofocusInAction is still set. Focus is cancelled first, and the
     * flag is cleared afterwards, so a second run of this runnable does not capture again.
     */
    private class DismissAutofocus implements Runnable {
        @Override
        public void run() {
            if (MyCameraPreview.AutofocusInAction == true) {
                MyCameraPreview.AppCamera.cancelAutoFocus();
                MyCameraPreview.AppCamera.takePicture(MyCameraPreview.shutterCallback, MyCameraPreview.rawCallback, MyCameraPreview.jpegCallback);
                MyCameraPreview.AutofocusInAction = false;
            }
        }
    }
    /**
     * TakePhoto's RunPhotoSave replaces this with a new instance for every capture.
     */
    private DismissAutofocus mDismissAutofocus = new DismissAutofocus();

    private static Bitmap AnimationImage=null;
    private static boolean SaveResult=false;
    /**
     * Accepts regular files whose lowercased name ends in ".jpg". For example, "A.JPG" is counted,
     * but "a.jpeg" and directories are not.
     */
    private static FileFilter imageFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String filename = file.getName().toLowerCase();
            if (file.isFile() && filename.endsWith(".jpg")) {
                return true;
            }
            else {
                return false;
            }
        }
    };
    /**
     * Decodes the JPEG bytes, writes them again at quality 95 into the selfie folder under a
     * millisecond timestamp name, starts the thumbnail animation and broadcasts the new file. The
     * early returns for missing storage or folder still run the finally block, which records the
     * end time, restarts the preview and calls CheckAndPrepareTrigger, so a burst goes on even
     * after a failed save.
     */
    public void SavePhotoData(byte[] photoBuffer) {
        try {
            if (Util.CheckSDCardIsAvailable() == false) {
                mDataProcessing = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(mActivity.getWindow().getDecorView(), "Failed to save photo, storage not available.", Snackbar.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            if (Util.CreateSelfieRecordFolder() == false) {
                mDataProcessing = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(mActivity.getWindow().getDecorView(), "Failed to save photo, file folder not available.", Snackbar.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Decoding uses a 32 KB temporary buffer for each call.
            options.inTempStorage = new byte[32 * 1024];

            NewPhotoImage = BitmapFactory.decodeByteArray(photoBuffer, 0, photoBuffer.length, options);

            String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
            String fullPath = AppShared.SelfieRecordFolder + fileName;
            FileOutputStream fos = new FileOutputStream(fullPath);

            if (NewPhotoImage != null) {
                NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                // The last photo path is updated only when decoding produced a bitmap.
                AppShared.gLastPhotoPath = fullPath;
            }
            // A square thumbnail of 96 dp, converted to pixels, is kept in AnimationImage for the
            // animation posted next.
            AnimationImage = Util.GetScaledBitmap(NewPhotoImage, Util.GetDisplayPixel(mContext,96), Util.GetDisplayPixel(mContext,96));
            PhotoSavedAnimation();

            // recycle the bitmap it is safe now
            if (NewPhotoImage != null && NewPhotoImage.isRecycled() == false) {
                NewPhotoImage.recycle();
                NewPhotoImage = null;
            }
            fos.close();

            // A file Uri is broadcast with the camera's new-picture action so other apps can learn
            // of the photo. UriUtil.DisableDeathOnFileUriException2 is called before the Uri is
            // built.
            UriUtil.DisableDeathOnFileUriException2();
            File fo = new File(fullPath);
            Uri uriPath2 = Uri.fromFile(fo);
            Intent intent = new Intent("com.android.camera.NEW_PICTURE", uriPath2);
            mContext.sendBroadcast(intent);

            SaveResult = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The finally block runs on success, on the early returns and on exceptions alike. The
            // preview is restarted because the camera stops its preview after takePicture.
            mProcessingEnd = System.currentTimeMillis();
            if (MyCameraPreview.AppCamera != null) {
                MyCameraPreview.AppCamera.startPreview();
            }
            CheckAndPrepareTrigger();
            System.gc();
        }
    }

    /**
     * Posting to the main looper keeps all view work on the UI thread, whichever thread delivered
     * the photo. The landscape or portrait animation is chosen from the current configuration.
     * When it ends, the thumbnail is hidden and the count animation runs, and that animation
     * updates the number when it ends.
     */
    private void PhotoSavedAnimation() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAnimationImageView == null) {
                    mAnimationImageView = (ImageView) mActivity.findViewById(R.id.imageViewAnimation);
                }
                mAnimationImageView.setImageBitmap(AnimationImage);
                mAnimationImageView.setVisibility(View.VISIBLE);

                Animation animation;
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    animation = AnimationUtils.loadAnimation(mContext, R.anim.new_photo_animation_land);
                }
                else {
                    animation = AnimationUtils.loadAnimation(mContext, R.anim.new_photo_animation);
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mAnimationImageView.setVisibility(View.GONE);
                        PhotoCountAnimation();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mAnimationImageView.startAnimation(animation);
            }
        };
        mainHandler.post(myRunnable);
    }

    private void PhotoCountAnimation() {
        if (layoutCount == null) {
            layoutCount = (FrameLayout)mActivity.findViewById(R.id.layoutPhotoCount);
        }

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.photo_count_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                UpdatePhotoCount();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layoutCount.startAnimation(animation);
    }

    /**
     * Clears the busy flag and counts the finished photo. For example, with SelfieTotalPhotoNumber
     * 3 the counter goes 3→2 and a new countdown starts, 2→1 and another starts, then 1→0 ends the
     * burst. At the end of a burst, voice mode prompts again and resumes listening, but only if
     * text-to-speech exists and settings are closed. Sound and shake modes just wait for the next
     * trigger.
     */
    private void CheckAndPrepareTrigger() {
        try {
            mDataProcessing = false;
            SelfiePhotoNumberLeft--;
            if (SelfiePhotoNumberLeft > 0) {
                StartTimer();
            }
            else {
                if (mTextToSpeech != null) {
                    if (layoutSettings != null && layoutSettings.getVisibility() != View.VISIBLE) {
                        if (mTriggerModeId == radioButtonVoice.getId() && mTextToSpeech != null) {
                            if (mSpeechRecognizerAvailable == true) {
                                mTextToSpeech.speak("Say cheese", TextToSpeech.QUEUE_FLUSH, null);
                                textViewVoiceCommand.setText("wait...");
                                StartListening();
                            }
                            else {
                                mTextToSpeech.speak("Voice command not available", TextToSpeech.QUEUE_FLUSH, null);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static LinearLayout layoutShakeDevice;
    private static TextView textViewVoiceCommand;
    private static ImageView mImageMic;
    private static AudioMeterView mAudioMeterView;
    private static RelativeLayout layoutAudioMeter;
    private static LinearLayout layoutVoiceCommand;
    private static RelativeLayout layoutSettings;
    private static RadioGroup radioGroupMode;
    private static RadioButton radioButtonSound;
    private static RadioButton radioButtonVoice;
    private static RadioButton radioButtonShake;
    private static RadioButton radioButton1Second;
    private static RadioButton radioButton3Seconds;
    private static RadioButton radioButton5Seconds;
    private static RadioGroup radioGroupSelfTimer;
    /**
     * Photos still to take in the current burst. Every trigger refills it from
     * AppShared.SelfieTotalPhotoNumber, and CheckAndPrepareTrigger decrements it.
     */
    private static int SelfiePhotoNumberLeft=0;

    /**
     * View ids of the checked trigger mode and self-timer buttons. They are -1 until
     * PrepareSettings picks the defaults, and as static fields they keep the choice when the
     * activity is created again in the same process.
     */
    private static int mTriggerModeId=-1;
    private static int mSelfTimerId=-1;

    /**
     * Defaults are sound mode and 3 seconds. The groups are checked before their listeners are
     * attached, so the initial check calls neither listener, which is why SelfTimerValue is mapped
     * here as well: 1, 3 or 5 seconds by button id.
     */
    private void PrepareSettings() {
        try {
            layoutSettings = (RelativeLayout) findViewById(R.id.layoutSettings);

            radioGroupMode = (RadioGroup) findViewById(R.id.radioGroupMode);
            radioButtonSound = (RadioButton) findViewById(R.id.radioButtonSound);
            radioButtonVoice = (RadioButton) findViewById(R.id.radioButtonVoice);
            radioButtonShake = (RadioButton) findViewById(R.id.radioButtonShake);
            radioGroupSelfTimer = (RadioGroup) findViewById(R.id.radioGroupSelfTimer);
            radioButton1Second = (RadioButton) findViewById(R.id.radioButton1second);
            radioButton3Seconds = (RadioButton) findViewById(R.id.radioButton3seconds);
            radioButton5Seconds = (RadioButton) findViewById(R.id.radioButton5seconds);

            if (mTriggerModeId < 0) {
                mTriggerModeId = radioButtonSound.getId();
            }
            if (mSelfTimerId < 0) {
                mSelfTimerId=radioButton3Seconds.getId();
            }
            radioGroupMode.check(mTriggerModeId);
            radioGroupSelfTimer.check(mSelfTimerId);
            if (mSelfTimerId==radioButton1Second.getId()) {
                AppShared.SelfTimerValue=1;
            }
            else if (mSelfTimerId==radioButton3Seconds.getId()) {
                AppShared.SelfTimerValue=3;
            }
            else if (mSelfTimerId==radioButton5Seconds.getId()) {
                AppShared.SelfTimerValue=5;
            }
            // Changing the mode swaps the active trigger right away through
            // UpdateModeLayoutsVisibility.
            radioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mTriggerModeId=checkedId;
                    UpdateModeLayoutsVisibility();
                }
            });
            radioGroupSelfTimer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mSelfTimerId=checkedId;
                    if (checkedId==radioButton1Second.getId()) {
                        AppShared.SelfTimerValue=1;
                    }
                    else if (checkedId==radioButton3Seconds.getId()) {
                        AppShared.SelfTimerValue=3;
                    }
                    else if (checkedId==radioButton5Seconds.getId()) {
                        AppShared.SelfTimerValue=5;
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the three trigger panels and then applies the current mode, so this must run after
     * PrepareSettings has set mTriggerModeId.
     */
    private void PrepareTriggerLayouts() {
        try {
            layoutAudioMeter = (RelativeLayout) findViewById(R.id.layoutAudioMeter);
            mImageMic = (ImageView) findViewById(R.id.imageViewMic);
            mImageMic.setOnClickListener(soundMicImageClickListener);
            mAudioMeterView = (AudioMeterView) findViewById(R.id.viewAudioMeter);

            layoutVoiceCommand = (LinearLayout) findViewById(R.id.layoutVoiceCommand);
            textViewVoiceCommand = (TextView) findViewById(R.id.textViewVoiceCommand);

            layoutShakeDevice = (LinearLayout) findViewById(R.id.layoutShakeDevice);

            UpdateModeLayoutsVisibility();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows only the panel for the chosen mode. The other two triggers are shut down before the
     * chosen one is prepared, so the microphone meter, speech recognition and shake sensor are not
     * set up together. An id that matches no button changes nothing.
     */
    private void UpdateModeLayoutsVisibility() {
        try {
            if (mTriggerModeId == radioButtonSound.getId()) {
                layoutAudioMeter.setVisibility(View.VISIBLE);
                layoutVoiceCommand.setVisibility(View.INVISIBLE);
                layoutShakeDevice.setVisibility(View.INVISIBLE);
                CloseVoiceCommand();
                CloseShakeListener();
                PrepareSoundMeter();
            }
            else if (mTriggerModeId == radioButtonVoice.getId()) {
                layoutAudioMeter.setVisibility(View.INVISIBLE);
                layoutVoiceCommand.setVisibility(View.VISIBLE);
                layoutShakeDevice.setVisibility(View.INVISIBLE);
                CloseSoundMeter();
                CloseShakeListener();
                PrepareVoiceCommand();
            }
            else if (mTriggerModeId == radioButtonShake.getId()) {
                layoutAudioMeter.setVisibility(View.INVISIBLE);
                layoutVoiceCommand.setVisibility(View.INVISIBLE);
                layoutShakeDevice.setVisibility(View.VISIBLE);
                CloseSoundMeter();
                CloseVoiceCommand();
                PrepareShakeListener();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void HandleSettingsClick() {
        try {
            if (layoutSettings.getVisibility() == View.VISIBLE) {
                CloseSettings();
            }
            else {
                OpenSettings();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fades the panel out and makes it GONE at the end. If voice mode is active and text-to-speech
     * exists, it then speaks the prompt, or the unavailable message, and starts listening, so
     * closing settings is what resumes voice triggering. Below API 12 the panel is hidden with no
     * prompt.
     */
    private void CloseSettings() {
        try {
            if (SDK < 12) {
                layoutSettings.setVisibility(View.GONE);
                return;
            }

            layoutSettings.animate()
                    .alpha(0.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutSettings.setVisibility(View.GONE);
                            if (mTriggerModeId == radioButtonVoice.getId() && mTextToSpeech != null) {
                                if (mSpeechRecognizerAvailable == true) {
                                    mTextToSpeech.speak("Say cheese", TextToSpeech.QUEUE_FLUSH, null);
                                    textViewVoiceCommand.setText("wait...");
                                    StartListening();
                                }
                                else {
                                    mTextToSpeech.speak("Voice command not available", TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The panel is made visible before fading in from its current alpha, which is 0 after a
     * CloseSettings fade.
     */
    private void OpenSettings() {
        try {
            if (SDK < 12) {
                layoutSettings.setVisibility(View.VISIBLE);
                return;
            }
            layoutSettings.setVisibility(View.VISIBLE);
            layoutSettings.animate()
                    .alpha(1.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutSettings.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //////////////////////////////// trigger sound meter /////////////////////////////////////////////////

    View.OnClickListener soundMicImageClickListener = new View.OnClickListener() {
        // Each tap flips the shared sound-trigger flag. LevelOverflow ignores loud sounds while it
        // is false.
        @Override
        public void onClick(View v) {
            AppShared.gSoundTriggerEnabled = !AppShared.gSoundTriggerEnabled;
            SetSoundMicImage();
        }

    };

    /**
     * Posts to the UI thread, so any thread may call it. The mic icon and the meter status both
     * follow AppShared.gSoundTriggerEnabled.
     */
    private void SetSoundMicImage() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppShared.gSoundTriggerEnabled == true) {
                        mImageMic.setImageResource(R.drawable.ic_action_mic);
                    }
                    else {
                        mImageMic.setImageResource(R.drawable.ic_action_mic_muted);
                    }
                    if (mAudioMeterView != null) {
                        mAudioMeterView.SetStatus(AppShared.gSoundTriggerEnabled);
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void LevelOverflow(boolean reached) {
        try {
             if (AppShared.gSoundTriggerEnabled == false) return;

            if (reached == true) {
                if (AppShared.TimelapseRunning==false && mDataProcessing==false && ((System.currentTimeMillis()-mProcessingEnd)>=2000) ) {
                    SelfiePhotoNumberLeft = AppShared.SelfieTotalPhotoNumber;
                    StartTimer();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops any running meter before calling InitLayout again, so choosing sound mode twice does
     * not leave two meters running. The bar is sized at 40 by 160 dp, converted to pixels, and the
     * activity is passed as the level listener.
     */
    private void PrepareSoundMeter() {
        try {
            if (mAudioMeterView == null) {
                mAudioMeterView = (AudioMeterView) findViewById(R.id.viewAudioMeter);
            }
            mAudioMeterView.StopAudioMeter();
            int densBarWidth = 40;
            int densBarHeight = 160;
            mAudioMeterView.InitLayout(Util.GetDisplayPixel(mContext, densBarWidth), Util.GetDisplayPixel(mContext, densBarHeight), 50, (AudioMeterView.SoundLevel) mActivity);
            SetSoundMicImage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also turns the sound trigger off, so when sound mode is chosen again the mic stays muted
     * until the user taps it.
     */
    private void CloseSoundMeter() {
        if (mAudioMeterView == null) return;
        mAudioMeterView.StopAudioMeter();
        AppShared.gSoundTriggerEnabled=false;
        SetSoundMicImage();
    }

    //////////////////////////////// trigger voice command /////////////////////////////////////////////////

    private SpeechRecognizer mSpeechRecognizer = null;
    /**
     * Filled by PrepareVoiceCommand. When false, the prompts say that voice commands are not
     * available instead of listening.
     */
    private boolean mSpeechRecognizerAvailable=false;
    /**
     * Runs on the main looper, so mRepeatRunnable and its one-second pause run on the UI thread.
     */
    Handler mRepeatHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates a recognizer only when the platform reports recognition as available. Either way it
     * calls SayCheese, which prompts the user or announces that voice is unavailable.
     */
    private void PrepareVoiceCommand() {
        try {
            mSpeechRecognizerAvailable = SpeechRecognizer.isRecognitionAvailable(mContext);
            if (mSpeechRecognizerAvailable == true) {
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
                mSpeechRecognizer.setRecognitionListener(new VoiceRecognizerListener(new VoiceRecognizerListener.OnRecognizedEvent() {
                    @Override
                    public void onRecognized(ArrayList<String> matches) {
                        boolean recognized=false;
                        // A result counts when it equals "cheese" ignoring case, or when its first
                        // three letters, lowercased, are in the list. Results shorter than three
                        // characters keep check as "che" and so always count. For example,
                        // "Cheers" gives "che" and matches, and "ok" keeps "che" and matches as
                        // well. The loop stops at the first match.
                        for (String match : matches) {
                           Log.i("DBG", match);
                           String check="che";
                           if (match.length()>=3) {
                               check = match.substring(0,3).toLowerCase();
                           }
                           if (match.toLowerCase().equals("cheese") == true) {
                               recognized=true;
                           }
                           else {
                               if (check.equals("che")==true || check.equals("chi")==true || check.equals("xhi")==true || check.equals("chh")==true ||
                                       check.equals("kid")==true || check.equals("cha")==true || check.equals("shh")==true || check.equals("she")==true ||
                                       check.equals("shi")==true || check.equals("tee")==true || check.equals("te")==true || check.equals("t")==true) {
                                   recognized = true;
                               }
                           }
                           if (recognized == true) break;
                        }
                        // On no match it shows the failure text and calls SayCheese, which builds
                        // a new speech engine and prompts again.
                        if (recognized == false) {
                            textViewVoiceCommand.setText("Failed...");
                            SayCheese();
                        }
                        else {
                            textViewVoiceCommand.setText("O.K.");
                            // A recognized word starts the countdown of a whole burst only when no
                            // photo is being saved.
                            if (mDataProcessing!=true) {
                                SelfiePhotoNumberLeft = AppShared.SelfieTotalPhotoNumber;
                                StartTimer();
                            }
                        }
                    }
               }));
            }
            SayCheese();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Listening starts 2000 ms after the call. It requests free-form recognition with at most two
     * results, then schedules mRepeatRunnable 12,000 ms (6000 × 2) later, removing any earlier one
     * first, so only one stop-and-reprompt is pending.
     */
    private void StartListening() {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Voice mode may have been left, or the screen closed, since the prompt.
                    if (mSpeechRecognizer == null) return;
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.velleren.cameraremote");
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
                    mSpeechRecognizer.startListening(intent);
                    textViewVoiceCommand.setText("Listening...");
                    mRepeatHandler.removeCallbacks(mRepeatRunnable);
                    mRepeatHandler.postDelayed(mRepeatRunnable, 6000*2);
                }
            }, 2000);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Destroying the recognizer and nulling the field makes any pending StartListening run and
     * mRepeatRunnable return without doing anything.
     */
    private void CloseVoiceCommand() {
        try {
            if (mSpeechRecognizer != null) {
                mSpeechRecognizer.destroy();
                mSpeechRecognizer = null;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After 12 seconds of listening it stops the recognizer. If no countdown is running, it pauses
     * 1000 ms on the main thread and then prompts and listens again, so voice mode keeps cycling
     * until a match starts a countdown. During a countdown it only stops listening, and
     * CheckAndPrepareTrigger prompts again once the burst ends.
     */
    Runnable mRepeatRunnable = new Runnable() {
        @Override
        public void run() {
           if (mSpeechRecognizer != null) {
               mSpeechRecognizer.stopListening();
               textViewVoiceCommand.setText("Stopped listening...");
               if (AppShared.TimelapseRunning != true) {
                   try {
                       Thread.sleep(1000);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
                   if (mTextToSpeech != null) {
                       if (layoutSettings != null && layoutSettings.getVisibility() != View.VISIBLE) {
                           if (mTriggerModeId == radioButtonVoice.getId() && mTextToSpeech != null) {
                               if (mSpeechRecognizerAvailable == true) {
                                   mTextToSpeech.speak("Say cheese.", TextToSpeech.QUEUE_FLUSH, null);
                                   textViewVoiceCommand.setText("wait...");
                                   StartListening();
                               }
                               else {
                                   mTextToSpeech.speak("Voice command not available", TextToSpeech.QUEUE_FLUSH, null);
                               }
                           }
                       }
                   }
               }
           }
        }
    };
    /**
     * Replaced by SayCheese each time it is called, and shut down and cleared in finish.
     */
    private TextToSpeech mTextToSpeech=null;

    /**
     * Creates a new speech engine. Once it has initialised without an error, it sets US English
     * and, if settings are closed, speaks the voice prompt 1000 ms later and starts listening, or
     * speaks the unavailable message instead.
     */
    private void SayCheese() {
        try {
            // The engine replaced is shut down, so its service connection is not left open.
            if (mTextToSpeech != null) mTextToSpeech.shutdown();
            mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status==TextToSpeech.ERROR) return;

                    mTextToSpeech.setLanguage(Locale.US);

                    if (layoutSettings != null && layoutSettings.getVisibility() != View.VISIBLE) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mTriggerModeId == radioButtonVoice.getId() && mTextToSpeech != null) {
                                    if (mSpeechRecognizerAvailable==true) {
                                        mTextToSpeech.speak("Say cheese", TextToSpeech.QUEUE_FLUSH, null);
                                        StartListening();
                                    }
                                    else {
                                        mTextToSpeech.speak("Voice command not available", TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                }
                            }
                        }, 1000);
                    }
                }});
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //////////////////////////////// trigger shake motion /////////////////////////////////////////////////

    private static ShakeListener mShakeListener = null;

    /**
     * Any previous listener has its sensor use switched off with ToggleSensorManager(false) before
     * it is replaced, so only one shake listener is ever held.
     */
    private void PrepareShakeListener() {
        try {
            if (mShakeListener != null) {
                mShakeListener.ToggleSensorManager(false);
                mShakeListener = null;
            }
            mShakeListener = new ShakeListener(mContext, new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
                    // Only an in-progress save blocks a shake. A shake during a countdown refills
                    // the burst and restarts the countdown, because StartNewTimerSession removes
                    // the pending capture first.
                    if (mDataProcessing == true) return;
                    // A shake starts a whole burst.
                    SelfiePhotoNumberLeft = AppShared.SelfieTotalPhotoNumber;
                    StartTimer();
                }
            });
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void CloseShakeListener() {
        try {
            if (mShakeListener != null) {
                mShakeListener.ToggleSensorManager(false);
                mShakeListener = null;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    ////////////////////////////// options panel ///////////////////////////////////////////////////////

    View.OnClickListener btnOptionsListener = new View.OnClickListener() {
        // Toggles the options panel, based on whether it is currently visible.
        @Override
        public void onClick(View v) {
            if (layoutOptions.getVisibility() == View.VISIBLE) {
                CloseOptions();
            }
            else {
                OpenOptions();
            }
        }
    };

    /**
     * The options button is hidden while the panel is shown. The panel slides back to its layout
     * position at full alpha from where CloseOptions left it.
     */
    private void OpenOptions() {
        try {
            btnOptions.setVisibility(View.INVISIBLE);
            if (SDK < 12) {
                layoutOptions.setVisibility(View.VISIBLE);
                return;
            }
            layoutOptions.setVisibility(View.VISIBLE);
            layoutOptions.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutOptions.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void CloseOptions() {
        try {
            if (SDK < 12) {
                layoutOptions.setVisibility(View.GONE);
                btnOptions.setVisibility(View.VISIBLE);
                return;
            }
            // The panel slides up by its own height while fading. For example, a 120 px tall panel
            // ends at translationY -120, and it becomes GONE and the options button returns only
            // when the animation ends.
            int h = layoutOptions.getHeight();

            layoutOptions.animate()
                    .translationY(-h)
                    .alpha(0.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutOptions.setVisibility(View.GONE);
                            btnOptions.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts the .jpg files that imageFilter accepts in the selfie folder. A missing folder or an
     * empty listing shows "0", and more than 200 files show "200+". For example, 200 files show
     * "200" and 201 files show "200+". listFiles returns null when the path cannot be listed,
     * which also leaves "0".
     */
    private void UpdatePhotoCount() {
        try {
            String fileCount="0";
            File mainFolder = new File(AppShared.SelfieRecordFolder);
            if (mainFolder.exists()==true) {
                File[] photoFiles = mainFolder.listFiles(imageFilter);
                if (photoFiles != null && photoFiles.length > 0 ) {
                    int numPhotos = photoFiles.length;
                    if (numPhotos <= 200) {
                        fileCount = String.valueOf(numPhotos);
                    }
                    else if (numPhotos > 200) {
                        fileCount = "200+";
                    }
                }
            }
            textViewPhotoCount.setText(fileCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
};

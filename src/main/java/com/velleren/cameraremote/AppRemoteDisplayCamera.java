/*
 * Runs a full-screen camera screen that shows a live preview, a grid overlay and small option,
 * settings and control panels, with a label and icon for the wireless link. onCreate sets
 * immersive window flags, publishes this activity and the display into AppShared globals and loads
 * preferences, then prepareApp wires the views, opens a camera through initCamera and takes a
 * partial wake lock. The camera lives in MyCameraPreview2 statics and AppShared.AppPreview2.
 * initCamera builds the preview view, SetCameraPreviewStatus(false) tears it down, and onRestart
 * and onStart rebuild it when missing. Panels open and close with fade and slide animations, or a
 * plain visibility switch below SDK 12, and finish closes them before releasing the wake lock and
 * orientation listener.
 */
package com.velleren.cameraremote;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.cameraremote.app2.GridLines;
import com.velleren.cameraremote.gles.AspectFrameLayout;
import com.velleren.cameraremote.remotedisplay.BluetoothService;
import com.velleren.cameraremote.remotedisplay.MyCameraPreview2;
import com.velleren.cameraremote.remotedisplay.WifiService;

import java.util.List;

/**
 * Views, the wake lock and the camera callbacks are kept in static fields, so static helpers such
 * as UpdateUiImages can reach them without an instance. Each onCreate overwrites them with the
 * newest instance's views.
 */
public class AppRemoteDisplayCamera extends AppCompatActivity {
    public static String TAG = "AppRemoteDisplayCamera";
    /**
     * Copied from Build.VERSION.SDK_INT in onCreate and stays 0 before that. The panel helpers
     * compare it with 12, the level where View.animate() first exists, to choose between an
     * animation and a plain visibility change.
     */
    public static int SDK;

    /**
     * Begins as hide-navigation plus fullscreen. onCreate only ORs more bits into it, so building
     * the screen again yields the same value rather than growing it.
     */
    private static int HIDER_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * The window's decor view. System UI flags are applied to it, and its width and height are
     * compared with AppShared.DisplayWidth and DisplayHeight to decide when the stored display
     * size must be reloaded.
     */
    private static View decorView;

    private AdService.BannerFragment adFragment;


    ///////// Camera GUI ///////////////////////////////////////////////////////////////////////////
    private static AspectFrameLayout mAspectFrameLayout;
    private static LinearLayout mLayoutCameraView;
    private static GridLines mGridLines;

    /**
     * Both spinners get fresh adapters from prepareSettings every time the settings panel opens.
     */
    private static Spinner spinnerPictureSize, spinnerVideoSize;

    private static LinearLayout layoutSettings;

    private static Button buttonSettingsOk;

    /**
     * A click on the connection button does nothing here. The button works as a status light whose
     * background UpdateConnectionStatusImage sets from the Bluetooth and WiFi service states.
     */
    private View.OnClickListener btnConnectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    ///////// Camera GUI Ends //////////////////////////////////////////////////////////////////////

    public static Activity mActivity;
    /**
     * Set to this activity in onCreate. The static helpers and SizeAdapter use it as their
     * Context, so it always points at the most recently created instance.
     */
    public static Context mContext;

    /**
     * The class object is the monitor that guards creating, acquiring and releasing the shared
     * wake lock in prepareApp and finish.
     */
    private static final Object LOCK = AppRemoteDisplayCamera.class;
    /**
     * Static, so one lock object outlives a single screen instance. It is created once, on the
     * first prepareApp that finds it null.
     */
    private static PowerManager.WakeLock mWakeLock;
    private static final String WAKELOCK_KEY = "CameraRemote:CAMERA_MODE";

    /**
     * Rebuilt by LoadCameraEvents just before each new MyCameraPreview2 is constructed in
     * initCamera.
     */
    private static MyCameraPreview2.Events mCameraEvents;

    private static ImageView btnFinish;
    private static ImageView btnOptions, btnGrid, btnSwitchCamera, btnSettings, btnFlash, btnConnection;
    private static TextView textViewRemoteDevice;

    private static LinearLayout layoutOptions;

    private static String mDeviceName;
    private static int mMode;

    /**
     * Set to true just before each spinner listener is attached, so the first onItemSelected call
     * does not write a preference. That call is the one Spinner delivers for its initial
     * selection. Both listeners share this one flag.
     */
    private static boolean mSkip = true;
    /**
     * Toggles the options panel. Its visibility is the only state checked, so a panel still
     * animating out counts as visible until its end callback sets GONE.
     */
    private View.OnClickListener btnOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layoutOptions.getVisibility() == View.VISIBLE) {
                CloseOptions();
            } else {
                OpenOptions();
            }
        }
    };

    private View.OnClickListener btnGridListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVISIBLE keeps the grid's layout space, so showing it again needs no relayout. The
            // icon switches between the disabled and normal grid images to match.
            if (mGridLines.getVisibility() == View.VISIBLE) {
                mGridLines.setVisibility(View.INVISIBLE);
                btnGrid.setImageResource(R.drawable.ic_grid_on_disabled);
            } else {
                mGridLines.setVisibility(View.VISIBLE);
                btnGrid.setImageResource(R.drawable.ic_grid_on_normal);
            }
        }
    };

    /**
     * Switches between the two cameras by closing the open one and running initCamera with the
     * other id. Any exception is only printed, which leaves whatever state was reached.
     */
    private View.OnClickListener btnSwitchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (AppShared.AppPreview2 == null)
                    return;
                // Switching needs both a front and a rear camera. With only one, the click is
                // ignored.
                if (!MyCameraPreview2.HasFrontCam || !MyCameraPreview2.HasRearCam) {
                    return;
                }
                // The id alternates between 0 and 1. For example, 1 becomes 2, which is greater
                // than 1, so it wraps to 0.
                MyCameraPreview2.CameraId += 1;
                if (MyCameraPreview2.CameraId > 1)
                    MyCameraPreview2.CameraId = 0;
                // The old camera must be stopped, released and its view removed before initCamera
                // opens the other id. The device camera cannot be opened a second time while it is
                // held.
                SetCameraPreviewStatus(false);
                if (AppShared.AppPreview2 != null)
                    AppShared.AppPreview2 = null;
                initCamera();
                // Redraws the flash and connection icons 500 ms later, from the new camera's
                // parameters.
                UpdateUiImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener btnSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (layoutSettings.getVisibility() == View.VISIBLE) {
                    CloseSettings();
                } else {
                    OpenSettings();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cycles the flash mode on the open camera. It changes the cached
     * MyCameraPreview2.CameraParameters, updates MyCameraPreview2.FlashMode and the icon, and then
     * writes the parameters back.
     */
    private View.OnClickListener btnFlashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (AppShared.AppPreview2 == null) return;
                if (MyCameraPreview2.AppCamera == null) return;
                // get Camera parameters
                Camera.Parameters params = MyCameraPreview2.CameraParameters;
                List<String> supportedFlashModes = params.getSupportedFlashModes();
                // A null list means the camera reports no flash, so the off icon is shown and no
                // parameter is touched.
                if (supportedFlashModes == null) {
                    btnFlash.setImageResource(R.drawable.ic_action_flash_off);
                    return;
                }
                // Scans every supported mode. Only torch affects which branch is taken, because
                // auto is set without being checked against the list.
                boolean hasSupportForTorchMode = false;
                for (String flashMode : supportedFlashModes) {
                    if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        hasSupportForTorchMode = true;
                    }
                }
                // Cycle torch -> off -> auto -> torch (auto -> off without a torch)
                if (MyCameraPreview2.FlashMode.equals("torch")) {
                    btnFlash.setImageResource(R.drawable.ic_action_flash_off);
                    MyCameraPreview2.FlashMode = Camera.Parameters.FLASH_MODE_OFF;
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else if (MyCameraPreview2.FlashMode.equals("off")) {
                    btnFlash.setImageResource(R.drawable.ic_action_flash_automatic);
                    MyCameraPreview2.FlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                } else if (MyCameraPreview2.FlashMode.equals("auto")) {
                    if (hasSupportForTorchMode) {
                        btnFlash.setImageResource(R.drawable.ic_action_flash_on);
                        MyCameraPreview2.FlashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        // no torch: back to off
                        btnFlash.setImageResource(R.drawable.ic_action_flash_off);
                        MyCameraPreview2.FlashMode = Camera.Parameters.FLASH_MODE_OFF;
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                } else {
                    if (hasSupportForTorchMode) {
                        btnFlash.setImageResource(R.drawable.ic_action_flash_on);
                        MyCameraPreview2.FlashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        // no torch: back to off
                        btnFlash.setImageResource(R.drawable.ic_action_flash_off);
                        MyCameraPreview2.FlashMode = Camera.Parameters.FLASH_MODE_OFF;
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
                // The icon and FlashMode are already updated at this point. If setParameters
                // throws, the catch below only prints the error, so those changes remain.
                MyCameraPreview2.AppCamera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created lazily by SetOrientationEventListener and set to null by
     * ReleaseOrientationEventListener, so it exists only while the screen is started.
     */
    public static OrientationEventListener mOrientationEventListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this and the
        // fullscreen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_remote_display_camera);
        // Keeps the display on while this window is in front. The partial wake lock taken in
        // prepareApp only keeps the CPU running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        decorView = this.getWindow().getDecorView();

        // mControlsView is the panel that OpenControls and CloseControls animate. The content
        // view's empty click listener only makes it clickable.
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Prepare hider flags if needed
        if (Build.VERSION.SDK_INT >= 11) {
            // Adds layout-stable and the layout-behind-bars flags, so content is laid out as if
            // the bars were absent. The panels therefore do not jump when the bars show or hide.
            HIDER_FLAGS |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // API level 19 and up also supports sticky immersive mode
            if (Build.VERSION.SDK_INT >= 19) {
                // Sticky immersive mode lets a swipe reveal the bars for a moment without leaving
                // the hidden state.
                HIDER_FLAGS |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(HIDER_FLAGS);
        }
        // Hide the system bars again whenever they become visible
        if (Build.VERSION.SDK_INT >= 19) {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared FULLSCREEN bit means the system has shown the bars, so the full
                    // flag set is applied again. A set bit means they are already hidden and
                    // nothing is done.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(HIDER_FLAGS);
                    }
                }
            });
        }
        // The globals are filled before prepareApp, because initCamera and the preview constructor
        // read the context, activity and display from them.
        mActivity = this;
        mContext = AppRemoteDisplayCamera.this;
        AppShared.gContext = AppRemoteDisplayCamera.this;
        AppShared.gActivity = AppRemoteDisplayCamera.this;
        AppShared.gResources = getResources();
        AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        AppShared.display = AppShared.gDisplay;
        SDK = Build.VERSION.SDK_INT;
        // Preferences, device rotation and the app folders are prepared before prepareApp opens
        // the camera, which happens in the next step.
        Util.LoadPreferenceSetting(mContext);
        Util.LoadDeviceRotation(mActivity);
        Util.CheckAndCreateAppFolders();
        // Let's start
        prepareApp();
        // Ads are switched off here. loadAd only clears AppShared.ShowAdView.
        loadAd();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private View mControlsView, mContentView;

    /**
     * Handler on the main thread that OpenControls uses to post mCloseControlsRunnable, so the
     * controls hide themselves 4 s after they finish appearing.
     */
    private final Handler mCloseControlsHandler = new Handler();
    private final Runnable mCloseControlsRunnable = new Runnable() {
        @Override
        public void run() {
            CloseControls();
        }
    };

    /**
     * Looks up every view, attaches the listeners, opens the camera, writes the WiFi label and
     * takes the wake lock. One catch covers all of it, so an exception stops the remaining steps.
     */
    private void prepareApp() {
        try {
            // Find views
            // Preview2 video UI
            mAspectFrameLayout = (AspectFrameLayout) findViewById(R.id.aspectFrameLayout);
            mLayoutCameraView = (LinearLayout) findViewById(R.id.layoutCameraView);
            mGridLines = (GridLines) findViewById(R.id.layoutGridLine);
            // Returning false leaves the touch unconsumed, so the grid overlay does not swallow
            // touches meant for what lies under it.
            mGridLines.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            // A touch on the camera area first closes the options panel, then flips the controls
            // panel. If the controls are visible they slide away, otherwise they appear.
            mLayoutCameraView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (layoutOptions.getVisibility() == View.VISIBLE)
                        CloseOptions();
                    if (mControlsView.getVisibility() == View.VISIBLE)
                        CloseControls();
                    else
                        OpenControls();
                    return false;
                }
            });
            layoutOptions = (LinearLayout) findViewById(R.id.layoutOptions);
            btnOptions = (ImageView) findViewById(R.id.imageViewOptions);
            btnOptions.setOnClickListener(btnOptionsListener);
            btnGrid = (ImageView) findViewById(R.id.imageViewGrid);
            btnGrid.setOnClickListener(btnGridListener);
            btnSwitchCamera = (ImageView) findViewById(R.id.imageViewSwitchCamera);
            btnSwitchCamera.setOnClickListener((btnSwitchCameraListener));
            btnSettings = (ImageView) findViewById(R.id.imageViewSettings);
            btnSettings.setOnClickListener((btnSettingsListener));
            btnFlash = (ImageView) findViewById(R.id.imageViewFlash);
            btnFlash.setOnClickListener(btnFlashListener);
            btnConnection = (ImageView) findViewById(R.id.imageViewConnection);
            btnConnection.setOnClickListener(btnConnectionListener);

            textViewRemoteDevice = (TextView) findViewById(R.id.textViewRemoteDevice);

            layoutSettings = (LinearLayout) findViewById(R.id.layoutSettings);
            spinnerPictureSize = (Spinner) findViewById(R.id.spinnerPictureSize);
            spinnerVideoSize = (Spinner) findViewById(R.id.spinnerVideoSize);
            buttonSettingsOk = (Button) findViewById(R.id.buttonSettingsOk);

            btnFinish = (ImageView) findViewById(R.id.imageViewFinish);
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppRemoteDisplayCamera.this.finish();
                }
            });

            // Initialize Camera
            initCamera();
            // Check wireless connection status
            if (UtilNetwork.IsWifiAvaiable(mContext)) {
                textViewRemoteDevice.setText("WIFI: " + String.valueOf(AppShared.gWifiIp) + ":" + String.valueOf(AppShared.gWifiPort));
            }
            else {
                textViewRemoteDevice.setText("WIFI: " + "Not available");
            }
            // Wake lock
            synchronized (LOCK) {
                if (mWakeLock == null) {
                    // PARTIAL_WAKE_LOCK keeps the CPU running with the screen allowed to turn off.
                    // The key is the tag the system shows for this lock.
                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                    // Not counted: a screen made again (rotation) acquires it again, and the one
                    // release in finish frees it.
                    mWakeLock.setReferenceCounted(false);
                }
                // Acquired on every prepareApp. Because counting is off, extra acquires add
                // nothing and the single release in finish ends the hold.
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAd() {
        try {
            AppShared.ShowAdView = false;
        } catch (Exception e) {

        }
    }

    /**
     * Hides the options button while the panel is open. CloseOptions brings the button back once
     * its slide-out ends.
     */
    private void OpenOptions() {
        try {
            btnOptions.setVisibility(View.INVISIBLE);
            if (SDK < 12) {
                layoutOptions.setVisibility(View.VISIBLE);
                return;
            }
            // The panel must be visible before the animation starts, or the fade-in would not be
            // drawn. translationY(0) undoes the upward offset that CloseOptions left behind.
            layoutOptions.setVisibility(View.VISIBLE);
            // Animate the content view to 100% opacity.
            layoutOptions.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutOptions.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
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
            // ends at translationY -120 and alpha 0. If it was never laid out, its height is 0 and
            // it only fades.
            int shift = layoutOptions.getHeight();
            // Animate the view to 0% opacity. After the animation ends,
            // set its visibility to GONE as an optimization step (it won't
            // participate in layout passes, etc.)
            layoutOptions.animate()
                    .translationY(-shift)
                    .alpha(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE and the return of the options button wait for the animation to
                            // end. A panel that is mid-exit therefore still counts as visible.
                            layoutOptions.setVisibility(View.GONE);
                            btnOptions.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void OpenSettings() {
        try {
            // The spinners are rebuilt on each opening so they list the current camera's sizes and
            // select the stored values.
            prepareSettings();
            layoutSettings.setVisibility(View.INVISIBLE);
            // Below SDK 12 the panel simply appears. Otherwise it becomes visible and fades back
            // to alpha 1 from the 0 that CloseSettings left.
            if (SDK < 12) {
                layoutSettings.setVisibility(View.VISIBLE);
                return;
            }
            layoutSettings.setVisibility(View.VISIBLE);
            // Animate the content view to 100% opacity.
            layoutSettings.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutSettings.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void CloseSettings() {
        try {
            // Without View.animate() the panel is hidden at once.
            if (SDK < 12) {
                layoutSettings.setVisibility(View.GONE);
                return;
            }
            // The settings panel only fades out. It is not translated.
            // Animate the view to 0% opacity. After the animation ends,
            // set its visibility to GONE as an optimization step (it won't
            // participate in layout passes, etc.)
            layoutSettings.animate()
                    .alpha(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutSettings.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills both size spinners from MyCameraPreview2's string lists, selects the stored values and
     * attaches listeners that save new choices. A null stored size makes equals throw, which the
     * outer catch prints, skipping the remaining setup.
     */
    private void prepareSettings() {
        try {
            SizeAdapter videoSizeAdapter = new SizeAdapter(mContext, android.R.layout.simple_spinner_item, android.R.id.text1, MyCameraPreview2.VideoSizeListString);
            videoSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerVideoSize.setAdapter(videoSizeAdapter);
            // Select the current value
            int index;
            String item = AppShared.Preview2VideoSize;
            // Linear search by string equality. If the stored size is not in the list, no
            // setSelection is made and the spinner keeps the adapter's default first position.
            for (index = 0; index < videoSizeAdapter.getCount(); index++) {
                if (item.equals(videoSizeAdapter.getItem(index))) {
                    spinnerVideoSize.setSelection(index);
                    break;
                }
            }
            // Arms the skip so the initial selection event that follows setAdapter does not save a
            // preference.
            mSkip = true;
            spinnerVideoSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mSkip) {
                        mSkip = false;
                        return;
                    }
                    // Saves the chosen video size under "pref_preview2_video_size". Nothing is
                    // applied to the open camera here.
                    AppShared.Preview2VideoSize = (String) videoSizeAdapter.getItem(position);
                    Util.SavePreferenceString(AppShared.gPreferences, "pref_preview2_video_size", AppShared.Preview2VideoSize);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            SizeAdapter pictureSizeAdapter = new SizeAdapter(mContext, android.R.layout.simple_spinner_item, android.R.id.text1, MyCameraPreview2.PictureSizeListString);
            pictureSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPictureSize.setAdapter(pictureSizeAdapter);
            // Select the current value
            item = AppShared.Preview2PictureSize;
            for (index = 0; index < pictureSizeAdapter.getCount(); index++) {
                if (item.equals(pictureSizeAdapter.getItem(index))) {
                    spinnerPictureSize.setSelection(index);
                    break;
                }
            }
            mSkip = true;
            spinnerPictureSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mSkip) {
                        mSkip = false;
                        return;
                    }
                    AppShared.Preview2PictureSize = (String) pictureSizeAdapter.getItem(position);
                    Util.SavePreferenceString(AppShared.gPreferences, "pref_preview2_picture_size", AppShared.Preview2PictureSize);
                    // Unlike the video size, the picture size goes straight to the open camera
                    // through MyCameraPreview2.SetPictureSize, and only when a camera is held.
                    if (MyCameraPreview2.AppCamera != null) MyCameraPreview2.SetPictureSize();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The OK button only closes the panel. Choices are already saved as soon as they are
            // selected.
            buttonSettingsOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseSettings();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the controls panel. On SDK 12 and up it also schedules the auto-hide once the fade-in
     * ends, while below 12 the panel stays until tapped away.
     */
    private void OpenControls() {
        try {
            // Set to INVISIBLE first, then to VISIBLE on either path.
            mControlsView.setVisibility(View.INVISIBLE);
            if (SDK < 12) {
                mControlsView.setVisibility(View.VISIBLE);
                return;
            }
            mControlsView.setVisibility(View.VISIBLE);
            // Animate the content view to 100% opacity.
            mControlsView.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mControlsView.setVisibility(View.VISIBLE);
                            // Schedule a hide().
                            mCloseControlsHandler.removeCallbacks(mCloseControlsRunnable);
                            mCloseControlsHandler.postDelayed(mCloseControlsRunnable, 4000);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void CloseControls() {
        try {
            if (SDK < 12) {
                mControlsView.setVisibility(View.GONE);
                return;
            }
            // The controls slide down by their own height, for example +80 px for an 80 px panel,
            // while the options panel slides up. After the fade the panel becomes GONE.
            int shift = mControlsView.getHeight();
            // Animate the view to 0% opacity. After the animation ends,
            // set its visibility to GONE as an optimization step (it won't
            // participate in layout passes, etc.)
            mControlsView.animate()
                    .translationY(shift)
                    .alpha(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mControlsView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes everything that may have changed while the screen was stopped: preferences, the
     * display and its size, and the camera display orientation. It then makes sure a preview
     * exists, turns on orientation tracking and redraws the icons.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            Util.LoadPreferenceSetting(mContext);
            AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            AppShared.display = AppShared.gDisplay;
            Util.LoadDisplayWidthHeight(mActivity);
            MyCameraPreview2.SetCameraDisplayOrientation(mActivity);
            // Creates a preview only if none exists. After a normal onRestart the preview is
            // already in place and this does nothing.
            SetCameraPreviewStatus(true);
            SetOrientationEventListener(mContext);
            UpdateUiImages();
            // While screen sharing runs, the display size is read again whenever the decor view's
            // size differs from the stored width or height.
            if (AppShared.IsScreenShareRunning && ((decorView.getWidth() != AppShared.DisplayWidth) || (decorView.getHeight() != AppShared.DisplayHeight))) {
                Util.LoadDisplayWidthHeight(mActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs before super.onRestart and so before onStart. It reopens the camera when either the
     * preview view or the camera object is missing, covering a preview whose camera was released.
     */
    @Override
    public void onRestart() {
        try {
            boolean ok = true;
            if (AppShared.AppPreview2 == null)
                ok = false;
            else {
                if (MyCameraPreview2.AppCamera == null)
                    ok = false;
            }
            if (!ok)
                initCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRestart();
    }

    /**
     * Focus changes follow rotation and system bar changes, so the stored display size is
     * refreshed whenever it no longer matches the decor view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reload the display size if it no longer matches the window
        if ((decorView.getWidth() != AppShared.DisplayWidth) || (decorView.getHeight() != AppShared.DisplayHeight))
            Util.LoadDisplayWidthHeight(mActivity);
    }

    @Override
    public void finish() {
        try {
            // Starts closing any open panel. The result is ignored, and the screen finishes
            // regardless of what was open.
            checkDialogOpened();

            // The lock is not reference counted, so this one release frees it however many times
            // the screen was created.
            synchronized (LOCK) {
                // A null check is made because prepareApp can fail before creating the lock.
                if (mWakeLock != null) {
                    mWakeLock.release();
                }
            }
            // Stops orientation updates so the sensor listener does not outlive the screen.
            ReleaseOrientationEventListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try, so the screen finishes even when the cleanup above throws.
        super.finish();
    }


    /**
     * Returns true when at least one panel was visible and has been asked to close. All three
     * panels are checked independently, so several can close in one call.
     */
    private boolean checkDialogOpened() {
        boolean ret = false;
        try {
            if (layoutOptions.getVisibility() == View.VISIBLE) {
                CloseOptions();
                ret = true;
            }
            if (mControlsView.getVisibility() == View.VISIBLE) {
                CloseControls();
                ret = true;
            }
            if (layoutSettings.getVisibility() == View.VISIBLE) {
                CloseSettings();
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * true creates a preview only when none exists. false stops and releases the camera, removes
     * the preview view and clears AppShared.AppPreview2, and does nothing when there is no
     * preview.
     */
    public void SetCameraPreviewStatus(boolean status) {
        try {
            if (status) {
                if (AppShared.AppPreview2 == null)
                    initCamera();
            }
            else {
                // The camera is released before its view is removed, so the view's surface
                // callbacks no longer see a held camera. Clearing AppPreview2 last lets
                // SetCameraPreviewStatus(true) or initCamera rebuild it.
                if (AppShared.AppPreview2 == null)
                    return;
                // release camera here
                if (AppShared.AppPreview2 != null)
                    MyCameraPreview2.StopPreviewReleaseCamera();
                // remove video layout from top layout
                try {
                    if (mLayoutCameraView != null)
                        mLayoutCameraView.removeView(AppShared.AppPreview2);
                } catch (Exception ignored) {
                }
                AppShared.AppPreview2 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes which cameras exist, closes any current preview, opens camera
     * MyCameraPreview2.CameraId and places a new MyCameraPreview2 in mLayoutCameraView. When
     * neither camera exists, no preview is made, but the shared preferences are still loaded.
     */
    public void initCamera() {
        try {
            // Get Camera
            MyCameraHelper.GetCamerasAvailability2(mContext);
            // Open Camera
            Thread.sleep(400);
            // Pauses the calling thread for 400 ms before a camera is opened.
            if (MyCameraPreview2.HasFrontCam || MyCameraPreview2.HasRearCam) {
                // An existing preview is fully taken down in this order: clear the preview
                // callback, stop the preview, release the camera. Then its view is removed, so a
                // single camera and a single preview view exist.
                if (AppShared.AppPreview2 != null) {
                    if (MyCameraPreview2.AppCamera != null) {
                        MyCameraPreview2.AppCamera.setPreviewCallback(null);
                        MyCameraPreview2.AppCamera.stopPreview();
                        MyCameraPreview2.AppCamera.release();
                        MyCameraPreview2.AppCamera = null;
                    }
                    AppShared.AppPreview2 = null;
                    if (mLayoutCameraView.getChildCount() > 0) {
                        mLayoutCameraView.removeAllViews();
                    }
                }
                // Camera
                Camera camera = MyCameraHelper.GetCameraInstanceById2(mContext, MyCameraPreview2.CameraId);
                // SurfaceView
                LoadCameraEvents();
                AppShared.AppPreview2 = new MyCameraPreview2(mContext, mActivity, camera, mCameraEvents);
                // -- Add preview and controls --
                mLayoutCameraView.addView(AppShared.AppPreview2);
                // The view finder size is taken from the layout params that the preview carries
                // once it has been added, which are not its measured size.
                AppShared.gViewFinderWidth = AppShared.AppPreview2.getLayoutParams().width;
                AppShared.gViewFinderHeight = AppShared.AppPreview2.getLayoutParams().height;
            }
            AppShared.gPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is also written to a file in AppShared.RootFolder whose name ends with the
            // current time in milliseconds, so each failure gets its own file.
            Util.SaveExceptionToFile(AppShared.RootFolder + "err_initCamera_" + String.valueOf(System.currentTimeMillis()) + ".txt", e);
        }
    }

    /**
     * Builds the callback set handed to MyCameraPreview2. SurfaceChangeFinished is the only event
     * that acts: once the preview surface is ready, it asks the preview for a frame.
     */
    private void LoadCameraEvents() {
        try {
            mCameraEvents = new MyCameraPreview2.Events() {
                @Override
                public void Error(int reason) {
                }

                @Override
                public void VideoPrepared() {
                }

                @Override
                public void VideoRecordStarted() {
                }

                @Override
                public void VideoRecordStopped() {
                }

                @Override
                public void VideoRecordingStatus(long millis) {
                }

                @Override
                public void VideoSaved(String fileName) {
                }

                @Override
                public void PhotoSaved(String fileName) {
                }

                @Override
                public void FaceDetected(Camera.Face[] faces) {
                }

                @Override
                public void CameraReleased() {
                }

                @Override
                public void SurfaceChangeFinished() {
                    MyCameraPreview2.RequestPreviewFrame();
                }

                @Override
                public void NewPhotoData(byte[] data) {
                }

                @Override
                public void NewFrameData(byte[] data) {
                }

                @Override
                public void NewFrameImage(Bitmap bmp) {
                }

                @Override
                public void NewPhotoImage(Bitmap bmp) {
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, and posts to the main looper after 500 ms, so it can be called from any thread. The
     * camera then has time to apply parameters set just before.
     */
    public static void UpdateUiImages() {
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // No preview or no open camera shows the auto icon without touching any
                    // parameters.
                    if (AppShared.AppPreview2 == null)
                        btnFlash.setImageResource(R.drawable.ic_action_flash_automatic);
                    else {
                        if (MyCameraPreview2.AppCamera == null)
                            btnFlash.setImageResource(R.drawable.ic_action_flash_automatic);
                        else {
                            Camera.Parameters params = MyCameraPreview2.CameraParameters;
                            List supportedFlashModes = null;
                            supportedFlashModes = params.getSupportedFlashModes();
                            if (supportedFlashModes == null) {
                                btnFlash.setImageResource(R.drawable.ic_action_flash_off);
                                return;
                            }
                            else {
                                // Maps the stored mode to an icon: torch shows on, off shows off,
                                // and auto or any other value shows auto.
                                if (MyCameraPreview2.FlashMode.equals("torch"))
                                    btnFlash.setImageResource(R.drawable.ic_action_flash_on);
                                else if (MyCameraPreview2.FlashMode.equals("auto"))
                                    btnFlash.setImageResource(R.drawable.ic_action_flash_automatic);
                                else if (MyCameraPreview2.FlashMode.equals("off"))
                                    btnFlash.setImageResource(R.drawable.ic_action_flash_off);
                                else
                                    btnFlash.setImageResource(R.drawable.ic_action_flash_automatic);
                            }
                            // Sync the camera's flash mode with the setting
                            if (!MyCameraPreview2.FlashMode.equals(params.getFlashMode())) {
                                params.setFlashMode(MyCameraPreview2.FlashMode);
                                MyCameraPreview2.AppCamera.setParameters(params);
                            }
                            // The connection icon is refreshed only on this path, when a camera is
                            // open and it reports flash modes.
                            UpdateConnectionStatusImage();
                        }
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs its work on the UI thread through mActivity, so the Bluetooth or WiFi services may call
     * it from their own threads. Nothing happens before onCreate has set mActivity.
     */
    public static void UpdateConnectionStatusImage() {
        try {
            if (mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (btnConnection == null)
                        return;
                    if (isConnected()) {
                        btnConnection.setBackgroundResource(R.drawable.btn_circle_down_padding);
                    } else {
                        btnConnection.setBackgroundResource(R.drawable.btn_circle_up_padding);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either the Bluetooth or the WiFi service reports its connected state. A null
     * service counts as not connected, and an exception leaves the result false.
     */
    private static boolean isConnected() {
        boolean ret = false;
        try {
            // State 3 means connected
            if (AppShared.gBluetoothService2 != null) {
                if (AppShared.gBluetoothService2.GetState() == BluetoothService.STATE_CONNECTED)
                    ret = true;
            }
            if (AppShared.gWifiService2 != null) {
                if (AppShared.gWifiService2.GetState() == WifiService.STATE_CONNECTED)
                    ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Creates the listener only once and enables it only when a sensor can detect orientation.
     * Every callback stores the raw value in AppShared.gOrientation: degrees 0 to 359, or
     * ORIENTATION_UNKNOWN (-1) when the device lies flat.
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
            if (mOrientationEventListener.canDetectOrientation ()) {
                mOrientationEventListener.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables and drops the listener, so the next SetOrientationEventListener builds a new one
     * for the current context.
     */
    public static void ReleaseOrientationEventListener() {
        try {
            if (mOrientationEventListener != null) {
                mOrientationEventListener.disable();
                mOrientationEventListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int REQUEST_CONNECT_DEVICE = 1,
            REQUEST_CONNECT_DEVICE_SECURE = 1,
            REQUEST_CONNECT_DEVICE_INSECURE = 2,
            REQUEST_ENABLE_BT = 3, MEDIA_PROJECTION_PERMISSION_CODE = 1234;

    /**
     * No request code is handled here. Results only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///// Adapter classes
    private static class SizeAdapter extends ArrayAdapter {
        /**
         * The same list passed to ArrayAdapter, read directly by getView.
         */
        private List items;
        public SizeAdapter(Context context, int resource, int textViewResourceId, List objects) {
            super(context, resource, textViewResourceId, objects);
            items = objects;
        }

        /**
         * Builds the closed spinner's view. It reuses convertView when given, otherwise it
         * inflates the platform spinner item, and shows the item's toString. Drop-down rows come
         * from ArrayAdapter using the resource set through setDropDownViewResource.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
            }
            String item = items.get(position).toString();
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(item);
            return convertView;
        }
    }
}

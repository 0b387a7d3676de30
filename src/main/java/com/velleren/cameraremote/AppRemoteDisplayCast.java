/*
 * Mirrors the device screen to a remote viewer: the cast button asks for screen-capture consent,
 * and the granted result feeds a MediaProjection whose virtual display renders into an
 * ImageReader. Each frame is handled on a dedicated handler thread, copied into a bitmap,
 * optionally downscaled, JPEG-compressed and written to the Bluetooth or Wi-Fi service picked by
 * AppShared.gConnectionMode, framed by a text header line and a terminator line. Most state sits
 * in static fields and in AppShared, so the capture objects, the frame thread and the service
 * callbacks all work on one shared copy. Connection services are set up only after capture starts,
 * and onStart rebuilds the projection from the saved consent result while sharing is running; a
 * partial wake lock is held from prepareApp until finish.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velleren.cameraremote.remotedisplay.BluetoothService;
import com.velleren.cameraremote.remotedisplay.WifiService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class AppRemoteDisplayCast extends AppCompatActivity {

    /**
     * Monitor held around the wake lock's creation and acquire in prepareApp and its release in
     * finish, so those steps on the shared static lock cannot interleave.
     */
    private static final Object LOCK = AppRemoteDisplayCast.class;
    /**
     * Tag passed to PowerManager.newWakeLock for the partial wake lock created in prepareApp.
     */
    private static final String WAKELOCK_KEY = "CameraRemote:CAMERA_MODE";

    public static final int REQUEST_CONNECT_DEVICE_SECURE   = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Has the same value 1 as REQUEST_CONNECT_DEVICE_SECURE, so the device list opened by
     * showDeviceList returns into the REQUEST_CONNECT_DEVICE case of onActivityResult.
     */
    public static final int REQUEST_CONNECT_DEVICE          = 1;
    public static final int REQUEST_ENABLE_BT               = 3;

    /**
     * Request code for the screen-capture consent screen; onActivityResult starts capture only
     * when this code comes back with RESULT_OK.
     */
    public static final int MEDIA_PROJECTION_PERMISSION_CODE = 1234;

    /**
     * API level copied from Build.VERSION.SDK_INT in onCreate; it stays 0 until then, and the cast
     * button and the pixel format choice both branch on it.
     */
    public static int SDK;

    /**
     * Mode handed to each new BluetoothService and WifiService; the service callbacks compare it
     * with MODE_CAST before reacting.
     */
    private static int mMode;

    /**
     * Power-of-two divisor for outgoing frames, reset to 1 for each frame by
     * CheckScreenBitmapSizeToSend and raised only for screens above the pixel budget.
     */
    private static int mBitmapScale = 1;
    /**
     * Size of the cached scaled bitmap; starting at 1 makes the first GenerateScaledBitmap call
     * see a new size and allocate the bitmap and its canvas.
     */
    private static int mScaleWidth = 1;
    private static int mScaleHeight = 1;
    private static Canvas mCanvasForScale;
    private static Bitmap screenBitmapScaled;

    /**
     * Read once in prepareApp; SetupConnectionServices skips all Bluetooth setup when it is false.
     */
    private static boolean mBluetoothAvailable;

    /**
     * Per-frame JPEG buffer: a new stream is made for each sent frame and its bytes copied into
     * mImageDataToSend before the stream is closed.
     */
    private static ByteArrayOutputStream mBos;
    private static byte[] mImageDataToSend;

    private static MediaProjectionManager mediaProjectionManager;
    /**
     * Capture chain built in startScreenCaptureService and refreshScreenCaptureService: the
     * projection feeds the virtual display, which draws into this reader's surface.
     */
    private static ImageReader imageReader;
    private static VirtualDisplay virtualDisplay;
    private static MediaProjection mediaProjection;
    /**
     * Latest acquired frame; screenImageReady closes it in its finally block so the reader can
     * hand out further images.
     */
    private static Image screenImage;
    /**
     * Full-width frame copy, whose width may exceed the screen by the row padding of the image
     * buffer.
     */
    private static Bitmap screenBitmap;

    public static ByteBuffer mImageData;
    /**
     * Dimensions of the last captured image as reported by Image, without row padding; used for
     * the full-size header and the scaling decision.
     */
    public static int mImageWidth;
    public static int mImageHeight;
    /**
     * Set while a frame is being compressed and written; screenImageReady skips sending while it
     * is true and clears it in finally.
     */
    public static boolean mDataSending;
    public static int mDataChunkSize = 1024;

    private static ImageView btnCast;
    private static ImageView btnCamera;
    private static TextView textViewLink;
    private static TextView textViewWifiInfo;
    private static FloatingActionButton fabHelp;

    private static Handler looperHandler;
    private static HandlerThread frameThread;
    /**
     * Consent result saved by startScreenCaptureService so refreshScreenCaptureService can ask
     * MediaProjectionManager for a new projection without asking the user again.
     */
    private static Intent projectionRequestIntent;
    private static int projectionRequestResultCode;
    /**
     * Window root view; its size is compared with AppShared.DisplayWidth and DisplayHeight to
     * notice rotation or resizing.
     */
    private static View decorView;

    private static PowerManager.WakeLock mWakeLock;

    private static String ScreenshotsFolder;
    private static boolean DEBUG = false;
    private static boolean mUseScaledScreenBitmap;

    /**
     * Pixel budget of 720 x 480 = 345600; frames above it are checked for downscaling before
     * sending over Bluetooth.
     */
    private static final int mScreenSizeMaxToSend = 720 * 480;

    public static Activity mActivity;
    public static Context mContext;

    //Buttons onclicklisteners
    private View.OnClickListener btnCastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // MediaProjection exists from API 21 on, so older devices only get a message.
            if (SDK < 21) {
                Snackbar.make(fabHelp, "Requires android 5.0 (Lollipop) and above!", Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    if (AppShared.IsScreenShareRunning) {
                        closeScreenCaptureService();
                    } else {
                        prepareScreenSharing();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    private View.OnClickListener btnCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing camera activity instead of
            // stacking a second one.
            Intent startIntent = new Intent(mContext, AppRemoteDisplayCamera.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(startIntent);
        }
    };
    private View.OnClickListener textViewLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the web link in whatever app handles ACTION_VIEW for that address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
            mContext.startActivity(browserIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_remote_display_cast);

        //Prevent screen from timing out and lock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must come before Util.LoadPreferenceSetting and prepareApp, which are handed mContext
        // and mActivity.
        AppRemoteDisplayCast.mActivity = AppRemoteDisplayCast.this;
        AppRemoteDisplayCast.mContext = AppRemoteDisplayCast.this;

        AppShared.gContext = AppRemoteDisplayCast.this;
        AppShared.gActivity = this;
        AppShared.gResources = getResources();

        // Both AppShared display fields point to the same Display; onStart refreshes them after
        // the activity comes back.
        AppShared.gDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        AppShared.display = AppShared.gDisplay;

        // Captured here because onStart and onWindowFocusChanged compare its size with the stored
        // display size.
        decorView = getWindow().getDecorView();

        // Set before prepareApp wires the cast button, whose listener branches on SDK.
        SDK = Build.VERSION.SDK_INT;

        //Load preferences
        Util.LoadPreferenceSetting(AppRemoteDisplayCast.mContext);

        //Load device rotation
        Util.LoadDeviceRotation(AppRemoteDisplayCast.mActivity);

        //Check and create app folders if required
        Util.CheckAndCreateAppFolders();

        //Prepare app
        this.prepareApp();

        //Show or hide the ad container
        this.loadAd();
    }

    /**
     * Shows or hides the ad container according to AppShared.ShowAdView; a missing container is
     * ignored and any exception is swallowed.
     */
    private void loadAd()
    {
        try {
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.layoutAdContainer);
            if (AppShared.ShowAdView == false) {
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
                return;
            } else {
                if (adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception ex1)
        {
        }
    }

    /**
     * Wires the buttons, works out the Wi-Fi address and listening port shown to the user, and
     * acquires the wake lock.
     */
    private void prepareApp(){
        try{
            // Cached so later Bluetooth setup does not query the adapter again.
            mBluetoothAvailable = UtilNetwork.IsBluetoothAvailable();

            fabHelp = (FloatingActionButton)findViewById(R.id.fabHelp);
            fabHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
                    mContext.startActivity(browserIntent);
                }
            });

            btnCast = (ImageView)findViewById(R.id.imageViewCast);
            btnCast.setOnClickListener(btnCastListener);

            btnCamera = (ImageView)findViewById(R.id.imageViewCamera);
            btnCamera.setOnClickListener(btnCameraListener);

            textViewLink = (TextView)findViewById(R.id.textViewLink);
            textViewLink.setOnClickListener(textViewLinkListener);

            textViewWifiInfo = (TextView)findViewById(R.id.textViewWifiInfo);

            // The IP and free port picked here are the ones setupWifiService later passes to
            // ServerStart, so the text shown matches the address a viewer must connect to.
            if (UtilNetwork.IsWifiAvaiable(mContext) == true) {
                AppShared.gWifiIp = UtilNetwork.GetWifiIpAddress2(mContext);
                AppShared.gWifiPort = UtilNetwork.GetSocketFreePort();
                textViewWifiInfo.setText("WIFI: " + AppShared.gWifiIp + ":" + String.valueOf(AppShared.gWifiPort));
            }
            else
            {
                textViewWifiInfo.setText("WIFI: Not available");

                // Without Wi-Fi the stored info address is cleared and the port set to -1.
                AppShared.gWifiInfoIp = "";
                AppShared.gWifiInfoPort = -1;
            }

            //Keep the CPU running while the app is active
            synchronized (LOCK) {
                // Created once per process because the field is static; a recreated activity
                // reuses the same lock.
                if (mWakeLock == null) {
                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                    //Not counted: a screen made again (rotation) acquires it again, one release in finish frees it
                    mWakeLock.setReferenceCounted(false);
                }
                // Acquired without a timeout, so it stays held until finish releases it.
                mWakeLock.acquire();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        try{
            //Load preferences
            Util.LoadPreferenceSetting(AppRemoteDisplayCast.mContext);

            //Reload screen size
            AppShared.gDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            AppShared.display = AppShared.gDisplay;
            Util.LoadDisplayWidthHeight(mActivity);

            // Red cast icon and enabled camera button mean sharing is on; the dark icons and a
            // disabled camera button mean it is off.
            if (AppShared.IsScreenShareRunning)
            {
                btnCast.setImageResource(R.drawable.ic_media_route_red);
                btnCamera.setImageResource(R.drawable.ic_action_camera);
                btnCamera.setEnabled(true);
            }
            else{
                btnCast.setImageResource(R.drawable.ic_media_route_dark);
                btnCamera.setImageResource(R.drawable.ic_action_camera_dark);
                btnCamera.setEnabled(false);
            }
            btnCast.invalidate();
            btnCamera.invalidate();

            // The display size is reloaded if the window no longer matches the stored size, so the
            // rebuilt capture sees the current values.
            if (AppShared.IsScreenShareRunning)
            {
                if (decorView.getWidth() != AppShared.DisplayWidth)
                {
                    Util.LoadDisplayWidthHeight(mActivity);
                }
                else if (decorView.getHeight() != AppShared.DisplayHeight)
                {
                    Util.LoadDisplayWidthHeight(mActivity);
                }

                // Recreates the projection, reader and virtual display with the saved consent
                // result on every onStart while sharing runs.
                refreshScreenCaptureService();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRestart()
    {
        try{
            if (AppShared.IsScreenShareRunning)
            {
                btnCast.setImageResource(R.drawable.ic_media_route_red);
                btnCamera.setImageResource(R.drawable.ic_action_camera);
                btnCamera.setEnabled(true);
            }
            else{
                btnCast.setImageResource(R.drawable.ic_media_route_dark);
                btnCamera.setImageResource(R.drawable.ic_action_camera_dark);
                btnCamera.setEnabled(false);
            }
            btnCast.invalidate();
            btnCamera.invalidate();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (decorView.getWidth() != AppShared.DisplayWidth) {
            Util.LoadDisplayWidthHeight(mActivity);
        } else if (decorView.getHeight() != AppShared.DisplayHeight) {
            Util.LoadDisplayWidthHeight(mActivity);
        }
    }

    @Override
    public void finish()
    {
        try
        {
            synchronized (LOCK) {
                if (mWakeLock != null) {
                    mWakeLock.release();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case MEDIA_PROJECTION_PERMISSION_CODE:
                // A refused or cancelled consent leaves capture stopped.
                if(resultCode != Activity.RESULT_OK) {
                    return;
                }
                startScreenCaptureService(resultCode, data);
                break;
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked device address comes back as an extra; an empty or missing
                    // address skips the connect.
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    if (address != null && address.length() > 0) {
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        AppShared.gBluetoothService2.Connect(device);
                        showBluetoothConnecting();
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK){
                    // After the user turns Bluetooth on, the service is built with the current
                    // mode.
                    setupBluetoothService(mMode);
                } else {
                    // A refusal shows a snackbar whose action asks again through
                    // showBluetoothEnable, which returns here with the same request code.
                    Snackbar.make(fabHelp, "Bluetooth is not available.", Snackbar.LENGTH_LONG)
                            .setAction("Enable", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showBluetoothEnable();
                                }
                            })
                            .show();
                }
                break;
        }
    }

    private void prepareMediaProjection()
    {
        try {
            if (mediaProjectionManager == null) {
                mediaProjectionManager = (android.media.projection.MediaProjectionManager) mContext.getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the consent screen; the user's answer arrives in onActivityResult under
     * MEDIA_PROJECTION_PERMISSION_CODE.
     */
    private void prepareScreenSharing(){
        try{
            if (AppRemoteDisplayCast.SDK < 21)
            {
                Toast.makeText(mContext, "Screen sharing requires Lollipop!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                prepareMediaProjection();
                Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                startActivityForResult(intent, MEDIA_PROJECTION_PERMISSION_CODE);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds the capture chain from a granted consent and then starts the connection services; the
     * finally block marks sharing as running even if a step throws.
     */
    private void startScreenCaptureService(int resultCode, Intent data) {
        try{
            // Kept for refreshScreenCaptureService, which needs the same result code and intent to
            // build a new projection.
            projectionRequestResultCode = resultCode;
            projectionRequestIntent = data;

            //Start media projection
            looperHandler = new android.os.Handler(getFrameLooper());

            // Covers the case where the manager was not fetched yet, because the consent intent
            // could come from an earlier activity instance.
            prepareMediaProjection();

            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            // The stop callback does nothing; it is registered with a null handler, so it would
            // run on the calling thread's looper.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                }
            }, null);

            // Density used for the virtual display so the mirrored layout matches the real screen.
            AppShared.ScreenDensity = mContext.getResources().getDisplayMetrics().densityDpi;

            if (AppRemoteDisplayCast.DEBUG) {
                createDebugFolder();
            }

            Log.i("DBG", String.valueOf(AppShared.ScreenShareWidth) + ", " + String.valueOf(AppShared.ScreenShareHeight));
            Log.i("DBG", String.valueOf(AppShared.DisplayWidth) + ", " + String.valueOf(AppShared.DisplayHeight));

            // The capture size is fixed here from the display size; refreshScreenCaptureService
            // reuses these values without copying them again.
            AppShared.ScreenShareWidth = AppShared.DisplayWidth;
            AppShared.ScreenShareHeight = AppShared.DisplayHeight;

            if (AppRemoteDisplayCast.SDK >= 21) {
                // the virtual display renders RGBA_8888 from Lollipop on; a reader of another format gets no frame
                AppShared.gImageFormat = PixelFormat.RGBA_8888;
            }
            else
            {
                AppShared.gImageFormat = ImageFormat.JPEG;
            }

            //Create image reader
            imageReader = ImageReader.newInstance(AppShared.ScreenShareWidth, AppShared.ScreenShareHeight, AppShared.gImageFormat, 3);

            // The reader holds up to 3 images; each arrival runs screenImageReady on the frame
            // thread, and exceptions are caught so one bad frame does not end the listener.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    try {
                        screenImageReady(reader);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, looperHandler);

            // AUTO_MIRROR makes the virtual display mirror the default display into the reader's
            // surface at the share size and density.
            virtualDisplay = mediaProjection.createVirtualDisplay("Screen Share", AppShared.ScreenShareWidth, AppShared.ScreenShareHeight,
                    AppShared.ScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);

            btnCast.setImageResource(R.drawable.ic_media_route_red);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally
        {
            // Runs after success or failure, so the buttons, the snackbar and the connection
            // services are set up in both cases.
            AppShared.IsScreenShareRunning = true;
            btnCamera.setImageResource(R.drawable.ic_action_camera);
            btnCamera.setEnabled(true);
            Snackbar.make(fabHelp, "Screen sharing is ready. Connect from remote device.", Snackbar.LENGTH_LONG).show();

            // Services start only now, after capture exists, so a viewer cannot connect before
            // frames are produced.
            SetupConnectionServices();
        }
    }

    // Frames are encoded and sent on this thread: a socket write on the main thread throws.
    private static Looper getFrameLooper() {
        // The thread is created once and kept; refreshScreenCaptureService reuses its looper for
        // every rebuilt reader.
        if (frameThread == null) {
            frameThread = new HandlerThread("ScreenFrames");
            frameThread.start();
        }
        return frameThread.getLooper();
    }

    private void refreshScreenCaptureService()
    {
        try{
            // The reader is closed first; the display and projection are released together, and
            // only when a display exists.
            if (imageReader != null) {
                AppRemoteDisplayCast.imageReader.close();
            }
            if(virtualDisplay != null) {
                AppRemoteDisplayCast.virtualDisplay.release();
                AppRemoteDisplayCast.mediaProjection.stop();
            }

            // Pauses one second between teardown and rebuild; it blocks the calling thread, which
            // is the main thread when called from onStart.
            Thread.sleep(1000);

            //Start media projection
            AppRemoteDisplayCast.looperHandler = new android.os.Handler(getFrameLooper());

            prepareMediaProjection();

            // Reuses the saved result code and intent; a new projection is requested from the
            // manager without showing the consent screen again.
            mediaProjection = mediaProjectionManager.getMediaProjection(projectionRequestResultCode, projectionRequestIntent);
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                }
            }, null);

            AppShared.ScreenDensity = mContext.getResources().getDisplayMetrics().densityDpi;

            if (AppRemoteDisplayCast.SDK >= 21) {
                AppShared.gImageFormat = PixelFormat.RGBA_8888;
            }
            else
            {
                AppShared.gImageFormat = ImageFormat.JPEG;
            }

            //Create image reader
            AppRemoteDisplayCast.imageReader = ImageReader.newInstance(AppShared.ScreenShareWidth, AppShared.ScreenShareHeight, AppShared.gImageFormat, 3);

            // Same frame path as in startScreenCaptureService: frames go to screenImageReady on
            // the frame thread.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    try {
                        screenImageReady(reader);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, looperHandler);

            virtualDisplay = mediaProjection.createVirtualDisplay("Screen Share", AppShared.ScreenShareWidth, AppShared.ScreenShareHeight,
                    AppShared.ScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeScreenCaptureService() {
        // Stops capture, marks sharing as off, dims the camera button and stops any running
        // connection service through handleDisconnect.
        try {
            if (imageReader != null) {
                AppRemoteDisplayCast.imageReader.close();
            }
            if(virtualDisplay != null) {
                AppRemoteDisplayCast.virtualDisplay.release();
                AppRemoteDisplayCast.mediaProjection.stop();
            }
            // Cleared so no later call uses the stopped projection; a new one is made only after
            // fresh consent.
            AppRemoteDisplayCast.mediaProjection = null;
            AppShared.IsScreenShareRunning = false;

            btnCast.setImageResource(R.drawable.ic_media_route_dark);
            btnCamera.setImageResource(R.drawable.ic_action_camera_dark);
            btnCamera.setEnabled(false);

            // Also stops services still listening for a client, so the next cast starts them from
            // scratch.
            handleDisconnect();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void createDebugFolder()
    {
        try {
            ScreenshotsFolder = Util.CreatePreviewRecordFolder2();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * JPEG quality for frames saved in debug mode.
     */
    private int getScreenshotsQuality() {
        return 65;
    }

    /**
     * Runs on the frame thread for each new image: copies it into screenBitmap, then either saves
     * it as a JPEG in debug mode or compresses and writes it to the connected transport, and
     * always closes the image.
     */
    private void screenImageReady(ImageReader reader) {
        try {
            // Takes the newest image and drops older ones still queued in the reader; null means
            // nothing new arrived, and the finally block still runs.
            screenImage = reader.acquireLatestImage();
            if (screenImage == null) {
                return;
            }

            // Only logs a size mismatch; the frame is still processed at the image's own size.
            if ((screenImage.getWidth() != AppShared.DisplayWidth) || (screenImage.getHeight() != AppShared.DisplayHeight)) {
                Log.i("DBG", String.valueOf(screenImage.getWidth()) + "x" + String.valueOf(screenImage.getHeight()) + ", " + String.valueOf(AppShared.ScreenShareWidth) + "x" + String.valueOf(AppShared.ScreenShareHeight));
            }

            Image.Plane[] planes = screenImage.getPlanes();

            // RGBA_8888 has a single plane, so plane 0 holds all pixels; rewind makes the copy
            // start at the first byte.
            ByteBuffer screenBuffer = planes[0].getBuffer();
            screenBuffer.rewind();

            //Create screenBitmap
            mImageWidth = screenImage.getWidth();
            mImageHeight = screenImage.getHeight();
            if (AppRemoteDisplayCast.SDK >= 21) {
                AppShared.gImageFormat = PixelFormat.RGBA_8888;
            } else {
                AppShared.gImageFormat = ImageFormat.JPEG;
            }
            if (AppRemoteDisplayCast.SDK >= 21) {
                // Example: width 1080, pixel stride 4 and row stride 4352 give rowPadding 4352 -
                // 4320 = 32 bytes, so the bitmap is 1080 + 32 / 4 = 1088 pixels wide and the
                // padded rows copy straight in.
                int pixelStride = planes[0].getPixelStride();
                int rowPadding = planes[0].getRowStride() - pixelStride * mImageWidth;
                screenBitmap = Bitmap.createBitmap(mImageWidth + rowPadding / pixelStride, mImageHeight, Bitmap.Config.ARGB_8888);
                screenBitmap.copyPixelsFromBuffer(screenBuffer);
            } else {
                Log.i("DBG", String.valueOf(AppShared.ScreenShareWidth) + ", " + String.valueOf(AppShared.ScreenShareHeight));
                Log.i("DBG", String.valueOf(AppShared.DisplayWidth) + ", " + String.valueOf(AppShared.DisplayHeight));
                Log.i("DBG", String.valueOf(mImageWidth) + ", " + String.valueOf(mImageHeight));
                screenBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
                screenBitmap.copyPixelsFromBuffer(screenBuffer);
            }

            // In debug mode frames are only saved to files and nothing is sent to the viewer.
            if (AppRemoteDisplayCast.DEBUG)
            {
                //Compress image to jpeg format and save as file
                int jpegQuality = this.getScreenshotsQuality();
                // Milliseconds since the epoch make the file names unique and in capture order.
                String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";

                FileOutputStream fos = new FileOutputStream(ScreenshotsFolder + filename);

                //Compress to jpeg and save as file
                screenBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);

                //Flush and close file
                fos.flush();
                fos.close();
            }
            else if (!mDataSending)
            {
                //Send image data
                mDataSending = true;

                // Decided from the full frame size before the transport is chosen.
                mUseScaledScreenBitmap = CheckScreenBitmapSizeToSend();

                // gConnectionMode is 1 after a Bluetooth peer connects and 2 after a Wi-Fi peer
                // connects; any value other than 1 takes the Wi-Fi path.
                if (AppShared.gConnectionMode == 1) {
                    //Send via bluetooth
                    if (AppShared.gBluetoothService2 != null && AppShared.gBluetoothService2.GetState() == BluetoothService.STATE_CONNECTED) {
                        // A new stream per frame, so no bytes from the previous frame are carried
                        // over.
                        mBos = new ByteArrayOutputStream();

                        int jpgQuality = 65;

                        if (mUseScaledScreenBitmap) {
                            // Scales into the cached screenBitmapScaled, which is then compressed
                            // at quality 65.
                            GenerateScaledBitmap(mBitmapScale);
                            AppRemoteDisplayCast.screenBitmapScaled.compress(Bitmap.CompressFormat.JPEG, jpgQuality, mBos);
                            mImageDataToSend = mBos.toByteArray();
                            mBos.close();

                            // Header line: data_header, byte count, width, height and pixel
                            // format, separated by ":::". The format is the reader's pixel format,
                            // while the payload is JPEG bytes.
                            String msg = "data_header:::" + String.valueOf(mImageDataToSend.length) + ":::" + String.valueOf(AppRemoteDisplayCast.screenBitmapScaled.getWidth()) + ":::" + String.valueOf(AppRemoteDisplayCast.screenBitmapScaled.getHeight()) + ":::" + String.valueOf(AppShared.gImageFormat) + ":::";

                            byte[] dataHeader = (msg + "\r\n").getBytes();
                            AppShared.gBluetoothService2.Write(dataHeader);

                            // Terminator line written after the payload so the receiver can check
                            // where the frame ends.
                            byte[] endOfData = ":::\r\n".getBytes();

                            // Header, payload and terminator are written in that order with no
                            // other writes in between from this method.
                            AppShared.gBluetoothService2.Write(mImageDataToSend, 0, mImageDataToSend.length);
                            AppShared.gBluetoothService2.Write(endOfData, 0, endOfData.length);
                        } else {
                            //Full-size frames are sent with lower quality
                            AppRemoteDisplayCast.screenBitmap.compress(Bitmap.CompressFormat.JPEG, 25, mBos);
                            mImageDataToSend = mBos.toByteArray();
                            mBos.close();

                            // The full-size header carries the image width without row padding,
                            // while the JPEG is made from the padded bitmap.
                            String msg = "data_header:::" + String.valueOf(mImageDataToSend.length) + ":::" + String.valueOf(AppRemoteDisplayCast.mImageWidth) + ":::" + String.valueOf(AppRemoteDisplayCast.mImageHeight) + ":::" + String.valueOf(AppShared.gImageFormat) + ":::";

                            byte[] dataHeader = (msg + "\r\n").getBytes();
                            AppShared.gBluetoothService2.Write(dataHeader);

                            byte[] endOfData = ":::\r\n".getBytes();

                            AppShared.gBluetoothService2.Write(mImageDataToSend, 0, mImageDataToSend.length);
                            AppShared.gBluetoothService2.Write(endOfData, 0, endOfData.length);
                        }
                    }
                } else {
                    //Send via wifi
                    if (AppShared.gWifiService2 != null && AppShared.gWifiService2.GetState() == WifiService.STATE_CONNECTED) {
                        mBos = new ByteArrayOutputStream();

                        // Wi-Fi frames are never scaled here: this flag is forced false, so they
                        // always take the full-size, quality 25 branch below.
                        mUseScaledScreenBitmap = false;

                        int jpgQuality = 65;

                        if (mUseScaledScreenBitmap) {
                            GenerateScaledBitmap(mBitmapScale);
                            AppRemoteDisplayCast.screenBitmapScaled.compress(Bitmap.CompressFormat.JPEG, jpgQuality, mBos);
                            mImageDataToSend = mBos.toByteArray();
                            mBos.close();

                            String msg = "data_header:::" + String.valueOf(mImageDataToSend.length) + ":::" + String.valueOf(AppRemoteDisplayCast.screenBitmapScaled.getWidth()) + ":::" + String.valueOf(AppRemoteDisplayCast.screenBitmapScaled.getHeight()) + ":::" + String.valueOf(AppShared.gImageFormat) + ":::";

                            byte[] dataHeader = (msg + "\r\n").getBytes();
                            AppShared.gWifiService2.write(dataHeader);

                            byte[] endOfData = ":::\r\n".getBytes();

                            AppShared.gWifiService2.write(mImageDataToSend, 0, mImageDataToSend.length);
                            AppShared.gWifiService2.write(endOfData, 0, endOfData.length);
                        } else {
                            //Full-size frames are sent with lower quality
                            AppRemoteDisplayCast.screenBitmap.compress(Bitmap.CompressFormat.JPEG, 25, mBos);
                            mImageDataToSend = mBos.toByteArray();
                            mBos.close();

                            String msg = "data_header:::" + String.valueOf(mImageDataToSend.length) + ":::" + String.valueOf(AppRemoteDisplayCast.mImageWidth) + ":::" + String.valueOf(AppRemoteDisplayCast.mImageHeight) + ":::" + String.valueOf(AppShared.gImageFormat) + ":::";

                            byte[] dataHeader = (msg + "\r\n").getBytes();
                            AppShared.gWifiService2.write(dataHeader);

                            byte[] endOfData = ":::\r\n".getBytes();

                            AppShared.gWifiService2.write(mImageDataToSend, 0, mImageDataToSend.length);
                            AppShared.gWifiService2.write(endOfData, 0, endOfData.length);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failed frame only prints its error; the next frame is tried normally.
            ex.printStackTrace();
            mDataSending = false;
        } finally {
            // Closing the image returns its buffer to the reader; with at most 3 images held,
            // frames would stop arriving if images stayed open.
            if(screenImage != null) {
                screenImage.close();
            }
            mDataSending = false;
        }
    }

    /**
     * Chooses the scale for the current frame and returns true only when it is above 1, meaning
     * the frame should be downscaled before sending.
     */
    private static boolean CheckScreenBitmapSizeToSend() {
        boolean returnvalue = false;
        try {
            // Example: 1280 x 720 is 921600 pixels, above the 345600 budget, but
            // GetScaleForSending returns 1 for it, so the frame is sent at full size.
            int screenSize = mImageWidth * mImageHeight;
            mBitmapScale = 1;
            if (screenSize > mScreenSizeMaxToSend) {
                //Scale down large screens before sending
                mBitmapScale = GetScaleForSending(AppRemoteDisplayCast.screenBitmap, 720, 480);
            }
            if (mBitmapScale > 1) {
                returnvalue = true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnvalue;
    }

    /**
     * Finds the largest power-of-two divisor that keeps the long side at least reqHeight and the
     * short side at least reqWidth, measured on screenBitmap including its padding columns.
     */
    private static int GetScaleForSending(Bitmap image, int reqHeight, int reqWidth) {
        int sendScale = 1;
        try {
            // Raw height and width of image
            final int photoWidth = image.getWidth();
            final int photoHeight = image.getHeight();
            int height;
            int width;

            // Sides are sorted so height is the longer one, making the result the same for
            // portrait and landscape frames.
            if (photoHeight > photoWidth){
                width = photoWidth;
                height = photoHeight;
            }
            else{
                width = photoHeight;
                height = photoWidth;
            }

            // Example: 1088 x 2340 gives height 2340 and width 1088; one halving to 1170 x 544
            // still meets 720 x 480, a second would give 585, so the scale is 2.
            while ((height/2 >= reqHeight) && (width/2 >= reqWidth)) {
                height /= 2;
                width /= 2;
                sendScale *= 2;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return sendScale;
    }

    /**
     * Draws screenBitmap shrunk by inSampleSize into screenBitmapScaled; the scaled bitmap and its
     * canvas are kept across frames and rebuilt only when the target size changes.
     */
    private static void GenerateScaledBitmap(int inSampleSize){
        try {
            // Integer division rounds down, e.g. 1088 / 2 = 544 and 2340 / 2 = 1170.
            int newWidth = AppRemoteDisplayCast.screenBitmap.getWidth() / inSampleSize;
            int newHeight = AppRemoteDisplayCast.screenBitmap.getHeight() / inSampleSize;
            if ((AppRemoteDisplayCast.mScaleWidth != newWidth) || (AppRemoteDisplayCast.mScaleHeight != newHeight)) {
                AppRemoteDisplayCast.mScaleWidth = newWidth;
                AppRemoteDisplayCast.mScaleHeight = newHeight;

                // RGB_565 has no alpha channel and uses half the memory of ARGB_8888; JPEG output
                // has no alpha anyway.
                AppRemoteDisplayCast.screenBitmapScaled = Bitmap.createBitmap(AppRemoteDisplayCast.mScaleWidth, AppRemoteDisplayCast.mScaleHeight, Bitmap.Config.RGB_565);
                AppRemoteDisplayCast.mCanvasForScale = new Canvas(AppRemoteDisplayCast.screenBitmapScaled);
            }

            if (AppRemoteDisplayCast.mCanvasForScale != null) {
                // Clears the reused bitmap first, then draws the whole source rectangle into the
                // whole target rectangle.
                AppRemoteDisplayCast.mCanvasForScale.drawColor(Color.BLACK);
                AppRemoteDisplayCast.mCanvasForScale.drawBitmap(AppRemoteDisplayCast.screenBitmap, new Rect(0, 0, AppRemoteDisplayCast.screenBitmap.getWidth(), AppRemoteDisplayCast.screenBitmap.getHeight()), new Rect(0, 0, AppRemoteDisplayCast.mScaleWidth, AppRemoteDisplayCast.mScaleHeight), null);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void SetupConnectionServices() {
        // Starts Bluetooth and Wi-Fi listening after capture begins; a disabled Bluetooth adapter
        // leads to the enable request, whose result finishes setup in onActivityResult.
        try {
            if (mBluetoothAvailable == true) {
                // Relies on AppShared.gBluetoothAdapter being set whenever mBluetoothAvailable is
                // true; an exception here is caught and also skips the Wi-Fi step below.
                if (AppShared.gBluetoothAdapter.isEnabled() == false) {
                    Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBt, REQUEST_ENABLE_BT);
                } else {
                    setupBluetoothService(mMode);
                }
            }
            // Wi-Fi availability is checked again here rather than reusing the result from
            // prepareApp.
            if (UtilNetwork.IsWifiAvaiable(mContext) == true) {
                this.setupWifiService(mMode);
            }
            else
            {
                Toast.makeText(mActivity, "Wifi is not available.", Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private boolean isConnected()
    {
        boolean returnvalue = false;
        try {
            if (AppShared.gBluetoothService2 != null) {
                if (AppShared.gBluetoothService2.GetState() == BluetoothService.STATE_CONNECTED) {
                    returnvalue = true;
                }
            }
            if (AppShared.gWifiService2 != null) {
                if (AppShared.gWifiService2.GetState() == WifiService.STATE_CONNECTED) {
                    returnvalue = true;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnvalue;
    }

    private static void handleDisconnect() {
        // Stops each service that is in any state other than STATE_NONE and drops its AppShared
        // reference; a service already in STATE_NONE keeps its reference.
        try {
            //A service still listening for a client is stopped too, so the next cast can listen again
            if (AppShared.gBluetoothService2 != null) {
                if (AppShared.gBluetoothService2.GetState() != BluetoothService.STATE_NONE) {
                    AppShared.gBluetoothService2.Stop();
                    AppShared.gBluetoothService2 = null;
                }
            }
            if (AppShared.gWifiService2 != null) {
                if (AppShared.gWifiService2.GetState() != WifiService.STATE_NONE) {
                    AppShared.gWifiService2.Stop();
                    AppShared.gWifiService2 = null;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void setupBluetoothService(int mode) {
        // Installs the Bluetooth callbacks and creates a new service; in cast mode the service is
        // started so a viewer can connect.
        try {
            // Only a connected service is stopped before being replaced; in any other state the
            // reference is simply overwritten.
            if (AppShared.gBluetoothService2 != null) {
                if (AppShared.gBluetoothService2.GetState() == BluetoothService.STATE_CONNECTED) {
                    AppShared.gBluetoothService2.Stop();
                    AppShared.gBluetoothService2 = null;
                }
            }
            AppShared.gBluetoothEvent = new BluetoothService.BluetoothEvent() {
                @Override
                public void StateChanged(int state) {
                    // Callbacks act only in cast mode; the UI posts are empty, and the status
                    // image of the camera activity is refreshed on each state change.
                    if (AppRemoteDisplayCast.mMode == BluetoothService.MODE_CAST) {
                        if (state == BluetoothService.STATE_CONNECTING) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                        try {
                            AppRemoteDisplayCamera.UpdateConnectionStatusImage();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                @Override
                public void MessageReceived(String readMessage) {
                }
                @Override
                public void RemoteDeviceConnected(BluetoothDevice remoteDevice) {
                    // Marks Bluetooth as the transport that screenImageReady writes frames to.
                    AppShared.gConnectionMode = 1;
                    if (AppRemoteDisplayCast.mMode == BluetoothService.MODE_CAST) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        AppShared.gRemoteName = remoteDevice.getName();
                        // A connected Wi-Fi service is stopped, so only the Bluetooth peer keeps
                        // receiving frames.
                        if (AppShared.gWifiService2 != null) {
                            if (AppShared.gWifiService2.GetState() == WifiService.STATE_CONNECTED) {
                                AppShared.gWifiService2.Stop();
                            }
                        }
                    }
                }
                @Override
                public void ConnectionFailed() {
                    if (AppRemoteDisplayCast.mMode == BluetoothService.MODE_CAST) {
                        AppRemoteDisplayCast.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
                @Override
                public void ConnectionLost() {
                    if (AppRemoteDisplayCast.mMode == BluetoothService.MODE_CAST) {
                        AppRemoteDisplayCast.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
                @Override
                public void ImageDataReady(byte[] imageData, int width, int height) { }
            };
            // Built with the same mode that the callbacks compare against MODE_CAST; only cast
            // mode starts the service here.
            AppShared.gBluetoothService2 = new BluetoothService(mContext, AppShared.gBluetoothEvent, mode);
            if (mode == BluetoothService.MODE_CAST) {
                AppShared.gBluetoothService2.Start();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private boolean checkBluetoothAdapter() {
        // True only when a default adapter exists and is enabled; any exception gives false.
        boolean returnvalue = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    returnvalue = true;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnvalue;
    }

    private void closeBluetoothService(){
        // Stops the Bluetooth service if one exists, without clearing the AppShared reference.
        try {
            if (AppShared.gBluetoothService2 == null) {
                return;
            }
            AppShared.gBluetoothService2.Stop();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void showDeviceList() {
        // Opens the device picker; its result carries the chosen address under
        // EXTRA_DEVICE_ADDRESS.
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    private void showBluetoothEnable() {
        // The user's answer comes back to onActivityResult under REQUEST_ENABLE_BT.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private void showBluetoothConnecting() {
    }

    private void setupWifiService(int mode) {
        // Installs the Wi-Fi callbacks, creates a new service and starts it listening on the IP
        // and port picked in prepareApp.
        try {
            // As with Bluetooth, only a connected service is stopped before a new one is created.
            if (AppShared.gWifiService2 != null) {
                if (AppShared.gWifiService2.GetState() == WifiService.STATE_CONNECTED) {
                    AppShared.gWifiService2.Stop();
                    AppShared.gWifiService2 = null;
                }
            }
            AppShared.gWifiEvent = new WifiService.WifiEvent() {
                @Override
                public void StateChanged(int state) {
                    if (AppRemoteDisplayCast.mMode == WifiService.MODE_CAST) {
                        if (state == WifiService.STATE_CONNECTING) {
                            AppRemoteDisplayCast.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() { }
                            });
                        }
                        AppRemoteDisplayCamera.UpdateConnectionStatusImage();
                    }
                }
                @Override
                public void MessageReceived(String readMessage) {
                }
                @Override
                public void RemoteDeviceConnected(String remoteDeviceName, String remoteDeviceAddress) {
                    // Marks Wi-Fi as the transport; screenImageReady takes the Wi-Fi path for
                    // every value other than 1.
                    AppShared.gConnectionMode = 2;
                    if (AppRemoteDisplayCast.mMode == WifiService.MODE_CAST) {
                        AppRemoteDisplayCast.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both the remote address and the remote name are set to the
                                // address string, on the UI thread.
                                AppShared.gRemoteAddress = remoteDeviceAddress;
                                AppShared.gRemoteName = remoteDeviceAddress;
                            }
                        });

                        // A connected Bluetooth service is stopped, so only the Wi-Fi peer keeps
                        // receiving frames.
                        if (AppShared.gBluetoothService2 != null) {
                            if (AppShared.gBluetoothService2.GetState() == BluetoothService.STATE_CONNECTED) {
                                AppShared.gBluetoothService2.Stop();
                            }
                        }
                    }
                }
                @Override
                public void ConnectionFailed() {
                    // The stored remote address is cleared on failure, and again on connection
                    // loss, before the next ServerStart reads it.
                    AppShared.gRemoteAddress = "";

                    if (AppRemoteDisplayCast.mMode == WifiService.MODE_CAST) {
                        AppRemoteDisplayCast.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
                @Override
                public void ConnectionLost() {
                    AppShared.gRemoteAddress = "";

                    if (AppRemoteDisplayCast.mMode == WifiService.MODE_CAST) {
                        AppRemoteDisplayCast.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
                @Override
                public void ImageDataReady(byte[] imageData, int width, int height) {
                }
            };
            // ServerStart gets the port and IP shown on screen plus the stored remote address,
            // which is empty after a failed or lost connection.
            AppShared.gWifiService2 = new WifiService(mContext, AppShared.gWifiEvent, mode);

            //Start listening
            AppShared.gWifiService2.ServerStart(AppShared.gWifiPort, AppShared.gWifiIp, AppShared.gRemoteAddress);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private boolean checkWifiNetwork() {
        // Wraps UtilNetwork.IsWifiAvaiable and returns false if the check throws.
        boolean returnvalue = false;
        try {
            returnvalue = UtilNetwork.IsWifiAvaiable(mContext);
        }
        catch(Exception ex){
            ex.printStackTrace();
            returnvalue = false;
        }
        return returnvalue;
    }

    private void closeWifiService(){
        // Stops the Wi-Fi service if one exists, without clearing the AppShared reference.
        try {
            if (AppShared.gWifiService2 == null) {
                return;
            }
            AppShared.gWifiService2.Stop();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}

package com.velleren.cameraremote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velleren.cameraremote.util.SystemUiHider;

/**
 * Full-screen viewer with an image and a play button. System bars are hidden through HIDER_FLAGS,
 * and the folder comes from the "folder" extra.
 */
public class AppPlayer extends AppCompatActivity {

    private static Resources mRes;
    static Context mContext;
    static Activity mActivity;
    static View contentView;
    static View controlsView;
    static View mAppView;
    static FrameLayout layoutMain;
    private static ImageView mImage;
    private static ImageView mPlayButton;
    private static String mFolder = "";

    public static View decorView;
    /**
     * Static and widened with |= in onCreate. Repeated creation ORs in the same bits, so the value
     * settles rather than growing.
     */
    private static int HIDER_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise,
     * will show the system UI visibility upon interaction.
     */
    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, which is why these calls
        // come ahead of super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_player);

        decorView = getWindow().getDecorView();
        mContext = this;
        mActivity = this;
        AppShared.gActivity = this;
        AppShared.gContext = this;
        AppShared.gResources = getResources();

        mRes = getResources();
        // The same Display is cached under both AppShared names.
        AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        AppShared.display = AppShared.gDisplay;

        Util.LoadPreferenceSetting(this);
        Util.CheckAndCreateAppFolders();
        Util.LoadDisplayWidthHeight(this);
        Util.LoadDeviceRotation(AppShared.gActivity);


        Bundle extras;
        extras = getIntent().getExtras();
        if (extras != null) {
            // mFolder is static. Without extras it keeps the value from an earlier instance, and a
            // missing key makes it null.
            mFolder = extras.getString("folder");
        }

        loadAd();

        mImage = (ImageView) findViewById(R.id.imageViewFile);
        mPlayButton = (ImageView) findViewById(R.id.imageViewPlay);
        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.layout_content_root);


        if (Build.VERSION.SDK_INT >= 11) {
            // use "setSystemUiVisibility"
            HIDER_FLAGS |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            if (Build.VERSION.SDK_INT >= 19) {
                // use "setSystemUiVisibility"
                HIDER_FLAGS |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            // setSystemUiVisibility replaces the whole flag set, so this call supersedes the one
            // above. On API 19+ it adds IMMERSIVE_STICKY.
            decorView.setSystemUiVisibility(HIDER_FLAGS);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears FULLSCREEN, for example when the user swipes the bars
                    // in, the full hide flags are applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(HIDER_FLAGS);
                    }
                }
            });
        }


        // Set up the user interaction to manually show or hide the system UI.

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE) {

            // Initialize and setup the "SystemUiHider" for the activity.
            mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
            // BASE is API level 1, so no device runs this branch and mSystemUiHider stays null.
            // Every delayedHide call sits behind the same check, so mHideRunnable is never posted.
            mSystemUiHider.setup();
            mSystemUiHider
                    .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                        // Cached values.
                        int mControlsHeight;
                        int mShortAnimTime;

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                        @Override
                        public void onVisibilityChange(boolean visible) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                // If the ViewPropertyAnimator API is available
                                // (Honeycomb MR2 and later), use it to animate the
                                // in-layout UI controls at the bottom in an elegant way.
                                if (mControlsHeight == 0) {
                                    // Cached on first use. A zero height from an unmeasured view
                                    // is retried on the next visibility change.
                                    mControlsHeight = controlsView.getHeight();
                                }
                                if (mShortAnimTime == 0) {
                                    mShortAnimTime = getResources().getInteger(
                                            android.R.integer.config_shortAnimTime);
                                }
                                // When hidden, the controls slide down by their own height. For
                                // example, a 120 px bar moves to translationY 120.
                                controlsView
                                        .animate()
                                        .translationY(visible ? 0 : mControlsHeight)
                                        .setDuration(mShortAnimTime);
                            } else {
                                // If the ViewPropertyAnimator APIs aren't
                                // available, simply show/hide the in-layout UI
                                // controls.
                                controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                            }

                            if (visible) {
                                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                            }
                        }
                    });

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TOGGLE_ON_CLICK) {
                        mSystemUiHider.toggle();
                    } else {
                        mSystemUiHider.show();
                    }
                }
            });

        }


        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        mPlayButton.setOnTouchListener(mDelayHideTouchListener);

    } // EOF Create


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                     O N   P O S T  C R E A T E
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Same BASE check as in onCreate, so the initial 100 ms hide never fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE) {
            // Trigger the initial hide() shortly after the activity has been
            // created, to briefly hint to the user that UI controls
            // are available.
            delayedHide(100);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                     O N   D E L A Y   H I D E
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void delayedHide(int delayMillis) {
        // The pending hide is removed first so only one is ever queued. Each call restarts the
        // countdown: touches at 0 ms and 2000 ms give a hide at 5000 ms.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                      L O A D   A D
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void loadAd() {
        try {
            // Only reads the flag; nothing is shown.
            boolean showAd = AppShared.ShowAdView;
        }
        catch (Exception ex) { }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //                O N    S T A R T
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {
        // Preferences, display and rotation are reloaded each time the activity becomes visible,
        // not just at creation.
        super.onStart();

        Util.LoadPreferenceSetting(this);
        AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        AppShared.display = AppShared.gDisplay;

        Util.LoadDeviceRotation(AppPlayer.mActivity);
        Util.LoadDisplayWidthHeight(AppPlayer.mActivity);
        contentView.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reached only for changes the manifest lists in configChanges. Here only a redraw is
        // requested; display size and rotation are not reloaded.
        super.onConfigurationChanged(newConfig);

        contentView.invalidate();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }





    ///////////////////////////////////////////////////////////////////
    //       D E L A Y   H I D E
    ///////////////////////////////////////////////////////////////////
    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE) {
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
            // Returning false leaves the touch unconsumed, so the play button's own handling still
            // runs.
            return false;
        }
    };

    /**
     * Delay in milliseconds before the system UI is hidden again.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * The Handler binds to the Looper of the thread that constructs the activity.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };


}

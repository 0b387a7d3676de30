package com.velleren.cameraremote;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Settings screen for the camera, built on the old PreferenceActivity API with an
 * AppCompatDelegate wired in by hand. The preferences, parameters and maps are static so
 * getPreferenceValues can fill them while this activity is not running.
 */
public class AppCameraSettings extends PreferenceActivity {
	public static Camera mCamera;
	public static Camera.Parameters mParameters;
	
    // A context.
	private static Context mContext;
    private static PreferenceActivity mActivity;
    
    // This is the actual app resources.
	private static Resources mResources;
	
    // Preference settings entries.
	public static ListPreference mVideoQuality;
    public static ListPreference mPictureSize;
    public static ListPreference mVideoSize;
    public static ListPreference mVideoDuration;
    public static ListPreference mPreviewQuality;
    public static ListPreference mPreviewSize;
    public static ListPreference mJpegQuality;
    public static ListPreference mFocusMode;
    public static ListPreference mFlashMode;
    
    public static CheckBoxPreference mZoomToggle;
    public static CheckBoxPreference mGpsLocation;

    // Preference settings maps.
    public static Map<String, String> PictureSizeMap = new LinkedHashMap<String, String>();
    public static Map<String, String> JpegQualityMap = new LinkedHashMap<String, String>();
    public static Map<String, String> FocusModeMap = new LinkedHashMap<String, String>();
    public static Map<String, String> FlashModeMap = new LinkedHashMap<String, String>();
    public static Map<String, String> VideoSizeMap = new LinkedHashMap<String, String>();
    public static Map<String, String> VideoDurationMap = new LinkedHashMap<String, String>();
    public static Map<String, String> PreviewQualityMap = new LinkedHashMap<String, String>();
    public static Map<String, String> PreviewSizeMap = new LinkedHashMap<String, String>();

    /**
     * Preview screen ID, 1 by default. onCreate only ever sets it to 2, and nothing in this class
     * sets it back to 1. Being static, it keeps that value for the rest of the process.
     */
    private static int mPreviewID = 1;
    
    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we should always use the simplified settings, or if the device
     * doesn't have newer APIs like {@link PreferenceFragment}, or the device
     * doesn't have an extra-large screen. In these cases, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A checkbox delivers a Boolean, so this gives "true" or "false". That string is
            // parsed back below.
            String stringValue = value.toString();
            String recvKey = preference.getKey();
            
            // The checkbox keys must be handled and returned before the ListPreference cast below.
            // Casting a CheckBoxPreference there would throw a ClassCastException. Each key string
            // here must match the XML resource and setupSimplePreferencesScreen exactly.
            if (recvKey.equals("pref_camera_zoomtoggle_key")) {
	            // For checkbox preferences, set it now.
                boolean boolValue = Boolean.parseBoolean(stringValue); 
                ((CheckBoxPreference)preference).setChecked(boolValue);
	            // Now update main activity.
                updateZoomToggleSummary();
                // Returning true accepts the change, so the framework persists the new value.
                return true;
	        } else if (recvKey.equals("pref_camera_recordlocaiton_key")) {
	            // For checkbox preferences, set it now.
                boolean boolValue = Boolean.parseBoolean(stringValue); 
                ((CheckBoxPreference)preference).setChecked(boolValue);
	            // Now update main activity.
                updateGpsLocationSummary();
                return true;
	        }
            // For all other (list) preferences update them first.
            ((ListPreference)preference).setValue(stringValue);
            // setValue above runs before any summary updater, so getEntry in those updaters
            // already returns the newly chosen entry.
            if (recvKey.equals("pref_camera_videoquality_key")) {
            	// Video quality has no summary to update.
	        } else if (recvKey.equals("pref_camera_videosize_key")) {
	            updateVideoSizeSummary();
	        } else if (recvKey.equals("pref_camera_video_duration_key")) {
	            updateVideoDurationSummary();
	        } else if (recvKey.equals("pref_camera_picturesize_key")) {
	            updatePictureSizeSummary();
	        } else if (recvKey.equals("pref_camera_jpegquality_key")) {
	            updateJpegQualitySummary();
	        } else if (recvKey.equals("pref_camera_focusmode_key")) {
	            updateFocusModeSummary();
	        } else if (recvKey.equals("pref_camera_flashmode_key")) {
	            updateFlashModeSummary();
	        } else if (recvKey.equals("pref_camera_previewquality_key")) {
	            // Besides the summary, this path also passes the new value to
	            // AppHandlers.PreviewQualityPref.
	            updatePreviewQualitySummary();
	        } else if (recvKey.equals("pref_camera_previewsize_key")) {
	            updatePreviewSizeSummary();
	        }
            return true;
        }
    };

    // Delegate providing AppCompat support to this PreferenceActivity.
    private AppCompatDelegate appCompatDelegate;
    /**
     * Created lazily on first use. onCreate calls it before super.onCreate, so the delegate exists
     * before any other override uses it.
     */
    private AppCompatDelegate getAppCompatDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Support for the app compat delegate.
        getAppCompatDelegate().installViewFactory();
        // installViewFactory and the delegate's onCreate must run before super.onCreate. Otherwise
        // AppCompat cannot install its view factory.
        getAppCompatDelegate().onCreate(savedInstanceState);
        // then call super.oncreate:
		super.onCreate(savedInstanceState);
        
        // Every onCreate overwrites the static context with this activity. The static helpers
        // below read resources through it.
        mContext = this;
        mActivity = this;

		// A one-character preview screen ID selects the second preview.
		// This ID is the preview screen ID and not Android's hardware camera IDs.  
    	Bundle appHandlerExtras = this.getIntent().getExtras();
    	if (appHandlerExtras != null) {
		    String recvPreviewID = appHandlerExtras.getString("PREVIEW_ID");
		    // Any one-character PREVIEW_ID selects preview 2. A missing ID, or one of any other
		    // length, leaves the current value unchanged.
		    if (recvPreviewID != null) { if (recvPreviewID.length() == 1) mPreviewID = 2;	}
		}	
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate's post-create step runs after the platform's, matching the
        // AppCompatDelegate lifecycle order.
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }
    /**
     * This and the overrides below route the action bar, menus, content views, title and lifecycle
     * through the delegate, so AppCompat widgets work in a PreferenceActivity.
     */
    public ActionBar getSupportActionBar() {
        return getAppCompatDelegate().getSupportActionBar();
    }
    public void setSupportActionBar(Toolbar toolbar) {
        getAppCompatDelegate().setSupportActionBar(toolbar);
    }
    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }
    @Override
    public void setContentView(int layoutResID) {
        getAppCompatDelegate().setContentView(layoutResID);
    }
    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }
    @Override
    protected void onPostResume() {
		super.onPostResume();

    	// Each delegate lifecycle call follows the matching super call.
    	getAppCompatDelegate().onPostResume();
    }
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);

    	getAppCompatDelegate().setTitle(title);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

    	getAppCompatDelegate().onConfigurationChanged(newConfig);
    }
    @Override
    protected void onStop() {
		super.onStop();

    	getAppCompatDelegate().onStop();
    }
    @Override
    protected void onDestroy() {
		super.onDestroy();
    
        getAppCompatDelegate().onDestroy();
    }
    public void invalidateOptionMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    
    
    /**
     * Order matters here. setupSimplePreferencesScreen must come first because it points the
     * static fields at the preferences inflated from XML. The map refresh and the summary updates
     * then read those same objects. It runs on every start, so the maps and summaries are rebuilt
     * each time the screen comes back.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onStart() {
    	super.onStart();
        // When no camera preview exists, this still binds the preference fields before returning
        // early. That keeps the summary calls below working on real objects.
        setupSimplePreferencesScreen();
        // Inform the main app of the local changes.
        refreshParameterMaps();
        updatePictureSizeSummary();
        updateJpegQualitySummary();
        updateFocusModeSummary();
        updateFlashModeSummary();
        updateVideoSizeSummary();
        updateVideoDurationSummary();
        updatePreviewQualitySummary();
        updatePreviewSizeSummary();
        updateZoomToggleSummary();
        updateGpsLocationSummary();
    }

    @Override
    public void finish() {
        super.finish();
    }
    
    
    /**
     * Static entry point for reading the settings without this screen. A missing preference gets a
     * detached ListPreference or CheckBoxPreference with the same key, so it reads and writes the
     * same default shared preferences as the XML screen. Preferences that already exist, such as
     * those bound by the screen, are reused. If no camera preview exists yet, the method stops
     * after this setup and leaves the maps as they were.
     */
    public static void getPreferenceValues(Context prefContext) {
		// The first context supplied is kept. Later calls with a different context do not replace
		// it.
		if (mContext == null) mContext = prefContext;
    	// Preferences. 
    	if (AppShared.gPreferences == null) { 
    		// The default shared preferences are created only once and then shared through
    		// AppShared.
    		AppShared.gPreferences = PreferenceManager.getDefaultSharedPreferences(mContext); 
    	}
    	if (mPictureSize == null) {
    		mPictureSize = new ListPreference(mContext);
        	if (mPictureSize != null) mPictureSize.setKey("pref_camera_picturesize_key");
    	}
    	if (mJpegQuality == null) {
    		mJpegQuality = new ListPreference(mContext);
        	if (mJpegQuality != null) mJpegQuality.setKey("pref_camera_jpegquality_key");
    	}
    	if (mFocusMode == null) {
    		mFocusMode = new ListPreference(mContext);
        	if (mFocusMode != null) mFocusMode.setKey("pref_camera_focusmode_key");
    	}
    	if (mFlashMode == null) {
    		mFlashMode = new ListPreference(mContext);
        	if (mFlashMode != null) mFlashMode.setKey("pref_camera_flashmode_key");
    	}
    	if (mVideoSize == null) {
    		mVideoSize = new ListPreference(mContext);
        	if (mVideoSize != null) mVideoSize.setKey("pref_camera_videosize_key");
    	}
    	if (mVideoDuration == null) {
    		mVideoDuration = new ListPreference(mContext);
        	if (mVideoDuration != null) mVideoDuration.setKey("pref_camera_video_duration_key");
    	}
    	if (mPreviewQuality == null) {
    		mPreviewQuality = new ListPreference(mContext);
        	if (mPreviewQuality != null) mPreviewQuality.setKey("pref_camera_previewquality_key");
    	}
    	if (mPreviewSize == null) {
    		mPreviewSize = new ListPreference(mContext);
        	if (mPreviewSize != null) mPreviewSize.setKey("pref_camera_previewsize_key");
    	}
    	if (mZoomToggle == null) {
    		mZoomToggle = new CheckBoxPreference(mContext);
        	if (mZoomToggle != null) mZoomToggle.setKey("pref_camera_zoomtoggle_key");
    	}
    	if (mGpsLocation == null) {
    		mGpsLocation = new CheckBoxPreference(mContext);
        	if (mGpsLocation != null) mGpsLocation.setKey("pref_camera_recordlocaiton_key");
    	}

        // Run only when the Camera preview has been created first.
        if (MyCameraPreview.AppCamera == null) return;
        // Extract parameters from the camera.
        mCamera = MyCameraPreview.AppCamera;
        // The parameters come from the preview's stored CameraParameters object, not from a fresh
        // query of the camera.
        mParameters = MyCameraPreview.CameraParameters; 
        
    	// -----------------------
    	// Populate video duration:
	    createVideoDurationSettings(mVideoDuration, R.array.pref_camera_video_duration_entries, R.array.pref_camera_video_duration_entryvalues);

	    // -------------------
    	// Populate video size:
    	createVideoSizeSettings(mVideoSize, R.array.pref_camera_videosize_entries, R.array.pref_camera_videosize_entryvalues);

    	// ---------------------
    	// Populate picture size: 
    	createPictureSizeSettings(mPictureSize, "picture-size-values", R.array.pref_camera_picturesize_entries, R.array.pref_camera_picturesize_entryvalues);

    	// --------------------
    	// Populate JPEG quality:
	    createJpegQualitySettings(mJpegQuality, R.array.pref_camera_jpegquality_entries, R.array.pref_camera_jpegquality_entryvalues);

        // ----------------
        // Populate flash mode:
        createFlashModeSettings(mFlashMode, R.array.pref_camera_flashmode_entries, R.array.pref_camera_flashmode_entryvalues);

        // ----------------
        // Populate focus mode:
        createFocusModeSettings(mFocusMode, R.array.pref_camera_focusmode_entries, R.array.pref_camera_focusmode_entryvalues);

        // --------------------
    	// Populate preview quality:
    	createPreviewQualitySettings(mPreviewQuality, R.array.pref_camera_previewquality_entries, R.array.pref_camera_previewquality_entryvalues);

    	// ---------------------
    	// Populate preview size: 
    	createPreviewSizeSettings(mPreviewSize, "preview-size-values");

        // ----------------------
        // Now populate the zoom toggle:
        createZoomToggleSettings(mZoomToggle);
        
        // ------------------------
        // Now populate the GPS recording:
        createGpsLocationSettings(mGpsLocation);
 
	    // Inform the main app of the local changes.
        refreshParameterMaps();
    }

    
    /**
     * Rebuilds all entry-to-value maps from the current preference lists. Each map is cleared
     * first, so a preference without entries leaves its map empty. Each loop pairs entries[i] with
     * entryValues[i], so the values array must be at least as long as the entries array.
     */
    private static void refreshParameterMaps() {
        // Rebuild the entry -> value maps of every list preference.
        VideoSizeMap.clear();    	
        if (mVideoSize != null && mVideoSize.getEntries() != null) {
       		int numSizes = mVideoSize.getEntries().length;
       		for (int i=0; i<numSizes; i++) {
       			VideoSizeMap.put(mVideoSize.getEntries()[i].toString(),
    	        		             mVideoSize.getEntryValues()[i].toString());
       		}
        }
        VideoDurationMap.clear();
        if (mVideoDuration != null && mVideoDuration.getEntries() != null) {
       		int numDurations = mVideoDuration.getEntries().length;
       		for (int i=0; i<numDurations; i++) {
       			VideoDurationMap.put(mVideoDuration.getEntries()[i].toString(),
       					               mVideoDuration.getEntryValues()[i].toString());
       		}
        }
        PictureSizeMap.clear();
        if (mPictureSize != null && mPictureSize.getEntries() != null) {
        	int numSizes = mPictureSize.getEntries().length;
        	for (int i=0; i<numSizes; i++) {
        		PictureSizeMap.put(mPictureSize.getEntries()[i].toString(),
        			                 mPictureSize.getEntryValues()[i].toString());
        	}
        }
        JpegQualityMap.clear();
        if (mJpegQuality != null && mJpegQuality.getEntries() != null) {
       		int numQualities = mJpegQuality.getEntries().length;
       		for (int i=0; i<numQualities; i++) {
       			JpegQualityMap.put(mJpegQuality.getEntries()[i].toString(),
    		        					 mJpegQuality.getEntryValues()[i].toString());
       		}
        }
        FlashModeMap.clear();
        if (mFlashMode != null && mFlashMode.getEntries() != null) {
       		int numModes = mFlashMode.getEntries().length;
       		for (int i=0; i<numModes; i++) {
       			FlashModeMap.put(mFlashMode.getEntries()[i].toString(),
    		        				   mFlashMode.getEntryValues()[i].toString());
       		}
        } else {
        	// Only the flash map gets a placeholder when the flash preference or its entries are
        	// missing. Its single pair is "No Flash" -> "NO FLASH".
        	FlashModeMap.put("No Flash", "NO FLASH");
        }
        FocusModeMap.clear();
        if (mFocusMode != null && mFocusMode.getEntries() != null) {
       		int numModes = mFocusMode.getEntries().length;
       		for (int i=0; i<numModes; i++) {
       			FocusModeMap.put(mFocusMode.getEntries()[i].toString(),
    		        				   mFocusMode.getEntryValues()[i].toString());
       		}
        }
        PreviewQualityMap.clear();
        if (mPreviewQuality != null &&  mPreviewQuality.getEntries() != null) {
        	int numQualities = mPreviewQuality.getEntries().length;
        	for (int i=0; i<numQualities; i++) {		        		
        		PreviewQualityMap.put(mPreviewQuality.getEntries()[i].toString(),
		             		                mPreviewQuality.getEntryValues()[i].toString());		 
        	}
        }
        PreviewSizeMap.clear();
        if (mPreviewSize != null && mPreviewSize.getEntries() != null) {
        	int numSizes = mPreviewSize.getEntries().length;
        	for (int i=0; i<numSizes; i++) {
        		PreviewSizeMap.put(mPreviewSize.getEntries()[i].toString(),
        				               mPreviewSize.getEntryValues()[i].toString());		 
        	}
        }
    }    
    
    
    /**
     * Shows the simplified settings UI if the device configuration if the
     * device configuration dictates that a simplified, single-pane UI should be
     * shown.
     */
    @SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
        // ALWAYS_SIMPLE_PREFS is true, so isSimplePreferences is always true and this return is
        // never taken.
        if (!isSimplePreferences(this)) {
            return;
        }
    	// In the simplified UI, fragments are not used at all and we instead use the older
    	// PreferenceActivity APIs.

        // Add 'general' preferences, once: onStart runs this again on every start.
        if (getPreferenceScreen() == null) addPreferencesFromResource(R.xml.camera_preferences);

        // ----------------------------------------------------------------------------
        // -----------------------                                   ------------------
        // -----------------------      Preference Fields            ------------------
        // -----------------------                                   ------------------
        // ----------------------------------------------------------------------------
        
        mPictureSize = (ListPreference) findPreference("pref_camera_picturesize_key");
        // Each key string must match the one in R.xml.camera_preferences, otherwise findPreference
        // returns null.
        mJpegQuality = (ListPreference) findPreference("pref_camera_jpegquality_key");
        mFocusMode = (ListPreference) findPreference("pref_camera_focusmode_key");
        mFlashMode = (ListPreference) findPreference("pref_camera_flashmode_key");
        mVideoSize = (ListPreference) findPreference("pref_camera_videosize_key");
        mVideoDuration = (ListPreference) findPreference("pref_camera_video_duration_key");
        mPreviewQuality = (ListPreference) findPreference("pref_camera_previewquality_key");
        mPreviewSize = (ListPreference) findPreference("pref_camera_previewsize_key");
        mZoomToggle = (CheckBoxPreference) findPreference("pref_camera_zoomtoggle_key");
        mGpsLocation = (CheckBoxPreference) findPreference("pref_camera_recordlocaiton_key");
		
        
        // ----------------------------------------------------------------------------
        // -----------------------                                   ------------------
        // -----------------------     Initialization From Built-In  ------------------
        // -----------------------      Shared Preferences List      ------------------
        // -----------------------                                   ------------------
        // ----------------------------------------------------------------------------
        
        // Run only when the Camera preview has been created first.
        if (MyCameraPreview.AppCamera == null) return;
        // Extract parameters from the camera.
        mCamera = MyCameraPreview.AppCamera;
        // Everything below, including the listener registration, runs only when a camera preview
        // exists. Without one, changes on this screen are not routed to preferenceChangeListener.
        mParameters = MyCameraPreview.CameraParameters; 
        
    	// -----------------------
    	// Populate video duration:
	    createVideoDurationSettings(mVideoDuration, R.array.pref_camera_video_duration_entries, R.array.pref_camera_video_duration_entryvalues);

	    // -------------------
    	// Populate video size:
    	createVideoSizeSettings(mVideoSize, R.array.pref_camera_videosize_entries, R.array.pref_camera_videosize_entryvalues);

    	// ---------------------
    	// Populate picture size: 
    	createPictureSizeSettings(mPictureSize, "picture-size-values", R.array.pref_camera_picturesize_entries, R.array.pref_camera_picturesize_entryvalues);

    	// --------------------
    	// Default JPEG quality:
    	if (mJpegQuality.getValue() == null) {
    		// On this screen JPEG quality keeps the entries inflated from XML. Only a missing
    		// value is filled, with 95, the same default createJpegQualitySettings uses.
    		mJpegQuality.setValue("95");
    	}
	    
        // ----------------
        // Populate flash mode:
        createFlashModeSettings(mFlashMode, R.array.pref_camera_flashmode_entries, R.array.pref_camera_flashmode_entryvalues);
        // The create method already selects the first entry when the value is absent and entries
        // exist. So this default applies only when the camera reports no flash modes, or none of
        // them matched the resource list.
        if (mFlashMode.getValue() == null) {
        	mFlashMode.setValue("auto");
        }
        
        // ----------------
        // Populate focus mode:
        createFocusModeSettings(mFocusMode, R.array.pref_camera_focusmode_entries, R.array.pref_camera_focusmode_entryvalues);
        // As with flash, this only takes effect when the focus list was disabled or filtered down
        // to nothing.
        if (mFocusMode.getValue() == null) {
        	mFocusMode.setValue("auto");
        }
        
        // --------------------
    	// Populate preview quality:
    	createPreviewQualitySettings(mPreviewQuality, R.array.pref_camera_previewquality_entries, R.array.pref_camera_previewquality_entryvalues);
    	// The create method has already chosen the first entry for a missing value, since the
    	// quality list is never filtered. This line is then reached only with an empty resource
    	// array.
    	if (mPreviewQuality.getValue() == null) {
    		mPreviewQuality.setValue("70");
    	}

    	// ---------------------
    	// Populate preview size: 
    	createPreviewSizeSettings(mPreviewSize, "preview-size-values");
    	// 352x288 matches the default used by createPreviewSizeSettings.
    	if (mPreviewSize.getValue() == null) {
    		mPreviewSize.setValue("352x288");
    	}

        // ----------------------
        // Now populate the zoom toggle:
        createZoomToggleSettings(mZoomToggle);
        
        // ------------------------
        // Now populate the GPS recording:
        createGpsLocationSettings(mGpsLocation);
        
        // ----------------------------------------------------------------------------
        // -----------------------                                   ------------------
        // -----------------------       Add a callback that is      ------------------
        // -----------------------     invoked when a preference     ------------------
        // -----------------------      value has been changed.      ------------------
        // -----------------------                                   ------------------
        // ----------------------------------------------------------------------------
        
        mPictureSize.setOnPreferenceChangeListener(preferenceChangeListener);
        mJpegQuality.setOnPreferenceChangeListener(preferenceChangeListener);
        mFocusMode.setOnPreferenceChangeListener(preferenceChangeListener);
        mFlashMode.setOnPreferenceChangeListener(preferenceChangeListener);
        mVideoSize.setOnPreferenceChangeListener(preferenceChangeListener);
        mVideoDuration.setOnPreferenceChangeListener(preferenceChangeListener);
        mPreviewQuality.setOnPreferenceChangeListener(preferenceChangeListener);
        mPreviewSize.setOnPreferenceChangeListener(preferenceChangeListener);
        mZoomToggle.setOnPreferenceChangeListener(preferenceChangeListener);
        mGpsLocation.setOnPreferenceChangeListener(preferenceChangeListener);
    }
    
    /**
     * Functions for initializing the preferences.  
     */
    private static void createVideoSizeSettings(ListPreference videoSizePref, int arrayEntriesRes, int arrayEntryValuesRes) {
    	// First get the actual resources.
	    String videoSizeStr[] = mContext.getResources().getStringArray(arrayEntriesRes);
	    String videoSizeStrValues[] = mContext.getResources().getStringArray(arrayEntryValuesRes);

    	// Now deal with video sizes.
    	String videoSizes = null;		
    	List<String> videoSizeList = null;
    	
    	// Before API 11, video sizes are taken from the preview sizes.  
    	if (Integer.parseInt(Build.VERSION.SDK) < 8) {
    		videoSizes = mParameters.get("preview-size-values");
    		if (videoSizes == null) {
    			videoSizePref.setEnabled(false);
    			return;
            }
    		// Convert the string based video sizes into a list.
			StringTokenizer tokenizer = new StringTokenizer(videoSizes, ",");
            videoSizeList = new ArrayList<String>();
            while (tokenizer.hasMoreElements()) {
                videoSizeList.add(tokenizer.nextToken());
            }
        } else if (Integer.parseInt(Build.VERSION.SDK) >= 8 && Integer.parseInt(Build.VERSION.SDK) < 11) {
    		videoSizes = mParameters.get("preview-size-values");
    		if (videoSizes == null) {
    			videoSizePref.setEnabled(false);
    			return;
            }
    		// Convert the string based video sizes into a list.
			StringTokenizer tokenizer = new StringTokenizer(videoSizes, ",");
            videoSizeList = new ArrayList<String>();
            while (tokenizer.hasMoreElements()) {
                videoSizeList.add(tokenizer.nextToken());
            }
        } else if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
	        // getSupportedVideoSizes returns null when the camera has no separate video output.
	        // The preview sizes are then used instead.
	        List<Camera.Size> cameraSizes = mParameters.getSupportedVideoSizes();
	        if (cameraSizes == null) {
	        	// Fall back to the preview sizes.
	        	videoSizes = mParameters.get("preview-size-values");
	        } else {
	        	videoSizes = "";
	        	// Extract the camera sizes into a String.
	        	for (Camera.Size size : cameraSizes) {
		    	    // Convert the size to a string.
		    	    String tempString = String.valueOf(size.width) + "x" + String.valueOf(size.height);
		    	    // This joins the sizes with commas and no leading comma. For example, 640x480
		    	    // then 320x240 gives "640x480,320x240".
		    	    videoSizes = videoSizes + ((videoSizes.length() < 1) ? tempString : ("," + tempString));
	        	}
	        }
    		if (videoSizes == null) {
    			videoSizePref.setEnabled(false);
    			return;
            }
			// Convert the string based video sizes into a list.
			StringTokenizer tokenizer = new StringTokenizer(videoSizes, ",");
            videoSizeList = new ArrayList<String>();
            while (tokenizer.hasMoreElements()) {
                videoSizeList.add(tokenizer.nextToken());
            }
        }
        
        // Enumerate the entries / entry_values arrays for the Preference; make sure they are in sync.
        // Get always the Lists as the saved values have to have a match in the given values. 
        List<String> entriesListArray = new ArrayList<String>();
        List<String> entryValuesListArray = new ArrayList<String>();
        int index = 0;
        // index is the position in the values array. It picks the label at the same position, so
        // both resource arrays must stay aligned.
        for (String element: videoSizeStrValues) {
        	// This is an exact string match against the camera's "WxH" tokens. With supported
        	// sizes 640x480 and 320x240, and resource values 1280x720, 640x480 and 320x240, only
        	// the last two entries remain.
        	if (videoSizeList.indexOf(element) != -1) {
            	entriesListArray.add(videoSizeStr[index]);
            	entryValuesListArray.add(videoSizeStrValues[index]);
        	}
            index++;
        }
        
        videoSizePref.setEntries(entriesListArray.toArray(new CharSequence[entriesListArray.size()]));
        videoSizePref.setEntryValues(entryValuesListArray.toArray(new CharSequence[entryValuesListArray.size()]));
        // If the current value is null or was filtered out, the first remaining entry is chosen.
        // With no entries left, the value stays as it was.
        if (videoSizePref.findIndexOfValue(videoSizePref.getValue()) == -1 && entriesListArray.size() > 0) {
        	videoSizePref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String videoSizePrefValue = videoSizePref.getValue();
        String SharedPrefsStringName = "pref_camera_videosize_key";
        String myDefaultValue = "640x480";
        // When nothing is stored under the key, 640x480 is used. That default then goes through
        // the same list check as a stored value.
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        // Skipped when the preference has no value. Otherwise a stored value found in the list is
        // written back unchanged, and anything else is replaced by the preference's value. Either
        // way, the stored value ends up among the listed ones.
        if (sharedPrefsValue != videoSizePrefValue && videoSizePrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = videoSizePref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : videoSizePrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    /**
     * Copies the duration resource arrays unfiltered. Entries and values pair by index, and the
     * stored default is "1".
     */
    private static void createVideoDurationSettings(ListPreference videoDurationPref, int arrayEntriesRes, int arrayEntryValuesRes) {
        // Populate video duration:
	    String durationStr[] = mContext.getResources().getStringArray(arrayEntriesRes);
	    String durationStrValues[] = mContext.getResources().getStringArray(arrayEntryValuesRes);
        
	    List<String> durationList = new ArrayList<String>();
	    List<String> durationListValues = new ArrayList<String>();
	    int index = 0;
	    for (String element: durationStrValues) {
	    	durationList.add(durationStr[index]);
	    	durationListValues.add(durationStrValues[index]);
	        index++;
	    }
        videoDurationPref.setEntries(durationList.toArray(new CharSequence[durationList.size()]));
        videoDurationPref.setEntryValues(durationListValues.toArray(new CharSequence[durationListValues.size()]));
        if (videoDurationPref.findIndexOfValue(videoDurationPref.getValue()) == -1 && durationList.size() > 0) {
        	videoDurationPref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String videoDurationPrefValue = videoDurationPref.getValue();
        String SharedPrefsStringName = "pref_camera_video_duration_key";
        String myDefaultValue = "1";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != videoDurationPrefValue && videoDurationPrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = videoDurationPref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : videoDurationPrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }
    
    /**
     * Disabled when the key's parameter string is absent, or when the camera reports no picture
     * sizes. Entries come from getSupportedPictureSizes in the camera's order. Each size becomes
     * one "WxH" string used as both label and value, so a size of 1024 by 768 becomes "1024x768",
     * which is also the stored default.
     */
    private static void createPictureSizeSettings(ListPreference pictureSizePref, String key, int arrayEntriesRes, int arrayEntryValuesRes) {
        // Populate picture size:
    	String pictureSizes = null;		
    	List<String> pictureSizeList = null;
        pictureSizes = mParameters.get(key);
        if (pictureSizes == null) {
        	pictureSizePref.setEnabled(false);
        	return;
        }
        // Get the camera-supported picture sizes.
        List<Camera.Size> imageSizes = mParameters.getSupportedPictureSizes();
		// Do a sanity test for the image sizes.
		if (imageSizes == null || imageSizes.size() < 1) {
			pictureSizePref.setEnabled(false);
			return;
		}
    	//  Split the picture size parameter string into a list. 
		StringTokenizer tokenizer = new StringTokenizer(pictureSizes, ",");
        pictureSizeList = new ArrayList<String>();
        while (tokenizer.hasMoreElements()) {
        	pictureSizeList.add(tokenizer.nextToken());
        }

        List<String> entriesListArray = new ArrayList<String>();
        List<String> entryValuesListArray = new ArrayList<String>();
        for (Camera.Size size : imageSizes) {
    	    // Convert the size to a string.
    	    String tempString = String.valueOf(size.width) + "x" + String.valueOf(size.height);
        	entriesListArray.add(tempString);
            entryValuesListArray.add(tempString);
        }
        
        pictureSizePref.setEntries(entriesListArray.toArray(new CharSequence[entriesListArray.size()]));
        pictureSizePref.setEntryValues(entryValuesListArray.toArray(new CharSequence[entryValuesListArray.size()]));
        if (pictureSizePref.findIndexOfValue(pictureSizePref.getValue()) == -1 && entriesListArray.size() > 0) {
        	pictureSizePref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String pictureSizePrefValue = pictureSizePref.getValue();
        String SharedPrefsStringName = "pref_camera_picturesize_key";
        String myDefaultValue = "1024x768";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != pictureSizePrefValue && pictureSizePrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = pictureSizePref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : pictureSizePrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    
    /**
     * Copies the JPEG quality resource arrays unfiltered, pairing them by index. The stored
     * default is "95".
     */
    private static void createJpegQualitySettings(ListPreference jpegQualityPref, int arrayEntriesRes, int arrayEntryValuesRes) {
        // Populate JPEG quality:
    	String qualityStr[] = mContext.getResources().getStringArray(arrayEntriesRes);
	    String qualityStrValues[] = mContext.getResources().getStringArray(arrayEntryValuesRes);
	    
	    List<String> qualityList = new ArrayList<String>();
	    List<String> qualityListValues = new ArrayList<String>();
	    int index = 0;
	    for (String element: qualityStrValues) {
	        qualityList.add(qualityStr[index]);
	        qualityListValues.add(qualityStrValues[index]);
	        index++;
	    }

        jpegQualityPref.setEntries(qualityList.toArray(new CharSequence[qualityList.size()]));
        jpegQualityPref.setEntryValues(qualityListValues.toArray(new CharSequence[qualityListValues.size()]));
        if (jpegQualityPref.findIndexOfValue(jpegQualityPref.getValue()) == -1 && qualityList.size() > 0) {
        	jpegQualityPref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String jpegQualityPrefValue = jpegQualityPref.getValue();
        String SharedPrefsStringName = "pref_camera_jpegquality_key";
        String myDefaultValue = "95";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != jpegQualityPrefValue && jpegQualityPrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = jpegQualityPref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : jpegQualityPrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    
    /**
     * Disabled when the camera reports no flash modes, whether as null or as an empty list. The
     * resource values must use the camera's mode strings exactly, because only exact matches are
     * kept. The stored default is "auto".
     */
    private static void createFlashModeSettings(ListPreference flashModePref, int arrayEntriesRes, int arrayEntryValuesRes) {
        // Populate flash mode:
    	List<String> supportedFlashModes = mParameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.size() < 1) {
        	flashModePref.setEnabled(false);
        	return;
        }
        
        String flashModeStr[] = mContext.getResources().getStringArray(arrayEntriesRes);
	    String flashModeStrValues[] = mContext.getResources().getStringArray(arrayEntryValuesRes);

	    List<String> entriesListArray = new ArrayList<String>();
        List<String> entryValuesListArray = new ArrayList<String>();
        int index = 0;
        for (String element: flashModeStrValues) {
        	if (supportedFlashModes.indexOf(element) != -1) {
            	entriesListArray.add(flashModeStr[index]);
            	entryValuesListArray.add(flashModeStrValues[index]);
        	}
            index++;
        }
        
        flashModePref.setEntries(entriesListArray.toArray(new CharSequence[entriesListArray.size()]));
        flashModePref.setEntryValues(entryValuesListArray.toArray(new CharSequence[entryValuesListArray.size()]));
        if (flashModePref.findIndexOfValue(flashModePref.getValue()) == -1 && entriesListArray.size() > 0) {
        	flashModePref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String flashModePrefValue = flashModePref.getValue();
        String SharedPrefsStringName = "pref_camera_flashmode_key";
        String myDefaultValue = "auto";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != flashModePrefValue && flashModePrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = flashModePref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : flashModePrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    
    /**
     * Same filtering as flash. Only resource values that exactly match the camera's focus mode
     * strings are offered, and the stored default is "auto".
     */
    private static void createFocusModeSettings(ListPreference focusModePref, int arrayEntriesRes, int arrayEntryValuesRes) {
        // Populate focus mode:
	    List<String> supportedFocusModes = mParameters.getSupportedFocusModes();
	    if (supportedFocusModes == null || supportedFocusModes.size() < 1) {
	    	focusModePref.setEnabled(false);
	    	return;
	    }
        String focusModeStr[] = mContext.getResources().getStringArray(arrayEntriesRes);
	    String focusModeStrValues[] = mContext.getResources().getStringArray(arrayEntryValuesRes);

	    List<String> entriesListArray = new ArrayList<String>();
        List<String> entryValuesListArray = new ArrayList<String>();
        int index = 0;
        for (String element: focusModeStrValues) {
        	if (supportedFocusModes.indexOf(element) != -1) {
            	entriesListArray.add(focusModeStr[index]);
            	entryValuesListArray.add(focusModeStrValues[index]);
        	}
            index++;
        }
        
        focusModePref.setEntries(entriesListArray.toArray(new CharSequence[entriesListArray.size()]));
        focusModePref.setEntryValues(entryValuesListArray.toArray(new CharSequence[entryValuesListArray.size()]));
        if (focusModePref.findIndexOfValue(focusModePref.getValue()) == -1 && entriesListArray.size() > 0) {
        	focusModePref.setValueIndex(0);
        }

        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String focusModePrefValue = focusModePref.getValue();
        String SharedPrefsStringName = "pref_camera_focusmode_key";
        String myDefaultValue = "auto";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != focusModePrefValue && focusModePrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = focusModePref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : focusModePrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    
    /**
     * Copies the preview quality resource arrays unfiltered. The stored default is "70".
     */
    private static void createPreviewQualitySettings(ListPreference previewQualityPref, int arrayEntriesRes, int arrayEntryValuesRes) {
        // Populate preview quality:
    	String qualityStr[] = mContext.getResources().getStringArray(arrayEntriesRes);
	    String qualityStrValues[] = mContext.getResources().getStringArray(arrayEntryValuesRes);
	    
	    List<String> qualityList = new ArrayList<String>();
	    List<String> qualityListValues = new ArrayList<String>();
	    int index = 0;
	    for (String element: qualityStrValues) {
	        qualityList.add(qualityStr[index]);
	        qualityListValues.add(qualityStrValues[index]);
	        index++;
	    }

        previewQualityPref.setEntries(qualityList.toArray(new CharSequence[qualityList.size()]));
        previewQualityPref.setEntryValues(qualityListValues.toArray(new CharSequence[qualityListValues.size()]));
        if (previewQualityPref.findIndexOfValue(previewQualityPref.getValue()) == -1 && qualityList.size() > 0) {
        	previewQualityPref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String previewQualityPrefValue = previewQualityPref.getValue();
        String SharedPrefsStringName = "pref_camera_previewquality_key";
        String myDefaultValue = "70";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != previewQualityPrefValue && previewQualityPrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = previewQualityPref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : previewQualityPrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    
    /**
     * Same rules as the picture size list, using getSupportedPreviewSizes. Labels and values are
     * identical "WxH" strings, and the stored default is "352x288".
     */
    private static void createPreviewSizeSettings(ListPreference previewSizePref, String key) {
        // Populate preview size:
    	String previewSizes = null;		
    	List<String> previewSizeList = null;
        previewSizes = mParameters.get(key);
        if (previewSizes == null) {
        	previewSizePref.setEnabled(false);
        	return;
        }
        
		// Get the camera-supported preview sizes.
        List<Camera.Size> previewSupportedSizes = mParameters.getSupportedPreviewSizes();
		// Do a sanity test for the preview sizes.
		if (previewSupportedSizes == null || previewSupportedSizes.size() < 1) {
			previewSizePref.setEnabled(false);
			return;
		}
    	//  Split the preview size parameter string into a list. 
		StringTokenizer tokenizer = new StringTokenizer(previewSizes, ",");
        previewSizeList = new ArrayList<String>();
        while (tokenizer.hasMoreElements()) {
        	previewSizeList.add(tokenizer.nextToken());
        }

        List<String> entriesListArray = new ArrayList<String>();
        List<String> entryValuesListArray = new ArrayList<String>();
        for (Camera.Size size : previewSupportedSizes) {
    	    // Convert the size to a string.
    	    String tempString = String.valueOf(size.width) + "x" + String.valueOf(size.height);
        	entriesListArray.add(tempString);
            entryValuesListArray.add(tempString);
        }
        
        previewSizePref.setEntries(entriesListArray.toArray(new CharSequence[entriesListArray.size()]));
        previewSizePref.setEntryValues(entryValuesListArray.toArray(new CharSequence[entryValuesListArray.size()]));
        if (previewSizePref.findIndexOfValue(previewSizePref.getValue()) == -1 && entriesListArray.size() > 0) {
        	previewSizePref.setValueIndex(0);
        }
        
        // Take the value of the preference and make sure is the same as the one 
        //  saved in the application's shared settings. If not, replace with it. 
        String previewSizePrefValue = previewSizePref.getValue();
        String SharedPrefsStringName = "pref_camera_previewsize_key";
        String myDefaultValue = "352x288";
        String sharedPrefsValue = AppShared.gPreferences.getString(SharedPrefsStringName, myDefaultValue);
        if (sharedPrefsValue != previewSizePrefValue && previewSizePrefValue != null) {
	       // Does the Shared Preferences value exist in the array values?
	       int sharedIndex = previewSizePref.findIndexOfValue(sharedPrefsValue);
	       // If 'sharedIndex' is negative, then the Shared Preferences value does not exist, store the
	       //  preferred Preferences value to Shared Preferences.
	       sharedPrefsValue = (sharedIndex != -1) ? sharedPrefsValue : previewSizePrefValue; 
	       // Now save this value into the application's Shared Preferences.
	       Util.SavePreferenceString(AppShared.gPreferences, SharedPrefsStringName, sharedPrefsValue);
       }    	
    }

    
    /**
     * The checkbox takes the stored value, or true when none is stored. Nothing is written back
     * here.
     */
    private static void createZoomToggleSettings(CheckBoxPreference zoomTogglePref) {
        // Now populate the zoom toggle:
        // Apply the value saved in the application's shared settings to the Preference.
        String SharedPrefsStringName = "pref_camera_zoomtoggle_key";
	        boolean myDefaultValue = true;
        boolean sharedPrefsValue = AppShared.gPreferences.getBoolean(SharedPrefsStringName, myDefaultValue);
		zoomTogglePref.setChecked(sharedPrefsValue);
    }
    
    /**
     * The checkbox takes the stored value, or false when none is stored. The key string must stay
     * identical to the one in the listener and setupSimplePreferencesScreen.
     */
    private static void createGpsLocationSettings(CheckBoxPreference gpsLocationPref) {
        // Now populate the GPS location toggle:
        // Apply the value saved in the application's shared settings to the Preference.
        String SharedPrefsStringName = "pref_camera_recordlocaiton_key";
        boolean myDefaultValue = false;
        boolean sharedPrefsValue = AppShared.gPreferences.getBoolean(SharedPrefsStringName, myDefaultValue);
		gpsLocationPref.setChecked(sharedPrefsValue);
    }

    /**
     * Summary updates of the list-based preferences.  
     */
    private void updateVideoQualitySummary() {
    	mVideoQuality.setSummary(mVideoQuality.getEntry());
    }
    
    private static void updateVideoDurationSummary() {
    	mVideoDuration.setSummary(mVideoDuration.getEntry());
    }
    
    private static void updateVideoSizeSummary() {
    	mVideoSize.setSummary(mVideoSize.getEntry());
    }
    
    private static void updatePictureSizeSummary() {
        mPictureSize.setSummary(mPictureSize.getEntry());
    }
    
    private static void updateJpegQualitySummary() {
    	mJpegQuality.setSummary(mJpegQuality.getEntry());
    }
    
    private static void updateFocusModeSummary() {
    	mFocusMode.setSummary(mFocusMode.getEntry());
    }
    
    private static void updateFlashModeSummary() {
    	mFlashMode.setSummary(mFlashMode.getEntry());
    }
    
    private static void updatePreviewQualitySummary() {
    	mPreviewQuality.setSummary(mPreviewQuality.getEntry());
    	// Unlike the other summary updaters, this one publishes the selected value to AppHandlers.
    	// It runs from onStart and after each change.
    	AppHandlers.PreviewQualityPref = mPreviewQuality.getValue();
    }
    
    private static void updatePreviewSizeSummary() {
    	mPreviewSize.setSummary(mPreviewSize.getEntry());
    }
    
    private static void updateZoomToggleSummary() {
    	// The checkbox has no summary to update.
    	@SuppressWarnings("unused")
		boolean tempSummary = mZoomToggle.isChecked(); 
    }

    private static void updateGpsLocationSummary() {
    	// The checkbox has no summary to update.
    	@SuppressWarnings("unused")
		boolean tempSummary = mGpsLocation.isChecked(); 
    }
    
    
    
    
    /**
     * isSimplePreferences is always true, so this always reports a single pane.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Keeps only the screen-size bits of screenLayout. The size constants grow from small to
        // xlarge, so >= XLARGE means extra-large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we should always use the simplified settings, or if the device
     * doesn't have newer APIs like {@link PreferenceFragment}, or the device
     * doesn't have an extra-large screen. In these cases, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static boolean isSimplePreferences(Context context) {
        // ALWAYS_SIMPLE_PREFS is true, so the || short-circuits and the API level and screen size
        // are not checked.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }
    
}

package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velleren.cameraremote.util.SystemUiHider;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Full-screen slideshow of the regular files in the folder passed as the "folder" extra. There is
 * one page per file, oldest first, with manual previous/next and timed play.
 */
public class AppPlayer2 extends AppCompatActivity {

	static Context mContext;
	static Activity mActivity;

	private SystemUiHider mSystemUiHider;

	private static String mRecordFolder = "";
	private	static int HIDER_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
	private List<Fragment> mFragments;
	private static File[] mFiles;
	private static boolean mPlayRunning = false;
	private static Resources mRes;

	private static ViewPager mViewPager;
	private static int mCurrentPosition;
	private static MyPagerAdapter myPagerAdapter;
	private static 	ImageView mFullscreen;
	private static ImageView mPlayButton;
	private static ImageView mPreviousButton;
	private static ImageView mNextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_player2);
		View decorView = getWindow().getDecorView();
		mContext = this;
		mActivity = this;
		
    	AppShared.gActivity = this;
    	AppShared.gContext = this;

		AppShared.gResources = getResources(); 
		mRes = getResources();
        AppShared.gDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        AppShared.display = AppShared.gDisplay;
        Util.LoadPreferenceSetting(this);
        Util.CheckAndCreateAppFolders();
        
        //retrieve the width and height
        Util.LoadDisplayWidthHeight(this);
        
        // retrieve the phone orientation in a valid explicit value and not the ambiguous ROTATION_0, ROTATION_180 
        Util.LoadDeviceRotation(AppShared.gActivity);
        
		// The fields are static, so without extras the file list, position and play state from an
		// earlier instance are kept. A folder starts at its first page; a recreated pager moves
		// the position back to its page.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
	        String value = extras.getString("folder");
	        mRecordFolder = value;
	        mCurrentPosition = 0;
	        LoadFolderFiles(value);
		}

		loadAd();

		mPlayButton = (ImageView) findViewById(R.id.imageViewPlay);
		mPreviousButton = (ImageView) findViewById(R.id.imageViewPrevious);
		mNextButton = (ImageView) findViewById(R.id.imageViewNext);
		mPlayButton.setOnClickListener(playListener);
		mPreviousButton.setOnClickListener(previousListener);
		mNextButton.setOnClickListener(nextListener);
		// mPlayRunning is static and survives recreation, so the buttons are set to match it here,
		// and play goes on on this instance's handler.
		if (mPlayRunning) {
			// disable user interaction during play
			mPreviousButton.setVisibility(View.INVISIBLE);
			mNextButton.setVisibility(View.INVISIBLE);
			startPlay(2000);
		} else {
			mPreviousButton.setVisibility(View.VISIBLE);
			mNextButton.setVisibility(View.VISIBLE);
		}
		mFullscreen = (ImageView) findViewById(R.id.imageViewFullscreen);
		mFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSystemUiHider != null) {
					mSystemUiHider.toggle();
				}
			}
		});
		
		// picture display layer 
		mViewPager = (ViewPager) findViewById(R.id.viewPagerImage);
		// The pager only gets an adapter when files were found. With mFiles null, play, previous
		// and next all return early.
		if (mFiles != null) {
			mFragments = LoadPageFragments(mFiles);
			myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), mFragments);
			mViewPager.setAdapter(myPagerAdapter);
			mViewPager.setOnPageChangeListener(new pagerChangeListener());
		}
        
        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View rootView = findViewById(R.id.layout_content_root);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
		if (mSystemUiHider == null) {
			mSystemUiHider = SystemUiHider.getInstance(this, rootView,	HIDER_FLAGS);
			mSystemUiHider.setup();
			mSystemUiHider
					.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
						// Cached values.
						int mControlsHeight;
						int mShortAnimTime;

						@Override
						public void onVisibilityChange(boolean visible) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								// If the ViewPropertyAnimator API is available
								// (Honeycomb MR2 and later), use it to animate the
								// in-layout UI controls at the bottom of the
								// screen.
								if (mControlsHeight == 0) {
									mControlsHeight = controlsView.getHeight();
								}
								if (mShortAnimTime == 0) {
									mShortAnimTime = getResources().getInteger(
											android.R.integer.config_shortAnimTime);
								}
								controlsView
										.animate()
										.translationY(visible ? 0 : mControlsHeight)
										.setDuration(mShortAnimTime);
							} else {
								// If the ViewPropertyAnimator APIs aren't
								// available, simply show or hide the in-layout UI
								// controls.
								controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if (visible) {
								// Schedule a hide().
								delayedHide(AUTO_HIDE_DELAY_MILLIS);
								mFullscreen.setVisibility(View.INVISIBLE);
							}
							if (!visible) {
								mFullscreen.setVisibility(View.VISIBLE);
							}
						}
					});

			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
				}
			});
        }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE) {
			// Trigger the initial hide() shortly after the activity has been
			// created, to briefly hint to the user that UI controls
			// are available.
			delayedHide(100);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSystemUiHider != null){
			mSystemUiHider = null;
		}
		// The play ticks hold this activity: they end with it, and play ends unless it is only
		// recreated.
		stopPlay();
		if (!isChangingConfigurations()) mPlayRunning = false;
	}
	/**
	 * Touch listener to use for in-layout UI controls to delay hiding the
	 * system UI. This is to prevent the jarring behavior of controls going away
	 * while interacting with activity UI.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (AUTO_HIDE && Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE) {
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
			return false;
		}
	};

	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mSystemUiHider != null){
				mSystemUiHider.hide();
				mFullscreen.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Auto-hide the system UI after a delay.
	 */
	private void delayedHide(int delayMillis) {
		// Removing first keeps at most one pending hide, so repeated calls restart the delay
		// instead of stacking hides.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}
	private static final boolean AUTO_HIDE = true;
	/**
	 * If AUTO_HIDE is set, the number of milliseconds to wait after
	 * user interaction before hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	private static final boolean TOGGLE_ON_CLICK = true;

    // Start or stop the slideshow
    View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Requests a hide 100 ms after play/stop.
        	delayedHide(100);
        	if (mPlayRunning == false) {
        		startPlaying();
        	} else {
        		stopPlaying();
        	}
        }
    };
    // Start previous image (without play mode)
    View.OnClickListener previousListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (mFiles == null) return;
        	int lastItem = mFiles.length;
        	// Page 0 is the first, so there is nothing before it.
        	if (mCurrentPosition == 0) {
        		// can't select further
        		return;
        	}
        	if (mViewPager == null) return;
			mViewPager.setCurrentItem(mCurrentPosition-1);        		
        }
    };

        // Start next image (without play mode)
        View.OnClickListener nextListener = new View.OnClickListener() {
            public void onClick(View v) {
            	if (mFiles == null) return;
            	int lastItem = mFiles.length;
            	// The last index is length-1, for example index 4 for 5 files.
            	if (mCurrentPosition == lastItem-1) {
            		// can't select further
            		return;
            	}
            	if (mViewPager == null) return;
    			mViewPager.setCurrentItem(mCurrentPosition+1);        		
            }
        };

    private void startPlaying() {
    	try {
        	if (mFiles == null) return;
        	
			// disable user interaction during play
        	int lastItem = mFiles.length;
			// Starting play on the last page rewinds to page 0, otherwise the first tick would
			// stop at once.
			if (mCurrentPosition == lastItem-1) {
				// can't select further
				// reset to start position
				mViewPager.setCurrentItem(0);
			}
        	mPlayButton.setImageResource(R.drawable.ic_action_stop);
			mPreviousButton.setVisibility(View.INVISIBLE);
			mNextButton.setVisibility(View.INVISIBLE);
			mPlayRunning = true;
			// Each image stays on screen for 2000 ms before the next tick.
			startPlay(2000);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void stopPlaying() {
    	try {
			mPlayRunning = false;
			stopPlay();
        	mPlayButton.setImageResource(R.drawable.ic_action_play_2);
			// enable user interaction again
			mPreviousButton.setVisibility(View.VISIBLE);
			mNextButton.setVisibility(View.VISIBLE);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    Handler mPlayHandler = new Handler();
	Runnable mPlayRunnable = new Runnable() {
		@Override
		public void run() {
        	// Each tick advances one page and posts itself again, so play runs until the last page
        	// or until stopPlaying. The flag check makes a tick that fires after a stop do
        	// nothing.
        	if (mPlayRunning) {
	        	int lastItem = mFiles.length;
        		if (mCurrentPosition == lastItem-1) {
        			// do not play further
        			stopPlaying();
        		} else {
        			mViewPager.setCurrentItem(mCurrentPosition+1);
        			startPlay(2000);
        		}
        	}
		}
};

/**
 * Show the next image after a delay.
 */
private void startPlay(int delayMillis) {
	// Removing before posting keeps a single pending tick, so pressing play twice cannot double
	// the speed.
	mPlayHandler.removeCallbacks(mPlayRunnable);
	mPlayHandler.postDelayed(mPlayRunnable, delayMillis);
}
/**
 * stop the play mode.
 */
private void stopPlay() {
	mPlayHandler.removeCallbacks(mPlayRunnable);
}

	private static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Only regular files qualify. Subdirectories are dropped, but any file type still
            // becomes a page.
            return file.isFile();
        }
	};
	
	// load the file list from the selected folder
	public void LoadFolderFiles(String folder) {
		try {
		File f = new File(folder);
		// A missing path or a non-directory clears any earlier list.
		if (f.exists() && f.isDirectory()) {
	        mFiles = f.listFiles(fileFilter);
	        // listFiles returns null on an I/O error. That case and an empty folder both end as
	        // mFiles == null, which every caller treats as "nothing to show".
	        if (mFiles != null && mFiles.length >= 1) {
	            // Ascending lastModified, equal times by name, so page index equals array index,
	            // oldest first.
	            Arrays.sort(mFiles, new Comparator<File>(){
	            public int compare(File f1, File f2)
	            {
	            	int result = Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
	                return (result == 0) ? f1.getName().compareTo(f2.getName()) : result;
	            } });
	        } else {
	        	mFiles = null;
	    	}
		} else {
			if (mFiles != null) {
				mFiles = null;
			}
		}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private class pagerChangeListener extends ViewPager.SimpleOnPageChangeListener {
		 public void onPageSelected(int position) {
			 // mCurrentPosition changes only here. It follows the pager, including pages set by
			 // the buttons and by play, so bounds checks must use it rather than a separate
			 // counter.
			 mCurrentPosition = position;
		 }
		 public final int getCurrentPage() {
		 	return mCurrentPosition;
		 }
	}
	
	 /**
	  * One fragment per file, in array order, so fragment i shows mFiles[i].
	  */
	 private List<Fragment> LoadPageFragments(File[] files) {
	 	List<Fragment> fList = new ArrayList<Fragment>();
	 	for (File file : files) {
	 	  	fList.add(MyImageFragment.newInstance(file)); 		
	 	}
	 	return fList;
	 }
	
	private void loadAd() {
	}

	
	/**
	 * Serves the prebuilt fragment list. getItem hands back the same instance for a position every
	 * time.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> mFragments;

		public MyPagerAdapter(FragmentManager fm, List<Fragment> fPages) {
			super(fm);
			mFragments = fPages;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}
}

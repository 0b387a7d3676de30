/*
 * Runs a Wear OS remote-control screen that shows a phone camera's preview and sends it camera
 * commands. Each control sets the shared mPath and mCommand pair, then starts a short thread that
 * sends that pair to every node from AppSharedWear.getNodes(). Traffic from the phone comes in
 * three ways: "/image" data items, whose photo asset is decoded off the main thread; messages,
 * which are rebroadcast locally to AppSharedWear.mWearMessageReceiver; and Messages handled by
 * WearHandler, which moves its work to the UI thread. Screens and callbacks share state through
 * static fields and the AppSharedWear.AppStatus bit flags. Views exist only after the
 * WatchViewStub inflates, so most UI code runs inside catch blocks.
 */
package com.velleren.cameraremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.WatchViewStub;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The activity is its own listener for Google API connection events, data, node and message
 * events, and the self-timer confirmation view. onConnected adds the three Wearable listeners and
 * cleanActivity removes them.
 */
@SuppressLint("WrongConstant")
public class AppSplashWear extends Activity  implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
			NodeApi.NodeListener,DelayedConfirmationView.DelayedConfirmationListener, MessageApi.MessageListener {

	/**
	 * Holds the latest "/image" data item and is replaced on each change event. It is public
	 * static, so other code can read the last item received.
	 */
	public static DataMapItem dataMapItem;
	
	/**
	 * The decode thread in onDataChanged writes this field, and the runnable it posts to
	 * mWearHandler reads it on the main thread.
	 */
	private static Bitmap mBitmapPreview;
	private static Asset mPhotoAsset;
	/**
	 * Scratch pair shared by every sender. Each sender sets both fields and then builds a thread
	 * whose final fields copy them, so a later change does not alter a send already queued.
	 */
	private static String mPath = "/action";
	private static String mCommand = "";
	
	/**
	 * These static view references are assigned in onLayoutInflated and stay null until the stub
	 * has inflated; the static helpers that use them catch the resulting exceptions.
	 */
	private static TextView mTextView;
	private static ImageView imagePreview;
	private static FrameLayout layoutPhone;
	private static RelativeLayout layoutButtons;
	private static FrameLayout layoutZoom;
	
	private static ImageButton btnStop;
	private static ImageButton btnRefresh;
	private static ImageButton btnStart;
	private static ImageView btnSettings;
	private static ImageView btnPhoto;
	private static ImageView btnVideo;
	private static ImageView btnChangeCamera;
	private static ImageView btnZoom;
	
	private static Context mContext;
	private static Activity mActivity;
	private static ImageView buttonPhone;
	private static SeekBar seekBarZoom;
	private static Handler mHideHandler = new Handler();
	/**
	 * Hides the button overlay. Callers remove any pending run before posting a new one 3000 ms
	 * ahead, so only the most recent show starts the countdown.
	 */
	private static Runnable mHideRunnable = new Runnable() {
		@Override
		@SuppressLint("WrongConstant")
		public void run() {
			try
			{
				// If the stub has not inflated yet, layoutButtons is null, and the exception is
				// caught and printed.
				if(layoutButtons.getVisibility() == View.VISIBLE) {
					layoutButtons.setVisibility(View.GONE);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}			
		}
	};
	
	/**
	 * WearHandler is built by initWearSettingsHandler. mWearHandler is created in onCreate, which
	 * runs on the main thread, and carries decoded preview bitmaps back to the UI.
	 */
	public static Handler WearHandler;
	public static Handler mWearHandler;
	/**
	 * initWearSettingsHandler quits any previous instance before it starts a new one, so at most
	 * one of these threads is alive at a time.
	 */
	private static HandlerThread mWearHandlerThread;
	@SuppressWarnings("unused")
	private static boolean mWearMessageReceiverRegistered = false;
    /**
     * Set to true when a resolution starts. While it is true, onConnectionFailed does nothing, so
     * a second resolution dialog is never launched on top of the first.
     */
    private boolean mResolvingError=false;
    /**
     * Compared with ConnectionResult.getErrorCode() when the failure has no resolution; it matches
     * the library's code of the same name.
     */
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /**
     * The request code passed to startResolutionForResult, so the resolution's result comes back
     * tagged with it.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1000;

    
    
    private GestureDetector mGestureDetector;
    private DismissOverlayView mDismissOverlayView;
    private DelayedConfirmationView delayedConfirmationView;
    /**
     * Guards the DelayedConfirmationView callbacks: each of them acts only while this is true and
     * clears it, so a finish and a tap cannot both act on one countdown.
     */
    private static boolean selfTimerRunning=false;
    
 
    
    
	/**
	 * The order of steps matters. The shared context and status are set first. The client is built
	 * here so that onStart can connect it. The receiver is registered before any message can be
	 * forwarded. AppStatus is reset to NONE and then ACTIVITY_MAIN is added, dropping flags left
	 * by an earlier instance.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_splash_wear);
        mContext = this;
        mActivity = this;
        AppSharedWear.gContext = this;
        AppSharedWear.gActivity = this;
        AppSharedWear.AppStatus=AppSharedWear.APP_STATUS_NONE;
        AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_ACTIVITY_MAIN;
        
        mWearHandler = new Handler();
        // The callbacks all point to this activity; the connection itself is opened in onStart.
        AppSharedWear.googleClient = new GoogleApiClient.Builder(this)
        		.addApi(Wearable.API)
        		.addConnectionCallbacks(this)
        		.addOnConnectionFailedListener(this)
        		.build();
        mWearMessageReceiverRegistered = false;
        // the phone's messages (onMessageReceived) reach the handlers through this receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(AppSharedWear.mWearMessageReceiver, new IntentFilter(WearListenerService.WEAR_MESSAGE_ACTION));
        mWearMessageReceiverRegistered = true;
        
       
        // The stub inflates its real layout later, so every view lookup and listener hookup for
        // that layout sits inside this callback.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            @SuppressLint("WrongConstant")
			public void onLayoutInflated(WatchViewStub stub) {
            	mTextView = (TextView) stub.findViewById(R.id.textInfo);
            	
                // A tap on the preview toggles the button overlay (see handleImageClickListener).
                imagePreview = (ImageView) findViewById(R.id.imagePreivew);
                imagePreview.setOnClickListener(handleImageClickListener);
                btnChangeCamera = (ImageView) findViewById(R.id.imageViewChangeCamera);
                btnStop = (ImageButton) findViewById(R.id.imageButtonStop);
                btnStart = (ImageButton) findViewById(R.id.imageButtonStart);
                btnRefresh = (ImageButton) findViewById(R.id.imageButtonRefresh);
                
                btnChangeCamera.setOnClickListener(handleChangeCamera);
                btnStop.setOnClickListener(handleStop);
                btnRefresh.setOnClickListener(handleRefresh);
                btnStart.setOnClickListener(handleStart);
                
                layoutPhone= (FrameLayout)findViewById(R.id.layoutPhone);
                // The phone panel stays visible until the first preview frame or the first
                // settings or display message hides it.
                layoutPhone.setVisibility(View.VISIBLE);
            	buttonPhone = (ImageView)findViewById(R.id.imageViewPhone);
            	buttonPhone.setOnClickListener(handlePhone);
            	
            	btnSettings = (ImageView)findViewById(R.id.imageViewSettings);
            	btnSettings.setOnClickListener(handleSettings);
            	
            	btnPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
            	btnPhoto.setOnClickListener(handlePhoto);
            	
            	btnVideo = (ImageView) findViewById(R.id.imageViewVideo);
            	btnVideo.setOnClickListener(handleVideo);
            	
                layoutZoom= (FrameLayout)findViewById(R.id.layoutZoom);
                // The zoom panel starts hidden. btnZoom shows it only once SetupZoomValues has
                // filled gCameraZoomValues.
                layoutZoom.setVisibility(View.GONE);
                btnZoom = (ImageView) findViewById(R.id.imageViewZoom);
                btnZoom.setOnClickListener(btnZoomListener);
                seekBarZoom = (SeekBar) findViewById(R.id.seekBarZoom);
            	seekBarZoom.setOnSeekBarChangeListener(seekBarZoomListener);
            	
                layoutButtons= (RelativeLayout)findViewById(R.id.layoutButtons);
                
                mDismissOverlayView = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
                mDismissOverlayView.setIntroText(R.string.dismiss_information);
                mDismissOverlayView.showIntroIfNecessary();
                
                
                // Configure a gesture detector
                mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent ev) {
                        mDismissOverlayView.show();
                    }
                });
                
                // Starts the first 3 s auto-hide of the buttons once they exist.
                mHideHandler.removeCallbacks(mHideRunnable);
                mHideHandler.postDelayed(mHideRunnable, 3000);
                
                // ShowTimer and both timer callbacks depend on this field, which is set only at
                // this point.
                delayedConfirmationView=(DelayedConfirmationView)findViewById(R.id.selfTimer);


            }
        });
		
        
        
    }
	
    
    /**
     * Replaces WearHandler. A previous handler thread is stopped with quitSafely, and if that call
     * throws, with quit. Each case checks mActivity first and does its UI work through
     * runOnUiThread. A close request calls finish(), and unknown message codes are ignored.
     */
    public static void initWearSettingsHandler() {

    	if(mWearHandlerThread!=null) {
    	try {
			mWearHandlerThread.quitSafely();
		} catch (Exception e1) {
			mWearHandlerThread.quit();
		}
    	}
    	
        mWearHandlerThread = new HandlerThread("WearHandlerThread");
        mWearHandlerThread.start();
    	
        WearHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(mActivity!=null)
				{
				switch (msg.what) {
				// Shows AppSharedWear.gPreviewFromMobile, hides the phone panel and adds the
				// PREVIEW_RUNNING bit, as the "/image" data path does.
				case AppSharedWear.MESSAGE_PREVIEW_DATA_READY:
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if(layoutPhone.getVisibility() == View.VISIBLE) 
								layoutPhone.setVisibility(View.GONE);
							imagePreview.setImageBitmap(AppSharedWear.gPreviewFromMobile);
							AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_PREVIEW_RUNNING;
						}
				    });
					break;
				case AppSharedWear.MESSAGE_CLOSE_ACTIVITY:
					// This goes through the overridden finish(), which also resets AppStatus.
					mActivity.finish();
					break;
				case AppSharedWear.MESSAGE_SETTINGS_VALUES:
					// The extra is read into a final local before posting, because the runnable
					// runs later and can only capture final values.
					final String wearMessage = msg.getData().getString("message" );
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if(layoutPhone.getVisibility() == View.VISIBLE) 
								layoutPhone.setVisibility(View.GONE);
							HandleSettingsReceivedResult(wearMessage);
						}
				    });
					break;
				case AppSharedWear.MESSAGE_DISPLAY_MESSAGE:
					// When messageStatic is true, the text stays on screen through
					// displayMessage2. When it is false, displayMessage hides it after 1.5 s. In
					// both cases the start button is redrawn afterwards.
					final boolean staticMessage = msg.getData().getBoolean("messageStatic" );
					final String wearMessage2 = msg.getData().getString("message" );
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if(layoutPhone.getVisibility() == View.VISIBLE) 
								layoutPhone.setVisibility(View.GONE);
							if(staticMessage )
								displayMessage2(wearMessage2);
							else
								displayMessage(wearMessage2);
					        ResetCameraActionImage();
						}
				    });
					break;
				default:
					break;
				}
			}
			}
        };        
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    // Every touch goes to the gesture detector first; normal dispatch runs when the detector
	    // reports the event as not handled.
	    return mGestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
	}
	
	@Override
	public void finish() {
		super.finish();
		try
		{
			// Clears every status flag, including ACTIVITY_MAIN, once the activity is finishing.
			AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
		} catch (Exception e) {   
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try
		{
			// Both screens' handlers are created once and reused on later starts.
			if(WearHandler == null) initWearSettingsHandler();
			if(AppSettingsWear.WearHandler == null) AppSettingsWear.initWearSettingsHandler();
			// Reconnects on each start if needed; onConnected then adds the Wearable listeners.
			if (AppSharedWear.googleClient != null && !AppSharedWear.googleClient.isConnected())
				AppSharedWear.googleClient.connect();

			if(AppSharedWear.gActivityFromSettings) {
				AppSharedWear.gActivityFromSettings = false;
			}
			
			// Back from the settings screen: restart the preview
			if((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_PREVIEW_PAUSED) == AppSharedWear.APP_STATUS_PREVIEW_PAUSED)
			{
				// Clears the bits of the literal mask 0x18 and then sets PREVIEW_RUNNING, the same
				// update that handleRefresh makes.
				AppSharedWear.AppStatus &= ~0x18;
				AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_PREVIEW_RUNNING;

				mPath = "/action";
				mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_START_PREVIEW);
        		// Each send thread keeps the mPath and mCommand it was made with, so a later
        		// command set before its node list is known does not change what it sends.
        		Thread t1 = new Thread() {
        			final String path = mPath, command = mCommand;
        			public void run() {
        				Collection<String> nodes = AppSharedWear.getNodes();
    					for (String node : nodes) {
    						AppSharedWear.sendCommandMessage(node, path, command);
    					}
    				}
    			};
    			t1.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			if(AppSharedWear.gActivityFromSettings) {
				AppSharedWear.gActivityFromSettings = false;
			}
			
		} catch (Exception e) {   
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Removes the three Wearable listeners added in onConnected and then disconnects the client.
	 * Any exception is printed and ignored.
	 */
	private void cleanActivity()
	{
		try {
			try {
				// Runs on the close thread after its send loop, so the close command is handed to
				// sendCommandMessage before the client disconnects.
				Wearable.DataApi.removeListener(AppSharedWear.googleClient, this);
				Wearable.NodeApi.removeListener(AppSharedWear.googleClient, this);
				Wearable.MessageApi.removeListener(AppSharedWear.googleClient, this);
				
				if (AppSharedWear.googleClient != null && AppSharedWear.googleClient.isConnected()) {
				    AppSharedWear.googleClient.disconnect();
				}
			} catch(Exception we) {
				we.printStackTrace();
			}
		}
		finally {
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try
		{
			// Clears the status, stops forwarded messages, and then tells every node that the
			// watch screen is closing.
			AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
			LocalBroadcastManager.getInstance(this).unregisterReceiver(AppSharedWear.mWearMessageReceiver);
			mWearMessageReceiverRegistered = false;
			mPath = "/close-activity";
	        mCommand = String.valueOf(WearListenerService.ACTION_CLOSE_FROM_WEAR);
	
			// The send thread also calls cleanActivity, so removing the listeners and
			// disconnecting happen off the main thread, after the sends.
			Thread t1 = new Thread() {
				final String path = mPath, command = mCommand;
				public void run() {
				    Collection<String> nodes = AppSharedWear.getNodes();
					for (String node : nodes) {
						AppSharedWear.sendCommandMessage(node, path, command);
					}
					cleanActivity();
				}
			};
			t1.start();
			// Releases the preview bitmap from the view.
			imagePreview.setImageBitmap(null);
		} catch (Exception e) {   
			try {
				e.printStackTrace();
			} catch (Exception we) {
				we.printStackTrace();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		try
		{
			// Assigns CONNECTED as the whole value, so ACTIVITY_MAIN and any preview or action
			// bits set before the connection are dropped.
			AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_CONNECTED;
			// The Wearable listeners can be added only with a client that is set up, so they are
			// added here rather than in onCreate.
			Wearable.DataApi.addListener(AppSharedWear.googleClient, this);
			Wearable.NodeApi.addListener(AppSharedWear.googleClient, this);
			Wearable.MessageApi.addListener(AppSharedWear.googleClient, this);
			runOnUiThread(new Runnable() {
				public void run() {
					ResetCameraActionImage();
					displayMessage("Connected.");
				}
		    });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		try
		{
		// While the settings screen's flag is set, the whole batch of data changes is ignored.
		if((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_ACTIVITY_SETTINGS) != AppSharedWear.APP_STATUS_ACTIVITY_SETTINGS)
		{
			// Frozen copies stay valid after the buffer is closed, so the buffer can be released
			// at once while the loop still reads the events.
			final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
			dataEvents.close();
			
			for (DataEvent event : events) {
				// Only TYPE_CHANGED items with the path "/image" do anything. Other paths and
				// deletions are accepted and ignored.
				if (event.getType() == DataEvent.TYPE_CHANGED) {
	                String path = event.getDataItem().getUri().getPath();
					if ("/image".equals(path)) {
						dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
						mPhotoAsset = dataMapItem.getDataMap().getAsset("photo");
						// Blocks on await() until the asset descriptor is ready, which is refused on
						// the main thread this listener runs on: a thread of its own reads it. A
						// missing "photo" asset throws, and that image is skipped.
						final Asset photo = mPhotoAsset;
						new Thread() {
							public void run() {
								try {
									// A null stream makes loadBitmapFromAsset return null, and the
									// posted runnable then clears the preview image instead of
									// skipping it.
									mBitmapPreview = loadBitmapFromAsset(AppSharedWear.googleClient, photo);
								} catch (Exception e) {
									e.printStackTrace();
									return;
								}
								// mWearHandler runs on the main thread, so the view update happens
								// where views may be touched.
								mWearHandler.post(new Runnable() {
									public void run() {
										if(layoutPhone.getVisibility() == View.VISIBLE) 
											layoutPhone.setVisibility(View.GONE);
										imagePreview.setImageBitmap(mBitmapPreview);
										AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_PREVIEW_RUNNING;
									}
								});
							}
						}.start();
					}
					else if ("/cameraremote_path".equals(path)) {
					}
				} else if (event.getType() == DataEvent.TYPE_DELETED) {
				}
			}
		}
		} catch (Exception e) {   
			e.printStackTrace();
		}
    }
    
    // a message from the phone, with its path, to AppSharedWear.mWearMessageReceiver
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    	// The payload bytes become a String with the platform default charset, and an empty
    	// payload gives "". The message path and text travel as extras to the receiver registered
    	// in onCreate.
    	Intent intent = new Intent(WearListenerService.WEAR_MESSAGE_ACTION);
    	intent.putExtra(WearListenerService.WEAR_PATH, messageEvent.getPath());
    	intent.putExtra(WearListenerService.EXTRA_MESSAGE, new String(messageEvent.getData()));
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Blocks until the asset's file descriptor is available, so it must run off the main thread. A
     * null asset throws, and a stream that cannot be decoded makes decodeStream return null.
     */
    private Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(apiClient, asset).await()
                .getInputStream();

        if (assetInputStream == null) {
            return null;
        }
        // decode the stream into a bitmap
        return BitmapFactory.decodeStream(assetInputStream);
    }
	@Override
	public void onPeerConnected(Node peer) {
		try
		{
			runOnUiThread(new Runnable() {
				public void run() {
				}
		    });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only redraws the start button and shows a notice; AppStatus keeps its connected and preview
	 * bits.
	 */
	@Override
	public void onPeerDisconnected(Node peer) {
		try
		{
			runOnUiThread(new Runnable() {
				public void run() {
					ResetCameraActionImage();
					displayMessage("Disconnected.");
				}
	        });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {		
		// Only the first failure that has a resolution is handled; after mResolvingError is set,
		// this method returns without acting.
		if(!mResolvingError)
		{
			if (result.hasResolution()) {
				try {
					mResolvingError = true;
					// Launches the resolution UI. If its intent cannot be sent, the code tries the
					// connection again directly.
					result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
				} catch (IntentSender.SendIntentException e) {
					AppSharedWear.googleClient.connect();
				}
				// Clears every status bit and brings the phone panel back, so the screen looks as
				// it did before any connection.
				AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;

				try
				{
					runOnUiThread(new Runnable() {
						public void run() {
							layoutPhone.setVisibility(View.VISIBLE);
							ResetCameraActionImage();
							displayMessage("Failed to connect.");
						}
				    });
				} catch (Exception e) {   
					e.printStackTrace();
				}			
			} else {
				// Failures without a resolution show a message only for the update-required code;
				// other codes are silent.
				if(result.getErrorCode() == SERVICE_VERSION_UPDATE_REQUIRED)
		        {
					displayMessage("Google Play Service update required.");		        
		        }
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void generateEvent(final String title, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * Chooses between an immediate action and a countdown. Example: with SelfTimerValue 3 in video
	 * mode and no recording running, ShowTimer runs a 3000 ms countdown, and onTimerFinished then
	 * starts recording. With SelfTimerValue 0, ProcessHandleStart runs at once in either mode.
	 */
	View.OnClickListener handleStart = new View.OnClickListener() {
		public void onClick(View v) {
			if(AppSharedWear.SelfTimerValue == 0)
			{
				ProcessHandleStart();
			}
			else
			{
				if(AppSharedWear.CameraAction == AppSharedWear.CAMERA_ACTION_PHOTO)
				{
					ShowTimer();
				}
				else
				{
					// A running recording is stopped at once, without the self timer
					if((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_ACTION_RUNNING) == AppSharedWear.APP_STATUS_ACTION_RUNNING)
					{
						ProcessHandleStart();
					}
					else
					{
						ShowTimer();
					}
				}
			}
		}
	};
	
	/**
	 * Converts the seconds setting to milliseconds, so 5 becomes 5000. When the countdown ends,
	 * onTimerFinished runs; a tap on the view calls onTimerSelected.
	 */
	@SuppressLint("WrongConstant")
	public void ShowTimer()
	{
		selfTimerRunning = true;
		delayedConfirmationView.setVisibility(View.VISIBLE);
		delayedConfirmationView.setTotalTimeMs(AppSharedWear.SelfTimerValue*1000);
		delayedConfirmationView.setListener(this);
		delayedConfirmationView.start();
	}
	
	@Override
	@SuppressLint("WrongConstant")
	public void onTimerFinished(View view) {
		try
		{
			// The flag is cleared only after ProcessHandleStart returns, and a second callback for
			// the same countdown does nothing.
			if(selfTimerRunning)
			{
				delayedConfirmationView.setVisibility(View.GONE);
			    ProcessHandleStart();
			    selfTimerRunning=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
	};
	
	@Override
	@SuppressLint("WrongConstant")
	public void onTimerSelected(View view) {
		if(selfTimerRunning)
		{
			selfTimerRunning=false;
			// Setting the total time to zero and hiding the view ends the countdown; the flag,
			// already cleared, blocks any later onTimerFinished.
			delayedConfirmationView.setTotalTimeMs(0);
			delayedConfirmationView.setVisibility(View.GONE);
			displayMessage("Action canceled.");
		}
	};
	
	
	/**
	 * Flips the ACTION_RUNNING bit and sends the matching command. In photo mode, a take-picture
	 * command is sent only when no action is running; otherwise the method returns and sends
	 * nothing. In video mode, each call alternates between record and stop-or-cancel. The start
	 * button is redrawn from the new bit before the send thread starts.
	 */
	private static void ProcessHandleStart()
	{
		try {
			mPath = "/action";
			
			if (AppSharedWear.CameraAction == AppSharedWear.CAMERA_ACTION_PHOTO) {
				if ((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_ACTION_RUNNING) == AppSharedWear.APP_STATUS_ACTION_RUNNING) {
					return;
				}
				mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_TAKE_PICTURE);
				AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_ACTION_RUNNING;
				displayMessage("Processing.");
			} else {
				if ((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_ACTION_RUNNING) == AppSharedWear.APP_STATUS_ACTION_RUNNING) {
					mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_STOP_CANCEL);
					AppSharedWear.AppStatus &= ~AppSharedWear.APP_STATUS_ACTION_RUNNING;
					displayMessage("Stopping.");
				} else {
					mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_RECORD_VIDEO);
					AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_ACTION_RUNNING;
					displayMessage("Recording.");
				}
			}
			ResetCameraActionImage();
			Thread t1 = new Thread() {
				final String path = mPath, command = mCommand;
				public void run() {
					Collection<String> nodes = AppSharedWear.getNodes();
					for (String node : nodes) {
						AppSharedWear.sendCommandMessage(node, path, command);
					}
				}
			};
			t1.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the start button's image from the mode and the ACTION_RUNNING bit. Both running states
	 * use btn_video_rec_down; an idle photo mode uses btn_start_src and an idle video mode uses
	 * btn_video_rec_src. If btnStart is not inflated yet, the exception is caught.
	 */
	public static void ResetCameraActionImage()
	{
		try
		{
			if(AppSharedWear.CameraAction == AppSharedWear.CAMERA_ACTION_PHOTO)
			{
				if((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_ACTION_RUNNING) == AppSharedWear.APP_STATUS_ACTION_RUNNING)
				{
			        btnStart.setBackgroundResource(R.drawable.btn_video_rec_down);
				}
				else
			        btnStart.setBackgroundResource(R.drawable.btn_start_src);
			}
			else
			{
				if((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_ACTION_RUNNING) == AppSharedWear.APP_STATUS_ACTION_RUNNING)
			        btnStart.setBackgroundResource(R.drawable.btn_video_rec_down);
				else
			        btnStart.setBackgroundResource(R.drawable.btn_video_rec_src);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	View.OnClickListener handleChangeCamera = new View.OnClickListener(){

		public void onClick(View v) {
			// A change-camera command is sent only when the CONNECTED bit is set and
			// PREVIEW_STOPPED is not.
			if((AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_CONNECTED) != AppSharedWear.APP_STATUS_CONNECTED)
			{
				displayMessage("Not connected");
				return;
			}
			if (AppSharedWear.APP_STATUS_PREVIEW_STOPPED == (AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_PREVIEW_STOPPED)) {
				displayMessage("Preview not running.");
			}
			else
			{
				mPath = "/action";
				mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_CHANGE_CAMERA);
	    
				Thread t1 = new Thread() {
					final String path = mPath, command = mCommand;
					public void run() {
						Collection<String> nodes = AppSharedWear.getNodes();
						for (String node : nodes) {
							AppSharedWear.sendCommandMessage(node, path, command);
						}
					}
				};
				t1.start();
			}
		}		
	};
	
	View.OnClickListener handleStop = new View.OnClickListener(){
		public void onClick(View v) {
			// Clears the bits of the literal mask 0xc and marks the preview as stopped, which
			// later blocks handleChangeCamera.
			AppSharedWear.AppStatus &= ~0xc;
			AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_PREVIEW_STOPPED;
			
			mPath = "/action";
			mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_STOP_PREVIEW);
	    
			Thread t1 = new Thread() {
				final String path = mPath, command = mCommand;
				public void run() {
					Collection<String> nodes = AppSharedWear.getNodes();
					for (String node : nodes) {
						AppSharedWear.sendCommandMessage(node, path, command);
					}
				}
			};
			t1.start();
			// The image is cleared right away rather than when the phone acknowledges the stop.
			imagePreview.setImageBitmap(null);
			ResetCameraActionImage();
			displayMessage("Stopping.");

		}		
	};
	
	View.OnClickListener handleRefresh = new View.OnClickListener(){
		public void onClick(View v) {
			// Marks the preview as running before any frame arrives; the phone panel stays visible
			// until a frame or a message hides it.
			AppSharedWear.AppStatus &= ~0x18;
			AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_PREVIEW_RUNNING;
			
			mPath = "/action";
			mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_START_PREVIEW);

			Thread t1 = new Thread() {
				final String path = mPath, command = mCommand;
				public void run() {
					Collection<String> nodes = AppSharedWear.getNodes();
					for (String node : nodes) {
						AppSharedWear.sendCommandMessage(node, path, command);
					}
				}
			};
			t1.start();
		}		
	};
	
	View.OnClickListener handlePhone = new View.OnClickListener(){
		public void onClick(View v) {
			try
			{
				// Uses its own path, "/start-activity", instead of "/action", so the command asks
				// the phone side to open its screen.
				mPath = "/start-activity";
			    mCommand = String.valueOf(WearListenerService.ACTION_START_FROM_WEAR);
			    
				Thread t1 = new Thread() {
					final String path = mPath, command = mCommand;
					public void run() {
						Collection<String> nodes = AppSharedWear.getNodes();
						for (String node : nodes) {
							AppSharedWear.sendCommandMessage(node, path, command);
						}
					}
				};
				t1.start();
				ResetCameraActionImage();

				displayMessage("Connecting.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	View.OnClickListener handleImageClickListener = new View.OnClickListener(){
		public void onClick(View v) {
	          // When the overlay is hidden, a tap shows it and restarts the 3 s hide. When it is
	          // shown, a tap hides it at once and cancels the pending hide. In both cases the zoom
	          // panel closes.
	          if (layoutButtons.getVisibility()!=View.VISIBLE)
	          {
	            layoutButtons.setVisibility(View.VISIBLE);
	            if(layoutZoom.getVisibility() == View.VISIBLE) layoutZoom.setVisibility(View.GONE);
	            mHideHandler.removeCallbacks(mHideRunnable);
	            mHideHandler.postDelayed(mHideRunnable, 3000);
	          }
	          else
	          {
	        	  if(layoutZoom.getVisibility() == View.VISIBLE) 
	        		  layoutZoom.setVisibility(View.GONE);
		          mHideHandler.removeCallbacks(mHideRunnable);
		          layoutButtons.setVisibility(View.GONE);
	          }
			
		}		
	};
	View.OnClickListener handlePhoto = new View.OnClickListener(){
		public void onClick(View v) {
			// Switches the mode only on the watch and sends no command; the next start press uses
			// it.
			AppSharedWear.CameraAction = AppSharedWear.CAMERA_ACTION_PHOTO;
			ResetCameraActionImage();
			displayMessage("Photo mode");
		}		
	};
	
	View.OnClickListener handleVideo = new View.OnClickListener(){
		public void onClick(View v) {
			AppSharedWear.CameraAction = AppSharedWear.CAMERA_ACTION_VIDEO;
			ResetCameraActionImage();
			displayMessage("Video mode.");
		}		
	};
	
	View.OnClickListener handleSettings = new View.OnClickListener(){
		public void onClick(View v) {
			try
			{
				// Clears the bits of the literal mask 0x14 and sets PREVIEW_PAUSED, which onStart
				// checks on return to send start-preview again.
				AppSharedWear.AppStatus &= ~0x14;
				AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_PREVIEW_PAUSED;
				mPath = "/action";
		        mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_PAUSE_PREVIEW);
		        Thread t1 = new Thread() {
	    			final String path = mPath, command = mCommand;
	    			public void run() {
	    				Collection<String> nodes = AppSharedWear.getNodes();
	    					for (String node : nodes) {
	    						AppSharedWear.sendCommandMessage(node, path, command);
	    					}
	    				}
	    			};
	    			
	    			t1.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The settings screen opens even if building or starting the pause thread threw.
			Intent activity = new Intent(mContext, AppSettingsWear.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing settings instance forward instead of
			// stacking a new one.
			activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activity);
		}		
	};
	
	View.OnClickListener btnZoomListener = new View.OnClickListener(){
		@Override
		@SuppressLint("WrongConstant")
		public void onClick(View v) {
			// gCameraZoomValues is null until SetupZoomValues parses a list, and also after a list
			// shorter than two characters.
			if(AppSharedWear.gCameraZoomValues == null) {
				Toast.makeText(mContext, "No Zoom", Toast.LENGTH_SHORT).show();
			} else {
				if(layoutZoom.getVisibility() == View.VISIBLE) 
					layoutZoom.setVisibility(View.GONE);
				else
				{
					layoutZoom.setVisibility(View.VISIBLE);
					btnZoom.setEnabled(true);
					// Showing the zoom panel also restarts the overlay's 3 s hide.
					mHideHandler.removeCallbacks(mHideRunnable);
		            mHideHandler.postDelayed(mHideRunnable, 3000);
				}
			}
		}		
	};

	/**
	 * Fires for every progress change, including the setProgress call in SetupZoomValues; only the
	 * user's changes are sent, each from its own send thread.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarZoomListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// The progress is an index into gCameraZoomValues, and the message carries the index.
			// Example: progress 2 sends "SETZOOM:::2" on "/settings-set".
			if(fromUser && AppSharedWear.gCameraZoomValues != null)
			{
				AppSharedWear.gCameraZoomValue = progress;
				String msgStart = "SETZOOM:::" + String.valueOf(AppSharedWear.gCameraZoomValue);
				mPath = "/settings-set";
				mCommand = msgStart;
				Thread t1 = new Thread() {
					final String path = mPath, command = mCommand;
					public void run() {
						Collection<String> nodes = AppSharedWear.getNodes();
							for (String node : nodes) {
								AppSharedWear.sendCommandMessage(node, path, command);
							}
						}
					};
					
					t1.start();
			}
		 }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	
	/**
	 * Shows the text and posts the shared hide runnable 1500 ms ahead.
	 */
	@SuppressLint("WrongConstant")
	public static void displayMessage(String message)
	{
		try
		{
			mTextView.setText(message);
			mTextView.setVisibility(View.VISIBLE);
	        hideMessageHandler.postDelayed(hideMessageRunnable, 1500);
		} catch (Exception e) {
			e.printStackTrace();
        }
	}
	/**
	 * Shows the text and schedules no hide of its own.
	 */
	@SuppressLint("WrongConstant")
	public static void displayMessage2(String message)
	{
		try
		{
			mTextView.setText(message);
			mTextView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
        }
	}

	
	
	public static void HandleZoomToggleResult(boolean Result)
	{
	}

	public static Handler hideMessageHandler = new Handler();
	@SuppressLint("WrongConstant")
	public static Runnable hideMessageRunnable = new Runnable() {
		@Override
		public void run() {
			mTextView.setVisibility(View.GONE);		
		}
	};
	

	/**
	 * Splits "id|valueList|currentValue" and acts only on the zoom id. Example: "id|100,150,200|1"
	 * gives the list "100,150,200" and current value "1". Trailing empty parts are dropped by
	 * split, so "id|list|" has two parts and is ignored. A non-numeric id throws, and the
	 * exception is caught.
	 */
	public static void HandleSettingsReceivedResult(String Message)
	{
		// Format: settingId|valueList|currentValue
		String[]d = Message.trim().split("\\|");
		if(d == null) return;
		if(d.length < 3) return;
		
		String ID = d[0];
		String valueList = d[1];
		String currentValue = d[2];
		
        try {
        	int settingId = Integer.parseInt(ID);
        	// 75: zoom values
        	if (settingId == AppSharedWear.MESSAGE_ZOOM_VALUES_REQUEST) {
        		SetupZoomValues(valueList, currentValue);
        	}
        } catch (Exception e) {   
			e.printStackTrace();
		}
	}
	
	/**
	 * A value list shorter than two characters disables zoom and nulls the list. That makes
	 * btnZoom show "No Zoom" and makes the seek bar ignore changes. Otherwise the list is parsed.
	 * Example: "100,150,200" with current "1" gives [100,150,200], max 2 and progress 1. Any parse
	 * error is swallowed.
	 */
	private static void SetupZoomValues(String Values, String CurrentValue)
	{
		try
		{
			if(Values.length()<2)
			{
				AppSharedWear.gCameraZoomValue=0;
				AppSharedWear.gCameraZoomValues=null;
				AppSharedWear.gCameraZoomMax=0;
				layoutZoom.setEnabled(false);
				seekBarZoom.setEnabled(false);
				btnZoom.setEnabled(false);
				return;
			}
			layoutZoom.setEnabled(true);
			seekBarZoom.setEnabled(true);
			btnZoom.setEnabled(true);
    	
	    	AppSharedWear.gCameraZoomValue = Integer.parseInt(CurrentValue);
			String[] values = Values.split(",");
	    	AppSharedWear.gCameraZoomValues = new ArrayList<Integer>();
			for (String s: values)
			{
				AppSharedWear.gCameraZoomValues.add(Integer.parseInt(s));
	    	}
			if(seekBarZoom!=null)
			{
				int len = AppSharedWear.gCameraZoomValues.size();
				seekBarZoom.incrementProgressBy(1);
				// Sets the maximum to size minus one, so progress 0 through len-1 map directly
				// onto list positions.
				seekBarZoom.setMax(len-1);
				// SeekBar limits progress to its maximum: a current value of 5 with max 2 is shown
				// at 2, while gCameraZoomValue keeps 5.
				seekBarZoom.setProgress(AppSharedWear.gCameraZoomValue);
			}
	   	} catch (Exception e) {
		}
	}
	
}

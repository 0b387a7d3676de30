/*
 * Hosts the Android camera preview surface and keeps the camera, its parameters and the preview
 * geometry in static fields that the rest of the app reads and writes. The surface callbacks drive
 * the camera's lifecycle: surfaceCreated attaches the camera, opening one if none is set;
 * surfaceChanged stops the preview, picks a size, applies parameters and rotation, restarts it and
 * notifies the active mode's UI; surfaceDestroyed stops and releases the camera. Frames are pulled
 * on demand: RequestPreviewFrame installs a one-shot, repeating or buffered callback, and the
 * callbacks either forward the raw bytes to a handler or decode them to a bitmap through
 * HistogramImageHandler, which schedules the next request. When autofocus completes, a picture is
 * taken, and the JPEG is decoded and saved on a background thread with status messages posted back
 * to the handlers.
 */
package com.velleren.cameraremote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velleren.cameraremote.appx.Shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Nearly all state is static, so the most recently constructed instance is the one the static
 * methods use through mMyCameraPreview.
 */
@SuppressWarnings("deprecation")
@SuppressLint({ "NewApi", "HandlerLeak" })
public class MyCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private String TAG=MyCameraPreview.class.getName();
	// Cached API level, set by the constructor and by surfaceChanged; LoadSupportedParameterValues
	// skips all of its work while this is still 0 or below 14.
	private static int sdk;
	
	// Last constructed instance; SetCamera and ResetSurface dereference it, so they must not run
	// before a constructor has.
	private static MyCameraPreview mMyCameraPreview;
	private static Context mContext;
	// Shared camera, null after StopPreviewReleaseCamera; the frame callbacks test it for null so
	// that frames arriving late are dropped.
	public static Camera AppCamera;									//declare camera object
	public static Camera.Parameters CameraParameters;				//declare camera parameters
	public static Camera.Size PreviewSize;
	public static SurfaceHolder AppSurfaceHolder;
	private static Handler mCameraHandler;
	// Gates whether frame callbacks forward data to the handlers; surfaceChanged clears it while
	// reconfiguring, and callbacks clear it when a remote link is not in state 3.
	public static boolean AutoFeed=true;
	public static boolean AutofocusInAction=false;
	public static boolean HasRearCam=false;
	public static boolean HasFrontCam=false;
	public static int RearCamId=0;
	public static int FrontCamId=1;
	public static int CameraId;
	public static int CameraRotation;
	public static boolean FocusAreaSupported=false;
	public static boolean MeteringAreaSupported=false;
	public static boolean HdrSupported=false;
	public static int MaxExposureCompensation;
	public static int MinExposureCompensation;
	public static float CompensationStep;
	public static boolean ExposureCompensationSupported=true;
	public static int EvOneStepCount;
	public static ArrayList<String> EvList;
	
	public static final int CameraModeMain = 1;
	public static final int CameraModeSelfie = 2;
	public static int CameraMode = CameraModeMain;
	
	// Listener installed in PreviewEvents; the shown code calls NewPhotoData, NewFrameImage and
	// FaceDetected on it.
	public static interface Events {
		public void NewPhotoImage(Bitmap image);
		public void NewFrameImage(Bitmap image);
		public void NewFrameData(byte[] data);
		public void FaceDetected(Face[] faces);
		public void NewBatteryDiskStatus(Util.BatteryStatusData status, long[] disk);
		public void NewPhotoData(byte[] data);
	}
	
	public static boolean PreviewSizeChanged;
	public static boolean PreviewSizeCheckForVideoRecording;
	public static boolean PreviewSizeChangedForVideoRecording;
	public static int PreviewWidth;
	public static int PreviewHeight;
	public static Events PreviewEvents =null;
	public static byte[] PreviewData;
	// Single buffer sized by GetPreviewFrameSize; after each buffered frame it is queued again, so
	// at most one buffered frame is in flight at a time.
	public static byte[] PreviewDataBuffer=null;
	// Selects the buffered callback path at every place that installs or clears a preview
	// callback.
	public static boolean UsePreviewBuffer=false;
	// Decoded pixels, one int per preview pixel; HistogramImageRunnable reallocates it whenever
	// its length differs from PreviewWidth*PreviewHeight.
	public static int[] PreviewDataInt;
	public static int[] PreviewDataIntVideo;
	
	public static int VideoPreviewScale=1;
	public static int VideoWidth=0;
	public static int VideoHeight=0;
	
	// The message 'what' code carried by every forwarded frame; each RequestPreviewFrame call
	// overwrites it.
	public static int PreviewMessage;
	// True on API 4 and above, where a one-shot callback removes itself after a single frame, so
	// the code clears the callback explicitly only when this is false.
	private static boolean mOneShotPreviewCallback;
	
	public static boolean FaceDetectionEnabled=true;
	
	// The camera may be null here; surfaceCreated then opens one using CameraId.
	public MyCameraPreview(Context context, Camera camera, Handler cameraHandler) {
		super(context);
		sdk=Integer.parseInt(Build.VERSION.SDK);
		mMyCameraPreview=this;
		mContext=context;
		if(camera!=null)
		{
			AppCamera = camera;
			CameraParameters = camera.getParameters();
		}
		mCameraHandler = cameraHandler;
		AppSurfaceHolder = this.getHolder();
		AppSurfaceHolder.addCallback(this);								//set the surface
		// Push buffers are what camera preview needs on old Android versions; newer versions
		// ignore the setting.
		AppSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		AppShared.gDataProcessing = false;
		AutoFeed=true;
		if(Integer.parseInt(Build.VERSION.SDK)<=3)
		{
			mOneShotPreviewCallback=false;
		}else
		{
			mOneShotPreviewCallback=true;
		}
	}
	public static MyCameraPreview GetMyCameraPreview()
	{
		return mMyCameraPreview;
	}
	// Releases the current camera before adopting the new one, then registers this view's callback
	// again; the camera must be non-null.
	public static void SetCamera(Camera camera)
	{
		StopPreviewReleaseCamera();
		AppCamera = camera;
		CameraParameters = camera.getParameters();
		AppSurfaceHolder = mMyCameraPreview.getHolder();
		AppSurfaceHolder.addCallback(mMyCameraPreview);								//set the surface
		AppSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	// Requires AppCamera to be non-null and a constructed instance to exist.
	public static void ResetSurface()
	{
		CameraParameters = AppCamera.getParameters();
		AppSurfaceHolder = mMyCameraPreview.getHolder();
		AppSurfaceHolder.addCallback(mMyCameraPreview);								//set the surface
		AppSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	// Any exception is swallowed, so a failure here leaves the preview unattached; if AppCamera
	// stays null, surfaceChanged returns early.
	public void surfaceCreated(SurfaceHolder holder) {
		try
		{
			if(AppCamera==null)
			{
				MyCameraHelper.GetCamerasAvailability(mContext);
				AppCamera=MyCameraHelper.GetCameraInstanceById(mContext, MyCameraPreview.CameraId);
			}
			AppCamera.setPreviewDisplay(holder);					//set camera preview to the surface
		}catch(Exception e)
		{
			//
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The viewfinder size is stored before the early returns, so it is kept even when there is
		// no camera.
		AppShared.gViewFinderWidth=width;
		AppShared.gViewFinderHeight=height;
		if (holder.getSurface() == null)			//check preview surface exists
		{
			return;									//return if preview surface does not exist
		}
		if(AppCamera==null)
		{
			return;
		}
		try
		{
			// Stops frames being forwarded while parameters change; the finally block sets it true
			// again, except in connection mode 3, where CameraPreviewCallback derives it from
			// gWebControllerConnected.
			AutoFeed=false;
			AppCamera.stopPreview();				//stop preview before making changes
		}catch(Exception e)
		{
			Util.SaveExceptionToFile(AppShared.RootFolder+"err_surfaceChanged_"+String.valueOf(System.currentTimeMillis())+".txt", e);
		}
		try
		{
			CameraParameters = AppCamera.getParameters();
		}catch(Exception e)
		{
			//do nothing
		}
		if(CameraParameters==null)
		{
			return;
		}
		sdk=Integer.parseInt(Build.VERSION.SDK);
		// setRecordingHint exists only from API 14, and is applied here only when the current
		// camera is not the front one.
		if(sdk>=14)
		{
			if(MyCameraPreview.CameraId!=FrontCamId)
			{
				CameraParameters.setRecordingHint(true);
			}
		}
		PreviewSize=null;
		try
		{
			List<Camera.Size> previewSizes = CameraParameters.getSupportedPreviewSizes();
			if(previewSizes!=null)
			{
				// The helpers always receive the larger dimension first, so a portrait 1080x1920
				// surface passes 1920 and 1080.
				if(width>height)
				{
					if(MyCameraPreview.CameraMode == CameraModeMain)
					{
						PreviewSize = MyCameraHelper.GetOptimalPreviewSize(previewSizes, width, height);
					}else
					{
						PreviewSize = MyCameraHelper.GetOptimalPreviewSizeForSelfie(previewSizes, width, height);
					}
				}else
				{
					if(MyCameraPreview.CameraMode == CameraModeMain)
					{
						PreviewSize = MyCameraHelper.GetOptimalPreviewSize(previewSizes, height, width);
					}else
					{
						PreviewSize = MyCameraHelper.GetOptimalPreviewSizeForSelfie(previewSizes, height, width);
					}
				}
				if(PreviewSize==null)
				{
					// Falls back to the first supported size when the helper finds no match.
					PreviewSize=previewSizes.get(0);
				}
				CameraParameters.setPreviewSize(PreviewSize.width, PreviewSize.height);
				AppCamera.setParameters(CameraParameters);
				PreviewWidth=PreviewSize.width;
				PreviewHeight=PreviewSize.height;
				PreviewDataInt=new int[PreviewSize.width*PreviewSize.height];
			}
			LoadSupportedParameterValues();
			if(AppShared.ColorEffectList!=null)
			{
				CameraParameters.setColorEffect(AppShared.ColorEffectCurrent);
			}
			AppCamera.setParameters(CameraParameters);
			// The mode-specific helper applies the saved preferences directly to the camera.
			if(MyCameraPreview.CameraMode == CameraModeMain)
			{
				MyCameraHelper.SetCameraParameter(this.getContext(), AppCamera, AppShared.gPreferences, false);
			}else
			{
				MyCameraHelper.SetCameraParameterForSelfie(this.getContext(), AppCamera, AppShared.gPreferences, false);
			}
			
			// Parameters are read again so the rotation and format edits below start from what the
			// helper set; without this, the setParameters call that follows would overwrite the
			// helper's changes with stale values.
			CameraParameters = AppCamera.getParameters();
			
			if(Integer.parseInt(Build.VERSION.SDK)>=9)
			{
				//adjust preview orientation
				int rotation=0;
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(CameraId, info);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			         // Front camera example: orientation 270 with gDegrees 0 gives 270, and mirror
			         // compensation turns it into 90; with gDegrees 90 it gives 0 and stays 0.
			         rotation = (info.orientation + AppShared.gDegrees) % 360;
			         rotation = (360 - rotation) % 360;  // compensate the mirror
			    } else {  // back-facing
			         // Back camera example: orientation 90 with gDegrees 270 gives
			         // (90-270+360)%360 = 180.
			         rotation = (info.orientation - AppShared.gDegrees + 360) % 360;
			    }
				CameraRotation=rotation;
				AppCamera.setDisplayOrientation(rotation);
				
				// The JPEG rotation is separate from the display rotation and is forced to 0
				// whenever the configuration is landscape.
				rotation = Util.GetImageRotation(info, AppShared.gOrientation);
		    	//no image rotation while the device is in landscape
		    	if(rotation!=0)
		    	{
			    	if(AppShared.gResources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			    	{
			    		rotation=0;
			    	}
		    	}

			    CameraParameters.setRotation(rotation);
			}
			if(AppShared.DecodePreviewDataMethod2)
			{
				CameraParameters.setPreviewFormat(ImageFormat.NV21);
			}
			AppCamera.setParameters(CameraParameters);
			if(AppShared.SaveInformation)
			{
			}
			AppCamera.startPreview();
			// The buffered callback is installed only after startPreview has been called on the
			// new parameters.
			if(UsePreviewBuffer)
			{
				SetupPreviewCallbackWithBuffer(CameraParameters);
			}
			if(PreviewDataInt==null)
			{
				PreviewDataInt=new int[getWidth()*getHeight()];
			}
			PreviewDataInt=new int[getWidth()*getHeight()];
		}catch(Exception e)
		{
			Util.SaveExceptionToFile(AppShared.RootFolder+"err_surfaceChanged_"+String.valueOf(System.currentTimeMillis())+".txt", e);
		}finally
		{
			// Runs even when configuration threw, so the UI ratio reset and AutoFeed restore still
			// happen.
			if(AppShared.gConnectionMode==3)
			{
				//do nothing
			}else
			{
				if(MyCameraPreview.CameraMode == CameraModeMain)
				{
					AppCameraMode.mActivity.runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	AppCameraMode.ResetCameraViewRatio.sendEmptyMessageDelayed(0, 500L);
					    }
					});
					if(AppCameraMode.IsConnected())
					{
						// The no-argument Handler binds to the calling thread's looper; camera
						// properties go to the remote 100 ms later, and only while connected.
						new Handler().postDelayed(new Runnable() {
		                    public void run() {
		                    	SendCameraPropertiesToRemote();
		                    }
		                }, 100L);
					}
					AutoFeed=true;
				}else
				{
					AutoFeed=true;
					AppSelfie.ResetCameraViewRatio.sendEmptyMessageDelayed(0, 500L);
					try
					{
						// In selfie mode, camera face detection is started; exceptions are
						// ignored, which covers cameras whose startFaceDetection throws because
						// detection is unsupported.
						AppCamera.setFaceDetectionListener(PreviewFaceDetectionListener);
						AppCamera.startFaceDetection();
					}catch(Exception e){/*do nothing*/}
				}
			}
		}
	}
	// Sends zoom, autofocus, exposure and colour-effect info once, guarded by CameraExtraPropSent.
	static void SendCameraPropertiesToRemote()
	{
		try {
			if(AppShared.gConnectionMode!=3)
			{
				if(AppShared.CameraExtraPropSent==false)
				{
					// The sends run on the UI thread, each followed by a 25 ms sleep and a -9999
					// message to CameraHandler, so the UI thread is blocked for about 100 ms.
					AppCameraMode.mActivity.runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
			    			try
			    			{
			    				if(!AppCameraMode.IsConnected())
			    				{
			    					return;
			    				}
			    				
			    				if(AppShared.gCameraZoomEnabled)
			    				{
			    					AppCameraMode.SendZoomValues(0L);
			    				}else
			    				{
			    					AppCameraMode.SendZoomEnabledStatus();
			    				}
			    				Thread.sleep(25L);
			    				AppHandlers.CameraHandler.sendEmptyMessage(-9999);
			    				
			    				AppCameraMode.SendAfInfo(0L);
			    				Thread.sleep(25L);
			    				AppHandlers.CameraHandler.sendEmptyMessage(-9999);
			    				
			    				AppCameraMode.SendAeInfo(0L);
			    				Thread.sleep(25L);
			    				AppHandlers.CameraHandler.sendEmptyMessage(-9999);
			    				
			    				AppCameraMode.SendColorEffectValues(0L);
			    				Thread.sleep(25L);
			    				AppHandlers.CameraHandler.sendEmptyMessage(-9999);
			    			}catch(Exception e)
			    			{
			    				e.printStackTrace();
			    			}
			    	    }
			    	});
			    	// Set as soon as the work is posted, before it runs, so calls made while the
			    	// post is pending do not post again; it stays set even if the runnable returns
			    	// because the link dropped.
			    	AppShared.CameraExtraPropSent=true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void LoadSupportedParameterValues()
	{
		try
		{
			// The focus and metering area queries exist only from API 14, so below that every
			// supported flag keeps its previous value.
			if(sdk>=14)
			{
				if(CameraParameters.getMaxNumFocusAreas()<1)
				{
					FocusAreaSupported=false;
				}else
				{
					FocusAreaSupported=true;
				}
				if(CameraParameters.getMaxNumMeteringAreas()<1)
				{
					MeteringAreaSupported=false;
				}else
				{
					MeteringAreaSupported=true;
				}
				MaxExposureCompensation=CameraParameters.getMaxExposureCompensation();
				MinExposureCompensation=CameraParameters.getMinExposureCompensation();
				CompensationStep=CameraParameters.getExposureCompensationStep();
				// Min and max both 0 is how the platform reports that exposure compensation is not
				// supported.
				if(MaxExposureCompensation==0 && MinExposureCompensation==0)
				{
					ExposureCompensationSupported = false;
				}else
				{
					ExposureCompensationSupported = true;
				}
				if(ExposureCompensationSupported)
				{
					// Example: a step of 0.5 gives 2 steps per EV, and the helper builds EvList
					// from min, max, that count and the step.
					EvOneStepCount=(int)(1.0f/CompensationStep);				//set the number of EV steps allowed per 1.0 EV (specific for current camera)
					EvList=MyCameraHelper.BuildExposureCompensationList(MinExposureCompensation, MaxExposureCompensation, EvOneStepCount, CompensationStep);
				}
				// May be null when the camera reports no colour effects; surfaceChanged checks for
				// null before applying ColorEffectCurrent.
				AppShared.ColorEffectList=CameraParameters.getSupportedColorEffects();
				HdrSupported=false;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void SetupPreviewCallbackWithBuffer(Camera.Parameters cameraParameters)
	{
		PreviewDataBuffer= new byte[MyCameraHelper.GetPreviewFrameSize(cameraParameters)];
		// Only one buffer is queued; the camera skips frames while no buffer is queued, until the
		// callback queues it again.
		AppCamera.addCallbackBuffer(PreviewDataBuffer);
		AppCamera.setPreviewCallbackWithBuffer(CameraPreviewCallbackBuffer);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		StopPreviewReleaseCamera();
	}

	// Only the repeating callback is cleared when mOneShotPreviewCallback is false; a one-shot
	// callback is not cleared here.
	public static void StopPreview()
	{
		try
		{
			if(AppCamera!=null)
			{
				if(UsePreviewBuffer)
				{
					AppCamera.setPreviewCallbackWithBuffer(null);
				}else
				{
					if(!mOneShotPreviewCallback)
					{
						AppCamera.setPreviewCallback(null);
					}
				}
				AppCamera.stopPreview();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void StopPreviewReleaseCamera()
	{
		// With AppCamera null, the first block throws, and that is swallowed; the second block
		// still runs and leaves AppCamera null.
		try
		{
			if(UsePreviewBuffer)
			{
				AppCamera.setPreviewCallbackWithBuffer(null);
			}else
			{
				if(!mOneShotPreviewCallback)
				{
					AppCamera.setPreviewCallback(null);
				}
			}
			AppCamera.stopPreview();
		}catch(Exception e)
		{
			//do nothing
		}
		// Preview is stopped before release, and AppCamera is nulled so that later frame callbacks
		// return early.
		try
		{
			//this is necessary in order to prevent camera leak!!!
			if(AppCamera!=null)
			{
				AppCamera.release();
			}
			AppCamera=null;
		}catch(Exception e)
		{
			//
		}
	}
	
	public static void RequestPreviewFrame(int previewMessage)
	{
		// In connection mode 4, the callback is installed directly on the calling thread.
		if(AppShared.gConnectionMode == 4)
		{
			if(AppCamera!=null)
			{
				PreviewMessage=previewMessage;
				if(UsePreviewBuffer)
				{
					AppCamera.addCallbackBuffer(PreviewDataBuffer);
					AppCamera.setPreviewCallbackWithBuffer(CameraPreviewCallbackBuffer);
				}else
				{
					if(mOneShotPreviewCallback)
					{
						AppCamera.setOneShotPreviewCallback(CameraPreviewCallback);
					}else
					{
						AppCamera.setPreviewCallback(CameraPreviewCallback);
					}
				}
			}
		}else
		{
			if(MyCameraPreview.CameraMode == CameraModeMain)
			{
				PreviewMessage=previewMessage;
				// In the other modes, any pending install is removed before posting, so repeated
				// requests collapse into one callback install on PreviewRequestHandler's thread.
				MyCameraPreview.PreviewRequestHandler.removeCallbacks(MyCameraPreview.PreviewRequestRunnable);
				MyCameraPreview.PreviewRequestHandler.post(MyCameraPreview.PreviewRequestRunnable);
			}else
			{
				PreviewMessage=previewMessage;
				MyCameraPreview.PreviewRequestHandler.removeCallbacks(MyCameraPreview.PreviewRequestRunnable);
				MyCameraPreview.PreviewRequestHandler.post(MyCameraPreview.PreviewRequestRunnable);
			}
		}
	}
	// Synchronized on the callback object, so buffered frames are handled one at a time.
	public static Camera.PreviewCallback CameraPreviewCallbackBuffer = new Camera.PreviewCallback() {
			@Override
			public synchronized void onPreviewFrame(byte[] data, Camera camera) {
				if(AppCamera==null)
				{
					return;
				}
				// When a Bluetooth or Wi-Fi link is not in state 3, this returns without queuing
				// the buffer again, so buffered frames stop until a request queues it once more.
				if(AppShared.gConnectionMode==1)
				{
					if(AppCameraMode.BluetoothService!=null)
					{
						if(AppCameraMode.BluetoothService.getState()!=3)
						{
							AppCamera.setPreviewCallback(null);
							MyCameraPreview.AutoFeed=false;
							return;
						}
					}
				}else if(AppShared.gConnectionMode==2)
				{
					if(AppCameraMode.WifiService!=null)
					{
						if(AppCameraMode.WifiService.getState()!=3)
						{
							AppCamera.setPreviewCallback(null);
							MyCameraPreview.AutoFeed=false;
							return;
						}
					}
				}
				if(!mOneShotPreviewCallback)
				{
					AppCamera.setPreviewCallback(null);
				}
				if(MyCameraPreview.mCameraHandler!=null)
				{
					if(AutoFeed)
					{
						// The frame goes out with the width as arg1, the height as arg2 and the
						// byte array as obj, using the current PreviewMessage.
						AppHandlers.CameraHandler.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data).sendToTarget();
				    }
				}else
				{
					if(AutoFeed)
					{
						AppHandlers.CameraHandler.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data).sendToTarget();
				    }
				}

				// Queuing the buffer again lets the camera deliver the next buffered frame.
				AppCamera.addCallbackBuffer(MyCameraPreview.PreviewDataBuffer);
			}
	 };
	 
	// Created during class initialisation, so it binds to the looper of the thread that first
	// loads the class, and that thread must have a looper.
	private static Handler PreviewRequestHandler = new Handler();
	private static Runnable PreviewRequestRunnable = new Runnable() {
		  public void run() {
			  if(AppCamera!=null)
				{
				  if(UsePreviewBuffer)
					{
						AppCamera.addCallbackBuffer(PreviewDataBuffer);
						AppCamera.setPreviewCallbackWithBuffer(CameraPreviewCallbackBuffer);
					}else
					{
						if(mOneShotPreviewCallback)
						{
							AppCamera.setOneShotPreviewCallback(MyCameraPreview.CameraPreviewCallback);
						}else
						{
							AppCamera.setPreviewCallback(MyCameraPreview.CameraPreviewCallback);
						}
					}
				}
		  }
	};
	
	// Non-buffered frame handler; in one-shot mode each frame ends the callback, so a frame is
	// delivered again only after the next RequestPreviewFrame.
	public static Camera.PreviewCallback CameraPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			//this is necessary because sometimes preview callback calls cannot be stopped after switching to another activity, want to avoid weird exceptions
			if(AppCamera==null)
			{
				return;
			}
			// Selfie frames are passed on only in connection mode 0 while face detection is in
			// bitmap mode; otherwise the frame is dropped.
			if(MyCameraPreview.CameraMode == CameraModeSelfie)
			{
				if(AppShared.gConnectionMode==0)
				{
					if(MyCameraPreview.FaceDetectionMode==MyCameraPreview.FaceDetectionModeBitmap)
					{
						MyCameraPreview.HistogramImageHandler
						.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data)
						.sendToTarget();
					}
				}
			}else
			{
				long currentTime = System.currentTimeMillis();
				// Battery and disk status is raised when more than 5000 ms have passed since
				// Util.BatteryDiskStatusSentTime.
				if(currentTime-Util.BatteryDiskStatusSentTime>5000L)//send status every 5 seconds
				{
					if(Shared.gStatusEvents!=null)
					{
						Shared.gStatusEvents.BatteryStatusEvent();
					}
				}
				if(AppShared.gConnectionMode==1)
				{
					if(AppCameraMode.BluetoothService!=null)
					{
						if(AppCameraMode.BluetoothService.getState()!=3)
						{
							if(!mOneShotPreviewCallback)
							{
								AppCamera.setPreviewCallback(null);
							}
							AutoFeed=false;
							
							// While the link is down, the histogram path keeps frames flowing
							// through HistogramImageRunnable; with no histogram, a new request
							// with message 13 is retried after 5000 ms.
							if(App2UiHistogram.GetMode()!=App2UiHistogram.DrawMode.None)
							{
								MyCameraPreview.HistogramImageHandler
									.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data)
									.sendToTarget();
							}
							
							if(App2UiHistogram.GetMode()==App2UiHistogram.DrawMode.None)
							{
								new Handler().postDelayed(new Runnable() {    
								    public void run() {	
								    	MyCameraPreview.RequestPreviewFrame(13);
								    }
								}, 5000L);
							}
							
							return;
						}
					}
				}else if(AppShared.gConnectionMode==2)
				{
					if(AppCameraMode.WifiService!=null)
					{
						if(AppCameraMode.WifiService.getState()!=3)
						{
							if(!mOneShotPreviewCallback)
							{
								AppCamera.setPreviewCallback(null);
							}
							AutoFeed=false;
							
							if(App2UiHistogram.GetMode()!=App2UiHistogram.DrawMode.None)
							{
								MyCameraPreview.HistogramImageHandler
									.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data)
									.sendToTarget();
							}
							
							if(App2UiHistogram.GetMode()==App2UiHistogram.DrawMode.None)
							{
								new Handler().postDelayed(new Runnable() {    
								    public void run() {	
								    	MyCameraPreview.RequestPreviewFrame(13);
								    }
								}, 5000L);
							}
							
							return;
						}
					}
				}else if(AppShared.gConnectionMode==3)
				{
					if(!AppShared.gWebControllerConnected)
					{
						if(!mOneShotPreviewCallback)
						{
							AppCamera.setPreviewCallback(null);
						}
						AutoFeed=false;
						
						return;
					}
				}else if(AppShared.gConnectionMode==4)
				{
					// In connection mode 4, AutoFeed follows the wear connection, and when a
					// histogram is shown the frame goes only to the histogram handler.
					if(!AppCameraMode.wearConnected)
					{
						if(!mOneShotPreviewCallback)
						{
							AppCamera.setPreviewCallback(null);
						}
						AutoFeed=false;
					}else
					{
						if(AppCameraMode.wearCommand==WearListenerService.ACTION_COMMAND_PAUSE_PREVIEW)
						{
							AutoFeed = true;
						}else
						{
							AutoFeed = true;
						}
					}
					
					if(App2UiHistogram.GetMode()!=App2UiHistogram.DrawMode.None)
					{
						MyCameraPreview.HistogramImageHandler
							.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data)
							.sendToTarget();
						
						return;
					}
				}
				
				
				if(!mOneShotPreviewCallback)
				{
					AppCamera.setPreviewCallback(null);
				}
				
				if(MyCameraPreview.mCameraHandler!=null)
				{
					// In connection mode 3, AutoFeed is recomputed from the controller flag for
					// every frame, and frames go to CameraHandlerWeb instead of CameraHandler.
					if(3==AppShared.gConnectionMode)
					{
						AutoFeed=AppShared.gWebControllerConnected;
					}
					if(AutoFeed)
					{
						if(3==AppShared.gConnectionMode)
						{
							AppHandlers.CameraHandlerWeb.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data).sendToTarget();
						}else
						{
							AppHandlers.CameraHandler.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data).sendToTarget();
						}
						if(AppShared.SaveInformation)
						{
						}
				    }
				}else
				{
					if(3==AppShared.gConnectionMode)
					{
						AutoFeed=AppShared.gWebControllerConnected;
					}
					if(AutoFeed)
					{
						if(3==AppShared.gConnectionMode)
						{
							AppHandlers.CameraHandlerWeb.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data).sendToTarget();
						}else
						{
							AppHandlers.CameraHandler.obtainMessage(PreviewMessage, PreviewWidth, PreviewHeight, data).sendToTarget();
						}
				    }
				}
			}	
		}
	};
	
	// Picks the delay before the next frame request from the preview area: 640x480 = 307200 lies
	// in (101376, 345600] and gives 300; 1920x1080 = 2073600 exceeds 921600 and gives 500.
	private static int getPreviewRequestDelay()
	{
		int delay=200;
		try
		{
			int size=PreviewWidth*PreviewHeight;
			if(size<=352*288)
			{
				delay=100;
			}else if(size>352*288&&size<=720*480)
			{
				delay=300;
			}else if(size>720*480&&size<=1280*720)
			{
				delay=400;
			}else if(size>1280*720)
			{
				delay=500;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return delay;
	}
	
	// Function gets called when the autofocus is complete
	public static Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
	    @Override
	    public void onAutoFocus(boolean success, Camera camera) {
	        if (!success)
	        {
	        	AppCamera.cancelAutoFocus();
	        }
	        try
	        {
	        	AppCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
		    } catch (Exception e) {
		    	
		    }
	        MyCameraHelper.AutofocusInAction = false;
			MyCameraPreview.AutofocusInAction = false;
	    }
	};
	
	static ShutterCallback shutterCallback = new ShutterCallback() {
        public void onShutter() {

        }
    };
    static PictureCallback rawCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    static PictureCallback jpegCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	try 
        	{
        		// In selfie mode the raw JPEG bytes go to PreviewEvents without decoding; if
        		// PreviewEvents is null, the exception is caught and shown as a message.
        		if(MyCameraPreview.CameraMode == CameraModeSelfie)
        		{
        			PreviewEvents.NewPhotoData(data);
        			return;
        		}
        		
            	BitmapFactory.Options o = new BitmapFactory.Options();
				o.inDither = false;
				o.inPurgeable = true;
				o.inInputShareable = true;
				o.inTempStorage = new byte[32 * 1024];
	        	String size=AppShared.gPreferences.getString("pref_camera_picturesize_key", mContext.getString(R.string.pref_camera_picturesize_default));
				// Below API 11, large picture sizes are decoded at half size in each dimension, so
				// a width of 4608 becomes 2304.
				if(size.startsWith("3648") || size.startsWith("4608") || size.startsWith("3264"))
				{
					if(Integer.parseInt(Build.VERSION.SDK)<11)
					{
						o.inSampleSize = 2;
					}
				}
				MyCameraHelper.NewPhotoImage = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            	
            	// The handler binds to the looper of the thread running this callback, so the save
            	// result is reported on that thread: what 7 with arg1 8 when SaveResult is true,
            	// otherwise arg1 12.
            	Handler saveHandler=new Handler()
    			{
    				@Override
    		        public void handleMessage(Message msg) 
    		        {
    					if(MyCameraHelper.SaveResult)
    					{
    						if(AppShared.gConnectionMode==3)
    						{
    							AppHandlers.CameraHandlerWeb.obtainMessage(7, 8, -1).sendToTarget();
    						}else
    						{
    							AppHandlers.CameraHandler.obtainMessage(7, 8, -1).sendToTarget();
    						}
    					}else
    					{
    						if(AppShared.gConnectionMode==3)
    						{
    							AppHandlers.CameraHandlerWeb.obtainMessage(7, 12, -1).sendToTarget();
    						}else
    						{
    							AppHandlers.CameraHandler.obtainMessage(7, 12, -1).sendToTarget();
    						}
    					}
    		        }
    			};
    			// Saving runs off the callback thread; once it finishes and the camera is still
    			// open, message 16 is sent at once and messages 20 and 13 after 400 ms.
    			Thread saveThread=new Thread()
    			{
    				@Override
    		        public void run() {
    					if(AppShared.gConnectionMode==3)
    					{
    						if(Util.isUserFolderMode())
    						{
    							MyCameraHelper.SavePhotoWebUserFolder();
    						}else
    						{
    							MyCameraHelper.SavePhotoWeb();
    						}
    					}else
    					{
    						if(Util.isUserFolderMode())
    						{
    							MyCameraHelper.SavePhotoUserFolder();
    						}else
    						{
    							MyCameraHelper.SavePhoto();
    						}
    					}
    					
    					saveHandler.sendEmptyMessage(0);
    					
    					if(AppShared.gConnectionMode==3)
    					{
    						MyCameraPreview cameraPreview=AppWebControlMode.AppPreview;
    						if(cameraPreview.AppCamera!=null)
        					{
        						// In connection mode 3, a successful capture marks the web
        						// controller as connected again before the preview restarts.
        						AppShared.gWebControllerConnected=true;
        						AppHandlers.CameraHandlerWeb.obtainMessage(16).sendToTarget();
                        		Message msg=AppHandlers.CameraHandlerWeb.obtainMessage(20);
                        		AppHandlers.CameraHandlerWeb.sendMessageDelayed(msg, 400L);
                        		Message msg1=AppHandlers.CameraHandlerWeb.obtainMessage(13);
                        		AppHandlers.CameraHandlerWeb.sendMessageDelayed(msg1, 400L);
        					}
    					}else
    					{
    						MyCameraPreview cameraPreview=AppShared.AppPreview;
    						if(cameraPreview.AppCamera!=null)
        					{
        						AppHandlers.CameraHandler.obtainMessage(16).sendToTarget();
                        		Message msg=AppHandlers.CameraHandler.obtainMessage(20);
                        		AppHandlers.CameraHandler.sendMessageDelayed(msg, 400L);
                        		Message msg1=AppHandlers.CameraHandler.obtainMessage(13);
                        		AppHandlers.CameraHandler.sendMessageDelayed(msg1, 400L);
        					}
    					}
    		        }
    			};
    			saveThread.start();
        	}catch (Exception e) 
        	{
        		Util.ShowBadValueMessage(mContext, "DEBUG", e.toString());
				e.printStackTrace();
        	}
        }
    };
	
	public static Bitmap RotatedBitmap=null;
	// The front camera image is mirrored horizontally by the first matrix, then rotated by
	// CameraRotation; on failure this returns the previous RotatedBitmap, which may be null.
	public static Bitmap GetBitmapRotation(Bitmap bmp)
	{
		try
		{
			int w = bmp.getWidth();
		    int h = bmp.getHeight();
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			if(Integer.parseInt(Build.VERSION.SDK)>=9)
			{
				if(true)
				{
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(MyCameraPreview.CameraId, info);
					// Row-major 3x3 matrix that maps x to -x and leaves y unchanged.
					float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
					android.graphics.Matrix matrixMirrorY = new android.graphics.Matrix();
					matrixMirrorY.setValues(mirrorY);
		
					//mirror the front camera image
					if(info.facing==CameraInfo.CAMERA_FACING_FRONT)
					{
						matrix.postConcat(matrixMirrorY);
					}
				}
				matrix.postRotate(MyCameraPreview.CameraRotation);
			}
			RotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return RotatedBitmap;
	}
	
	public static RectF GetFaceRect(Camera.Face face, int width, int height)
	{
		// The face rectangle is copied so the camera's own Face object is never modified.
		RectF faceRect = new RectF(face.rect.left, face.rect.top, face.rect.right, face.rect.bottom);
		try
		{
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			if(Integer.parseInt(Build.VERSION.SDK)>=9)
			{
				if(true)
				{
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(MyCameraPreview.CameraId, info);
		
					boolean isMirror=(info.facing==CameraInfo.CAMERA_FACING_FRONT);
					if(isMirror)
					{
						matrix.setScale(-1, 1);
					}else
					{
						matrix.setScale(1, 1);
					}
				}
				matrix.postRotate(MyCameraPreview.CameraRotation);
				//camera face coordinates range from -1000 to 1000
				matrix.postScale((float)width/2000.0f, (float)height/2000.0f);
				matrix.postTranslate((float)width/2.0f, (float)height/2.0f);
			}
			// mapRect returns the bounding box, so left and right stay ordered after mirroring or
			// rotation.
			matrix.mapRect(faceRect);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return faceRect;
	}
	
	private static byte[] mFrameData=null;
	private static Bitmap mFrameBitmap=null;
	// Created at class load on that thread's looper; it keeps only the latest frame in mFrameData,
	// so a frame that arrives before the runnable runs replaces the one queued earlier.
	public static final Handler HistogramImageHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			mFrameData=(byte[])msg.obj;
			if(mFrameData!=null)
			{
				if(MyCameraPreview.CameraMode == CameraModeSelfie)
				{
					post(HistogramImageRunnable);
				}else
				{
					if(App2UiHistogram.GetMode()!=App2UiHistogram.DrawMode.None)
					{
						post(HistogramImageRunnable);
					}
				}
			}
		}
	};
	
	public static final Runnable HistogramImageRunnable=new Runnable()
	{
		@Override
		public void run() 
		{
			// The int buffer is resized to match the current preview size before decoding.
			if(AppShared.AppPreview.PreviewDataInt.length==AppShared.AppPreview.PreviewWidth*AppShared.AppPreview.PreviewHeight)
			{
				//do nothing
			}else
			{
				AppShared.AppPreview.PreviewDataInt = new int[AppShared.AppPreview.PreviewWidth*AppShared.AppPreview.PreviewHeight];
			}
			try
			{
				UtilGraphic.decodeYUV420SP(AppShared.AppPreview.PreviewDataInt, mFrameData, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight);				
				if(MyCameraPreview.CameraMode == CameraModeSelfie)
				{
					// Selfie frames use RGB_565 and are rotated and mirrored before delivery;
					// main-mode frames use ARGB_8888 and are delivered unrotated.
					mFrameBitmap = Bitmap.createBitmap(AppShared.AppPreview.PreviewDataInt, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight, Bitmap.Config.RGB_565);
				}else
				{
					mFrameBitmap = Bitmap.createBitmap(AppShared.AppPreview.PreviewDataInt, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
				}
				
				if(MyCameraPreview.PreviewEvents!=null)
				{
					if(MyCameraPreview.CameraMode == CameraModeSelfie)
					{
						MyCameraPreview.PreviewEvents.NewFrameImage(MyCameraPreview.GetBitmapRotation(mFrameBitmap));
					}else
					{
						MyCameraPreview.PreviewEvents.NewFrameImage(mFrameBitmap);
					}
				}
				
				// Scheduling the next request here closes the pull loop; if decoding throws, no
				// request is scheduled, and frames stop until something else calls
				// RequestPreviewFrame.
				new Handler().postDelayed(new Runnable() {    
		            public void run() {
		            	MyCameraPreview.RequestPreviewFrame(13);
		            }
				}, MyCameraPreview.getPreviewRequestDelay());
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	public static int FaceDetectionModeCamera=1;
	public static int FaceDetectionModeBitmap=2;
	// Starts in bitmap mode; the first camera face callback switches it to camera mode, after
	// which selfie frames no longer reach HistogramImageHandler.
	public static int FaceDetectionMode=FaceDetectionModeBitmap;
	
	public static FaceDetectionListener PreviewFaceDetectionListener = new FaceDetectionListener() {
		@Override
		public void onFaceDetection(android.hardware.Camera.Face[] faces,
				Camera camera) {
			try
			{
				FaceDetectionMode=FaceDetectionModeCamera;
				if(MyCameraPreview.PreviewEvents!=null)
				{
					// The faces array is passed on unchanged and may be empty.
					MyCameraPreview.PreviewEvents.FaceDetected(faces);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
}

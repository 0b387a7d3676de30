/*
 * Static camera helpers that open Camera instances, pick preview and picture sizes, push stored
 * preferences into Camera.Parameters, and run photo capture and timed video recording. The state
 * lives in static fields shared with MyCameraPreview and AppShared rather than in objects. Video
 * goes through RequestVideoRecord, then PrepareVideoRecord, then VideoRecordRun. Once-a-second
 * ticks on VideoStatusSendHandler then end in VideoRecordStopHandler and ReleaseVideoRecord.
 * Photos go through RequestPhotoTake, then RunPhotoSave, then DismissAutofocus, which calls
 * takePicture with MyCameraPreview's callbacks. The SavePhoto methods write the bitmap held in
 * NewPhotoImage to a dated folder, either on the file system or in a document tree.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremote.remotedisplay.MyCameraPreview2;
import com.velleren.cameraremote.util.UriUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCameraHelper {
	/**
	 * Milliseconds between starting autofocus in RunPhotoSave or RunPhotoSaveWeb and running
	 * DismissAutofocus. DismissAutofocus takes the picture if AutofocusInAction is still set at
	 * that point, so a capture starts at most about three seconds after the request even when
	 * focusing never reports back.
	 */
	private static final int AutofocusDuration = 3000;
	/**
	 * Type codes for getOutputMediaFile: MEDIA_TYPE_IMAGE gives an IMG_ name ending .jpg and
	 * MEDIA_TYPE_VIDEO a VID_ name ending .mp4. Any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Quality ids handed to CamcorderProfile.hasProfile and get in PrepareVideoRecord for sizes
	 * above 1080p. 2048x1080 uses QUALITY_2K, 2560x1440 uses QUALITY_QHD, 3840x2160 and any other
	 * size over 1920x1080 use QUALITY_2160P, and 4096x2160 uses QUALITY_4KDCI. QUALITY_HIGH is
	 * fetched whenever hasProfile says the id is absent.
	 */
	public static final int QUALITY_2160P = 8;
	public static final int QUALITY_4KDCI = 10;
	public static final int QUALITY_QHD = 11;
	public static final int QUALITY_2K = 12;
	/**
	 * The single recorder in use. It is created in PrepareVideoRecord and nulled in
	 * ReleaseVideoRecord. VideoRecordRun and VideoRecordStopHandler both test it for null, so null
	 * means no recording is prepared or running.
	 */
	public static MediaRecorder mMediaRecorder;
	/**
	 * Profile chosen by the last PrepareVideoRecord. A null value after the choice means the
	 * recorder was set up field by field with fixed numbers.
	 */
	public static CamcorderProfile mCamcorderProfile;
	/**
	 * Short-lived thread started by VideoRecordRun that resets the frame counter and sends the
	 * first message that starts the status tick loop.
	 */
	public static Thread VideoRecordThread;
	/**
	 * Posted on a Handler after PrepareVideoRecord succeeds. It sets the end time, starts the
	 * recorder and kicks off the status loop; any exception here releases the recorder.
	 */
	public static Runnable VideoRecordRun = new Runnable() {
		@Override
		public void run() {
	        try {
	    		// The separate audio recorder is stopped first, even on the early return below
	    		// when no recorder was prepared.
	    		AppCameraMode.stopAudioRecorder();
	        	if (mMediaRecorder==null) {
		    		// VideoRecordStopHandler returns at once when mMediaRecorder is null, so this
		    		// path ends without any report to the requester.
		    		VideoRecordStopHandler.sendEmptyMessageDelayed(0, 0);
	    			return;
	    		}
	        	// 1 marks a recording in progress; ReleaseVideoRecord sets 2.
	        	AppShared.gVideoStatus = 1;
	    		String strDuration = AppShared.gPreferences.getString("pref_camera_video_duration_key", AppHandlers.HandlerContext.getString(R.string.pref_camera_video_duration_default));
	    		AppShared.VideoStartTime = System.currentTimeMillis();
	    		// The deadline is in milliseconds: the duration preference in minutes times 60000,
	    		// plus one second of slack. A value of "5" gives start + 301000. The status loop
	    		// stops recording once the clock passes this value. A non-numeric preference
	    		// throws here, before mMediaRecorder.start(), and the outer catch releases the
	    		// recorder.
	    		// Values above 35791 minutes overflow the int product.
	    		AppShared.VideoEndTime = AppShared.VideoStartTime + (Integer.parseInt(strDuration) * 60 * 1000) + 1000;
	    		// arg1 34 with arg2 0 goes out before start(); later ticks send 34 again with the
	    		// running FrameNumber in arg2.
	    		AppHandlers.CameraHandler.obtainMessage(mVideoRequestMessage, 34, 0).sendToTarget();
	    		// start() is valid only after prepare(), which PrepareVideoRecord has already
	    		// called on this same recorder.
	    		mMediaRecorder.start();
				// The what of -1 is dropped by VideoStatusSendHandler before it touches any
				// callback. The real work is resetting FrameNumber and stamping
				// mLastStatusSendTime before message 0, because the handler unboxes that Long to
				// compute its delay.
				VideoRecordThread = new Thread() {
	                public void run() {
	    				if (mVideoStatusSendRun!=null)
	    					VideoStatusSendHandler.sendEmptyMessage(-1);
	    				AppShared.FrameNumber = 0;
	    				mLastStatusSendTime = new Date().getTime();
	    				VideoStatusSendHandler.sendEmptyMessage(0);
	                }
	            };
	            VideoRecordThread.start();
				try {
					// Preview frames keep flowing during recording; a failure here is only printed
					// and the recording continues.
					MyCameraPreview.AutoFeed = true;
					MyCameraPreview.RequestPreviewFrame(13);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Nothing records (start() failed): the recorder goes and the camera comes back,
	            // and the requester hears of the failure (33) after the 34 it was sent.
	            ReleaseVideoRecord();
	            AppHandlers.CameraHandler.obtainMessage(mVideoRequestMessage, 33, -1).sendToTarget();
	        }
		}
	};
	/**
	 * Runs for any message once a stop is due. It stops and releases the recorder, ends the helper
	 * thread, and reports arg1 31 then 35 to the requester under mVideoRequestMessage. It also
	 * records the video path as the last saved item. Its Handler binds to the looper of the thread
	 * that first loads this class.
	 */
	public static final Handler VideoRecordStopHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if (mMediaRecorder==null)
        		return;
        	try {
        		// MediaRecorder.stop() throws when nothing valid was recorded; the catch lets the
        		// release and the reports below still run.
        		mMediaRecorder.stop();
        	}
        	catch (Exception ex) {
     			ex.printStackTrace();       		
        	}
    		// Besides freeing the recorder this re-locks the camera and sends its own (35, 31)
    		// message, so the requester sees those codes more than once.
    		ReleaseVideoRecord();
    		if (VideoRecordThread!=null) {
	            if(VideoRecordThread!=null && VideoRecordThread.isAlive()){
	            	VideoRecordThread.stop();
	            	VideoRecordThread = null;
	            }
    		}
			AppShared.gLastPhotoPath = AppShared.gVideoFilePath;
			AppHandlers.CameraHandler.obtainMessage(mVideoRequestMessage, 31, -1).sendToTarget();
			AppHandlers.CameraHandler.obtainMessage(mVideoRequestMessage, 35, -1).sendToTarget();
			Uri fileUri;
			if (Util.isUserFolderMode()) {
				fileUri = AppShared.gCurrentDocumentFile.getUri();
			}
			else {
				fileUri = Uri.fromFile(new File(AppShared.gVideoFilePath));
			}
			// SaveResult is set whether or not stop() succeeded.
			SaveResult = true;
        }
    };
    /**
     * The one pending tick. A new instance replaces it on each tick, so removeCallbacks in the
     * handler only ever needs to cancel this latest one.
     */
    private static VideoStatusSendRun mVideoStatusSendRun = null;
	/**
	 * One status tick. It bumps FrameNumber, which thus counts ticks of about a second each. It
	 * stamps the send time, asks the handler to schedule the next tick, and reports arg1 34 with
	 * the count in arg2.
	 */
	public static class VideoStatusSendRun implements Runnable {
		@Override
		public void run() {
			AppShared.FrameNumber++;
			mLastStatusSendTime = new Date().getTime();
			VideoStatusSendHandler.sendEmptyMessage(0);	
			AppHandlers.CameraHandler.obtainMessage(mVideoRequestMessage, 34, AppShared.FrameNumber).sendToTarget();
		}
	}
    /**
     * Wall-clock milliseconds of the last tick. It is null until VideoRecordThread first sets it,
     * and VideoStatusSendHandler unboxes it.
     */
    private static Long mLastStatusSendTime;
    /**
     * The what used for every recording report to AppHandlers.CameraHandler. Only
     * RequestVideoRecord sets it, so the CameraPreviewReadyAsynTask path reuses whatever value was
     * left before.
     */
    private static int mVideoRequestMessage;
	/**
	 * Schedules the next tick or ends the recording. Message 0 arrives from VideoRecordThread and
	 * from each VideoStatusSendRun.
	 */
	public static final Handler VideoStatusSendHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if (msg.what==-1)
        		return;
        	if (mVideoStatusSendRun!=null) {
        		// Cancelling the pending tick first keeps at most one tick queued, even if message
        		// 0 arrives twice.
        		removeCallbacks(mVideoStatusSendRun);
        	}
        	// Recording continues only while the clock is below VideoEndTime; the first check at
        	// or past it clears gDataProcessing and triggers the stop handler.
        	boolean blnIsVideoing = (System.currentTimeMillis() < AppShared.VideoEndTime?true:false);
        	if (blnIsVideoing) {
        		// The delay is measured from the last tick so ticks stay about one second apart. A
        		// tick sent 30 ms ago gives 1000 - 30 = 970 ms. A handler running 1200 ms late
        		// gives -200, which is clamped to 0 so the next tick runs at once.
        		int delay = 1000 -(int) (new Date().getTime() - mLastStatusSendTime);
        		delay = delay > 0 ? delay : 0;
        		mVideoStatusSendRun = new VideoStatusSendRun();
        		postDelayed(mVideoStatusSendRun, delay);
        	}
        	else {
				AppShared.gDataProcessing = false;
				VideoRecordStopHandler.sendEmptyMessage(0);
        	}
        }
    };
    /**
     * Polls every 100 ms on a background thread until AppShared.AppPreview and
     * MyCameraPreview.PreviewSize are both set. onPostExecute then prepares and starts recording
     * to gVideoFilePath on the main thread. The loop ends through the return once both are set, or
     * when isReady is true.
     */
    public static class CameraPreviewReadyAsynTask extends AsyncTask<Long, Integer, Long> {
        boolean isReady = false;

        @Override
        protected Long doInBackground(Long... params) {
            do {
                if (AppShared.AppPreview != null && MyCameraPreview.PreviewSize != null) {
                    // The Long result is ignored by onPostExecute; it only ends the background
                    // phase.
                    return 0l;
                }
                sleepTime();
            } while (!isReady);
            return 0l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
    		// Unlike RequestVideoRecord this creates no folder or file and sets no request
    		// message; it relies on gVideoFilePath already holding the target path.
    		if (MyCameraHelper.PrepareVideoRecord(AppShared.gVideoFilePath)) {
    			AppCameraMode.AppDialogHandler.obtainMessage(2,"Wait...").sendToTarget();
    			Handler handler = new Handler();
    			handler.post(VideoRecordRun);
    		}
        }

        private void sleepTime() {
            try {
                // An interrupt is swallowed and the polling simply continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
    /**
     * Runnables are created lazily in RequestPhotoTake and RequestPhotoTakeWeb. The two Handlers
     * below are made when the class loads and bind to that thread's looper.
     */
    private static RunPhotoSaveWeb myPhotoSaveRunWeb;
    private static RunPhotoSave myPhotoSaveRun;
    private static Handler myPhotoSaveHandler = new Handler();
    private static Handler myAutofocusHandler = new Handler();
    /**
     * A single shared instance, so every photo request schedules the same DismissAutofocus object.
     */
    private static DismissAutofocus myDismissAutofocus = new DismissAutofocus();
	/**
	 * True from the moment autofocus starts until takePicture has been called. DismissAutofocus
	 * and RequestPhotoTakeCancel act only while it is set.
	 */
	public static boolean AutofocusInAction = false;
    /**
     * The photo runnables return at once when this is below 1; it starts at 2.
     */
    private static int numberOfPhotosLeft = 2;
	/**
	 * Bitmap the SavePhoto methods compress to JPEG at quality 95. They recycle it and set it to
	 * null after each write, so it must be filled again before the next save.
	 */
	public static Bitmap NewPhotoImage = null;
	/**
	 * Cleared when a photo request is posted and set once a file has been written. The comment
	 * above SavePhoto says MyCameraPreview's saveHandler reports from it.
	 */
	public static boolean SaveResult = false;
	/**
	 * Set by RequestPhotoTakeCancel and cleared by each new request. The runnables,
	 * DismissAutofocus and every save method return early when it is set.
	 */
	public static boolean CancelPhotoTake = false;

	/**
	 * An exact match for the stored "WxH" preview preference wins. Otherwise the fallbacks run in
	 * order: a size within 0.1 of the target aspect ratio whose height is closest to the target
	 * and at most 288, then the same without the aspect test, then the width closest to the target
	 * and at most 352, then the narrowest size not wider than the display. For a 640x480 target
	 * over 320x240, 352x288 and 176x144, only 320x240 has ratio 1.333, so it is returned.
	 */
	public static Size GetOptimalPreviewSize(List<Size> sizes, int width, int height) {
		Camera.Size mSize = null;
		String strPref = AppShared.gPreferences.getString("pref_camera_previewsize_key", AppShared.gContext.getString(R.string.pref_camera_previewsize_default));
		// A preference of three characters or fewer skips the exact match. A value such as
		// "352x288" is split at 'x', and a part that is not a number throws NumberFormatException
		// out of this method.
		if (strPref!=null && strPref.length() > 3) {		
			String[] strSplit = strPref.split("x");
			int w = Integer.parseInt(strSplit[0]);
			int h = Integer.parseInt(strSplit[1]);
		    for (Size size : sizes) {
		        if (size.width == w && size.height == h) {
		        	mSize = size;
		        	break;
		        }
		    }
		}
		if (mSize!=null)
			return mSize;
		double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) width / height;
		if (sizes == null) return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = height;
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			// The strict < keeps the first of several sizes at the same height distance.
			if (Math.abs(size.height - targetHeight) < minDiff && size.height <= 288) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff && size.height <= 288) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		    if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Size size : sizes) {
					// Here <= lets a later size at the same width distance replace an earlier one.
					if (Math.abs(size.width - width) <= minDiff && size.width <= 352) {
						optimalSize = size;
						minDiff = Math.abs(size.width - width);
					}
				}
		    }
		    if (optimalSize == null) {
		    	// The first size is taken unconditionally, then any size no wider than the display
		    	// and no wider than the current pick replaces it. The result is the narrowest such
		    	// size, or the first size when none is narrower.
		    	int maxWidth = AppShared.gDisplay.getWidth();
				for (Size size : sizes) {
					if (optimalSize == null || (size.width <= maxWidth && size.width <= optimalSize.width)) {
						optimalSize = size;
					}
				}
		    }
		}
		return optimalSize;
	}
	/**
	 * Same search order as GetOptimalPreviewSize, with two differences. No preference is read, and
	 * the caps are the target height and width instead of 288 and 352. For a 480x640 target over
	 * 720x960, 480x640 and 240x320, 480x640 matches ratio 0.75 at height distance 0 and is
	 * returned.
	 */
	public static Size GetOptimalPreviewSizeForSelfie(List<Size> sizes, int width, int height) {
		double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) width / height;
		if (sizes == null) return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = height;
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - targetHeight) < minDiff && size.height <= targetHeight) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff && size.height <= targetHeight) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		    if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Size size : sizes) {
					if (Math.abs(size.width - width) <= minDiff && size.width <= width) {
						optimalSize = size;
						minDiff = Math.abs(size.width - width);
					}
				}
		    }
		    if (optimalSize == null) {
		    	int maxWidth = AppShared.gDisplay.getWidth();
				for (Size size : sizes) {
					if (optimalSize == null || (size.width <= maxWidth && size.width <= optimalSize.width)) {
						optimalSize = size;
					}
				}
		    }
		}
		return optimalSize;
	}
	/**
	 * Returns the largest-area size within 0.1 of the target aspect ratio, or the largest-area
	 * size overall when none matches. For a 4:3 target over 4000x3000, 1920x1080 and 640x480,
	 * 4000x3000 wins with 12,000,000 pixels.
	 */
	public static Size GetOptimalSize(List<Size> sizes, int width, int height) {
		double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) width / height;
		if (sizes == null) return null;
		Camera.Size optimalSize = null;
		try {
		    for (Size size : sizes) {
		        double ratio = (double) size.width / size.height;
		        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
		        if (optimalSize == null || size.width * size.height > optimalSize.width * optimalSize.height) {
		            optimalSize = size;
		        }
		    }
		    if (optimalSize == null) {
		        for (Size size : sizes) {
		            if (optimalSize == null || size.width * size.height > optimalSize.width * optimalSize.height)
		            	optimalSize = size;
		        }
		    }
		} catch (Exception e) {
			// Any exception, such as a zero height in a size, leaves whatever was chosen so far;
			// an empty list returns null.
			e.printStackTrace();
		}
	    return optimalSize;
	}
	public static Camera GetDefaultCameraInstance() { 
		// Camera.open() with no id opens the first back-facing camera and returns null when the
		// device has none.
		return Camera.open(); 
	}
	public static Camera GetDefaultBackFacingCameraInstance() { 
	    return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}
	public static Camera GetDefaultFrontFacingCameraInstance() { 
	    return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}
	/**
	 * The given id is opened whenever a front camera exists, since both of the first branches do
	 * the same thing. Otherwise the default camera opens. Any failure, such as the camera being in
	 * use, gives null instead of an exception.
	 */
	public static Camera GetCameraInstanceById(Context context, int cameraId) { 
    Camera c = null; 
    try {
    	if (MyCameraPreview.HasFrontCam && MyCameraPreview.HasRearCam) {
    		c = Camera.open(cameraId);
    	}
    	else if (MyCameraPreview.HasFrontCam && !MyCameraPreview.HasRearCam) {
    		c = Camera.open(cameraId);
    	}
    	else {
    		c = GetDefaultCameraInstance();
    	}
    }
    catch (Exception e) {
    	c = null;
    }
    return c; 
}
	/**
	 * Same choice as GetCameraInstanceById using MyCameraPreview2's flags, but open failures are
	 * not caught and reach the caller.
	 */
	public static Camera GetCameraInstanceById2(Context context, int cameraId) { 
    Camera c = null; 
    if (MyCameraPreview2.HasFrontCam && MyCameraPreview2.HasRearCam) {
    	c = Camera.open(cameraId);
    }
    else if (MyCameraPreview2.HasFrontCam && !MyCameraPreview2.HasRearCam) {
    	c = Camera.open(cameraId);
    }
    else {
    	c = GetDefaultCameraInstance();
    }
    return c; 
}
	/**
	 * When a front camera exists it is always the one opened, and CameraId is updated to it; the
	 * cameraId argument is used only on devices without one.
	 */
	public static Camera GetCameraInstanceByIdForSelfie(Context context, int cameraId) { 
    Camera c = null; 
    if (MyCameraPreview.HasFrontCam) {
    	MyCameraPreview.CameraId = MyCameraPreview.FrontCamId;
    	c = Camera.open(MyCameraPreview.FrontCamId);
    }
    else {
    	c = Camera.open(cameraId);
    }
    return c; 
}
	/**
	 * Returns the first camera facing the given direction, or null when none does, without opening
	 * any other camera.
	 */
	private static Camera getDefaultCamera(int position) { 
	   int cameraId = -1; // first camera facing the given direction
	   int numberOfCameras = Camera.getNumberOfCameras(); 
	   Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	   for (int i = 0; i < numberOfCameras; i++) { 
	       Camera.getCameraInfo(i, cameraInfo); 
	       if (cameraInfo.facing == position) { 
	           cameraId = i; 
	           break; 
	       } 
	   } 
	   Camera camera = null;
	   if (cameraId != -1) { 
		   camera = Camera.open(cameraId); 
	   }
	   return camera; 
	}
	/**
	 * Sets the front and rear flags from the package manager, then walks every camera index. When
	 * several cameras face the same way, the highest index wins for RearCamId or FrontCamId.
	 * CameraId is moved to a front camera only when no rear camera feature is reported.
	 */
	public static void GetCamerasAvailability(Context context) {
		try {
	        PackageManager pm = context.getPackageManager();
	        MyCameraPreview.HasFrontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	        MyCameraPreview.HasRearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	        int numberOfCameras = Camera.getNumberOfCameras();
	        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        for (int i = 0; i < numberOfCameras; i++) {
	             Camera.getCameraInfo(i, cameraInfo); 
	             if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { 
	                 MyCameraPreview.RearCamId = i;
	                 if (MyCameraPreview.CameraId==i)
	                	 MyCameraPreview.CameraId = i;			                
	             }
	             else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
	                 MyCameraPreview.FrontCamId = i;
	                 if (!MyCameraPreview.HasRearCam)
	                	 MyCameraPreview.CameraId = i;
	             }
	        }
		} catch (Exception ex) {
			// Failures are written to a timestamped text file under AppShared.RootFolder instead
			// of being thrown.
			Util.SaveExceptionToFile(AppShared.RootFolder + "err_GetCamerasAvailability_" + String.valueOf(System.currentTimeMillis()) + ".txt", ex);
		}
	}
	/**
	 * Same as GetCamerasAvailability but fills MyCameraPreview2's fields; errors go to a file with
	 * the same name prefix.
	 */
	public static void GetCamerasAvailability2(Context context) {
		try {
	        PackageManager pm = context.getPackageManager();
	        MyCameraPreview2.HasFrontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	        MyCameraPreview2.HasRearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	        int numberOfCameras = Camera.getNumberOfCameras();
	        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        for (int i = 0; i < numberOfCameras; i++) {
	             Camera.getCameraInfo(i, cameraInfo); 
	             if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { 
	                 MyCameraPreview2.RearCamId = i;
	                 if (MyCameraPreview2.CameraId==i)
	                	 MyCameraPreview2.CameraId = i;			                
	             }
	             else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
	                 MyCameraPreview2.FrontCamId = i;
	                 if (!MyCameraPreview2.HasRearCam)
	                	 MyCameraPreview2.CameraId = i;
	             }
	        }
		} catch (Exception ex) {
			Util.SaveExceptionToFile(AppShared.RootFolder + "err_GetCamerasAvailability_" + String.valueOf(System.currentTimeMillis()) + ".txt", ex);
		}
	}
	/**
	 * Any exception, for example from a null preview size, yields 0 bytes with no trace printed.
	 */
	public static int GetPreviewFrameSize(Camera.Parameters params) {
		int bytes = 0;
		try {
			int pixelFormat = params.getPreviewFormat();
			int bitsPerPixel = ImageFormat.getBitsPerPixel(pixelFormat); 
			Size s = params.getPreviewSize();
			int w = s.width;
			int h = s.height;
			// The bit count is multiplied before dividing, so 12-bit formats are not truncated.
			// NV21 at 640x480 gives 640*480*12/8 = 460800 bytes.
			bytes = (w * h * bitsPerPixel) / 8;
	    } catch (Exception ex) {};
		return bytes;
	}
	/**
	 * Same formula as the Parameters overload for an explicit format and size. With YV12 (12 bits)
	 * at 320x240 it gives 320*240*12/8 = 115200 bytes.
	 */
	public static int GetPreviewFrameSize(int pixelFormat, int w, int h) {
		int bytes = 0;
		try {
			int bitsPerPixel = ImageFormat.getBitsPerPixel(pixelFormat); 
			bytes = (w * h * bitsPerPixel) / 8;
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    };
		return bytes;
	}
	/**
	 * Builds exposure labels as step counts: "0" first, then from valMax/valStep down to 1, then
	 * -1 down to valMin/valStep. With min -2, max 2, step 1 the list is 0, 2, 1, -1, -2. Integer
	 * division truncates, so max 5 with step 2 starts at 2. A step of 0 throws
	 * ArithmeticException.
	 */
	public static ArrayList<String> BuildExposureCompensationList(int valMin, int valMax, int valStep, float valStepFloat) {
		ArrayList<String> list = new ArrayList<String>();
		int valLast =valMax / valStep;
		int valNext =valMin / valStep;
		list.add(String.valueOf(0));
		for (int i=valLast;i>0;i--) {
			list.add(String.valueOf(i));
		}
		for (int i=-1;i>=valNext;i--) {
			list.add(String.valueOf(i));
		}
		return list;
	}
	/**
	 * The value is in the device's step units, as listed by BuildExposureCompensationList. The
	 * preview is restarted after the change, and exceptions are only printed.
	 */
	public static void UpdateExposureCompensation(int value) {
		if (MyCameraPreview.AppCamera==null)
			return;
		try {
		    Camera.Parameters p = MyCameraPreview.AppCamera.getParameters();
			p.setExposureCompensation(value);
		    MyCameraPreview.AppCamera.setParameters(p);
			MyCameraPreview.AppCamera.startPreview();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The guard checks the effect list, not the camera; a null camera throws inside the try and is
	 * only printed.
	 */
	public static void UpdateColorEffect(String ColorEffect) {
		if (AppShared.ColorEffectList==null)
			return;
		try {
		    Camera.Parameters p = MyCameraPreview.AppCamera.getParameters();
			p.setColorEffect(ColorEffect);
		    MyCameraPreview.AppCamera.setParameters(p);
			MyCameraPreview.AppCamera.startPreview();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Reads each camera preference and applies it to one Parameters object, committed by a single
	 * setParameters at the end. Any exception before that, such as a non-numeric size, leaves the
	 * camera unchanged while shared fields already updated stay updated. A preview preference of
	 * "640x480" also sets PreviewWidth 640 and PreviewHeight 480 and allocates 640*480 = 307200
	 * ints.
	 */
	public static void SetCameraParameter(Context context, Camera camera, SharedPreferences sp, boolean inPreview) {
		if (camera==null)
			return;
		try {
			camera.cancelAutoFocus();
			Camera.Parameters p = camera.getParameters();
			// The recording hint is skipped on the front camera.
			if (Integer.parseInt(Build.VERSION.SDK) >= 14 && MyCameraPreview.CameraId != MyCameraPreview.FrontCamId)//ICE_CREAM_SANDWICH
				p.setRecordingHint(true);
			String strPref = "";
			strPref = sp.getString("pref_camera_picturesize_key", "1024x768");
			p.getSupportedPictureSizes();
			if ((MyCameraPreview.HasFrontCam && !MyCameraPreview.HasRearCam) || MyCameraPreview.CameraId > 0)
			{
				// The raw "picture-size" key takes the "WxH" string as stored, without checking it
				// against the supported sizes; an unsupported value makes setParameters fail.
				p.set("picture-size", strPref);
			}
			else {
				p.set("picture-size", strPref);
			}
			strPref = sp.getString("pref_camera_jpegquality_key", "95");
			p.set("jpeg-quality", strPref);
			String strFlash = sp.getString("pref_camera_flashmode_key", "auto");
			List<String> flashModes = p.getSupportedFlashModes();
			if (flashModes != null) {
				// An unsupported stored mode falls back to the first supported one. A "torch"
				// preference on a camera offering only off and auto becomes "off". Cameras with no
				// flash list skip flash entirely.
				int fmPos = flashModes.indexOf(strFlash);
				if (fmPos < 0) {
					strFlash = flashModes.get(0);
					p.setFlashMode(strFlash);
				}
				else {
					p.setFlashMode(strFlash);
				}
			}
			String strFocusMode = sp.getString("pref_camera_focusmode_key", "auto");
			List<String> focusModes = p.getSupportedFocusModes();
			if (strFocusMode != null) {
				// A stored focus mode the camera lacks is replaced by the first supported mode.
				int fmPos = focusModes.indexOf(strFocusMode);
				if (fmPos < 0) {
					strFocusMode = focusModes.get(0);
					p.setFocusMode(strFocusMode);
				}
				else
					p.setFocusMode(strFocusMode);
			}
			// The preview size goes to the camera and to MyCameraPreview unchecked; the frame
			// buffer size follows it directly.
			strPref = sp.getString("pref_camera_previewsize_key", "352x288");
			if (strPref!=null && strPref.length() > 3) {
				String[] strSplit = strPref.split("x");
				int w = Integer.parseInt(strSplit[0]);
				int h = Integer.parseInt(strSplit[1]);
		        p.setPreviewSize(w, h);
				MyCameraPreview.PreviewWidth = w;
				MyCameraPreview.PreviewHeight = h;
				MyCameraPreview.PreviewDataInt = new int[w * h];
			}
			// A stored index above the camera's maximum resets to 0. When zoom is toggled off the
			// camera is set to 0 but the stored index is kept in gCameraZoomValue.
			AppShared.gCameraZoomValue = Integer.parseInt(sp.getString("pref_camera_zoomvalue_key", "0"));
			if (p.isZoomSupported()) {
				AppShared.gCameraZoomValues = p.getZoomRatios();
				AppShared.gCameraZoomMax = p.getMaxZoom();
	            if (AppShared.gCameraZoomMax < AppShared.gCameraZoomValue)
	            	AppShared.gCameraZoomValue = 0;
				if (AppShared.gCameraZoomEnabled) {
					p.setZoom(AppShared.gCameraZoomValue);
				}
				else {
					p.setZoom(0);
				}
			}
			else {//reset any previous settings
				// Without zoom support, the shared zoom fields are cleared so that
				// GetZoomValuesString and SetCameraZoom see no stale ratios.
				AppShared.gCameraZoomValue = 0;
				AppShared.gCameraZoomValues = null;
				AppShared.gCameraZoomMax = 0;
			}
			camera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Front-camera setup that ignores the picture-size, quality, focus and preview-size
	 * preferences. It uses the largest-area picture size and JPEG quality 95, and picks the first
	 * available focus mode from continuous-picture, continuous-video, auto, fixed and infinity.
	 * Flash and zoom follow the same rules as SetCameraParameter.
	 */
	public static void SetCameraParameterForSelfie(Context context, Camera camera, SharedPreferences sp, boolean inPreview) {
		if (camera==null)
			return;
		try {
			camera.cancelAutoFocus();
			Camera.Parameters p = camera.getParameters();
			if (Integer.parseInt(Build.VERSION.SDK) >= 14 && MyCameraPreview.CameraId != MyCameraPreview.FrontCamId)//ICE_CREAM_SANDWICH
				p.setRecordingHint(true);
			String strFlash;
			int mPictureWidth = 0;
			int mPictureHeight = 0;
		    List<Camera.Size> mSupportedPictureSizes = p.getSupportedPictureSizes();
		    // get(0) seeds the search, so an empty size list throws and no parameter is applied.
		    Camera.Size defSupportedPictureSize = mSupportedPictureSizes.get(0);		    
            for (Camera.Size size : mSupportedPictureSizes) {
                if (size.width*size.height > defSupportedPictureSize.width*defSupportedPictureSize.height)
                	defSupportedPictureSize = size;
            }
			mPictureWidth = defSupportedPictureSize.width;
			mPictureHeight = defSupportedPictureSize.height;
			p.setPictureSize(mPictureWidth, mPictureHeight);
			p.set("jpeg-quality", 95);
			strFlash = sp.getString("pref_camera_flashmode_key", "auto");
			List<String> flashModes = p.getSupportedFlashModes();
			if (flashModes != null) {
				int fmPos = flashModes.indexOf(strFlash);
				if (fmPos < 0) {
					strFlash = flashModes.get(0);
					p.setFlashMode(strFlash);
				}
				else
					p.setFlashMode(strFlash);
			}
			List<String> focusModes = p.getSupportedFocusModes();
			if (focusModes != null) {
				if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) >= 0) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) >= 0) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO) >= 0) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				} else if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_FIXED) >= 0) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				} else if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_INFINITY) >= 0) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				} else {
					p.setFocusMode(focusModes.get(0));
				}
			}
			AppShared.gCameraZoomValue = Integer.parseInt(sp.getString("pref_camera_zoomvalue_key", "0"));
			if (p.isZoomSupported()) {
				AppShared.gCameraZoomValues = p.getZoomRatios();
				AppShared.gCameraZoomMax = p.getMaxZoom();
	            if (AppShared.gCameraZoomMax < AppShared.gCameraZoomValue)
	            	AppShared.gCameraZoomValue = 0;
				if (AppShared.gCameraZoomEnabled) {
					p.setZoom(AppShared.gCameraZoomValue);
				}
				else {
					p.setZoom(0);
				}
			}
			else {//reset any previous settings
				AppShared.gCameraZoomValue = 0;
				AppShared.gCameraZoomValues = null;
				AppShared.gCameraZoomMax = 0;
			}
			camera.setParameters(p);
			camera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the zoom ratios as a comma-separated string, loading them from
	 * MyCameraPreview.CameraParameters when none are cached. Ratios 100, 150 and 200 give
	 * "100,150,200". Without ratios the result is "0". Loading also re-reads the stored zoom index
	 * and resets it to 0 when it exceeds the maximum or zoom is toggled off.
	 */
	public static String GetZoomValuesString() {
		String str = "0";
		if (AppShared.gCameraZoomValues==null || AppShared.gCameraZoomValues.size() < 1) {
			boolean isZoomSupported = false;
			AppShared.gCameraZoomValue = Integer.parseInt(AppShared.gPreferences.getString("pref_camera_zoomvalue_key", "0"));
			if (MyCameraPreview.AppCamera != null) {
				// Parameters are fetched from the camera only once and kept in
				// MyCameraPreview.CameraParameters for later calls.
				if (MyCameraPreview.CameraParameters == null)
					MyCameraPreview.CameraParameters = MyCameraPreview.AppCamera.getParameters();
				isZoomSupported = MyCameraPreview.CameraParameters.isZoomSupported();
			}
			if (isZoomSupported) {
				AppShared.gCameraZoomValues = MyCameraPreview.CameraParameters.getZoomRatios();
				AppShared.gCameraZoomMax = MyCameraPreview.CameraParameters.getMaxZoom();
	            if (AppShared.gCameraZoomMax < AppShared.gCameraZoomValue)
	            	AppShared.gCameraZoomValue = 0;
				if (!AppShared.gCameraZoomEnabled) {
	            	AppShared.gCameraZoomValue = 0;
				}
			}
			else {//reset any previous settings
				AppShared.gCameraZoomValue = 0;
				AppShared.gCameraZoomValues = null;
				AppShared.gCameraZoomMax = 0;
			}
		}
		str = "";
		if (AppShared.gCameraZoomValues!=null && AppShared.gCameraZoomValues.size() > 0) {
			for (int i : AppShared.gCameraZoomValues) {
				if (str.length() > 0)
					str = str + "," + String.valueOf(i);
				else
					str = String.valueOf(i);
			}
		}
		if (str.length() < 1)
			str = "0";
		return str;
	}
	/**
	 * Formats "true,<current>,<effects joined by |>" or "false,none," when no list exists. Effects
	 * none and mono with current mono give "true,mono,none|mono". The "false, none, 0" fallback
	 * applies only when an exception hits before the first assignment.
	 */
	public static String GetColorEffectListString() {
		String str = "";
		try {
			if (AppShared.ColorEffectList==null) {
				AppShared.ColorEffectCurrent = Camera.Parameters.EFFECT_NONE;
				str = "false," + AppShared.ColorEffectCurrent + ",";
			}
			else {
				str = "true," + AppShared.ColorEffectCurrent + ",";
				for (int i=0;i < AppShared.ColorEffectList.size();i++) {
					str = str + AppShared.ColorEffectList.get(i);
					if (i < AppShared.ColorEffectList.size() - 1)
						str = str + "|";
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (str.length() < 1)
			str = "false, none, 0";
		return str;
	}
	/**
	 * The preference is saved before the camera is touched, so it changes even when setParameters
	 * rejects the size. true means both the save and the camera update succeeded.
	 */
	public static boolean SetCameraPictureSize(Context context, Camera camera, SharedPreferences sp, String size) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_picturesize_key", size);
			Camera.Parameters p = camera.getParameters();
			p.set("picture-size", size);
			camera.setParameters(p);
			camera.startPreview();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Same order as SetCameraPictureSize: preference first, then the raw "jpeg-quality" key, then
	 * a preview restart.
	 */
	public static boolean SetCameraJpegQuality(Context context, Camera camera, SharedPreferences sp, String quality) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_jpegquality_key", quality);
			Camera.Parameters p = camera.getParameters();
			p.set("jpeg-quality", quality);
			camera.setParameters(p);
			camera.startPreview();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Only the preference is stored; the camera is untouched until SetCameraParameter next reads
	 * it. A null camera still returns false.
	 */
	public static boolean SetCameraPreviewSize(Context context, Camera camera, SharedPreferences sp, String size) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_previewsize_key", size);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Also updates AppHandlers.PreviewQualityPref so the new quality is used without rereading
	 * preferences.
	 */
	public static boolean SetCameraPreviewQuality(Context context, Camera camera, SharedPreferences sp, String quality) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_previewquality_key", quality);
			AppHandlers.PreviewQualityPref = quality;
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Stored only; PrepareVideoRecord reads it when the next recording is prepared.
	 */
	public static boolean SetCameraVideoSize(Context context, Camera camera, SharedPreferences sp, String size) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_videosize_key", size);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Stored only; VideoRecordRun parses it as minutes when the next recording starts.
	 */
	public static boolean SetCameraVideoDuration(Context context, Camera camera, SharedPreferences sp, String duration) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_video_duration_key", duration);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * The mode is passed to the camera unchecked, unlike SetCameraParameter, so an unsupported
	 * mode fails in setParameters after the preference is already saved.
	 */
	public static boolean SetCameraFlashMode(Context context, Camera camera, SharedPreferences sp, String mode) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_flashmode_key", mode);
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(mode);
			camera.setParameters(p);
			camera.startPreview();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns the stored flash preference, off when unset, only when the camera supports torch;
	 * otherwise, or with no camera or no flash modes, it returns "na".
	 */
	public static String GetCameraFlashMode(Context context, Camera camera, SharedPreferences sp) {
		String result = "na";
		if (camera==null)
			return result;
		Camera.Parameters p = camera.getParameters();
		String strPref = sp.getString("pref_camera_flashmode_key", Camera.Parameters.FLASH_MODE_OFF);
		List<String> flashModes =  p.getSupportedFlashModes();
		if (flashModes!=null && flashModes.size() > 0) {
			int fmPos = flashModes.indexOf(Camera.Parameters.FLASH_MODE_TORCH);
			if (fmPos < 0)
				result = "na";
			else
				result = strPref;
		}
		return result;
	}
	/**
	 * Like SetCameraFlashMode: preference saved first, mode applied without checking the supported
	 * list, then the preview restarts.
	 */
	public static boolean SetCameraFocusMode(Context context, Camera camera, SharedPreferences sp, String mode) {
		if (camera==null)
			return false;
		boolean result = false;
		try {
			Util.SavePreferenceString(sp, "pref_camera_focusmode_key", mode);
			Camera.Parameters p = camera.getParameters();
			p.setFocusMode(mode);
			camera.setParameters(p);
			camera.startPreview();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * strValue is an index into the zoom ratios. isZooming blocks re-entry, and the finally block
	 * clears it on every path, including the early return for a non-numeric value, which leaves
	 * the zoom unchanged. An index at or past the number of ratios becomes 0: with 31 ratios, "40"
	 * gives 0. The value actually used is saved and returned.
	 */
	public static int SetCameraZoom(Context context, Camera camera, String strValue) {
		if (camera==null)
			return 0;
		try {
			if (Build.VERSION.SDK_INT < 8)
				return 0;
			if (!AppShared.gCameraZoomEnabled)
				return 0;
			if (isZooming) {
				return 0;
			}
			// Calls made while a zoom is already running return 0 instead of waiting.
			isZooming = true;
			Camera.Parameters p = camera.getParameters();
			ZoomSupported = p.isZoomSupported(); 
			if (ZoomSupported) {
				if (AppShared.gCameraZoomValues==null)
					AppShared.gCameraZoomValues = p.getZoomRatios();
				AppShared.gCameraZoomMax = p.getMaxZoom();
				try {
					AppShared.gCameraZoomValue = Integer.parseInt(strValue);
				}
				catch (NumberFormatException nfe) {
					return AppShared.gCameraZoomValue;
				}
				int currZoom = p.getZoom();
				if (currZoom > AppShared.gCameraZoomMax) {
					currZoom = AppShared.gCameraZoomMax;
				}
	            if (AppShared.gCameraZoomValue >= AppShared.gCameraZoomValues.size())
	            	AppShared.gCameraZoomValue = 0;
				// Smooth zoom is driven by the camera itself; otherwise the index goes into the
				// Parameters committed below.
				if (p.isSmoothZoomSupported()) {
					camera.startSmoothZoom(AppShared.gCameraZoomValue);
				}
				else {
					p.setZoom(AppShared.gCameraZoomValue);
				}
				Util.SavePreferenceString(AppShared.gPreferences, "pref_camera_zoomvalue_key", String.valueOf(AppShared.gCameraZoomValue));
			}
			camera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			isZooming = false;
		}
		return AppShared.gCameraZoomValue;
	}
	/**
	 * Flips the stored zoom toggle, which defaults to true, so the first call turns zoom off, and
	 * saves it. When enabled the camera keeps its current zoom; when disabled it returns to 0. A
	 * camera without zoom forces the toggle off and saves that. The returned value is the
	 * resulting toggle state.
	 */
	public static boolean SetCameraZoomToggle(Context context, Camera camera, String strValue) {
		if (Build.VERSION.SDK_INT < 8)
			return false;
		try {
			AppShared.gCameraZoomEnabled = !AppShared.gPreferences.getBoolean("pref_camera_zoomtoggle_key", true);
			Util.SavePreferenceBoolean(AppShared.gPreferences, "pref_camera_zoomtoggle_key", AppShared.gCameraZoomEnabled);
			Camera.Parameters p = camera.getParameters();
			ZoomSupported = p.isZoomSupported();
			if (ZoomSupported) {
				int currZoom = p.getZoom();
				AppShared.gCameraZoomValue = AppShared.gCameraZoomEnabled ? currZoom : 0;
				if (p.isSmoothZoomSupported()) {
					camera.startSmoothZoom(AppShared.gCameraZoomValue);
				}
				else {
					p.setZoom(AppShared.gCameraZoomValue);
				}
			}
			else {
				AppShared.gCameraZoomEnabled = false;
				Util.SavePreferenceBoolean(AppShared.gPreferences, "pref_camera_zoomtoggle_key", AppShared.gCameraZoomEnabled);
			}
			camera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return AppShared.gCameraZoomEnabled;
	}
	/**
	 * Guard flag for SetCameraZoom; it is only true while a call is inside that method.
	 */
	public static boolean isZooming = false;
	/**
	 * Cached result of the latest isZoomSupported query from SetCameraZoom or SetCameraZoomToggle.
	 */
	public static boolean ZoomSupported;
	/** Create a file for saving an image or video */
	public static File getOutputMediaFile(int type) {
		File mediaStorageDir = null;
		// Returns null when external storage is not mounted or the CameraSample folder under
		// Pictures cannot be created.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			return null;
		mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraSample");
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            return null;
	        }
	    }
		// Names are stamped to the second as yyyyMMdd_HHmmss, so two calls within the same second
		// return the same file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }
		return mediaFile;
	}	
	/**
	 * Configures mMediaRecorder for the shared camera in the order MediaRecorder requires. That
	 * order is sources, then output format or profile, then encoders and sizes, then output
	 * target, then prepare(). Any exception releases the recorder and returns false, leaving
	 * mMediaRecorder null.
	 */
	public static boolean PrepareVideoRecord(String filePath) {
		AppHandlers.HandlerContext.getPackageManager();
		try {
			if (!MyCameraPreview.AutoFeed)
				MyCameraPreview.AutoFeed = true;
			// Below API 14 RequestVideoRecord has released the camera, so it is reopened here.
			if (Build.VERSION.SDK_INT < 14) {
				MyCameraPreview.AppCamera = GetCameraInstanceById(AppHandlers.HandlerContext, MyCameraPreview.CameraId);
			}
		    if (AppShared.AppPreview==null || MyCameraPreview.AppCamera == null) {
		        return false;
		    }
	        Camera.CameraInfo camInfo = new Camera.CameraInfo();
	        Camera.getCameraInfo(MyCameraPreview.CameraId, camInfo);
	        // The rotation is computed once from the camera facing and device orientation, then
	        // used both for the JPEG rotation parameter and as the recorder's orientation hint.
	        int result = Util.GetImageRotation(camInfo, AppShared.gOrientation);
	        MyCameraPreview.CameraParameters.setRotation(result);
			MyCameraPreview.AppCamera.setParameters(MyCameraPreview.CameraParameters);
			if (Build.VERSION.SDK_INT >= 9) {
				try {
					Camera.Parameters params = MyCameraPreview.AppCamera.getParameters();
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				catch (Exception ex) {ex.printStackTrace();};
			}
			mMediaRecorder = new MediaRecorder();
			if (Build.VERSION.SDK_INT >= 9) {
				mMediaRecorder.setOrientationHint(result);
			}
			// Reapplies the stored preferences, including preview size, before the camera is
			// handed over; afterwards the camera is unlocked for the recorder.
			SetCameraParameter(AppShared.gContext, MyCameraPreview.AppCamera, AppShared.gPreferences, true);
			if (Build.VERSION.SDK_INT >= 14) {
				MyCameraPreview.AppCamera.stopPreview();
			}
			// unlock() must come before setCamera so MediaRecorder can drive the camera;
			// ReleaseVideoRecord calls lock() to take it back.
			MyCameraPreview.AppCamera.unlock();
			mMediaRecorder.setCamera(MyCameraPreview.AppCamera);
			// The front camera records from MIC and any other camera from CAMCORDER.
			if (MyCameraPreview.CameraId==MyCameraPreview.FrontCamId && MyCameraPreview.HasFrontCam) {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			else {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
  			String defaultVideoSize = AppHandlers.HandlerContext.getString(R.string.pref_camera_videosize_default);
    		String strVideoSize = AppShared.gPreferences.getString("pref_camera_videosize_key", defaultVideoSize);
    		String[] videoSizes = strVideoSize.split("x");
    		int videoWidth = Integer.parseInt(videoSizes[0]);
    		int videoHeight = Integer.parseInt(videoSizes[1]);
    		int scale = 1;
    		// The preview copy is halved until neither side exceeds 720. 1920x1080 gives 960x540
    		// with scale 2, then 480x270 with scale 3, and the loop stops. The recorder still gets
    		// the full 1920x1080.
    		if (videoWidth > 720 || videoHeight > 720) {
    			// halve a copy of the size until it fits the preview buffer
    			int scaledWidth = videoWidth;
    			int scaledHeight = videoHeight;
		        int max = Math.max(scaledWidth, scaledHeight);
		        while (max > 720) {
		            scaledWidth /= 2;
		            scaledHeight /= 2;
		            max = Math.max(scaledWidth, scaledHeight);
		            scale++;
		        }
    			MyCameraPreview.VideoWidth = scaledWidth;
    			MyCameraPreview.VideoHeight = scaledHeight;
    			MyCameraPreview.PreviewDataIntVideo = new int[scaledWidth * scaledHeight];
    			MyCameraPreview.VideoPreviewScale = scale;
    		}
    		else {
    			MyCameraPreview.VideoWidth = videoWidth;
    			MyCameraPreview.VideoHeight = videoHeight;
    			MyCameraPreview.PreviewDataIntVideo = new int[videoWidth * videoHeight];
    		}
    		MyCameraPreview.PreviewSizeCheckForVideoRecording = false;
			// Before API 8 there are no profiles, so default format and encoders are used at 15
			// fps.
			if (Build.VERSION.SDK_INT < 8) {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mMediaRecorder.setVideoSize(videoWidth, videoHeight);
				mMediaRecorder.setVideoFrameRate(15);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			}
			else {
				// API 8 to 10 use the camera-independent profile get(1), falling back to get(0).
				// Without either, fixed values apply: 15 fps, 3 Mbps, mono 8 kHz AMR_NB audio and
				// H264 video.
				if (Build.VERSION.SDK_INT < 11) {
					mCamcorderProfile = CamcorderProfile.get(1);//High
					if (mCamcorderProfile==null)
						mCamcorderProfile = CamcorderProfile.get(0);//Low
					mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					if (mCamcorderProfile!=null) {
						mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate);
						mMediaRecorder.setVideoSize(videoWidth, videoHeight);
						mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
						mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
						mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
						mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
						mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
					}
					else {
						mMediaRecorder.setVideoFrameRate(15);
						mMediaRecorder.setVideoSize(videoWidth, videoHeight);
						mMediaRecorder.setVideoEncodingBitRate(3000000);
						mMediaRecorder.setAudioChannels(1);
						mMediaRecorder.setAudioSamplingRate(8000);
						mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					}
				}
				else {
					mCamcorderProfile = null;
					// The front camera tries its own QUALITY_HIGH, then QUALITY_LOW, copying
					// fields so the requested size is kept. Without either, fixed values apply: 30
					// fps, 384 kbps video and 8 kHz AMR_NB audio at 12.2 kbps.
					if (MyCameraPreview.CameraId==MyCameraPreview.FrontCamId && MyCameraPreview.HasFrontCam) {
						mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH);
						if (mCamcorderProfile==null)
							mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_LOW);
						if (mCamcorderProfile==null)
						{
							mMediaRecorder.setVideoFrameRate(30);
							mMediaRecorder.setVideoSize(videoWidth, videoHeight);
							mMediaRecorder.setVideoEncodingBitRate(384000);
							mMediaRecorder.setAudioChannels(1);
							mMediaRecorder.setAudioSamplingRate(8000);
							mMediaRecorder.setAudioEncodingBitRate(12200);
							mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
						}
						else {
							mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate);
							mMediaRecorder.setVideoSize(videoWidth, videoHeight);
							mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
							mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
							mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
							mMediaRecorder.setAudioEncodingBitRate(mCamcorderProfile.audioBitRate);
							mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
							mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
						}
					}
					else {
						// Other cameras first map the four large sizes to their quality ids, using
						// QUALITY_HIGH when an id is missing. setProfile then sets output format,
						// size, rates and codecs in one call.
						if (strVideoSize.equalsIgnoreCase("2048x1080")) {
							if (CamcorderProfile.hasProfile(QUALITY_2K)) {
								mCamcorderProfile = CamcorderProfile.get(QUALITY_2K);
							}
							else
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
						}
						else if (strVideoSize.equalsIgnoreCase("2560x1440")) {
							if (CamcorderProfile.hasProfile(QUALITY_QHD)) {
								mCamcorderProfile = CamcorderProfile.get(QUALITY_QHD);
							}
							else
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
						}
						else if (strVideoSize.equalsIgnoreCase("3840x2160")) {
							if (CamcorderProfile.hasProfile(QUALITY_2160P)) {
								mCamcorderProfile = CamcorderProfile.get(QUALITY_2160P);
							}
							else
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
						}
						else if (strVideoSize.equalsIgnoreCase("4096x2160")) {
							if (CamcorderProfile.hasProfile(QUALITY_4KDCI)) {
								mCamcorderProfile = CamcorderProfile.get(QUALITY_4KDCI);
							}
							else
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
						}
						if (mCamcorderProfile!=null) {
							mMediaRecorder.setProfile(mCamcorderProfile);
						}
						// A size over 1920x1080 that matched none of the strings above still gets
						// QUALITY_2160P or QUALITY_HIGH.
						if (mCamcorderProfile==null) {
							if (videoWidth > 1920 || videoHeight > 1080) {
								if (CamcorderProfile.hasProfile(QUALITY_2160P))
									mCamcorderProfile = CamcorderProfile.get(QUALITY_2160P);
								else
									mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
								if (mCamcorderProfile!=null) {
									mMediaRecorder.setProfile(mCamcorderProfile);
								}
							}
						}
						// set when the recorder was already configured by hand below
						boolean configured = false;
						// With still no profile, the remaining sizes are matched by name. With
						// VideoHiSpeed set and the camera offering the matching high-speed
						// profile, that profile is used with frame rate and bit rate divided by 8.
						// A 240 fps, 40 Mbps profile becomes 30 fps at 5 Mbps.
						if (mCamcorderProfile==null) {
							if (strVideoSize.equalsIgnoreCase("3840x2160") || strVideoSize.equalsIgnoreCase("4096x2160")) {
								boolean hsFound = false;
								if (AppShared.VideoHiSpeed) {
									if (CamcorderProfile.hasProfile(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P))
										hsFound = true;
								}
								if (hsFound) {
									mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P);
									mMediaRecorder.setProfile(mCamcorderProfile);
									mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate/8);
									mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate/8);
								}
								else {
									if (CamcorderProfile.hasProfile(QUALITY_2160P)) {
										mCamcorderProfile = CamcorderProfile.get(QUALITY_2160P);
										mMediaRecorder.setProfile(mCamcorderProfile);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
										mMediaRecorder.setProfile(mCamcorderProfile);
										// QUALITY_HIGH may differ from the requested size, so the
										// requested size is set after the profile.
										if (videoWidth != mCamcorderProfile.videoFrameWidth || videoHeight != mCamcorderProfile.videoFrameHeight)
											mMediaRecorder.setVideoSize(videoWidth, videoHeight);
									}
								}
							}
							else if (strVideoSize.equalsIgnoreCase("1920x1080") || strVideoSize.equalsIgnoreCase("1920x1088")) {
								boolean hsFound = false;
								if (AppShared.VideoHiSpeed) {
									if (CamcorderProfile.hasProfile(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P))
										hsFound = true;
								}
								if (hsFound) {
									mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P);
									mMediaRecorder.setProfile(mCamcorderProfile);
									mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate/8);
									mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate/8);
								}
								else {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
										mMediaRecorder.setProfile(mCamcorderProfile);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
										mMediaRecorder.setProfile(mCamcorderProfile);
										if (videoWidth != mCamcorderProfile.videoFrameWidth || videoHeight != mCamcorderProfile.videoFrameHeight)
											mMediaRecorder.setVideoSize(videoWidth, videoHeight);
									}
								}
							}
							else if (strVideoSize.equalsIgnoreCase("1280x720")) {
								boolean hsFound = false;
								if (AppShared.VideoHiSpeed) {
									if (CamcorderProfile.hasProfile(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P))
										hsFound = true;
								}
								if (hsFound) {
									mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P);
									mMediaRecorder.setProfile(mCamcorderProfile);
									mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate/8);
									mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate/8);
								}
								else {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
										mMediaRecorder.setProfile(mCamcorderProfile);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
										mMediaRecorder.setProfile(mCamcorderProfile);
										if (videoWidth != mCamcorderProfile.videoFrameWidth || videoHeight != mCamcorderProfile.videoFrameHeight)
											mMediaRecorder.setVideoSize(videoWidth, videoHeight);
									}
								}
							}
							else if (strVideoSize.equalsIgnoreCase("720x480")) {
								boolean hsFound = false;
								if (AppShared.VideoHiSpeed) {
									if (CamcorderProfile.hasProfile(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P))
										hsFound = true;
								}
								if (hsFound) {
									mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P);
									mMediaRecorder.setProfile(mCamcorderProfile);
									mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate/8);
									mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate/8);
								}
								else {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
										mMediaRecorder.setProfile(mCamcorderProfile);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
										mMediaRecorder.setProfile(mCamcorderProfile);
										if (videoWidth != mCamcorderProfile.videoFrameWidth || videoHeight != mCamcorderProfile.videoFrameHeight)
											mMediaRecorder.setVideoSize(videoWidth, videoHeight);
									}
								}
							}
							else if (!strVideoSize.equalsIgnoreCase("352x288")) {
								mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
								if (strVideoSize.equalsIgnoreCase("320x240")) {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
									}
									else {
										if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
											mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
										}
									}
								}
								else if (strVideoSize.equalsIgnoreCase("640x480")) {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
									}
									else {
										if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
											mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
										}
									}
								}
								else if (strVideoSize.equalsIgnoreCase("720x640")) {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
									}
								}
								else if (strVideoSize.equalsIgnoreCase("720x704")) {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
									}
								}
								else if (strVideoSize.equalsIgnoreCase("480x360")) {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
									}
									else {
										if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
											mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
										}
									}
								}
								if (mCamcorderProfile==null) {
									CamcorderProfile profile = null;
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
										profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
									}
									else {
										if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
											profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
										}
									}
									if (profile!=null) {
										mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
										mMediaRecorder.setVideoSize(videoWidth, videoHeight);
										mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
										mMediaRecorder.setAudioChannels(profile.audioChannels);
										mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
										mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
										mMediaRecorder.setAudioEncoder(profile.audioCodec);
										mMediaRecorder.setVideoEncoder(profile.videoCodec);
									}
									else
									{
										mMediaRecorder.setVideoFrameRate(30);
										mMediaRecorder.setVideoSize(videoWidth, videoHeight);
										mMediaRecorder.setVideoEncodingBitRate(384000);
										mMediaRecorder.setAudioChannels(1);
										mMediaRecorder.setAudioSamplingRate(8000);
										mMediaRecorder.setAudioEncodingBitRate(12200);
										mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
										mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
									}
								}
								else {
									mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate);
									mMediaRecorder.setVideoSize(videoWidth, videoHeight);
									mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
									mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
									mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
									mMediaRecorder.setAudioEncodingBitRate(mCamcorderProfile.audioBitRate);
									mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
									mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
								}
								configured = true;
							}
							else {
								// 352x288 prefers the CIF profile, then QUALITY_LOW with the
								// requested size, then an unchecked QUALITY_LOW fetch applied only
								// if it is non-null.
								boolean hsFound = false;
								if (AppShared.VideoHiSpeed) {
									if (CamcorderProfile.hasProfile(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_LOW))
										hsFound = true;
								}
								if (hsFound) {
									mCamcorderProfile = CamcorderProfile.get(MyCameraPreview.CameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P);
									mMediaRecorder.setProfile(mCamcorderProfile);
									mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate/8);
									mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate/8);
								}
								else {
									if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
										mMediaRecorder.setProfile(mCamcorderProfile);
									}
									else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
										mMediaRecorder.setProfile(mCamcorderProfile);
										if (videoWidth != mCamcorderProfile.videoFrameWidth || videoHeight != mCamcorderProfile.videoFrameHeight)
											mMediaRecorder.setVideoSize(videoWidth, videoHeight);
									}
									else {
										mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
										if (mCamcorderProfile!=null)
											mMediaRecorder.setProfile(mCamcorderProfile);
									}
								}
							}
						}
						// The final fallback covers every path that set neither a profile nor the
						// fields. It uses QUALITY_HIGH or QUALITY_LOW values with the requested
						// size, or the fixed 30 fps, 384 kbps settings.
						if (mCamcorderProfile==null && !configured) {
							mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							CamcorderProfile profile = null;
							if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
								profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
							else {
								if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW))
									profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
							}
							if (profile!=null) {
								mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
								mMediaRecorder.setVideoSize(videoWidth, videoHeight);
								mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
								mMediaRecorder.setAudioChannels(profile.audioChannels);
								mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
								mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
								mMediaRecorder.setAudioEncoder(profile.audioCodec);
								mMediaRecorder.setVideoEncoder(profile.videoCodec);
							}
							else
							{
								mMediaRecorder.setVideoFrameRate(30);
								mMediaRecorder.setVideoSize(videoWidth, videoHeight);
								mMediaRecorder.setVideoEncodingBitRate(384000);
								mMediaRecorder.setAudioChannels(1);
								mMediaRecorder.setAudioSamplingRate(8000);
								mMediaRecorder.setAudioEncodingBitRate(12200);
								mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
								mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
							}
						}
					}					
				}
			}
			// Below API 14 the recorder needs the preview surface itself.
			if (Build.VERSION.SDK_INT < 14) {
				mMediaRecorder.setPreviewDisplay(MyCameraPreview.AppSurfaceHolder.getSurface());
			}
			// In user-folder mode the recorder writes through a descriptor for the DocumentFile
			// created by RequestVideoRecord, and filePath is ignored.
			if (Util.isUserFolderMode()) {
				FileDescriptor fd = AppShared.gActivity.getContentResolver().openFileDescriptor(AppShared.gCurrentDocumentFile.getUri(), "w").getFileDescriptor();
				mMediaRecorder.setOutputFile(fd);
			}
			else {
				mMediaRecorder.setOutputFile(filePath);
			}
			// prepare() fails when the combination of sources, profile and size is not supported;
			// the catch below then frees the recorder.
			mMediaRecorder.prepare();
		    return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			ReleaseVideoRecord();
		    return false;
		}
	}
	/**
	 * Safe to call repeatedly: it always sets status 2, but frees the recorder only once. The
	 * camera is re-locked so the app can use it again, and the (35, 31) message goes out only when
	 * a recorder was released.
	 */
	public static void ReleaseVideoRecord() {
		try {
			AppShared.gVideoStatus = 2;
			if (mMediaRecorder != null) {
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = null;
				if (AppShared.AppPreview!=null && MyCameraPreview.AppCamera!=null)
					MyCameraPreview.AppCamera.lock();
				AppHandlers.CameraHandler.obtainMessage(35, 31, -1).sendToTarget();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Does nothing while AppShared.AppPreview is null. Clearing the preview callback before
	 * stopping ensures no frame arrives for a released camera.
	 */
	public static void ReleaseCamera() {
		try {
			if (AppShared.AppPreview==null)
				return;
			if (MyCameraPreview.AppCamera != null) {
				MyCameraPreview.AppCamera.setPreviewCallback(null);
				MyCameraPreview.AppCamera.stopPreview();
				MyCameraPreview.AppCamera.release();
				MyCameraPreview.AppCamera = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Entry point for recording. Without a preview or camera it reports 33 and returns false.
	 * Otherwise it saves requestMessage for all later reports and clears any old recorder. Below
	 * API 14 it also frees the camera, which PrepareVideoRecord reopens. The target is a new file
	 * named <millis>.mp4 in a yyyy-MM-dd subfolder of the user tree or of gRootFolder.
	 */
	public static boolean RequestVideoRecord(int requestMessage) {
		if (AppShared.AppPreview == null || MyCameraPreview.AppCamera == null) {
			AppHandlers.CameraHandler.obtainMessage(requestMessage, 33, -1).sendToTarget();
		    return false;
		}
		boolean result;
		mVideoRequestMessage = requestMessage;
		ReleaseVideoRecord();
		if (Build.VERSION.SDK_INT < 14)
			ReleaseCamera();
		String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		if (AppShared.PrefUserFolder!=null && AppShared.PrefUserFolder.length() > 0) {
			Uri ufUri = Uri.parse(AppShared.PrefUserFolder);
			DocumentFile df = DocumentFile.fromTreeUri(AppShared.gContext, ufUri);
			if (df == null) {
				Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
			}
			// The date folder is reused when present and created otherwise, so all of one day's
			// videos share it.
			DocumentFile parent = df.findFile(date);
			if (parent==null) {
				parent = df.createDirectory(date);
			}				
			AppShared.gCurrentDocumentFile = parent.createFile("video/mp4", String.valueOf(System.currentTimeMillis()) + ".mp4");
			if (AppShared.gCurrentDocumentFile == null)
				return false;
		}
		else {
			result = Util.CheckAndCreateSubFolder(AppShared.gRootFolder, date);
		    if (!result) {
				AppHandlers.CameraHandler.obtainMessage(requestMessage, 33, -1).sendToTarget();
			    return false;
		    }
			AppShared.gVideoFilePath = AppShared.gRootFolder + date + "/" + String.valueOf(System.currentTimeMillis()) + ".mp4";
		}
		// In user-folder mode gVideoFilePath is passed but PrepareVideoRecord writes to
		// gCurrentDocumentFile instead.
		result = PrepareVideoRecord(AppShared.gVideoFilePath);
		if (result) {
			// VideoRecordRun is posted rather than run, so this returns true before start() is
			// called; a start failure is reported later as 33. The new Handler needs the calling
			// thread to have a Looper.
			AppCameraMode.AppDialogHandler.obtainMessage(2,"Wait...").sendToTarget();
			Handler handler = new Handler();
			handler.post(VideoRecordRun);
		}
	    return result;
	}
	/**
	 * Requires a preview and camera, otherwise it silently does nothing. It stores the message id
	 * in MyCameraPreview.PreviewMessage, resets cancellation, and sets the JPEG rotation from the
	 * current orientation before starting capture.
	 */
	public static void RequestPhotoTake(int requestMessage) {
		if (AppShared.AppPreview==null || MyCameraPreview.AppCamera == null)
			return;
		MyCameraPreview.PreviewMessage = requestMessage;
		CancelPhotoTake = false;
		if (myPhotoSaveHandler == null) 
			myPhotoSaveHandler = new Handler();
		if (myPhotoSaveRun == null) 
			myPhotoSaveRun = new RunPhotoSave();
		if (myAutofocusHandler == null) 
			myAutofocusHandler = new Handler();
	    Camera.CameraInfo camInfo = new Camera.CameraInfo();
	    Camera.getCameraInfo(MyCameraPreview.CameraId, camInfo);
	    int result = Util.GetImageRotation(camInfo, AppShared.gOrientation);
		MyCameraPreview.CameraParameters.setRotation(result);
		MyCameraPreview.AppCamera.setParameters(MyCameraPreview.CameraParameters);
		TakeAndSavePhoto();		
	}
	/**
	 * Web variant: the guard uses AppWebControlMode's preview and no rotation is set, so pictures
	 * keep the rotation last written to the camera.
	 */
	public static void RequestPhotoTakeWeb(int requestMessage) {
		if (AppWebControlMode.AppPreview==null || MyCameraPreview.AppCamera == null)
			return;
		MyCameraPreview.PreviewMessage = requestMessage;
		CancelPhotoTake = false;
		if (myPhotoSaveHandler == null) 
			myPhotoSaveHandler = new Handler();
		if (myPhotoSaveRunWeb == null) 
			myPhotoSaveRunWeb = new RunPhotoSaveWeb();
		if (myAutofocusHandler == null) 
			myAutofocusHandler = new Handler();
		TakeAndSavePhotoWeb();		
	}
	/**
	 * Sets the flag that the runnables, DismissAutofocus and the save methods check, and stops a
	 * running autofocus so no picture is taken. All exceptions are swallowed.
	 */
	public static void RequestPhotoTakeCancel() {
		try {
			if (MyCameraPreview.AppCamera == null)
				return;
			CancelPhotoTake = true;
			if (AutofocusInAction) {
				MyCameraPreview.AppCamera.cancelAutoFocus();
				AutofocusInAction = false;
			}
	    } catch (Exception e) {
	    }
	}
	/**
	 * SaveResult is cleared before posting, so a reader sees false until a new file is written;
	 * the runnable runs about 20 ms later.
	 */
	public static void TakeAndSavePhoto() {
		try
		{
			SaveResult = false;
			myPhotoSaveHandler.postDelayed(myPhotoSaveRun, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void TakeAndSavePhotoWeb() {
		try
		{
			SaveResult = false;
			myPhotoSaveHandler.postDelayed(myPhotoSaveRunWeb, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// SavePhoto and SavePhotoUserFolder leave the result (what 7) to MyCameraPreview's saveHandler, from SaveResult
	public static void SavePhoto() {
		// Writes NewPhotoImage as a JPEG to gRootFolder/<yyyy-MM-dd>/<millis>.jpg, then recycles
		// it. It broadcasts NEW_PICTURE with the file Uri and optionally adds GPS EXIF data. The
		// finally block restarts the preview on every path, including cancel and failure, and sets
		// AutoFeed from whether a remote is connected.
		try {
			if (CancelPhotoTake) {
				return;
			}
			boolean success = Util.CheckSDCardIsAvailable();
			if (!success) {
				return;
			}
			String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
			success = Util.CheckAndCreateSubFolder(AppShared.gRootFolder, date);
		    if (success) {
				String photoFileName = AppShared.gRootFolder + date + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			    FileOutputStream fos = new FileOutputStream(photoFileName);
			    if (NewPhotoImage!=null) {
		    		NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
		    		AppShared.gLastPhotoPath = photoFileName;
			    }
			    if (NewPhotoImage!=null && !NewPhotoImage.isRecycled()) {
			        NewPhotoImage.recycle();
			        NewPhotoImage = null;
			    }
			    fos.close();
				UriUtil.DisableDeathOnFileUriException2();
				Uri fileUri = Uri.fromFile(new File(photoFileName));
		        Intent intent = new Intent("com.android.camera.NEW_PICTURE", fileUri);
		        AppHandlers.HandlerContext.sendBroadcast(intent);
	            if (AppShared.gSaveLocation) {
		    		// EXIF is written after the stream is closed because ExifInterface rewrites
		    		// the file at that path.
		    		SavePhotoExifLocationData(AppShared.gCurrentLocation, photoFileName);
	            }
				SaveResult = true;
		    }
		}
	    catch (Exception e) {
	        e.printStackTrace();
	    } finally {
			if (MyCameraPreview.AppCamera != null)  {
				MyCameraPreview.AutoFeed = AppHandlers.IsRemoteConnected(AppCameraMode.BluetoothService, AppCameraMode.WifiService);	
				MyCameraPreview.AppCamera.startPreview();
			}
			System.gc();
	    }
	}
	/**
	 * Document-tree variant of SavePhoto. It takes persistable read and write permission on the
	 * tree on each call. It reuses or creates the date folder and writes into a new document named
	 * <millis>.jpg. If the folder still does not exist it returns with SaveResult left false.
	 */
	public static void SavePhotoUserFolder() {
		try {
			if (CancelPhotoTake) {
				return;
			}
			String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
			Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
			Uri ufUri = Uri.parse(AppShared.PrefUserFolder);
			DocumentFile df = DocumentFile.fromTreeUri(AppShared.gContext, ufUri);
			int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			AppShared.gActivity.getContentResolver().takePersistableUriPermission(ufUri, takeFlags);
			AppShared.gCurrentRecordingFolder = df.findFile(date);
			if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists()) {
				AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(df, date);
			}
		    if (!AppShared.gCurrentRecordingFolder.exists()) {
			    return;
		    }
			String photoFileName = AppShared.gRootFolder + date + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			AppShared.gCurrentDocumentFile = AppShared.gCurrentRecordingFolder.createFile("image", fileName);
			OutputStream fos = AppShared.gActivity.getContentResolver().openOutputStream(AppShared.gCurrentDocumentFile.getUri(), "w");
		    if (NewPhotoImage!=null) {
		    	NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
		    	AppShared.gLastPhotoPath = photoFileName;
			}
			if (NewPhotoImage!=null && !NewPhotoImage.isRecycled()) {
				NewPhotoImage.recycle();
				NewPhotoImage = null;
			}
			fos.flush();
			fos.close();
			UriUtil.DisableDeathOnFileUriException2();
			Intent intent = new Intent("com.android.camera.NEW_PICTURE", AppShared.gCurrentDocumentFile.getUri());
			AppHandlers.HandlerContext.sendBroadcast(intent);
            // GPS EXIF is written only from API 24 on, where ExifInterface accepts a
            // FileDescriptor. The document is opened "rw" because saveAttributes rewrites it in
            // place.
            if (AppShared.gSaveLocation && Build.VERSION.SDK_INT >= 24) {
            	ParcelFileDescriptor fileDescriptor = AppShared.gActivity.getContentResolver().openFileDescriptor(AppShared.gCurrentDocumentFile.getUri(), "rw");
            	FileDescriptor fd = fileDescriptor.getFileDescriptor();
	    		SavePhotoExifLocationDataUserFolder(AppShared.gCurrentLocation, fd);
				fileDescriptor.close();
            }
			SaveResult = true;
		}
 	    catch (Exception e) {
	        e.printStackTrace();
	    } finally {
			if (MyCameraPreview.AppCamera != null)  {
				MyCameraPreview.AutoFeed = AppHandlers.IsRemoteConnected(AppCameraMode.BluetoothService, AppCameraMode.WifiService);	
				MyCameraPreview.AppCamera.startPreview();
			}
			System.gc();
	    }
	}
	/**
	 * Returns true without touching the camera; location reaches photos only through the EXIF
	 * writers below.
	 */
	public static boolean SetCameraGpsLocation(Context context, Camera camera, SharedPreferences sp, Location mLocation) {
		return true;
	}
	/**
	 * Writes GPS latitude and longitude as degree/minute/second rationals with N/S and E/W
	 * references, plus the fix time in whole seconds. A null location writes nothing. The tests
	 * use > 0, so latitude 0 is tagged S and longitude 0 W. Latitude -33.5 gives
	 * "33/1,30/1,0/1000," with S.
	 */
	public static void SavePhotoExifLocationData(Location location, String path) {
		Location mLocation = location;
		if (mLocation == null)
			return;
		try {
			ExifInterface exif = new ExifInterface(path);
			double alat = mLocation.getLatitude();
			double alon = mLocation.getLongitude();
		    Double lat, lon, alt;
		    String latcpass, loncpass;
			if (mLocation.hasAltitude())
				alt = mLocation.getAltitude();
			latcpass = (alat>0) ? "N" : "S";
			loncpass = (alon>0) ? "E" : "W";
			lat = alat; lon = alon;
			String latitude = ConvertToDms(lat);
			String longitude = ConvertToDms(lon);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latcpass);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, loncpass);
			// Location.getTime() is milliseconds since the epoch; dividing by 1000 stores whole
			// seconds as a decimal string.
			String sTimeStamp = String.valueOf((mLocation.getTime() / 1000));
			exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, sTimeStamp);
			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same tags as SavePhotoExifLocationData, written through an open descriptor. The caller must
	 * open it read-write and close it afterwards.
	 */
	public static void SavePhotoExifLocationDataUserFolder(Location location, FileDescriptor descriptor) {
		Location mLocation = location;
		if (mLocation == null)
			return;
		try {
			ExifInterface exif = new ExifInterface(descriptor);
			double alat = mLocation.getLatitude();
			double alon = mLocation.getLongitude();
		    Double lat, lon, alt;
		    String latcpass, loncpass;
			if (mLocation.hasAltitude())
				alt = mLocation.getAltitude();
			latcpass = (alat>0) ? "N" : "S";
			loncpass = (alon>0) ? "E" : "W";
			lat = alat; lon = alon;
			String latitude = ConvertToDms(lat);
			String longitude = ConvertToDms(lon);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latcpass);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, loncpass);
			String sTimeStamp = String.valueOf((mLocation.getTime() / 1000));
			exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, sTimeStamp);
			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Converts an angle to EXIF rational text with the sign dropped, since the reference tags
	 * carry the hemisphere. Seconds are truncated to thousandths. 12.3456 gives 12 degrees, 20.736
	 * to 20 minutes, and 44.16 seconds to 44160/1000, so "12/1,20/1,44160/1000,", trailing comma
	 * included. Any exception returns what was built so far.
	 */
	public static String ConvertToDms(double angle) {
		String DMSString = "";
		try {
			double input = Math.abs(angle);
			int degrees = (int) input;
			double input_temp = input * 60 - degrees * 60.0;
			int minutes = (int) input_temp;
			// seconds in thousandths
			int seconds = (int) ((input_temp * 60 - minutes * 60.0) * 1000);
			int[] dms = { degrees, minutes, seconds };
			int denominator[] = { 1, 1, 1000 };
			DMSString = String.valueOf(dms[0]) + "/" + String.valueOf(denominator[0]) + ",";
			DMSString = DMSString + String.valueOf(dms[1]) + "/" + String.valueOf(denominator[1]) + ",";
			DMSString = DMSString + String.valueOf(dms[2]) + "/" + String.valueOf(denominator[2]) + ",";
		} catch (Exception e) {
		}
		return DMSString;
	}
	/**
	 * Web counterpart of SavePhoto: the same file layout, but every early exit reports (7, 12, -1)
	 * to CameraHandlerWeb. It writes no EXIF and can trigger a cloud upload. The finally block
	 * restarts the preview and sets AutoFeed from the web controller connection.
	 */
	public static void SavePhotoWeb()
	{try {
		if (CancelPhotoTake) {
			AppHandlers.CameraHandlerWeb.obtainMessage(7, 12, -1).sendToTarget();
			return;
		}
		
		boolean success = Util.CheckSDCardIsAvailable();
		if (!success) {
			AppHandlers.CameraHandlerWeb.obtainMessage(7, 12, -1).sendToTarget();
			return;
		}
	
		String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
	
		success = Util.CheckAndCreateSubFolder(AppShared.gRootFolder, date);
	    if (success) {
			String photoFileName = AppShared.gRootFolder + date + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
	
		    FileOutputStream fos = new FileOutputStream(photoFileName);
		    if (NewPhotoImage!=null) {
	    		NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
	    		AppShared.gLastPhotoPath = photoFileName;
		    }
		    if (NewPhotoImage!=null && !NewPhotoImage.isRecycled()) {
		        NewPhotoImage.recycle();
		        NewPhotoImage = null;
		    }
		    fos.close();
			
			UriUtil.DisableDeathOnFileUriException2();
			
			Uri fileUri = Uri.fromFile(new File(photoFileName));
	        
			Intent intent = new Intent("com.android.camera.NEW_PICTURE", fileUri);
	        AppHandlers.HandlerContext.sendBroadcast(intent);

			if (AppShared.gWebUploadToCloud) {
				try {
					// Upload failures are only printed, so the saved file still counts as a
					// success.
					AppWebControlMode.handleUpload(false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}	
			SaveResult = true;
	    }
	    else {
			AppHandlers.CameraHandlerWeb.obtainMessage(7, 12, -1).sendToTarget();
	    }
	}
    catch (Exception e) {
        e.printStackTrace();
    } finally {
		if (MyCameraPreview.AppCamera != null)  {
			MyCameraPreview.AutoFeed = AppShared.gWebControllerConnected;
			MyCameraPreview.AppCamera.startPreview();
		}
		System.gc();
    }
}
	/**
	 * Document-tree counterpart of SavePhotoWeb. It reuses or creates the date folder, writes a
	 * new document named <millis>.jpg, broadcasts its content Uri and optionally uploads. Unlike
	 * SavePhotoUserFolder, it takes no persistable permission and writes no EXIF.
	 */
	public static void SavePhotoWebUserFolder() {
		try {
			if (CancelPhotoTake) {
				AppHandlers.CameraHandlerWeb.obtainMessage(7, 12, -1).sendToTarget();
				return;
			}
			String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
			Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
			Uri ufUri = Uri.parse(AppShared.PrefUserFolder);
			DocumentFile df = DocumentFile.fromTreeUri(AppShared.gContext, ufUri);
			AppShared.gCurrentRecordingFolder = df.findFile(date);
			if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists()) {
				AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(df, date);
			}
		    if (!AppShared.gCurrentRecordingFolder.exists()) {
				AppHandlers.CameraHandler.obtainMessage(7, 12, -1).sendToTarget();
			    return;
		    }
			String photoFileName = AppShared.gRootFolder + date + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			AppShared.gCurrentDocumentFile = AppShared.gCurrentRecordingFolder.createFile("image", fileName);
			OutputStream fos = AppShared.gActivity.getContentResolver().openOutputStream(AppShared.gCurrentDocumentFile.getUri(), "w");
		    if (NewPhotoImage!=null) {
		    	NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
		    	AppShared.gLastPhotoPath = photoFileName;
			}
			if (NewPhotoImage!=null && !NewPhotoImage.isRecycled()) {
				NewPhotoImage.recycle();
				NewPhotoImage = null;
			}
			fos.close();
			UriUtil.DisableDeathOnFileUriException2();
			Uri fileUri = AppShared.gCurrentDocumentFile.getUri();
	        Intent intent = new Intent("com.android.camera.NEW_PICTURE", fileUri);
	        AppHandlers.HandlerContext.sendBroadcast(intent);
			if (AppShared.gWebUploadToCloud) {
				try {
					AppWebControlMode.handleUpload(false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}	
			SaveResult = true;
		}
	    catch (Exception e) {
	        e.printStackTrace();
	    } finally {
			if (MyCameraPreview.AppCamera != null)  {
				MyCameraPreview.AutoFeed = AppShared.gWebControllerConnected;
				MyCameraPreview.AppCamera.startPreview();
			}
			System.gc();
	    }
	}
	/**
	 * Starts the web capture: it restarts the preview, begins autofocus with MyCameraPreview's
	 * callback and schedules DismissAutofocus. Without a camera it clears the bitmap and reports
	 * (7, 11, -1) to CameraHandlerWeb.
	 */
	private static class RunPhotoSaveWeb implements Runnable {
		@Override
		public void run() {
			if (numberOfPhotosLeft < 1)
				return;
			if (CancelPhotoTake)
				return;
			if (MyCameraPreview.AppCamera != null) {
				AutofocusInAction = true;
				MyCameraPreview.AppCamera.startPreview();
				MyCameraPreview.AppCamera.autoFocus(MyCameraPreview.autoFocusCallback);
				myAutofocusHandler.postDelayed(myDismissAutofocus, AutofocusDuration);			
			}
			else {
				NewPhotoImage = null;
				AppHandlers.CameraHandlerWeb.obtainMessage(7, 11, -1).sendToTarget();
			}
		}
	}
	/**
	 * Same capture start as RunPhotoSaveWeb for the local UI. A missing preview or camera ends it
	 * silently. A startPreview failure is ignored because the preview may already be running.
	 */
	private static class RunPhotoSave implements Runnable {
		@Override
		public void run() {
			if (numberOfPhotosLeft < 1)
				return;
			if (CancelPhotoTake)
				return;
			if (AppShared.AppPreview == null || MyCameraPreview.AppCamera == null)
				return;
			if (MyCameraPreview.AppCamera != null) {
				AutofocusInAction = true;
				try {
					MyCameraPreview.AppCamera.startPreview();
				} catch (Exception e1) {
				}
				if (AppShared.gSaveLocation)
					SetCameraGpsLocation(AppShared.gContext, MyCameraPreview.AppCamera, AppShared.gPreferences, AppShared.gCurrentLocation);
				MyCameraPreview.AppCamera.autoFocus(MyCameraPreview.autoFocusCallback);
				myAutofocusHandler.postDelayed(myDismissAutofocus, AutofocusDuration);			
			}
			else {
				NewPhotoImage = null;
				AppHandlers.CameraHandler.obtainMessage(7, 11, -1).sendToTarget();
			}
		}
	}
	/**
	 * Runs AutofocusDuration after autofocus starts. If focusing is still flagged and not
	 * cancelled, it stops autofocus and takes the picture with MyCameraPreview's shutter, raw and
	 * JPEG callbacks. If AutofocusInAction was already cleared, it does nothing.
	 */
	private static class DismissAutofocus implements Runnable {
		public DismissAutofocus() {}
		@Override
		public void run() {
			if (AutofocusInAction && !CancelPhotoTake) {
				try {
					MyCameraPreview.AppCamera.cancelAutoFocus();
					MyCameraPreview.AppCamera.takePicture(MyCameraPreview.shutterCallback, MyCameraPreview.rawCallback, MyCameraPreview.jpegCallback);
					// The flag is cleared only after takePicture returns, so a failing takePicture
					// leaves it set and a later cancel still calls cancelAutoFocus.
					AutofocusInAction = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Writes a diagnostic text file to RootFolder named camera_parameters_<millis>.txt. It lists
	 * supported preview sizes, the current preview size, supported and current preview formats,
	 * and the two orientation values. Six known formats are written by name and others as their
	 * integer codes.
	 */
	public static void SaveCameraInformation(Camera.Parameters p, int cameraDisplayOrientation, int rotation) {
		try {
			String fileName = AppShared.RootFolder + "camera_parameters_" + String.valueOf(System.currentTimeMillis()) + ".txt";
			String content = "";
		    List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		    String strSize = "";
		    content = "Camera Parameters:\r\n" + "Supported Preview Sizes:\r\n";
		    for (Size size : sizes) {
		        strSize = String.valueOf(size.width) + "x" + String.valueOf(size.height) + ",";
		    	content = content + strSize;
		    }
		    content = content + "\r\n";
		    content = content + "Preview Size:\r\n";
		    content = content + String.valueOf(MyCameraPreview.PreviewWidth) + "x" + String.valueOf(MyCameraPreview.PreviewHeight);
		    content = content + "\r\n";
		    List<Integer> supportedPreviewFormats = p.getSupportedPreviewFormats();
		    content = content + "Supported Preview Formats:\r\n";
		    for (Integer format : supportedPreviewFormats) {
		    	if (format == ImageFormat.YUV_420_888)
			    	content = content + "yuv_420_888,";
		    	else if (format == ImageFormat.YUV_422_888)
			    	content = content + "yuv_422_888,";
		    	else if (format == ImageFormat.YUV_444_888)
			    	content = content + "yuv_444_888,";
		    	else if (format == ImageFormat.NV16)
			    	content = content + "nv16,";
		    	else if (format == ImageFormat.NV21)
			    	content = content + "nv21,";
		        else if (format == ImageFormat.YV12)
			    	content = content + "yv12,";
		    	else 
		    		content = content + String.valueOf(format) + ",";
		    }
		    content = content + "\r\n";
		    int previewFormat = p.getPreviewFormat();
		    content = content + "Preview Format:\r\n";
		    if (previewFormat == ImageFormat.YUV_420_888)
		    	content = content + "yuv_420_888,";
	    	else if (previewFormat == ImageFormat.YUV_422_888)
		    	content = content + "yuv_422_888,";
	    	else if (previewFormat == ImageFormat.YUV_444_888)
		    	content = content + "yuv_444_888,";
	    	else if (previewFormat == ImageFormat.NV16)
		    	content = content + "nv16,";
	    	else if (previewFormat == ImageFormat.NV21)
		    	content = content + "nv21,";
	    	else if (previewFormat == ImageFormat.YV12)
		    	content = content + "yv12,";
	    	else 
	    		content = content + String.valueOf(previewFormat) + ",";
		    content = content + "\r\n";
		    content = content + "Camera Orientation, Jpeg Rotation:\r\n";
		    content = content + String.valueOf(cameraDisplayOrientation) + ", " + String.valueOf(rotation);
		    content = content + "\r\n";
		    content = content + "\r\n";
		    Util.SaveToFile(fileName, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Log buffer that grows with each AddPreviewInformation. SavePreviewInformation writes its
	 * content without clearing it.
	 */
	public static StringBuilder previewInformation = new StringBuilder();
	public static void AddPreviewInformation(String str) {
		try {
			if (previewInformation==null)
				previewInformation = new StringBuilder();
			// Each entry is one line, "<millis>: <text>" followed by CRLF.
			previewInformation.append(String.valueOf(System.currentTimeMillis() + ": " + str + "\r\n" ));
		} catch (Exception e) {
			e.printStackTrace();
			previewInformation.append(String.valueOf(System.currentTimeMillis() + ": error occurred.\r\n" ));
		}
	}
	/**
	 * The action string becomes part of the file name, preview_information_<action>_<millis>.txt
	 * under RootFolder.
	 */
	public static void SavePreviewInformation(String action) {
		try {
			Util.SaveToFile(AppShared.RootFolder + "preview_information_" + action + "_" + String.valueOf(System.currentTimeMillis()) + ".txt", previewInformation.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

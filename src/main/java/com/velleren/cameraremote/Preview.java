/*
 * Shows the camera preview on a surface and serves two kinds of request through Android Handler
 * messages: one preview frame, or a photo that is focused, taken, decoded and saved as a JPEG on
 * external storage. All state is static, so the camera, the reply handler and the reply code are
 * shared by every instance and by the static callbacks. The surface callbacks own the camera:
 * surfaceCreated opens it, surfaceChanged sizes and starts the preview, and surfaceDestroyed
 * releases it. A photo request runs as a chain of delayed runnables and camera callbacks, ending
 * on a worker thread whose result comes back to the requester as a message.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

class Preview extends SurfaceView implements SurfaceHolder.Callback {
	
	public static boolean		GetCameraFrame			= false;
	public static Bitmap		NewCameraFrame			= null;
	public static byte[]		PreviewData				= null;
	public static Camera 		mCamera;
	public static SurfaceHolder mHolder;
	public static boolean	    GetCameraPhoto			= false;
	public static Bitmap		NewCameraPhoto			= null;
	private static Context		mContext;
	
	private static Handler 				mHandler;
	
	private static boolean 				useOneShotPreviewCallback;
	
	static Handler		previewHandler;
	/**
	 * Reply target and what code for the pending request; there is one pair for both request
	 * kinds, so a new request replaces the reply of any earlier one still waiting.
	 */
	static int			previewMessage;
	
	/**
	 * Milliseconds RunPhotoSave waits for focus before DismissAutofocus takes the picture anyway.
	 */
	private static final int 			AutofocusDuration		= 3000;
	
	Preview(Context context, Handler messageHandler) {
		super(context);
		
		mContext=context;

		// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
		mHolder=getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Build.VERSION.SDK holds the API level as a string; at level 3 or below a continuous
		// preview callback is used, and onPreviewFrame removes it after the first frame.
		if (Integer.parseInt(Build.VERSION.SDK)<=3) {
			useOneShotPreviewCallback=false;
		} else {
			useOneShotPreviewCallback=true;
		} 
		
		mHandler=messageHandler;
	}
	
    /**
     * Asks for the next preview frame; the reply carries the preview width and height in arg1 and
     * arg2 and the frame bytes in obj. A null handler falls back to the one given to the
     * constructor, and nothing happens while no camera is held.
     */
    public static void RequestPreviewFrame(Handler messageHandlerResponse, int responseMessage) {
    	if (mCamera!=null) {
	    	previewHandler=messageHandlerResponse;
	    	if (previewHandler==null)
	    		previewHandler=mHandler;
	    	previewMessage=responseMessage;

	    	if (useOneShotPreviewCallback)
	    		mCamera.setOneShotPreviewCallback(mCameraPreviewCallback);
	    	else
	    		mCamera.setPreviewCallback(mCameraPreviewCallback);
    	}
    }
    

    /**
     * Asks for a photo to be focused, taken and saved; the reply comes later with arg1 8 when a
     * file was saved, 11 when no camera is held when focusing should start, and 12 when saving
     * fails. Any handler found null here is created on the calling thread's looper.
     */
    public static void RequestPhotoTake(Handler messageHandlerResponse, int responseMessage) {
    	if (mCamera!=null) {
	    	previewHandler=messageHandlerResponse;
	    	if (previewHandler==null)
	    		previewHandler=mHandler;
	    	previewMessage=responseMessage;
	    	// A frame still asked for would take this reply and clear previewHandler
	    	mCamera.setPreviewCallback(null);

	    	if (myPhotoSaveHandler==null)
	    		myPhotoSaveHandler=new Handler();
	    	
	    	if (myPhotoSaveRun==null)
	    		myPhotoSaveRun=new RunPhotoSave();
	    	
	    	if (myAutofocusHandler==null)
	    		myAutofocusHandler=new Handler();	    	

			Preview.TakeAndSavePhoto();
    	}
    }
	
	/**
	 * Clears previewHandler after replying, so later frames from a continuous callback send
	 * nothing.
	 */
	static Camera.PreviewCallback mCameraPreviewCallback=new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (mCamera!=null) {
				if (!useOneShotPreviewCallback)
					mCamera.setPreviewCallback(null);
				
				if (previewHandler!=null) {
					Message respMsg;
					// Width and height are those surfaceChanged last chose; the frame array goes
					// in obj as received.
					respMsg=previewHandler.obtainMessage(previewMessage, AppShared.gPreviewWidth, AppShared.gPreviewHeight, data);
					respMsg.sendToTarget();
					previewHandler=null;
				}
			}
		}
	};
    
	/**
	 * If the display cannot be set, the camera is released at once and mCamera stays null, which
	 * the requests and surfaceChanged check.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
    	// The Surface has been created, acquire the camera and tell it where
        // to draw.
		mCamera=Camera.open();
        try {
        	mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
        	mCamera.release();
        	mCamera = null;
        }
    }

	public void surfaceDestroyed(SurfaceHolder holder) {
    	// Surface will be destroyed when we return, so stop the preview.
    	// Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        try {
        	mCamera.setPreviewCallback(null);
        	mCamera.stopPreview();
        } catch (Exception e) {            
        }
        // Kept in its own try so release still runs when stopping fails; mCamera becomes null only
        // after release returns, and pending photo steps test that null.
        try {
	    	mCamera.release();
            mCamera = null;
        } catch (Exception e) {            
        }
    }
		
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
        // the preview. No camera is held when surfaceCreated could not show it.
        if (mCamera==null) return;
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters!=null) {
	        List<Camera.Size> localSizes = parameters.getSupportedPreviewSizes();
	        if (localSizes != null) {
	        	// Example: an 800x480 surface with sizes 640x480, 720x480 and 800x480 keeps only
	        	// 800x480 within the ratio tolerance and uses it.
	        	Camera.Size optimalSize=getOptimalPreviewSize(localSizes, w, h);
	        	parameters.setPreviewSize(optimalSize.width, optimalSize.height);
	        	mCamera.setParameters(parameters);
	        	
	        	AppShared.gPreviewWidth=optimalSize.width;
	        	AppShared.gPreviewHeight=optimalSize.height;
	        	// One int per preview pixel, sized to the chosen preview rather than to the view.
	        	AppShared.gPreviewDataInt=new int[optimalSize.width * optimalSize.height];
	        }
        	
        	// Parameters are applied again whether or not a size was set, then
        	// Util.SetCameraParameter applies the stored preferences on top.
        	mCamera.setParameters(parameters);
        	Util.SetCameraParameter(getContext(), mCamera, AppShared.gPreferences);
        }
        
        mCamera.startPreview();
        
        // With no size list the buffer, if not yet allocated, falls back to the view's own pixel
        // count.
        if (AppShared.gPreviewDataInt==null)
        	AppShared.gPreviewDataInt=new int[getWidth() * getHeight()];
    }

    /**
     * Picks, among sizes whose width/height ratio is within 0.05 of the surface's, the one whose
     * height is closest to the surface height; ties keep the earlier entry. If none fits the
     * ratio, the closest height wins regardless of shape. A null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
    	final double ASPECT_TOLERANCE = 0.05;
        double targetRatio=(double)width / height;
        if (sizes==null)
        	return null;
        
        Camera.Size optimalSize=null;
        double minDiff=Double.MAX_VALUE;

        int targetHeight=height;
        double ratio;
        
        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
        	ratio=(double) size.width / size.height;
        	if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
        		continue;
        	if (Math.abs(size.height - targetHeight) < minDiff) {
        		optimalSize=size;
        		minDiff=Math.abs(size.height - targetHeight);
        	}
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize==null) {
        	minDiff=Double.MAX_VALUE;
        	for (Camera.Size size : sizes) {
        		if (Math.abs(size.height - targetHeight) < minDiff) {
        			optimalSize=size;
        			minDiff=Math.abs(size.height - targetHeight);
        		}
        	}
        }
        return optimalSize;
    }
    
	/**
	 * Runs AutofocusDuration after focusing starts and acts only if the autofocus callback has not
	 * yet cleared AutofocusInAction: with the camera gone it sends the 11 reply, otherwise it
	 * cancels focusing and takes the picture itself, so a photo is taken even when focus never
	 * reports back.
	 */
	private static class DismissAutofocus implements Runnable {
		@Override
		public void run() {
			if (AutofocusInAction && mCamera==null) {
				// The surface was destroyed while focusing and the camera released: arg1 11
				AutofocusInAction=false;
				previewHandler.obtainMessage(previewMessage, 11, -1).sendToTarget();
			}
			if (AutofocusInAction) {
				mCamera.cancelAutoFocus();
    			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
				AutofocusInAction=false;
			}
		}
	}
	
	/**
	 * Restarts the preview, which takePicture stops, before focusing; with no camera it replies 11
	 * at once.
	 */
	private static class RunPhotoSave implements Runnable {
    	@Override
        public void run() {
    		if (numberOfPhotosLeft>=1) {
				if (mCamera!=null) {
	    			AutofocusInAction=true;
	    			mCamera.startPreview();
	    			mCamera.autoFocus(autoFocusCallback);
					myAutofocusHandler.postDelayed(myDismissAutofocus, AutofocusDuration);
				} else {
					NewPhotoImage=null;
					Message errMessage=previewHandler.obtainMessage(previewMessage, 11, -1);
					errMessage.sendToTarget();
				}
    		}
    	}
	}
	
	private static RunPhotoSave		myPhotoSaveRun=new RunPhotoSave();
	private static Handler		myPhotoSaveHandler=new Handler();
	private static DismissAutofocus	myDismissAutofocus=new DismissAutofocus();
	private static Handler		myAutofocusHandler=new Handler();
	private static boolean			AutofocusInAction=false;
	private static int			numberOfPhotosLeft=2;
	
	/**
	 * Takes the picture whether focus succeeded or not, cancelling focus first on failure.
	 * Clearing AutofocusInAction keeps DismissAutofocus from taking a second picture.
	 */
	static Camera.AutoFocusCallback autoFocusCallback=new Camera.AutoFocusCallback() {
	    public void onAutoFocus(boolean success, Camera camera) {
	        if (!success) {
	        	mCamera.cancelAutoFocus();
	        }
	        try {
	        	mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
	        } catch (Exception e) {                
	        }
			AutofocusInAction=false;
	    }
	};
    
    static Camera.ShutterCallback shutterCallback=new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    static Camera.PictureCallback rawCallback=new Camera.PictureCallback() {
    	public void onPictureTaken(byte[] data, Camera camera) {
    	}
    };

    /**
     * Decodes the JPEG bytes into NewPhotoImage, then saves on a worker thread so file work stays
     * off this callback's thread. The worker messages myHandler, made on the callback thread,
     * which reads SaveResult there and replies 8 or 12.
     */
    static Camera.PictureCallback jpegCallback=new Camera.PictureCallback() {
    	public void onPictureTaken(final byte[] data, final Camera camera) {
    		try {
    			NewPhotoImage=BitmapFactory.decodeByteArray(data, 0, data.length, null);
    			final Handler  myHandler=new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (SaveResult==true) {
	    					Message respMsg;
	    					respMsg=previewHandler.obtainMessage(previewMessage, 8, -1);
	    					respMsg.sendToTarget();
						} else {
	    					Message errMessage=previewHandler.obtainMessage(previewMessage, 12, -1);
	    					errMessage.sendToTarget();
						}
					}
    			};
    			
    			Thread thread=new Thread() {
    				@Override
    				public void run() {
    					SavePhoto(NewPhotoImage);
    					myHandler.sendEmptyMessage(0);
    				}
    			};
    			thread.start();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };
    
    /**
     * Written by SavePhoto on the worker thread and read by jpegCallback's handler after it is
     * messaged; TakeAndSavePhoto resets it to false for each request.
     */
    static Boolean SaveResult=false;
    static Bitmap NewPhotoImage=null;
    
	/**
	 * Starts the photo chain 200 milliseconds later on myPhotoSaveHandler's thread.
	 */
	public static void TakeAndSavePhoto() {
		try{
			SaveResult=false;
			myPhotoSaveHandler.postDelayed(myPhotoSaveRun, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes to gRootFolder, then a day folder named by the yyyy-MM-dd pattern, then the current
	 * milliseconds plus .jpg; gRootFolder must end with a separator because none is added before
	 * the day folder. SaveResult becomes true only after the file is written and announced.
	 */
	static void SavePhoto(Bitmap newPhotoImage) {
		try {
			// An early return leaves SaveResult false; the caller's handler then sends the 12
			if (!Util.CheckSDCardIsAvailable()) {
				return;
			}
			
			final Date dt = new Date();
		    String todayFolderString = DateFormat.format("yyyy-MM-dd", dt).toString();
    	    
		    if (!Util.CheckAndCreateSubFolder(AppShared.gRootFolder, todayFolderString)) {
				return;
		    }
			
			String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			String fileFullName = AppShared.gRootFolder + todayFolderString + "/" + fileName;
		    
		    FileOutputStream fileOutputStream = new FileOutputStream(fileFullName);
	    
		    boolean compressed = false;
		    if (NewPhotoImage!=null) {
		    	// Compresses the static NewPhotoImage at quality 95; the argument is only recycled
		    	// below, and from jpegCallback both are the same bitmap.
		    	compressed = NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream); //$NON-NLS-1$

		    	if (compressed) AppShared.gLastPhotoPath = fileFullName;
		    }
		    
		    if (newPhotoImage!=null) {
		    	if (!newPhotoImage.isRecycled()) {
		    		newPhotoImage.recycle();
		    	}
		    }

		    fileOutputStream.close();

		    File mFile = new File(fileFullName);
		    // A picture that did not decode or compress leaves no file, and SaveResult stays false
		    if (!compressed) {
		    	mFile.delete();
		    	return;
		    }
		    Uri uri=Uri.fromFile(mFile);
		    // Announces the new file's Uri under the NEW_PICTURE action to receivers of that
		    // broadcast.
		    mContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri)); //$NON-NLS-1$

	    	SaveResult=true;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs even after an early return or an exception, so the preview that takePicture
			// stopped always restarts while a camera is held. The surface can be destroyed
			// meanwhile on the main thread, releasing the camera; it then needs no preview.
			Camera camera=mCamera;
			if (camera!=null) {
				try {
					camera.startPreview();
				} catch (RuntimeException e) {
				}
			}
		}
	}
	
}

/*
 * Holds received image bytes in a ring of eight slots and plays them back to one listener on a
 * Handler timer. The timer is paced by how far apart the images arrived. ImageDataReceived decodes
 * each image, optionally flips it, and writes it at a write index that wraps from 7 to 0. The
 * timer runnable reads at a separate play index, hands the listener a copy, clears the slot and
 * reschedules itself. All state is static, so getInstance must run first to build the list and
 * start the timer, and Reset affects every caller.
 */
package com.velleren.cameraremote.remotedata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.Util;

import java.util.ArrayList;

public class ImageData {
	private static final String TAG = "ImageData";
	
	// Singleton
	private static ImageData mImageData;
	
	// List of images
	private static ArrayList<ImageDataObject> mImageList = new ArrayList<ImageDataObject>();
	/**
	 * Write position in the ring, advanced after every stored image and wrapped back to 0 after 7.
	 */
	private static int mImageDataIndex;
	
	/**
	 * Arrival time of the previous image; 0 means none yet, so the next arrival only records its
	 * time and reports an interval of 0.
	 */
	private static long mLastImageDataTime;
	/**
	 * Delay in ms used while a slot is empty or no listener is set; calculateDataInterval
	 * overwrites it with each measured gap.
	 */
	private static long mImageDataInterval = 125;
	
	/**
	 * Read position, independent of mImageDataIndex; if writing laps reading, unplayed slots are
	 * simply replaced.
	 */
	private static int mPlayIndex = 0;
	
	/**
	 * Cleared only when the runnable throws; the next received image restarts the timer through
	 * ResetTimer.
	 */
	private static boolean mTimerRunning = true;
	private static Handler mTimerHandler = new Handler();
	private static Runnable mTimerRunnable = new Runnable() {
		public void run() {
			try {
				// A null slot, or one whose decode failed, is retried after mImageDataInterval
				// without advancing, so playback waits on that slot.
				ImageDataObject imageData = mImageList.get(mPlayIndex);
				
				if (imageData == null || imageData.Image == null) {
					RunTimer(mImageDataInterval);
					return;
				}
				if (mImageReadyEvent != null) {
					// The listener receives a copy holding only the bitmap, then the slot's fields
					// are cleared so it reads as empty until the writer refills it.
					mImageReadyEvent.ImageReady(imageData.clone());
					Log.i(ImageData.TAG, String.valueOf(mPlayIndex) + ", " + String.valueOf(mImageDataInterval));
					imageData.ImageData = null;
					imageData.Image = null;
					
					// Next image
					mPlayIndex++;
					if (mPlayIndex > 7)
						mPlayIndex = 0;
					
					// Images are replayed at their arrival spacing, e.g. two images received 100
					// ms apart are shown 100 ms apart; the first image after a reset carries 0.
					RunTimer(imageData.Interval);
				}
				else {
					// no listener yet: keep the image and look again
					RunTimer(mImageDataInterval);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, including one thrown by the listener, stops the timer until the
				// next image arrives.
				mTimerRunning = false;
			}
		}
	};
	
	private static IImageReadyEvent mImageReadyEvent;

	
	
	
	/***************************************************************************************
	 * Get the existing instance of this class or create and initialize a new one
	 **************************************************************************************/
	public static ImageData getInstance() {
		try {
			if (mImageData == null) {
				mImageData = new ImageData();
				mImageDataIndex = 0;
				initImageList();
				// The timer starts before any image exists and polls every mImageDataInterval ms.
				RunTimer(mImageDataInterval);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return mImageData;
	}
	
	
	/***************************************************************************************
	 * Initialize list
	 **************************************************************************************/
	private static void initImageList() {
		try {
			if (mImageList != null)
				mImageList.clear();
			
			// The eight nulls give the fixed capacity that both indices wrap at; set() in
			// ImageDataReceived needs these positions to exist.
			mImageList = new ArrayList<ImageData.ImageDataObject>();
			mImageList.add(null);
			mImageList.add(null);
			mImageList.add(null);
			mImageList.add(null);
			mImageList.add(null);
			mImageList.add(null);
			mImageList.add(null);
			mImageList.add(null);
			
			mImageDataIndex = 0;
			mLastImageDataTime = 0;
			mImageDataInterval = 125;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/***************************************************************************************
	 * Reset all components
	 **************************************************************************************/
	public static void Reset() {
		mLastImageDataTime = 0;
		mImageDataInterval = 125;
		initImageList();
		// Also re-arms a timer that stopped after an exception.
		ResetTimer();
	}
	
	
	
	
	/***************************************************************************************
	 * Set an "Image Ready" event handler
	 **************************************************************************************/
	public static void SetImageReadyEvent(IImageReadyEvent imageRadyEvent) {
		mImageReadyEvent = imageRadyEvent;
	}
	
	
	
	/***************************************************************************************
	 * Receive a NEW image
	 **************************************************************************************/
	public void ImageDataReceived(byte[] imageData) {
		try {
			if (mImageList == null || mImageList.size() < 1) {
				initImageList();
			}
			
			// Calculate interval between last NEW image
			ImageDataObject imageDataObject = new ImageDataObject();
			imageDataObject.ImageData = imageData;
			// Measured before decoding, so decode time is not part of the spacing.
			imageDataObject.Interval = calculateDataInterval();
			
			// Process data before adding to list
			processImageData(imageDataObject);
			// Stored even if decoding failed and Image is null; the timer then treats the slot as
			// empty.
			ImageDataReceived(imageDataObject);
		
			// Is timer running?
			if (mTimerRunning == false) {
				ResetTimer();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/***************************************************************************************
	 * Receive a NEW image
	 **************************************************************************************/
	public void ImageDataReceived(ImageDataObject imageDataObject) {
		try {
			// Add image data to the list
			mImageList.set(mImageDataIndex, imageDataObject);
			
			// Update the index
			mImageDataIndex++;
			if (mImageDataIndex > 7)
				mImageDataIndex = 0;
			Log.i(ImageData.TAG, String.valueOf(mImageDataIndex));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	/***************************************************************************************
	 * Calculate interval between last NEW image
	 **************************************************************************************/
	private long calculateDataInterval() {
		long interval = 0;
		try {
			long nowTime = System.currentTimeMillis();
			if (mLastImageDataTime == 0) {
				mLastImageDataTime = nowTime;
				return 0;
			}
			interval = nowTime - mLastImageDataTime;
			// A gap over 2 s, e.g. 1000 then 4500 ms (3500), becomes 125 so a pause in the stream
			// does not become a pause in playback.
			if (interval > 2000) {
				interval = 125;
			}
			mLastImageDataTime = nowTime;
			mImageDataInterval = interval;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
		return interval;
	}
	
	
	
	
	/***************************************************************************************
	 * Process image data
	 **************************************************************************************/
	private void processImageData(ImageDataObject imageDataObject) {
		// Decode image
		try {
			// decodeByteArray yields null for undecodable bytes; a null array throws and leaves
			// Image unset.
			imageDataObject.Image = BitmapFactory.decodeByteArray(imageDataObject.ImageData , 0, imageDataObject.ImageData.length);
		}
		catch (Exception ex) {
			return;
		}
		
		// Flip image
		try {
			if (imageDataObject.Image != null && AppShared.FlipRemotePreview) {
				imageDataObject.Image = Util.FlipBitmap(imageDataObject.Image, true, false);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	/***************************************************************************************
	 * Run a timer to play stored images on the screen
	 **************************************************************************************/
	private static void ResetTimer() {
		mTimerRunning = true;
		RunTimer(mImageDataInterval);
	}
	
	private static void RunTimer(long time) {
		try {
			// Dropping the pending run first keeps at most one tick scheduled, however often this
			// is called.
			mTimerHandler.removeCallbacks(mTimerRunnable);
			if (mTimerRunning)
				mTimerHandler.postDelayed(mTimerRunnable, time);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/***************************************************************************************
	 * Image Data Object
	 **************************************************************************************/
	public class ImageDataObject {
		public byte[] ImageData;
		public Bitmap Image;
		public long Interval;
		
		@Override
		public ImageData.ImageDataObject clone() {
			ImageDataObject imageDataObject = new ImageDataObject();
			// Only the bitmap reference is copied, so clearing the slot afterwards does not affect
			// what the listener holds.
			imageDataObject.Image = this.Image;
			return imageDataObject;
		}
	}
	
	
	
	
	
	/***************************************************************************************
	 * Events
	 **************************************************************************************/
	// Image is ready to play
	public interface IImageReadyEvent {
		/**
		 * Called on the Handler's thread, once per played image.
		 */
		void ImageReady(ImageDataObject imageData);
	}
}

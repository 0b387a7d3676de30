package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;

/**
 * These are Runnables that answer remote camera requests. They read the static HandlerContext and
 * HandlerActivity, which must be set before any of them runs.
 */
public class AppHandlers {
	public static Activity HandlerActivity;
	public static Context HandlerContext;
	
	private static class SettingsRequestSend implements Runnable {
		public String WhichSetting;
		
        /**
         * This sends the current values for one settings group back to the connected device,
         * pausing autofeed while it does so.
         */
        public void run()
        {
                try {
                		// Stop autofeed, if it's enabled
                		MyCameraPreview.AutoFeed = false;
    
                		// WhichSetting must be a decimal integer string. A null or non-numeric
                		// value throws NumberFormatException, which is caught below, and nothing
                		// is sent.
                		int intSetting = Integer.parseInt(WhichSetting);
                        final String dataToSend = Util.GetPreferenceValuesString(HandlerContext, intSetting, AppShared.gPreferences);
                        final String theMessage = "CAMERASETTINGS:::" + dataToSend + ":::";
                        // The byte streams are line framed, so CRLF is appended only for Bluetooth
                        // and Wifi.
                        byte[] theTestMessage = (theMessage + "\r\n").getBytes();
                        // Connection mode 4 sends to Wear and 1 to Bluetooth. Any other value
                        // falls through to Wifi.
                        if( AppShared.gConnectionMode == 4 ){
                    		// The Wear message has no CRLF but carries the setting id after the
                    		// final delimiter, as in "CAMERASETTINGS:::<values>:::55".
                    		final String wearMessage = theMessage + WhichSetting;
                    		AppCameraMode.sendMessageToWear( "/settings" , wearMessage);
                    	}
                        else if( AppShared.gConnectionMode == 1 ){
                        	AppCameraMode.BluetoothService.write(theTestMessage);
                        }
                        else{
                        	AppCameraMode.WifiService.write(theTestMessage);
                        }  
                } catch ( Exception e ) { e.printStackTrace(); }
                finally {
                	// This check runs even when parsing or sending throws, so a bad request never
                	// leaves the preview stopped. It only resumes autofeed and requests frame 13
                	// if nothing else has already turned autofeed back on.
                	if(!MyCameraPreview.AutoFeed) {
			        	MyCameraPreview.AutoFeed = true;
			        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
			        }
                }
        }
	}
	
	private static class SettingsChangeSendResult implements Runnable {
		private final String settingsResult = "SETTINGSRESULT:::";
		public int WhichSetting;
		public String SettingValue;
		
        /**
         * This applies one camera setting chosen by id and always replies with the id and a status
         * code.
         */
        public void run()
        {
        	String outMessage = settingsResult + String.valueOf(WhichSetting) + ":::";
        	boolean result = false;
        	try {
        		// Frame processing is stopped while the camera parameters change. The finally
        		// block turns it back on.
        		MyCameraPreview.AutoFeed = false;	// Stop frame processing, if any
        		
        		if( WhichSetting == 55 ){	
                    result = MyCameraHelper.SetCameraPictureSize(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
            		HandlerActivity.runOnUiThread(new Runnable()
            		{
            		    public void run()
            		    {
            		    }
            		});
                }
            	else if( WhichSetting == 56 ){
                	result = MyCameraHelper.SetCameraJpegQuality(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if( WhichSetting == 57 ){
                	result = MyCameraHelper.SetCameraFocusMode( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if( WhichSetting == 58 ){
                	result = MyCameraHelper.SetCameraFlashMode( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if( WhichSetting == 73 ){
            		// No change is applied for this setting
            	}
            	else if( WhichSetting == 500 ){
                	result = MyCameraHelper.SetCameraVideoSize( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
            		HandlerActivity.runOnUiThread(new Runnable()
            		{
            		    public void run()
            		    {
            		    }
            		});
                }
            	else if( WhichSetting == 501 ){
                	result = MyCameraHelper.SetCameraVideoDuration( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if(WhichSetting == 513) {
        			result = MyCameraHelper.SetCameraPreviewQuality(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue);
            	}
            	else if(WhichSetting == 512) {
        			result = MyCameraHelper.SetCameraPreviewSize(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue);
        			
        			// Reinitialize the camera with the new preview size and resume autofeed
        			HandlerActivity.runOnUiThread(new Runnable()
            		{
            		    public void run()
            		    {
            		    	AppCameraMode.initCamera();
            		    	MyCameraPreview.AutoFeed = true;
            		    	CameraHandler.sendEmptyMessage(20);
            		    }
            		});
     	
            	}
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
            	// The reply is always sent, even for ids with no branch and for 73, because result
            	// stays false there. The status is 1 on success and 3 on failure or exception, so
            	// a successful setting 56 gives "SETTINGSRESULT:::56:::1".
            	if(result)
            		outMessage += String.valueOf(1);
        		else
        			outMessage += String.valueOf(3);
				
	        	byte[] outMsg = (outMessage + "\r\n").getBytes();
	        	
	        	// Send message to the master device
	        	if(AppShared.gConnectionMode == 4){
	        		AppCameraMode.sendMessageToWear( "/settings-set" , outMessage);
	        	}
	        	else if( AppShared.gConnectionMode == 1)
	        		AppCameraMode.BluetoothService.write(outMsg);
	        	else
	        		AppCameraMode.WifiService.write(outMsg);

	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
        	}
        }
	}
	

	private static class ZoomChangeSendResult implements Runnable {
		private final String settingsResult = "ZOOMRESULT:::";
		public String ZoomMode;
		
        public void run()
        {
        	int result = 0;
        	try {
        		result = MyCameraHelper.SetCameraZoom(HandlerContext, MyCameraPreview.AppCamera, ZoomMode);
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	// The result stays 0 if SetCameraZoom throws.
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// The zoom result is not sent to the master device
	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
        	}
        }
	}
	
	private static class ZoomToggleSendResult implements Runnable {
		private final String settingsResult = "ZOOMTOGGLERESULT:::";
		public String CameraZoom;

        public void run()
        {
        	boolean result = false;
        	
        	try {
        		result = MyCameraHelper.SetCameraZoomToggle(HandlerContext, MyCameraPreview.AppCamera, CameraZoom);		
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	// String.valueOf(boolean) yields "true" or "false", for example
	        	// "ZOOMTOGGLERESULT:::true:::\r\n". The value is false if the call throws.
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if( AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
        	}
        }
	}
	
	private static class SoundToggleSendResult implements Runnable {
		private final String settingsResult = "SOUNDTOGGLERESULT:::";
		public String GpsEnabled;
		
        public void run()
        {
        	boolean result = false;
        	try {
        		// The reply carries the toggle's return value, or false if it throws. Autofeed is
        		// not touched here.
        		result = AppCameraMode.HandleToggleSoundRequest();
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if(AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
        	}
        }
	}
	
	public static class GpsStatusSend implements Runnable {
		private final String settingsResult = "GPSSTATUS:::";
		public String GpsEnabled;
		
        public void run()
        {
        	boolean result = false;
        	try {
        		// This reports the current flag without changing it.
        		result = AppShared.gSaveLocation; 
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
	        		if( AppShared.gConnectionMode == 1 )
	        			AppCameraMode.BluetoothService.write(outMsg);
	        		else
	        			AppCameraMode.WifiService.write(outMsg);
	        	}
        	}
        }
	}
	
	private static class GpsToggleSendResult implements Runnable {
		private final String settingsResult = "GPSTOGGLERESULT:::";
		public String GpsEnabled;
		
        public void run()
        {
        	boolean result = false;
        	try {
        		// This asks for the opposite of the current gSaveLocation. The reply carries the
        		// call's return value, or false if it throws.
        		result = AppCameraMode.HandleToggleGpsRequest(!AppShared.gSaveLocation);
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if(AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
        	}
        }
	}
	
	private static class ColorEffectSend implements Runnable {
		private final String header = "COLOREFFECT:::";
		private String values;
		
        public void run()
        {
        	try {
        		values = MyCameraHelper.GetColorEffectListString();
        		
        		// The message has the form "COLOREFFECT:::<list>:::\r\n". If building the list
        		// throws, nothing is sent.
        		byte[] outMessage = (header + values + ":::\r\n").getBytes();
        		
        		// Send message to the master device
        		if( AppShared.gConnectionMode != 4 ) {
    	        	if( AppShared.gConnectionMode == 1 )
    	        		AppCameraMode.BluetoothService.write(outMessage);
    	        	else
    	        		AppCameraMode.WifiService.write(outMessage);
        		}
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        }
	}
	
	private static class ColorEffectSet implements Runnable {
		public String ColorEffect;

        public void run()
        {
        	try {
        		AppCameraMode.HandleColorEffectSetRequest(ColorEffect);
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally
	        {	        	
	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
	        }
        }
	}
	
	private static class FocusInfoSend implements Runnable {
		private final String header = "FOCUSINFO:::";
		private String values;
		
        public void run()
        {
        	try {
        		values = AppCameraMode.GetFocusInfoData();
        		
        		byte[] outMessage = (header + values + ":::\r\n").getBytes();
        		
        		// Send message to the master device
        		if( AppShared.gConnectionMode != 4 ) {
    	        	if( AppShared.gConnectionMode == 1 )
    	        		AppCameraMode.BluetoothService.write(outMessage);
    	        	else
    	        		AppCameraMode.WifiService.write(outMessage);
        		}
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        }
	}
	
	private static class FocusPositionSet implements Runnable {
		public String FocusPosition;

        public void run()
        {
        	try {
        		// This runs on AppCameraMode.mActivity, not HandlerActivity. An exception inside
        		// the posted runnable happens later and is not caught by this try.
        		AppCameraMode.mActivity.runOnUiThread(new Runnable()
        		{
        		    public void run()
        		    {
        		    	AppCameraMode.HandleRemoteFocusChangeRequest(FocusPosition);
        		    }
        		});
        		
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        }
	}
	
	private static class EvInfoSend implements Runnable {
		private final String header = "EVINFO:::";
		private String values;
		
        public void run()
        {
        	try {
        		values = AppCameraMode.GetEvInfoData();
        		
        		byte[] outMessage = (header + values + ":::\r\n").getBytes();
        		
        		// Send message to the master device
        		if( AppShared.gConnectionMode != 4 ) {
    	        	if( AppShared.gConnectionMode == 1 )
    	        		AppCameraMode.BluetoothService.write(outMessage);
    	        	else
    	        		AppCameraMode.WifiService.write(outMessage);
        		}
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        }
	}
	
	private static class EvSet implements Runnable {
		public String Ev;

        public void run()
        {
        	try {
        		// Unlike ColorEffectSet, this handler leaves AutoFeed as it is.
        		AppCameraMode.HandleEvSetRequest(Ev);
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        }
	}
}

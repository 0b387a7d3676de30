package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import java.io.FileOutputStream;

/**
 * Static holder for the activity, context and Handlers that route camera and connection events.
 * HandlerActivity and HandlerContext must be set before any message that shows UI is handled, or
 * the UI-thread calls throw.
 */
public class AppHandlers {
    public static Activity HandlerActivity = null;
    public static Context HandlerContext = null;
    public static byte[] FrameData;
    public static YuvImage NewFrameYuv = null;
    public static long FrameSendStart = System.currentTimeMillis();
    public static long FrameSendEnd = System.currentTimeMillis();
    public static int DebugSave = 0;

    public static void ShowDeviceListActivity(){
        Intent serverIntent = new Intent(HandlerContext, DeviceListActivity.class);
        // Request code 1 identifies the device-list result in the activity's onActivityResult.
        HandlerActivity.startActivityForResult(serverIntent, 1);
    }

    private static class PreviewSaveRun implements Runnable {
        @Override
        public void run(){
            try {
                // The folder is created only when no path is recorded yet. If creating it fails,
                // the frame is dropped.
                if(CurrentPreviewRecordFolder.length() < 1 && !Util.CreatePreviewRecordFolder()) return;

                // Files are named by epoch milliseconds, so two saves in the same millisecond
                // share a name.
                String photoFile = CurrentPreviewRecordFolder + String.valueOf(System.currentTimeMillis()) + ".jpg";
                FileOutputStream save = new FileOutputStream(photoFile);
                if(NewFrameBitmap != null) {
                    // When the remote preview is flipped, the rotated copy is written instead of
                    // the raw frame. Both use JPEG quality 95.
                    if(AppShared.FlipRemotePreview) {
                        Util.RotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, save);
                    }
                    else {
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, save);
                    }
                }
                save.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class, so that
     * thread must have a looper.
     */
    public static final Handler PreviewSaveHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // This Handler binds to the thread running handleMessage. The save runs on that same
            // thread after this message returns.
            final Handler MainHandler = new Handler();
            if(Util.isUserFolderMode()){
                final PreviewSaveRunUserFolder runSave = new PreviewSaveRunUserFolder();
                MainHandler.post(runSave);
            }
            else {
                final PreviewSaveRun runSave = new PreviewSaveRun();
                MainHandler.post(runSave);
            }
        }
    };

    public static String PreviewQualityPref = "25";

    private static long FrameSentTimeOnSound = 0;

    private static final Handler SendPreviewDataHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
           // Unlike the other handlers, this one always posts to the main looper, whatever thread
           // handles the message.
           final Handler MainHandler = new Handler(Looper.getMainLooper());
           final SendPreviewData sendData = new SendPreviewData();
           MainHandler.post(sendData);
        }
    };

    private static class SendPreviewDataWear implements Runnable {
        @Override
        public void run(){
            if(NewFrameBitmapWear != null) AppCameraMode.SendPhotoToWear(NewFrameBitmapWear);
        }
    }

    private static final Handler SendPreviewDataWearHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final Handler MainHandler = new Handler();
            final SendPreviewDataWear sendData = new SendPreviewDataWear();
            MainHandler.post(sendData);
        }
    };

    private static class FocusPositionSet implements Runnable {
        public String FocusPosition;
        @Override
        public void run() {
            try {
                AppCameraMode.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandleRemoteFocusChangeRequest(FocusPosition);
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private static class FocusInfoSend implements Runnable {
        private final String header = "FOCUSINFO:::";
        private String values;

        @Override
        public void run(){
            try{
                values = AppCameraMode.GetFocusInfoData();
                // Messages are fields joined by ":::" and ended by ":::\r\n", e.g.
                // "FOCUSINFO:::<values>:::\r\n".
                String msgString =  header + values + ":::\r\n";
                byte[] data = msgString.getBytes();
                // connection mode 4 is wear, 1 is bluetooth, anything else is wifi
                if(AppShared.gConnectionMode != 4) {
                    if(AppShared.gConnectionMode == 1)
                    {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else{
                        AppCameraMode.WifiService.write(data);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static final Handler CameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgID = msg.what;

            // -9999 sends a bare CRLF line over Bluetooth or Wi-Fi. Wear mode sends nothing.
            if(msgID == -9999){
                final byte[] data = "\r\n".getBytes();
                final Handler msgHandler = new Handler();
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(AppShared.gConnectionMode != 4){
                            if(AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(data);
                            }
                            else if(AppCameraMode.WifiService != null){
                                AppCameraMode.WifiService.write(data);
                            }
                        }
                    }
                });
                return;
            }

            if(msgID == 7){
                int result_id = msg.arg1;

                // Result 8 is a saved photo; 11 and 12 are capture errors.
                if(result_id == 8){
                    final String msgString = "PHOTORESULT:::" + String.valueOf(8) + ":::\r\n";
                    final byte[] data = msgString.getBytes();

                    final Handler MainHandler = new Handler();
                    final Runnable InformCaptureSuccess = new Runnable() {
                        public void run() {
                            if (AppShared.gConnectionMode == 4) {
                                AppCameraMode.sendMessageToWear(msgString);
                            } else if (AppShared.gConnectionMode == 1) {
                                if(AppCameraMode.BluetoothService != null) AppCameraMode.BluetoothService.write(data);
                            } else {
                                if(AppCameraMode.WifiService != null) AppCameraMode.WifiService.write(data);
                            }
                        }
                    };
                    // The result is posted without delay and the frame send 400 ms later on the
                    // same Handler. The peer therefore sees PHOTORESULT before the new photo
                    // frame.
                    MainHandler.post(InformCaptureSuccess);

                    // The photo frame is only sent while connected. The result message above is
                    // posted either way.
                    if(AppCameraMode.IsConnected()) {
                        if(Util.isUserFolderMode()){
                            final RunNewPhotoFrameSendUserFolder runSend = new RunNewPhotoFrameSendUserFolder();
                            MainHandler.postDelayed(runSend, 400);
                        }
                        else {
                            final RunNewPhotoFrameSend runSend = new RunNewPhotoFrameSend();
                            MainHandler.postDelayed(runSend, 400);
                        }
                    }
                }
                else if(result_id == 11 || result_id == 12){
                    String msgString = "PHOTORESULT:::" + String.valueOf(result_id) + ":::\r\n";
                    byte[] data = msgString.getBytes();
                    if(AppShared.gConnectionMode == 4){
                        AppCameraMode.sendMessageToWear(msgString);
                    }
                    else if(AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else if(AppCameraMode.WifiService != null){
                        AppCameraMode.WifiService.write(data);
                    }
                }
                return;
            }

            // There is no return here, so 11 falls into the frame-send branch below after queuing
            // the error toast.
            if (msgID == 11) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandleToastMessage(HandlerContext.getResources().getString(R.string.info_camera_error));
                    }
                });
            }

            if (msgID == 11 || msgID == 13) {
                boolean gDataProcessing = AppShared.gDataProcessing;
                // msg.obj must be a byte[] or null, or the cast throws. A null payload sends
                // nothing. FrameData is shared static state and holds only the latest frame.
                FrameData = (byte[])msg.obj;

                if(FrameData != null) {
                    final Handler MainHandler = new Handler();
                    if(AppShared.gConnectionMode == 4){
                        final RunFrameDataSendWear runData = new RunFrameDataSendWear();
                        MainHandler.post(runData);
                    }
                    else {
                        final RunFrameDataSend runData = new RunFrameDataSend();
                        MainHandler.post(runData);
                    }
                }
                return;
            }

            if(msgID == 30) {
                int error_id = msg.arg1;
                // These video codes are forwarded to the peer only. 31 is shown locally only, and
                // 34 is both sent and shown.
                if(error_id == 11 || error_id == 32 || error_id == 33 || error_id == 35){
                    String msgString = "VIDEORESULT:::" + String.valueOf(error_id) + ":::\r\n";
                    byte[] data = msgString.getBytes();

                    if (AppShared.gConnectionMode == 4) {
                        AppCameraMode.sendMessageToWear(msgString);
                    } else if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(data);
                    } else if (AppCameraMode.WifiService != null) {
                        AppCameraMode.WifiService.write(data);
                    }
                }

                if(error_id == 31) {
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppCameraMode.HandlerDialogMessage(31, "Video recording stopped.");
                        }
                    });
                }

                if(error_id == 34){
                    int seconds = msg.arg2;
                    String msgString = "VIDEORESULT:::" + String.valueOf(34) + ":::" + String.valueOf(seconds) + ":::\r\n";
                    byte[] data = msgString.getBytes();

                    // With neither service present, this returns before the wear send and before
                    // the progress dialog.
                    if (AppCameraMode.BluetoothService == null && AppCameraMode.WifiService == null)return;

                    if (AppShared.gConnectionMode == 4) {
                        AppCameraMode.sendMessageToWear(msgString);
                    } else if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(data);
                        // Battery and disk status follow each progress tick over Bluetooth and
                        // Wi-Fi, never over wear.
                        AppHandlers.SendBatteryAndDiskStatus();
                    } else if (AppCameraMode.WifiService != null) {
                        AppCameraMode.WifiService.write(data);
                        AppHandlers.SendBatteryAndDiskStatus();
                    }

                    String VideoStatus = "Video recording...";
                    // arg2 holds elapsed seconds: 75 gives "01:15" and 6000 gives "100:00". A
                    // negative value shows no time.
                    if (seconds >= 0) VideoStatus = "Video recording (" + String.format("%02d:%02d", seconds / 60, seconds % 60) + ")";
                    final String ProgressText = VideoStatus;

                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppCameraMode.HandlerDialogMessage(34, ProgressText);
                        }
                    });
                }
                return;
            }

            // 35 updates the local dialog only and sends nothing. Codes outside 31 to 35 show
            // nothing.
            if(msgID == 35) {
                final int AppVideoStatus = msg.arg1;
                String VideoStatus = null;
                if (AppVideoStatus == 31) {
                    VideoStatus = "Video recording stopped.";
                } else if (AppVideoStatus == 32) {
                    VideoStatus = "Video is ready for recording.";
                } else if (AppVideoStatus == 33) {
                    VideoStatus = "Error occurred, please try again.";
                } else if (AppVideoStatus == 34) {
                    int seconds = msg.arg2;
                    VideoStatus = "Video recording...";
                    if (seconds >= 0) VideoStatus = "Video recording (" + String.format("%02d:%02d", seconds / 60, seconds % 60) + ")";
                } else if (AppVideoStatus == 35) {
                    VideoStatus = "Video saved successfully.";
                }

                if (VideoStatus != null) {
                    final String ErrorMessage = VideoStatus;
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppCameraMode.HandlerDialogMessage(AppVideoStatus, ErrorMessage);
                        }
                    });
                }
                return;
            }

            if(msgID == 300) {
                // Auto feed is stopped before the record request is queued on the UI thread.
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (AppShared.AppPreview != null) {
                            MyCameraHelper.RequestVideoRecord(30);
                        }
                    }
                });
                return;
            }

            if(msgID == 700) {
                Object cancel = msg.getData().get("cancel");
                // Only whether a "cancel" entry exists chooses cancel over take. The value must be
                // an Integer for the cast.
                if(cancel != null) {
                    int iPass = (Integer) cancel;
                    MyCameraPreview.AutoFeed = false;
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(AppShared.AppPreview != null){
                                MyCameraHelper.RequestPhotoTakeCancel();
                            }
                            else{
                                // Without a preview no cancel can be made, so auto feed is turned
                                // back on.
                                MyCameraPreview.AutoFeed = true;
                            }
                        }
                    });
                }
                else{
                    MyCameraPreview.AutoFeed = false;
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(AppShared.AppPreview != null)  {
                                MyCameraHelper.RequestPhotoTake(7);
                            }
                            else{
                                // Auto feed is turned back on only when no preview exists to take
                                // the photo.
                                MyCameraPreview.AutoFeed = true;
                            }
                        }
                    });
                }
                return;
            }

            // These codes only stop auto feed.
            if(msgID == 100002 || msgID == 21) {
                MyCameraPreview.AutoFeed = false;
                Camera camera = MyCameraPreview.AppCamera;
                return;
            }

            if(msgID == 15) {
                final int AppPhotoStatus = msg.arg1;
                // Statuses other than 8, 11 and 12 still open the dialog, with an empty message.
                String PhotoStatus = "";
                if (AppPhotoStatus == 8) {
                    PhotoStatus = "Photo saved successfully.";
                } else if (AppPhotoStatus == 11 || AppPhotoStatus == 12) {
                    PhotoStatus = "Error occurred, please try again.";
                }
                final String ErrorMessage = PhotoStatus;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandlerDialogMessage(AppPhotoStatus, ErrorMessage);
                    }
                });
                return;
            }

            if(msgID == 16) {
                // 16 stops auto feed and marks the preview off. 20 marks it on but leaves auto
                // feed as it is.
                MyCameraPreview.AutoFeed = false;
                Camera camera = MyCameraPreview.AppCamera;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.SetCameraPreviewStatus(false);
                        AppCameraMode.chkToggleCamera.setChecked(false);
                    }
                });
                return;
            }

            if(msgID == 20) {
                Camera camera = MyCameraPreview.AppCamera;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.SetCameraPreviewStatus(true);
                        AppCameraMode.chkToggleCamera.setChecked(true);
                    }
                });
                return;
            }

            if(msgID == 101) {
                final Handler MainHandler = new Handler();
                // The Wi-Fi info is sent 200 ms later instead of immediately.
                MainHandler.postDelayed(new RunWifiInfoSend(), 200);
                return;
            }

            if(msgID == 102) {
                // 102 is the only code that turns auto feed back on before services restart.
                MyCameraPreview.AutoFeed = true;
                Camera camera = MyCameraPreview.AppCamera;

                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandleRestartServices();
                    }
                });
            }
        }
    };

    /**
     * Web-control variant covering fewer codes. It has no cancel path for 700, and frames always
     * go to the web sender.
     */
    public static final Handler CameraHandlerWeb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgID = msg.what;

            // As in CameraHandler, 11 has no return, so it falls through to the frame send.
            if (msgID == 11) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppWebControlMode.HandleToastMessage(HandlerContext.getResources().getString(R.string.info_camera_error));
                    }
                });
            }

            if (msgID == 11 || msgID == 13) {
                boolean gDataProcessing = AppShared.gDataProcessing;
                FrameData = (byte[])msg.obj;

                if(FrameData != null) {
                    final Handler MainHandler = new Handler();
                    final RunFrameDataSendWeb runData = new RunFrameDataSendWeb();
                    MainHandler.post(runData);
                }
                return;
            }

            if(msgID == 16) {
                MyCameraPreview.AutoFeed = false;
                Camera camera = MyCameraPreview.AppCamera;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppWebControlMode.SetCameraPreviewStatus(false);
                        AppWebControlMode.chkToggleCamera.setChecked(false);
                    }
                });
                return;
            }

            if(msgID == 700) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(AppWebControlMode.AppPreview != null)  {
                            MyCameraHelper.RequestPhotoTakeWeb(7);
                        }
                        else{
                            MyCameraPreview.AutoFeed = true;
                        }
                    }
                });
                return;
            }

            if(msgID == 100002 || msgID == 21) {
                MyCameraPreview.AutoFeed = false;
                Camera camera = MyCameraPreview.AppCamera;
                return;
            }

            if(msgID == 20) {
                Camera camera = MyCameraPreview.AppCamera;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppWebControlMode.SetCameraPreviewStatus(true);
                        AppWebControlMode.chkToggleCamera.setChecked(true);
                    }
                });
            }
        }
    };

    public static ProgressDialog MyProgress = null;

    public static Handler MyPopupHandler = new Handler();
    public static PopupWindow MyPopup;

    /**
     * Dismissing also nulls MyPopupHandler, so later users of it must check for null.
     */
    public static View.OnClickListener DismissPopupListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(MyPopup != null) MyPopup.dismiss();
            MyPopupHandler = null;
        }
    };

    private static void HandleSetCameraParameter(final int WhichParam, String ParamValue){
        final SettingsChangeSendResult runSet = new SettingsChangeSendResult();
        runSet.WhichSetting = WhichParam;
        runSet.SettingValue = ParamValue;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSet);
    }

    public static void HandleCameraZoomRequest(String ZoomMode){
        final ZoomChangeSendResult runSend = new ZoomChangeSendResult();
        runSend.ZoomMode = ZoomMode;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    public static void HandleCameraZoomToggleRequest(String CameraZoom){
        final ZoomToggleSendResult runSend = new ZoomToggleSendResult();
        runSend.CameraZoom = CameraZoom;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    public static void HandleSoundToggleRequest(String CameraSound){
        final SoundToggleSendResult runSend = new SoundToggleSendResult();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    public static void HandleGpsStatusRequest(String CameraGps){
        final GpsStatusSend runSend = new GpsStatusSend();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    public static void HandleGpsToggleRequest(String CameraGps){
        final GpsToggleSendResult runSend = new GpsToggleSendResult();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    private static void HandleSettingsRequest(final String settingType){
        final SettingsRequestSend runSend = new SettingsRequestSend();
        runSend.WhichSetting = settingType;

        // setting 1001 switches the camera instead of sending settings
        if(Integer.parseInt(runSend.WhichSetting) == 1001){
             HandlerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AppCameraMode.HandleChangeCamera();
                }
             });
        }
        else {
            final Handler MainHandler = new Handler();
            MainHandler.post(runSend);
        }
    }

    private static void HandleChangeCamera(){
        HandlerActivity.runOnUiThread(new Runnable() {
            public void run() {
                AppCameraMode.HandleChangeCamera();
            }
        });
    }

    private static void HandleFocusInfoRequest() {
        // Auto feed is stopped before the focus info is gathered and sent.
        MyCameraPreview.AutoFeed = false;
        final FocusInfoSend runSend = new FocusInfoSend();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    /**
     * The position string is passed through unchanged. FocusPositionSet then hops to the UI thread
     * through AppCameraMode.mActivity.
     */
    private static void HandleFocusPositionSetRequest(String FocusPosition) {
        final FocusPositionSet runSet = new FocusPositionSet();
        runSet.FocusPosition = FocusPosition;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSet);
    }

    /**
     * Empty means no record folder yet. PreviewSaveRun creates one on its first save.
     */
    public static String CurrentPreviewRecordFolder = "";

    public static int DialogTaskStatus = -1;
}

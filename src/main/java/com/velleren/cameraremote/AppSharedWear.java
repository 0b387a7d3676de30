/*
 * Global state shared by the watch activities: the AppStatus bitmask, the self-timer and
 * camera-action choices, preview and zoom data, and integer message codes. A static
 * BroadcastReceiver turns each phone message into a Bundle and routes it by path to the static
 * handlers of AppSplashWear and AppSettingsWear. A message is dropped if the target handler has
 * not been created yet. GetResultText rewrites photo and video result lines into short texts and
 * clears the running-action bit when an action ends. Node lookup and sending here go through the
 * GoogleApiClient in googleClient.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class AppSharedWear {
    public static GoogleApiClient googleClient;
    public static Bitmap gPreviewFromMobile;
    public static String gPreviewDataString = "";
    public static byte[] gPreviewData;
    public static String[] gPreviewDataMessages;
    public static String gMessageFromMobile = "", gMessageFromMobileDisplay = "", gPathFromMobile = "";

    public static boolean gCameraZoomEnabled = true;
    public static int gCameraZoomMax, gCameraZoomMin, gCameraZoomValue;
    public static List<Integer> gCameraZoomValues;

    public static boolean gActivityFromSettings = false;

    public static Context gContext;
    public static Activity gActivity;

    /**
     * Reads the path and text from the intent extras and copies the static-message flag for every
     * path; paths other than the four below are ignored.
     */
    public static BroadcastReceiver mWearMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String messagePath = bundle.getString("/cameraremote_path");
            String message = bundle.getString("com.velleren.cameraremote.EXTRA_MESSAGE");
            Bundle data = new Bundle();
            // AppSplashWear reads it as "messageStatic"
            data.putBoolean("messageStatic", bundle.getBoolean("static_message"));
            if(messagePath.equals("/message")) { // INCOMING MESSAGE FROM MOBILE
                data.putString("message", GetResultText(message));
                SendHandlerMessage(AppSplashWear.WearHandler, MESSAGE_DISPLAY_MESSAGE, data);
            }
            else if(messagePath.equals("/settings")) { // MOBILE SETTINGS MESSAGE
                // "CAMERASETTINGS:::<id|values|current>:::<id>"
                data.putString("message", message.split(":::")[1]);
                // The same Bundle instance goes to both handlers, so whichever screen has a
                // handler receives the values; SendHandlerMessage skips a handler that is still
                // null.
                SendHandlerMessage(AppSplashWear.WearHandler, MESSAGE_SETTINGS_VALUES, data);
                SendHandlerMessage(AppSettingsWear.WearHandler, MESSAGE_SETTINGS_VALUES, data);
            }
            else if(messagePath.equals("/settings-set")) { // "SETTINGSRESULT:::<id>:::<1 done, 3 failed>"
                // Only a ":::1" ending counts as success. Anything else, such as ":::3", becomes
                // "Failed change.", the exact text AppSettingsWear.displayMessage extends with a
                // hint.
                data.putString("message", message.endsWith(":::1") ? "Changed." : "Failed change.");
                SendHandlerMessage(AppSettingsWear.WearHandler, MESSAGE_SETTINGS_SET, data);
            }
            else if(messagePath.equals("/close-activity")) { // CLOSE WEAR ACTIVITIES
                SendHandlerMessage(AppSplashWear.WearHandler, MESSAGE_CLOSE_ACTIVITY, data);
            }
        }
    };

    /**
     * Lets callers post to a screen's handler without checking whether that screen has created it;
     * a null handler drops the message.
     */
    private static void SendHandlerMessage(Handler handler, int what, Bundle data) {
        if(handler == null) return;
        Message m = handler.obtainMessage(what);
        m.setData(data);
        m.sendToTarget();
    }

    /**
     * The text the watch shows for the phone's PHOTORESULT or VIDEORESULT line (other text as it
     * is). A photo result, or a failed video, ends the action the start button began (0x200).
     */
    private static String GetResultText(String message) {
        String[] result = message.trim().split(":::");
        if(result[0].equals("PHOTORESULT")) {
            // Any photo result ends the action, whether the photo was saved or not.
            AppStatus &= ~APP_STATUS_ACTION_RUNNING;
            // Code 8 equals MESSAGE_PHOTO_SAVED; any other code reads as failure.
            return result[1].equals("8") ? "Photo saved." : "Photo failed.";
        }
        if(result[0].equals("VIDEORESULT")) {
            // Codes 32, 34 and 35 equal MESSAGE_VIDEO_READY, MESSAGE_VIDEO_RECORDING and
            // MESSAGE_VIDEO_SAVED, and they leave the action bit set. Code 34 needs a third field;
            // for example, "VIDEORESULT:::34:::12" gives "Recording 12 s".
            if(result[1].equals("32")) return "Recording.";
            if(result[1].equals("34")) return "Recording " + result[2] + " s";
            if(result[1].equals("35")) return "Video saved.";
            // Every other video code counts as failure and ends the action.
            AppStatus &= ~APP_STATUS_ACTION_RUNNING;
            return "Video failed.";
        }
        return message;
    }

    public static int CameraAction = AppSharedWear.CAMERA_ACTION_PHOTO;
    /**
     * Asynchronous send through MessageApi: the call returns at once and the outcome arrives in
     * the callback.
     */
    public static void sendCommandMessage(String node, String path, String command) {
        Wearable.MessageApi.sendMessage(googleClient, node, path, command.getBytes()).setResultCallback(
            new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult result) {
                    if(!result.getStatus().isSuccess()) {
                    }
                }
            }
        );
    }

    public static Collection<String> getNodes() {
        HashSet<String> node_list = new HashSet<>();
        // await() blocks until the node list is known, so this must run off the UI thread.
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
        for(Node node : nodes.getNodes()) node_list.add(node.getId());
        return node_list;
    }

    /**
     * Bit flags are combined with | and cleared with & ~; for example, the main and settings
     * screens together give 1024 | 2048 = 3072.
     */
    public static int AppStatus = AppSharedWear.APP_STATUS_NONE;
    public static final int APP_STATUS_NONE = 0;
    public static final int APP_STATUS_CONNECTED = 2;
    public static final int APP_STATUS_PREVIEW_RUNNING = 4;
    public static final int APP_STATUS_PREVIEW_PAUSED = 8;
    public static final int APP_STATUS_PREVIEW_STOPPED = 16;
    public static final int APP_STATUS_ACTION_PHOTO = 32;
    public static final int APP_STATUS_ACTION_VIDEO = 64;
    public static final int APP_STATUS_ACTION_PHOTO_TAKING = 128;
    public static final int APP_STATUS_ACTION_VIDEO_RECORDING = 256;
    public static final int APP_STATUS_ACTION_RUNNING = 512;
    public static final int APP_STATUS_ACTIVITY_MAIN = 1024;
    public static final int APP_STATUS_ACTIVITY_SETTINGS = 2048;

    /**
     * Seconds chosen in the settings screen's self-timer list; 0 is the first choice.
     */
    public static int SelfTimerValue = 0;
    public static boolean TimelapseRunning = false;

    /**
     * The negative codes include the handler message types the receiver above sends. Positive
     * codes repeat across groups: 35 is both MESSAGE_VIDEO_RECORD_BY_CAM and MESSAGE_VIDEO_SAVED,
     * and 1 is both MESSAGE_RESULT_GOOD and MESSAGE_PREVIEW_STARTED. A value therefore only has
     * meaning together with the field it is read from.
     */
    public static final int MESSAGE_OPEN_ACTIVITY = -1000;
    public static final int MESSAGE_CLOSE_ACTIVITY = -1001;
    public static final int MESSAGE_ACTION_CANCEL = -999;
    public static final int MESSAGE_DISPLAY_MESSAGE = -2001;
    public static final int MESSAGE_MESSAGE = -7001;
    public static final int MESSAGE_SETTINGS_COMMAND = -4001;
    public static final int MESSAGE_SETTINGS_VALUES = -5001;
    public static final int MESSAGE_SETTINGS_SET = -6001;
    public static final int MESSAGE_ACTION_COMMAND = -3001;
    public static final int MESSAGE_PHOTO_RESULT = 14;
    public static final int MESSAGE_PHOTO_TAKE_BY_CAM = 15;
    public static final int MESSAGE_VIDEO_RESULT = 36;
    public static final int MESSAGE_VIDEO_RECORD_BY_CAM = 35;
    public static final int MESSAGE_VIDEO_STOP = 31;
    public static final int MESSAGE_VIDEO_RECORDING = 34;
    public static final int MESSAGE_VIDEO_RECORD = 30;
    public static final int MESSAGE_VIDEO_ERROR = 33;
    public static final int MESSAGE_VIDEO_READY = 32;
    public static final int MESSAGE_PHOTO_TAKE = 7;
    public static final int MESSAGE_PHOTO_SAVED = 8;
    public static final int MESSAGE_PHOTO_READY = 9;
    public static final int MESSAGE_ERROR_PREVIEW = 10;
    public static final int MESSAGE_ERROR_CAMERA = 11;
    public static final int MESSAGE_ERROR_PHOTO = 12;
    public static final int MESSAGE_PHOTO_TAKE_REQUEST = 700;
    public static final int MESSAGE_VIDEO_RECORD_REQUEST = 300;
    public static final int MESSAGE_VIDEO_SAVED = 35;
    public static final int MESSAGE_PREVIEW_REQUEST = 13;
    public static final int MESSAGE_PREVIEW_STOP_REQUSET = 16;
    public static final int MESSAGE_PREVIEW_DATA_READY = 4;
    public static final int MESSAGE_PREVIEW_DATA_NONE = 3;
    public static final int MESSAGE_PREVIEW_PAUSE_REQUEST = 21;
    public static final int MESSAGE_PREVIEW_RESTART = 20;
    public static final int MESSAGE_SET_VIDEOSIZE = 500;
    public static final int MESSAGE_SET_VIDEODURATION = 501;
    public static final int MESSAGE_VIDEOSIZE_REQUEST = 502;
    public static final int MESSAGE_VIDEODURATION_REQUEST = 503;
    public static final int MESSAGE_SET_PREVIEWSIZE = 512;
    public static final int MESSAGE_SET_PREVIEWQUALITY = 513;
    public static final int MESSAGE_PREVIEWSIZE_REQUEST = 510;
    public static final int MESSAGE_PREVIEWQUALITY_REQUEST = 511;
    public static final int MESSAGE_SETTINGS_REQUEST = 50;
    /**
     * AppSettingsWear compares a settings reply's id with these to choose the SET command: 51 for
     * picture size, 502 for video size, 510 for preview size, 53 for focus mode and 54 for flash
     * mode.
     */
    public static final int MESSAGE_PICTURESIZE_REQUEST = 51;
    public static final int MESSAGE_JPEGQUALITY_REQUEST = 52;
    public static final int MESSAGE_FOCUSMODE_REQUEST = 53;
    public static final int MESSAGE_FLASHMODE_REQUEST = 54;
    public static final int MESSAGE_SET_PICTURESIZE = 55;
    public static final int MESSAGE_SET_JPEGQUALITY = 56;
    public static final int MESSAGE_SET_FOCUSMODE = 57;
    public static final int MESSAGE_SET_FLASHMODE = 58;
    public static final int MESSAGE_SET_VIDEOMODE = 59;
    public static final int MESSAGE_FRAMERATE_REQUEST = 60;
    public static final int MESSAGE_ZOOMDEFAULT_REQUEST = 70;
    public static final int MESSAGE_ZOOMIN_REQUEST = 71;
    public static final int MESSAGE_ZOOMOUT_REQUEST = 72;
    public static final int MESSAGE_ZOOM_SET = 73;
    public static final int MESSAGE_ZOOM_SET_VALUE_REQUEST = 74;
    /**
     * AppSettingsWear does not show a settings reply with this id as a value list.
     */
    public static final int MESSAGE_ZOOM_VALUES_REQUEST = 75;
    public static final int MESSAGE_ZOOM_TOGGLE = 76;
    public static final int MESSAGE_GPS_TOGGLE = 77;
    public static final int CAMERA_ACTION_PHOTO = 10;
    public static final int CAMERA_ACTION_VIDEO = 11;
    public static final int MESSAGE_CAMERA_AUTOFOCUSING = 5;
    public static final int MESSAGE_CAMERA_ZOOMING = 6;
    public static final int MESSAGE_RESULT_GOOD = 1;
    public static final int MESSAGE_RESULT_NOTAVAILABLE = 2;
    public static final int MESSAGE_RESULT_ERROR = 3;
    public static final int MESSAGE_RESULT_UNKNOWN = 9;
    public static final int MESSAGE_PREVIEW_STARTED = 1;
    public static final int MESSAGE_PREVIEW_STOPPED = 2;

}

/*
 * Receives Firebase Cloud Messaging pushes and turns the data payload's Message entry into
 * remote-control commands for the camera app. onMessageReceived picks out the From and Message
 * entries, passes the message to handleRemoteCommand, and then hands it to the single static
 * listener if one is set. handleRemoteCommand parses target|action|value. By target it opens or
 * closes AppWebControlMode, toggles or switches the camera preview, changes the upload interval,
 * or applies focus, flash and picture size to the shared camera. It works through static state in
 * AppShared, AppHandlers, AppWebControlMode and MyCameraPreview, and posts a notification for each
 * accepted command.
 */
package com.velleren.cameraremote.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velleren.cameraremote.AppHandlers;
import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.AppWebControlMode;
import com.velleren.cameraremote.MyCameraPreview;
import com.velleren.cameraremote.R;
import com.velleren.cameraremote.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FB-MessagingService";

    /**
     * Only one listener is kept, shared by all service instances; setting a new one replaces it
     * and null removes it.
     */
    private static MessageReceivedListener mMessageReceivedListener;

    public static void SetMessageReceivedListener(MessageReceivedListener Listener) {
        if(mMessageReceivedListener != Listener) {
            mMessageReceivedListener = Listener;
        }
    }

    /**
     * Runs for each push; only the data payload drives commands, and the notification payload is
     * just logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = "";
        String message = "";
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            String details = "";
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    details += "Key: " + entry.getKey() + ", Value: " + entry.getValue();
                    details += "\n";

                    // Keys are matched ignoring case; if the payload holds both message and
                    // Message, the one iterated last wins.
                    if (entry.getKey().equalsIgnoreCase("From")) {
                        from = entry.getValue();
                    } else if(entry.getKey().equalsIgnoreCase("Message")) {
                        message = entry.getValue();
                    }
                }

                // The command runs before the listener is told; a payload with no Message key
                // passes an empty string, which handleRemoteCommand ignores.
                handleRemoteCommand(getApplicationContext(), message);


                if (mMessageReceivedListener != null) {
                    String text = String.format("Message: %s, received from %s.", message, from);
                    // The listener receives the raw command string as sent.
                    mMessageReceivedListener.MessageReceived(message);
                }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Nothing is thrown out of this method: null, empty or malformed commands return early, and
     * any exception is printed. Being static and taking a context, it can be called from outside
     * the service.
     */
    public static void handleRemoteCommand(Context context, String command) {
        if (command == null) return;
        boolean bActivityRunning;

        try {
            int nLen = command.length();
            if (nLen < 1) return;

            //parse to [target]|[action]|[value]
            String[] list = command.split("\\|");
            // Splits on a literal bar, and trailing empty parts are dropped: app|open| gives two
            // parts and is ignored, while setting|interval|5 gives target setting, action
            // interval, value 5.
            if (list == null || list.length != 3) return;
            final String target = list[0].toLowerCase();
            final String action = list[1].toLowerCase();
            // All three parts are lowercased, so targets and actions match in any case, and a size
            // letter S arrives as s.
            final String value = list[2].toLowerCase();

            // Checked once up front; the setting and action targets do nothing unless
            // AppWebControlMode is the top activity of a running task.
            bActivityRunning = MyFirebaseMessagingService.isActivityRunning(context, AppWebControlMode.class.getName());
            // The service can run without the UI having loaded preferences, so the default shared
            // preferences are fetched here.
            if (AppShared.gPreferences == null) {
                AppShared.gPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }


            //{target}|{action}|{value}
            if (target.equalsIgnoreCase("app")) {
                MyFirebaseMessagingService.generateNotification(context, "Remote command, " + action + " app received.");
                // When the activity is already running, open only marks the web controller
                // connected; otherwise the activity is started with the parsed command as extras.
                if (action.equalsIgnoreCase("open")) {
                    AppShared.gWebControllerConnected = true;
                    if (!bActivityRunning) {
                        //start the web control activity
                        Util.LoadPreferenceSetting(context);
                        Intent intent = new Intent(context, AppWebControlMode.class);
                        Bundle bundle;
                        bundle = new Bundle();
                        bundle.putString("commandTarget", target);
                        bundle.putString("commandAction", action);
                        bundle.putString("commandValue", value);
                        intent.putExtras(bundle);
                        // NEW_TASK is required because the context here is not an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        return;
                    }
                } else if (action.equalsIgnoreCase("close")) {
                    // Close clears the flag and, if the activity is running, forwards the command
                    // to it on its UI thread through AppShared.gActivity.
                    AppShared.gWebControllerConnected = false;
                    if (bActivityRunning) {
                        AppShared.gActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppWebControlMode.HandleRemoteCommand(target, action, value);
                            }
                        });
                    }
                }
            } else if (target.equalsIgnoreCase("setting")) {
                if (!bActivityRunning) return;
                // The spelling inerval is accepted as well and shown as interval in the
                // notification.
                MyFirebaseMessagingService.generateNotification(context, "Remote command, " + (action.equalsIgnoreCase("inerval") ? "interval" : action) + " " + value + " received.");
                //start camera or stop camera
                if (action.equalsIgnoreCase("toggle")) {
                    AppShared.gActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null AppPreview means the preview is off, so toggle starts it;
                            // otherwise toggle stops it.
                            if (AppWebControlMode.AppPreview == null) {
                                AppWebControlMode.SetCameraPreviewStatus(true);
                            } else {
                                AppWebControlMode.SetCameraPreviewStatus(false);
                            }
                        }
                    });
               } else if (action.equalsIgnoreCase("change")) {
                    //rotate the camera
                    AppShared.gActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppWebControlMode.HandleChangeCamera();
                        }
                    });
                } else if (action.equalsIgnoreCase("interval") || action.equalsIgnoreCase("inerval")) {
                    //change the interval
                    AppShared.gPreviewUploadInterval = Integer.parseInt(value);
                    // Reached only if value parsed as an integer; otherwise the outer catch prints
                    // the error, and neither the timestamp nor the preference changes.
                    AppHandlers.FrameSendEnd = System.currentTimeMillis();
                    Util.SavePreferenceInteger(AppShared.gPreferences, "upload-interval", Integer.parseInt(value));
                }
            } else if (target.equalsIgnoreCase("action")) {
                if (!bActivityRunning) return;
                MyFirebaseMessagingService.generateNotification(context, "Remote command, " + action + " action received.");
                AppShared.gWebControllerConnected = false;
                AppHandlers.CameraHandlerWeb.sendEmptyMessage(20);
                // With no preview yet, the calling thread blocks 500 ms before the shared camera
                // parameters are read; there is no retry, so a still-null CameraParameters ends
                // the command.
                if (AppWebControlMode.AppPreview == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Camera.Parameters camParams = MyCameraPreview.CameraParameters;
                if (camParams == null) return;
                // A value of 0,1,m, for example, takes the infinity focus branch, turns flash on
                // and picks the medium size.
                String[] getValue = value.split(",");
                if (getValue == null || getValue.length != 3) return;

                // focus mode: 0 = infinity, otherwise auto
                // flash mode: 1 = on, otherwise off
                // size: s, m, otherwise l
                String focusMode = AppShared.gPreferences.getString("pref_camera_focusmode_key", context.getString(R.string.pref_camera_focusmode_default));
                // A stored focus-mode preference wins whenever it is set and differs from the
                // requested mode. A preference of continuous-picture with 0 still sets
                // continuous-picture; only a null preference, or one equal to the requested mode,
                // gives infinity or auto.
                if (getValue[0].equalsIgnoreCase("0")) {
                    if (focusMode == null || focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_INFINITY))
                        camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    else
                        camParams.setFocusMode(focusMode);
                } else {
                    if (focusMode == null || focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO))
                        camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    else
                        camParams.setFocusMode(focusMode);
                }
                String flashMode;
                if (getValue[1].equalsIgnoreCase("1")) flashMode = Camera.Parameters.FLASH_MODE_ON;
                else flashMode = Camera.Parameters.FLASH_MODE_OFF;
                // Flash is set only when the camera reports flash modes; Camera.Parameters returns
                // null here for cameras without flash.
                if (camParams.getSupportedFlashModes() != null)
                    camParams.setFlashMode(flashMode);


                List<Camera.Size> pictureSizes = camParams.getSupportedPictureSizes();
                // An empty size list makes get(0) below throw, which the outer catch prints.
                int sizeCnt = pictureSizes.size();


                //find S, M, and L...
                int sIdx = 0;
                int mIdx = 0;
                int lIdx = 0;
                // Equal first and last widths count as ascending.
                boolean bAscending = (pictureSizes.get(0).width > pictureSizes.get(sizeCnt - 1).width ? false : true);
                if (sizeCnt == 1) {
                    lIdx = mIdx = sIdx = 0;
                } else if (sizeCnt == 2) {
                    lIdx = (bAscending ? 1 : 0);       //large size
                    sIdx = (bAscending ? 0 : 1);      //small size
                    mIdx = lIdx;
                } else if (sizeCnt == 3) {
                    sIdx = (bAscending ? 0 : 2);        //small size
                    lIdx = (bAscending ? 2 : 0);      //large size
                    mIdx = 1;
                } else if (sizeCnt > 3) {
                    // For example, five sizes in ascending order give s=0, m=2, l=4, and four in
                    // descending order give s=3, m=2, l=0. With two sizes, medium uses the large
                    // one.
                    sIdx = (bAscending ? 0 : sizeCnt - 1);        //small size
                    mIdx = sizeCnt / 2;
                    lIdx = (bAscending ? sizeCnt - 1 : 0);      //large size
                }

                String picSize = AppShared.gPreferences.getString("pref_camera_picturesize_key", context.getString(R.string.pref_camera_picturesize_default));
                //picture-size
                String sizeStr = "0x0";
                Camera.Size pSize;
                // Any letter other than s or m selects the large size.
                if (getValue[2].equalsIgnoreCase("s")) {
                    pSize = pictureSizes.get(sIdx);
                } else if (getValue[2].equalsIgnoreCase("m")) {
                    pSize = pictureSizes.get(mIdx);
                } else {
                    pSize = pictureSizes.get(lIdx);
                }
                sizeStr = String.valueOf(pSize.width) + "x" + String.valueOf(pSize.height);
                // Set through the raw picture-size key as WIDTHxHEIGHT, for example 1920x1080.
                camParams.set("picture-size", sizeStr);

                // Parameters are applied only here, after focus, flash and size are all set; an
                // exception from setParameters skips message 700.
                MyCameraPreview.AppCamera.setParameters(camParams);

                AppHandlers.CameraHandlerWeb.sendEmptyMessage(700);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //is activity running?
    public static boolean isActivityRunning(Context context, String activityClassName) {
        // getRunningTasks returns only the caller's own tasks since Android 5.0.
        ActivityManager activityMgr = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityMgr.getRunningTasks(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (int i = 0; i < tasksInfo.size(); i++) {
            // ComponentName.toString has the form ComponentInfo{package/class}, so matching the
            // class name plus } as a suffix tests each task's top activity; an activity lower in a
            // task is not found.
            if (tasksInfo.get(i).topActivity.toString().endsWith(activityClassName +"}")) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    /**
     * Every call uses id 1234, so each new command notification replaces the previous one instead
     * of stacking.
     */
    public static void generateNotification(Context context, String sMessage) {
        int icon = R.drawable.icon_notification;
        CharSequence tickerText = sMessage;
        long when = System.currentTimeMillis();


        Notification notification = new Notification(icon, tickerText, when);
        String title = context.getString(R.string.app_name);

        // Tapping the notification brings AppWebControlMode forward, reusing an instance already
        // on top instead of creating a new one.
        Intent notificationIntent = new Intent(context, AppWebControlMode.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1234,new NotificationCompat.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.icon_notification)
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(sMessage)
                .build());
    }

    //send handler message with bundle
    private synchronized void sendHandlerMessage(Handler destHandler, int what, int delayAmount, Bundle bundle) {
        // Posts what, with arg1 and arg2 zero, to destHandler and attaches bundle when given; a
        // delay of zero or less sends at once. synchronized locks on the service instance.
        final Message msg = destHandler.obtainMessage(what, 0, 0);
        if(bundle != null)
            msg.setData(bundle);
        if(delayAmount>0)
            destHandler.sendMessageDelayed(msg, delayAmount);
        else
            destHandler.sendMessage(msg);
    }

    /**
     * Callback for pushes; MessageReceived gets the raw Message entry, which may be empty.
     */
    public interface MessageReceivedListener {
        void MessageReceived(String strMessage);
    }
}

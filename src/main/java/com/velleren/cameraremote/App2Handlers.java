package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velleren.cameraremote.app2.Camera2Util;
import com.velleren.cameraremote.app2.Camera2Util.CommandData;
import com.velleren.cameraremote.app2.Camera2Util.CommandMode;
import com.velleren.cameraremote.app2.Camera2Util.CommandName;
import com.velleren.cameraremote.app2.Camera2Util.CommandType;
import com.velleren.cameraremote.app2.Camera2Util.ResponseCode;

/**
 * Static hub for command traffic between the camera (server) app and the remote app. All state
 * here is static and shared. Each handler takes a Camera2Util.CommandData from msg.obj and passes
 * it on by type, name and mode.
 */
public class App2Handlers {
	/**
	 * Set by each ShowDeviceListActivity call and used by the handlers to reach the UI thread.
	 */
	public static Context HandlerContext;
    public static Activity HandlerActivity;

    /**
     * No code in this class writes this field; every handler and method uses a local or parameter
     * of the same name.
     */
    public static Camera2Util.CommandData RemoteCommandData;

    /**
     * Opens DeviceListActivity for a result, using the stored activity and context.
     */
    public static void ShowDeviceListActivity(Activity activity, Context context) {

        // Both fields take the activity and context passed in, so a recreated activity gets the
        // result, not the destroyed one it replaced.
        HandlerActivity = activity;
        HandlerContext = context;

        Intent intent = new Intent(HandlerContext, DeviceListActivity.class);
        // Request code 1 is the value HandlerActivity's onActivityResult receives when the device
        // list returns.
        HandlerActivity.startActivityForResult(intent, 1);
    }


    /// process Bluetooth events during Remote mode
	public static final Handler BluetoothHandlerRemote = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This local hides the static field of the same name, so the static RemoteCommandData
            // is not written here. Senders must put a CommandData in msg.obj; any other type makes
            // the cast throw on the handler thread.
            CommandData RemoteCommandData = (CommandData) msg.obj;

            if (RemoteCommandData == null) {
                return;
            }

            // Read once before dispatch; every branch below compares these copies.
            Camera2Util.CommandType type = RemoteCommandData.Type;
            Camera2Util.CommandName name = RemoteCommandData.Name;
            Camera2Util.CommandMode mode = RemoteCommandData.Mode;
            Camera2Util.CommonCommandValue value = RemoteCommandData.CommonValue;

            if (type == Camera2Util.CommandType.CONNECTION_INFO) {
                if (name==Camera2Util.CommandName.CONNECTION_INFO) {
                }
                else if (name==Camera2Util.CommandName.CONNECTION_INFO_STATE) {

                    // All four connection states take the same path. Any other CommonValue leaves
                    // the state unchanged.
                    if (value == Camera2Util.CommonCommandValue.STATE_CONNECTED) {
                        App2RemoteMode.ProcessStateChange(RemoteCommandData);
                    }
                    else if (value == Camera2Util.CommonCommandValue.STATE_CONNECTING) {
                        App2RemoteMode.ProcessStateChange(RemoteCommandData);
                    }
                    else if (value == Camera2Util.CommonCommandValue.STATE_LISTEN) {
                        App2RemoteMode.ProcessStateChange(RemoteCommandData);
                    }
                    else if (value == Camera2Util.CommonCommandValue.STATE_NONE) {
                        App2RemoteMode.ProcessStateChange(RemoteCommandData);
                    }

                }
                else if (name==Camera2Util.CommandName.CONNECTION_INFO_NAME) {
                    // On the remote side, a name message in RESPONSE_VALUE mode is passed on as a
                    // Wi-Fi info response. Every other mode is treated as the connected device's
                    // name.
                    if (mode == CommandMode.RESPONSE_VALUE) {
                        App2RemoteMode.ProcessWifiInfoResponse(RemoteCommandData);
                    }
                    else {
                        App2RemoteMode.ProcessConnectedDeviceName(RemoteCommandData);
                    }
                }
                else if (name==Camera2Util.CommandName.CONNECTION_INFO_MESSAGE) {
                    final String message = RemoteCommandData.Value;
                    // The message is applied on HandlerActivity's UI thread, so HandlerActivity
                    // must already be set, for example by ShowDeviceListActivity, before such a
                    // message arrives.
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            App2RemoteMode.ProcessMessage(RemoteCommandData);
                        }
                    });
                }
            }
            else if (type == Camera2Util.CommandType.CONNECTION_ACTION) {
                if (name==Camera2Util.CommandName.CONNECTION_ACTION_OPEN) {
                }
                else if (name==Camera2Util.CommandName.CONNECTION_ACTION_CLOSE) {
                }
            }

        }
    };

    /// process Bluetooth events during Camera Control mode
	public static final Handler BluetoothHandlerCamera = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Senders must put a non-null CommandData in msg.obj, because its fields are read
            // straight away.
            CommandData RemoteCommandData = (CommandData) msg.obj;

            Camera2Util.CommandType type = RemoteCommandData.Type;
            Camera2Util.CommandName name = RemoteCommandData.Name;
            Camera2Util.CommandMode mode = RemoteCommandData.Mode;
            // The state value is needed for CONNECTION_INFO_STATE and for the WIFI check on close
            // requests.
            Camera2Util.CommonCommandValue value = RemoteCommandData.CommonValue;

            if (type == Camera2Util.CommandType.CAMERA_INFO) {
                if (name==Camera2Util.CommandName.CAMERA_INFO) {
                }
            }
            else if (type == Camera2Util.CommandType.CONNECTION_INFO) {
                if (name==Camera2Util.CommandName.CONNECTION_INFO_MESSAGE) {
                    String message = RemoteCommandData.Value;

                    // If HandlerActivity is not set yet, the message is dropped and nothing is
                    // shown.
                    if (HandlerActivity != null) {
                        HandlerActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                App2CameraMode.ProcessMessage(RemoteCommandData);
                            }
                        });
                    }

                }
                else if (name==Camera2Util.CommandName.CONNECTION_INFO_STATE) {

                    // All four connection states are passed to the camera side the same way. Any
                    // other CommonValue is dropped.
                    if (value == Camera2Util.CommonCommandValue.STATE_CONNECTED) {
                        App2CameraMode.ProcessStateChange(RemoteCommandData);
                    }
                    else if (value == Camera2Util.CommonCommandValue.STATE_CONNECTING) {
                        App2CameraMode.ProcessStateChange(RemoteCommandData);
                    }
                    else if (value == Camera2Util.CommonCommandValue.STATE_LISTEN) {
                        App2CameraMode.ProcessStateChange(RemoteCommandData);
                    }
                    else if (value == Camera2Util.CommonCommandValue.STATE_NONE) {
                        App2CameraMode.ProcessStateChange(RemoteCommandData);
                    }

                }
                else if (name==Camera2Util.CommandName.CONNECTION_INFO_NAME) {
                    // The camera side only treats REQUEST_VALUE as a Wi-Fi info request. Any other
                    // mode is taken as the connected device's name.
                    if (mode == Camera2Util.CommandMode.REQUEST_VALUE) {
                        App2CameraMode.ProcessWifiInfoRequest(RemoteCommandData);
                    }
                    else {
                        App2CameraMode.ProcessConnectedDeviceName(RemoteCommandData);
                    }
                }
            }
            else if (type == CommandType.CONNECTION_ACTION) {
                if (name==CommandName.CONNECTION_ACTION_CLOSE) {
                    // Only a close request whose value is WIFI is acted on. A close with any other
                    // value or mode is ignored.
                    if (mode == Camera2Util.CommandMode.REQUEST_ACTION && 
                    value == Camera2Util.CommonCommandValue.WIFI) {
                        App2CameraMode.ProcessWifiCloseRequest(RemoteCommandData);
                    }
                }
                else if (name==CommandName.CONNECTION_ACTION_OPEN) {
                }
            }
        }
    };

    
    /// handler to get command messages
	public static final Handler CommandHandler = new Handler() {

        // Carries camera commands for both app modes. Each Handle method decides from
        // AppShared.gAppMode whether it acts as the server or the remote.
        @Override
        public void handleMessage(Message msg) {

            CommandData RemoteCommandData = (CommandData) msg.obj;

            Camera2Util.CommandType type = RemoteCommandData.Type;
            // commandName and commandMode are final so the Runnables below can capture them. They
            // are read once on the handler thread, before the hop to the UI thread.
            final Camera2Util.CommandName commandName = RemoteCommandData.Name;
            final Camera2Util.CommandMode commandMode = RemoteCommandData.Mode;

            // Camera info and camera parameter commands are applied on HandlerActivity's UI
            // thread. HandlerActivity must be set before either kind arrives.
            if (type == CommandType.CAMERA_INFO && commandName == CommandName.CAMERA_INFO) {
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        App2Handlers.HandleCameraInfoCommand(commandMode, RemoteCommandData);
                    }
                });
            }

            // This is a separate if rather than an else, but the type checks exclude each other,
            // so at most one of the two blocks runs. A CAMERA_INFO message with any other name
            // matches neither block.
            if (type == CommandType.CAMERA_PARAM) {
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // camera settings (camera parameters)
                        if (commandName == CommandName.SENSOR_INFO) {
                            // Each parameter name maps to exactly one Handle method. A
                            // CAMERA_PARAM message with a name not listed here is dropped on the
                            // UI thread.
                            App2Handlers.HandleSensorInfoCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_MANUAL_MODE) {
                            App2Handlers.HandleManualModeCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_CAPTURE_MODE) {
                            App2Handlers.HandleCaptureModeCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_IMAGE_FORMAT) {
                            App2Handlers.HandleImageFormatCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_IMAGE_SIZE) {
                            App2Handlers.HandleImageSizeCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_PREVIEW_FORMAT) {
                            App2Handlers.HandlePreviewFormatCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_PREVIEW_SIZE) {
                            App2Handlers.HandlePreviewSizeCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_VIDEO_FORMAT) {
                            App2Handlers.HandleVideoFormatCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_VIDEO_SIZE) {
                            App2Handlers.HandleVideoSizeCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_ISO) {
                            App2Handlers.HandleIsoCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_EXPOSURE) {
                            App2Handlers.HandleExposureCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_FOCUS_DISTANCE) {
                            App2Handlers.HandleFocusDistanceCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_APERTURE) {
                            App2Handlers.HandleApertureCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_OPTICAL_ZOOM) {
                            App2Handlers.HandleOpticalZoomCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_DIGITAL_ZOOM) {
                            App2Handlers.HandleDigitalZoomCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_FOCUS_AREA) {
                            App2Handlers.HandleFocusAreaCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_METERING_AREA) {
                            App2Handlers.HandleMeteringAreaCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_FLASH) {
                            App2Handlers.HandleFlashCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_COLOR_EFFECT) {
                            App2Handlers.HandleColorEffectCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_SCENE_MODE) {
                            App2Handlers.HandleSceneModeCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_AE_COMPENSATION) {
                            App2Handlers.HandleAeCompensationCommand(commandMode, RemoteCommandData);
                        }
                        else if (commandName == CommandName.PARAM_GPS) {
                            App2Handlers.HandleGpsCommand(commandMode, RemoteCommandData);
                        }
                    }
                });
            }
            else if (type == CommandType.CAMERA_ACTION) {
                // commands for actions related to camera
                if (commandName == CommandName.CAMERA_ACTION_CONTROL_MODE) {
                    // Camera actions run directly on this handler's thread, with no hop to the UI
                    // thread.
                    App2Handlers.HandleControlModeAction(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.CAMERA_ACTION_CAPTURE) {
                    App2Handlers.HandleCaptureAction(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.CAMERA_ACTION_STOP_PREVIEW) {
                    App2Handlers.HandleStopPreviewAction(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.CAMERA_ACTION_START_PREVIEW) {
                    App2Handlers.HandleStartPreviewAction(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.CAMERA_ACTION_STOP_HISTOGRAM) {
                    App2Handlers.HandleStopHistogramAction(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.CAMERA_ACTION_START_HISTOGRAM) {
                    App2Handlers.HandleStartHistogramAction(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.CAMERA_ACTION_REMOTE_CONNECTION) {
                    App2Handlers.HandleRemoteConnectionAction(commandMode, RemoteCommandData);
                }
            }
            else if (type == CommandType.PREVIEW) {
                // Preview commands also run directly on the handler thread.
                if (commandName == CommandName.PREVIEW_DATA) {
                    App2Handlers.HandlePreviewDataCommand(commandMode, RemoteCommandData);
                }
                else if (commandName == CommandName.PREVIEW_INFO) {
                    // PREVIEW_INFO is routed by command mode, not by gAppMode. A RESPONSE_CHANGE
                    // always goes to the remote side and a REQUEST_CHANGE always goes to the
                    // camera side, whichever app mode is set. Any other mode is dropped.
                    if (commandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                        App2RemoteMode.ProcessPreviewQualityChanged(RemoteCommandData);
                    }
                    else if (commandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                        App2CameraMode.ProcessPreviewQualityChanged(RemoteCommandData);
                    }
                }
            }
        }
    };

    /**
     * All Handle methods share one pattern. With gAppMode 5 (server) only requests are acted on,
     * and with gAppMode 6 (remote) only responses are. Any other app mode, or a command mode not
     * matched, leaves the command unhandled.
     */
    public static void HandleCameraInfoCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            // gAppMode is read when the message is handled, not when it was sent. Switching the
            // mode in between changes which side acts on a queued command.
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                    // Camera info uses the VALUES_LIST modes rather than CHANGE. The server builds
                    // its reply itself, and nothing from the request is passed on.
                    App2CameraMode.ProcessCameraInfoRequest();
                }
                else if (commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                }
                else if (commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                    Camera2Util.ResponseCode response_code = RemoteCommandData.Code;
                    // The whole received list is handed to the remote side as it arrived.
                    App2RemoteMode.ProcessCameraInfoReceived(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            // Exceptions from the processing calls are printed to standard error and swallowed.
            // They never reach handleMessage, and the sender gets no error reply from here.
            ex.printStackTrace();
        }
    }

    public static void HandleSensorInfoCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                }
                else if (commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                }
                else if (commandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                    Camera2Util.ResponseCode response_code = RemoteCommandData.Code;
                    // Sensor info arrives as a VALUES_LIST response and is passed on whole.
                    App2RemoteMode.ProcessSensorInfoReceived(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Manual mode is a CHANGE exchange. The server applies REQUEST_CHANGE through App2CameraMode,
     * and the remote applies RESPONSE_CHANGE through App2RemoteMode.
     */
    public static void HandleManualModeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    App2CameraMode.ProcessManualModeChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessManualModeChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleCaptureModeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // A capture mode request is passed to ProcessCameraModeChange on the camera
                    // side.
                    App2CameraMode.ProcessCameraModeChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    // The remote side reports the capture mode result through
                    // ProcessCameraModeChange as well.
                    App2RemoteMode.ProcessCameraModeChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleImageFormatCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    App2CameraMode.ProcessImageFormatChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessImageFormatChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleImageSizeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandlePreviewFormatCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandlePreviewSizeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleVideoFormatCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleVideoSizeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // Video size requests and responses are passed on whole to each side's change
                    // method.
                    App2CameraMode.ProcessVideoSizeChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessVideoSizeChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The GPS flag is stored in AppShared on both sides, not only forwarded.
     */
    public static void HandleGpsCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case. "TRUE"
                    // gives true, while "1", "yes", "" and null all give false. The shared flag is
                    // set before ProcessGpsChange runs, so that call already sees the new value.
                    AppShared.gSaveLocation = Boolean.parseBoolean(RemoteCommandData.Value);
                    App2CameraMode.ProcessGpsChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    // The remote keeps its own copy of the flag in step with the value the server
                    // reported. It is parsed by the same rule before the remote view is updated.
                    AppShared.gSaveLocation = Boolean.parseBoolean(RemoteCommandData.Value);
                    App2RemoteMode.ProcessGpsChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleIsoCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // ISO requests and responses follow the same CHANGE pattern, passed on whole
                    // to each side.
                    App2CameraMode.ProcessIsoChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessIsoChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleExposureCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // Exposure changes follow the same CHANGE pattern.
                    App2CameraMode.ProcessExposureChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessExposureChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleFocusDistanceCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // Focus distance changes follow the same CHANGE pattern.
                    App2CameraMode.ProcessFocusDistanceChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessFocusDistanceChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleApertureCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleOpticalZoomCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleDigitalZoomCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleFocusAreaCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleMeteringAreaCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleFlashCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // Flash mode changes follow the same CHANGE pattern.
                    App2CameraMode.ProcessFlashModeChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessFlashModeChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleColorEffectCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                    // Color effect changes follow the same CHANGE pattern.
                    App2CameraMode.ProcessColorEffectChange(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessColorEffectChange(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleSceneModeCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleAeCompensationCommand(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleControlModeAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Capture uses the ACTION modes, not CHANGE, so a REQUEST_CHANGE or RESPONSE_CHANGE capture
     * matches nothing here.
     */
    public static void HandleCaptureAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_ACTION) {
                    // The server handles a capture request through ProcessCaptureAction. The
                    // remote later receives the result as a RESPONSE_ACTION.
                    App2CameraMode.ProcessCaptureAction(RemoteCommandData);
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // The raw Value is logged under tag "DBG" before processing, so it appears in
                    // logcat even if processing throws.
                    Log.i("DBG", "REMOTE: received data (Handler) >>> " + RemoteCommandData.Value);
                    ResponseCode response_code = RemoteCommandData.Code;
                    App2RemoteMode.ProcessCaptureAction(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleStopPreviewAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleStartPreviewAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleStopHistogramAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleStartHistogramAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void HandleRemoteConnectionAction(Camera2Util.CommandMode commandMode, Camera2Util.CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_ACTION) {
                }
                else if (commandMode == CommandMode.RESPONSE_ACTION) {
                    ResponseCode response_code = RemoteCommandData.Code;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Preview data uses the CONTENTS modes.
     */
    public static void HandlePreviewDataCommand(CommandMode commandMode, CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CONTENTS) {
                }
                else if (commandMode == CommandMode.RESPONSE_CONTENTS) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CONTENTS) {
                }
                else if (commandMode == CommandMode.RESPONSE_CONTENTS) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    // Only a signal is passed on; RemoteCommandData itself is not handed to
                    // ProcessPreviewReady.
                    App2RemoteMode.ProcessPreviewReady();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Video recording status uses the CHANGE modes. Only a remote receiving RESPONSE_CHANGE acts
     * on it.
     */
    public static void HandleVideoStatusCommand(CommandMode commandMode, CommandData RemoteCommandData) {
        try {
            if (AppShared.gAppMode == 5) {
                // SERVER app must generate response if request is received

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    // SERVER app does not process responses
                }
            }
            else if (AppShared.gAppMode == 6) {
                // REMOTE app must process response if it is received
                // REMOTE app does not process requests

                if (commandMode == CommandMode.REQUEST_CHANGE) {
                }
                else if (commandMode == CommandMode.RESPONSE_CHANGE) {
                    ResponseCode response_code = RemoteCommandData.Code;
                    // The recording status received from the server is handed to the remote side
                    // whole.
                    App2RemoteMode.ProcessVideoRecordingStatus(RemoteCommandData);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * There is no handleMessage override, so messages sent here are taken off the queue with no
     * effect. Runnables posted to it still run on its thread.
     */
    public static final Handler FileHandler = new Handler() {};

}

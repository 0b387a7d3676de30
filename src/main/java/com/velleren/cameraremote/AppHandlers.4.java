package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.PopupWindow;

import com.velleren.cameraremote.appx.Shared;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppHandlers
{
    public static Activity HandlerActivity = null;
    public static Context HandlerContext = null;
	/**
	 * Cleared by RunFrameDataSendWeb after each run, whether or not the frame was sent.
	 */
	public static byte[] FrameData = null;
	public static ByteArrayOutputStream NewFrameBos = null;
	public static Bitmap NewFrameBitmap = null;
    public static YuvImage NewFrameYuv = null;
    /**
     * Starts at class load, so the first upload interval is measured from then.
     */
    public static long FrameSendEnd = System.currentTimeMillis();
    public static ProgressDialog MyProgress = null;
    public static PopupWindow MyPopup = null;
    /**
     * Created when the class is first loaded, on that thread's looper.
     */
    public static Handler MyPopupHandler = new Handler();
    // image save
	public static String CurrentPreviewRecordFolder = "";
    private static BufferedInputStream is;
    // dialog timeout
    public static int DialogTaskStatus = -1;
    // remote send message
    private static String delay_message;
    private static BluetoothServiceSync delay_bluetooth;
    private static WifiServiceSync delay_wifi;

    private static void HandleEvSetRequest(String value)
    {
        EvSet set = new EvSet();
        set.Ev = value;
        // new Handler() binds to the calling thread's looper. The set therefore runs later on that
        // thread, after the current message finishes, and the caller must be on a thread with a
        // Looper.
        new Handler().post(set);
    }

    private static void HandleEvInfoRequest()
    {
        // AutoFeed is cleared before the reply is queued. EvSet leaves AutoFeed as it is.
        MyCameraPreview.AutoFeed = false;
        EvInfoSend send = new EvInfoSend();
        new Handler().post(send);
    }

    private static void HandleColorEffectRequest()
    {
        MyCameraPreview.AutoFeed = false;
        ColorEffectSend send = new ColorEffectSend();
        new Handler().post(send);
    }

    private static void HandleColorEffectSetRequest(String value)
    {
        ColorEffectSet set = new ColorEffectSet();
        set.ColorEffect = value;
        new Handler().post(set);
    }

    public static String GetSettingsRequestMessageString(int type)
    {
        // For type 5 this yields "SETTINGSREQUEST:::5:::\r\n"; the line end fills the last field.
        String result = String.format("SETTINGSREQUEST:::%s:::%s", String.valueOf(type), "\r\n");
        return result;
    }

    private static class EvInfoSend implements Runnable
    {
        private final String header = "EVINFO:::";
        private String values;

        @Override
        public void run()
        {
            try
            {
                values = AppCameraMode.GetEvInfoData();
                String message = header + values + ":::" + "\r\n";
                byte[] data = message.getBytes();
                // Mode 4 sends nothing and mode 1 goes over Bluetooth; every other mode goes over
                // Wi-Fi.
                if (AppShared.gConnectionMode != 4)
                {
                    if (AppShared.gConnectionMode == 1)
                    {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else
                    {
                        AppCameraMode.WifiService.write(data);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

	private static class ColorEffectSend implements Runnable
    {
        private final String header = "COLOREFFECT:::";
        private String values;

        @Override
        public void run()
        {
            try
            {
                values = MyCameraHelper.GetColorEffectListString();
                String message = header + values + ":::" + "\r\n";
                byte[] data = message.getBytes();
                if (AppShared.gConnectionMode != 4)
                {
                    if (AppShared.gConnectionMode == 1)
                    {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else
                    {
                        AppCameraMode.WifiService.write(data);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

	private static class ColorEffectSet implements Runnable
    {
        public String ColorEffect;

        @Override
        public void run()
        {
            try
            {
                try
                {
                    AppCameraMode.HandleColorEffectSetRequest(ColorEffect);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            finally
            {
                // Runs even when setting the effect throws. AutoFeed is switched back on, and
                // exactly one frame is requested, only if it had been paused.
                if (!MyCameraPreview.AutoFeed)
                {
                    MyCameraPreview.AutoFeed = true;
                    MyCameraPreview.RequestPreviewFrame(13);
                }
            }
        }
    }

	private static class EvSet implements Runnable
    {
        public String Ev;

        @Override
        public void run()
        {
            try
            {
                AppCameraMode.HandleEvSetRequest(Ev);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static void SendBatteryAndDiskStatus()
    {
        try
        {
            if (Shared.gAppStatus == null) { return; }
            if ((System.currentTimeMillis() - Util.BatteryDiskStatusSentTime) > 5000) // refresh battery status after 5 sec.
            {
                if (Shared.gStatusEvents != null) { Shared.gStatusEvents.BatteryStatusEvent(); }
            }

            Util.GetMbToGb(Shared.gAppStatus.StorageStatus.Available);
            Util.GetMbToGb(Shared.gAppStatus.StorageStatus.AvailableSD);

            String message = "";

            // In user-folder mode the SD figure is reported instead of internal storage. The line
            // reads BATTERYDISK:::<available>:::<percent>:::<charging>::: followed by CRLF.
            if (Util.isUserFolderMode())
            {
                message = "BATTERYDISK:::" + String.valueOf((int) Shared.gAppStatus.StorageStatus.AvailableSD) + ":::" + String.valueOf((int) Shared.gAppStatus.BatteryStatus.Percent) + ":::" + String.valueOf(Shared.gAppStatus.BatteryStatus.Charging) + ":::";
            }
            else
            {
                message = "BATTERYDISK:::" + String.valueOf((int) Shared.gAppStatus.StorageStatus.Available) + ":::" + String.valueOf((int) Shared.gAppStatus.BatteryStatus.Percent) + ":::" + String.valueOf(Shared.gAppStatus.BatteryStatus.Charging) + ":::";
            }

            byte[] data = (message + "\r\n").getBytes();

            if (AppShared.gConnectionMode != 4)
            {
                if (AppShared.gConnectionMode == 1)
                {
                    AppCameraMode.BluetoothService.write(data, 0, data.length, false);
                }
                else
                {
                    AppCameraMode.WifiService.write(data, 0, data.length, false);
                }
            }
            // Advances even in mode 4 when nothing was sent. It stays put if anything above
            // throws, so the next call refreshes the battery status again.
            Util.BatteryDiskStatusSentTime = System.currentTimeMillis();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static Bitmap ScaleImageForWear(Bitmap bitmap)
    {
        // Stays null when the bitmap is null or scaling throws, so callers get null instead of an
        // exception.
        Bitmap result = null;

        try
        {
            int iw = bitmap.getWidth();
            int ih = bitmap.getHeight();
            int factor = 1;

            // Each pass divides the already reduced size by a growing factor. For 1000x800, the
            // first pass gives 500x400 (factor 2) and the second gives 166x133 (factor 3).
            while (iw > 325 && ih > 325) // shrink until one side is at most 325 px
            {
                factor++;
                iw /= factor;
                ih /= factor;
            }

            result = Bitmap.createScaledBitmap(bitmap, iw, ih, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    //region SEND REMOTE MESSAGE

    public static void SendRemoteMessage(String message, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        // An empty message sends nothing. A null message throws here, before anything is posted.
        if (message.length() > 0)
        {
            // Every sent message ends with CRLF; one that already ends with it is not doubled.
            if (!message.endsWith("\r\n")) { message += "\r\n"; }
            final byte[] send = message.getBytes();

            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The connection mode and service state are read when this runnable runs, not
                    // when the message was queued.
                    if (AppShared.gConnectionMode != 4)
                    {
                        if (AppShared.gConnectionMode == 1)
                        {
                            if (bluetooth != null)
                            {
                                if (bluetooth.getState() == 3)
                                {
                                    bluetooth.write(send, 0, send.length);
                                }
                            }
                        }
                        else
                        {
                            if (wifi != null)
                            {
                                if (wifi.getState() == 3)
                                {
                                    if(AppShared.gAppMode == 2)
                                    {
                                        wifi.write(send, 0, send.length);
                                    }
                                    else
                                    {
                                        wifi.writeClient(send, 0, send.length);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The message and connections go into shared static fields that MessageDelaySendRun reads only
     * when it fires. A second call before the delay ends therefore makes every pending run send
     * the newest message over the newest connections. SendRemoteMessageDelayed keeps each call's
     * own arguments instead.
     */
    public static void SendRemoteMessageDelayedRun(String message, long delay, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        delay_message = message;
        delay_bluetooth = bluetooth;
        delay_wifi = wifi;
        Handler handler = new Handler();
        handler.postDelayed(new MessageDelaySendRun(), delay);
    }

    public static void SendRemoteMessageDelayed(String message, long delay, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        Handler handler = new Handler();
        handler.postDelayed(new MessageDelayedSend(message,bluetooth,wifi), delay);
    }

    /**
     * Only modes 1 and 2 are checked, and any other mode reports connected. A null service or a
     * state other than 3 reports not connected.
     */
    public static boolean IsRemoteConnected(BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        boolean result = true;

        if(AppShared.gConnectionMode == 1)
        {
            if(bluetooth == null) { result = false; }
        }

        if(AppShared.gConnectionMode == 1)
        {
            if(bluetooth != null && bluetooth.getState() != 3)
            {
                result = false;
            }
        }

        if(AppShared.gConnectionMode == 2)
        {
            if(wifi == null) { result = false; }
        }

        if(AppShared.gConnectionMode == 2)
        {
            if(wifi != null && wifi.getState() != 3)
            {
                result = false;
            }
        }

        return result;
    }

    public static void ClosePopupWindowAndDialog()
    {
        // MyProgress is cleared only when it was showing; a hidden dialog keeps its reference.
        if (MyProgress != null)
        {
            if (MyProgress.isShowing())
            {
                try
                {
                    MyProgress.dismiss();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                }
                finally
                {
                    MyProgress = null;
                }
            }
        }

        if (MyPopup != null)
        {
            try
            {
                if (MyPopup != null)
                {
                    if (MyPopup.isShowing())
                    {
                        MyPopup.dismiss();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Cleared even if dismiss throws, so later calls skip the popup.
                MyPopup = null;
            }
        }
    }

    //endregion

    //region RUNNERS

    private static class PreviewSaveRun implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The folder is created lazily on the first save. If it cannot be created, the
                // frame is not saved.
                if(CurrentPreviewRecordFolder.length() < 1)
                {
                    if(!Util.CreatePreviewRecordFolder()) { return; }
                }

                // The folder string is joined directly to the name, so it must end with a
                // separator. Saves within the same millisecond share one path.
                String filepath = CurrentPreviewRecordFolder + String.valueOf(System.currentTimeMillis()) + ".jpg";

                FileOutputStream photo = null;
                photo = new FileOutputStream(filepath);

                // The file already exists at this point, so without a bitmap an empty .jpg is left
                // behind.
                if (NewFrameBitmap != null)
                {
                    if (AppShared.FlipRemotePreview)
                    {
                        Util.RotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                    else
                    {
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                }

                photo.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private static class PreviewSaveRunUserFolder implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // An empty CurrentPreviewRecordFolder triggers folder setup, but the file itself
                // is created in gCurrentRecordingFolder through the document API.
                if(CurrentPreviewRecordFolder.length() < 1)
                {
                    if(!Util.CreatePreviewRecordUserFolder()) { return; }
                }

                String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";

                // "image" is passed as the MIME type of the new document.
                AppShared.gCurrentDocumentFile = AppShared.gCurrentRecordingFolder.createFile("image", filename);
                OutputStream photo = AppShared.gActivity.getContentResolver().openOutputStream(AppShared.gCurrentDocumentFile.getUri(), "w");

                if (NewFrameBitmap != null)
                {
                    if (AppShared.FlipRemotePreview)
                    {
                        Util.RotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                    else
                    {
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                }

                photo.flush();
                photo.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Ends the frame loop when there is no camera or the web controller has disconnected.
     * Otherwise it restarts the preview and asks for another frame.
     */
    public static class RequestNewFrameRun implements Runnable
    {
        @Override
        public void run()
        {
            if (MyCameraPreview.AppCamera == null) { return; }
            if (!AppShared.gWebControllerConnected) { return; }

            try
            {
                MyCameraPreview.AppCamera.startPreview();
            }
            catch (Exception ex)
            {
                // restart the preview if it could not be started
                MyCameraPreview.AppCamera.stopPreview();
                MyCameraPreview.AppCamera.startPreview();
            }
            MyCameraPreview.RequestPreviewFrame(13);
        }
    }

    /**
     * Consumes one preview frame per run. FrameData is cleared in the finally block on every path,
     * so nothing is encoded again until a new frame is stored. When offline, only the timer is
     * reset and no frame request is scheduled here.
     */
    public static class RunFrameDataSendWeb implements Runnable
    {
        @Override
        public void run()
        {
            Handler handler = new Handler();

            try
            {
                if (FrameData != null)
                {
                    if (!UtilNetwork.IsOnline(HandlerContext))
                    {
                        FrameSendEnd = System.currentTimeMillis();
                    }
                    else
                    {
                        long elapsed = System.currentTimeMillis() - FrameSendEnd;
                        // gPreviewUploadInterval is in seconds. An interval of 2 needs at least
                        // 2000 ms since the last upload or offline check.
                        if (elapsed >= AppShared.gPreviewUploadInterval * 1000)
                        {
                            AppShared.gDataProcessing = true;

                            // Reallocated only when the preview size changes. A 640x480 preview
                            // needs 307200 ints, one per pixel.
                            if (MyCameraPreview.PreviewDataInt.length != MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight)
                            {
                                MyCameraPreview.PreviewDataInt = new int[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight];
                            }

                            // The buffered path encodes PreviewDataBuffer; FrameData only decides
                            // whether this run does any work.
                            if (!MyCameraPreview.UsePreviewBuffer)
                            {
                                UtilGraphic.decodeYUV(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                NewFrameBitmap = Util.GetScaledBitmap(Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.RGB_565), 160, 120);

                                try
                                {
                                    NewFrameBos = new ByteArrayOutputStream();
                                    NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, NewFrameBos);
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                                    NewFrameBos.close();
                                }
                                catch (IOException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            else
                            {
                                // 17: NV21
                                NewFrameYuv = new YuvImage(MyCameraPreview.PreviewDataBuffer, 17, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, null);

                                try
                                {
                                    NewFrameBos = new ByteArrayOutputStream();
                                    // The full frame is JPEG-encoded only so BitmapFactory can
                                    // turn it into a bitmap. The scaled copy is then re-encoded at
                                    // quality 100, while the other branch uses 70.
                                    NewFrameYuv.compressToJpeg(new Rect(0, 0, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight), 70, NewFrameBos);
                                    byte[] jpeg = NewFrameBos.toByteArray();
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                                    NewFrameBos.close();

                                    NewFrameBitmap = Util.GetScaledBitmap(bitmap, 160, 120);
                                    NewFrameBos = new ByteArrayOutputStream();
                                    NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, NewFrameBos);
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                                    NewFrameBos.close();
                                }
                                catch (IOException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            // Both branches leave the encoded JPEG in MyCameraPreview.PreviewData
                            // before this upload.
                            AppWebControlModeHelper.UploadPreviewData(HandlerContext);
                            FrameSendEnd = System.currentTimeMillis();
                            // After an upload, the next frame is requested a full interval later,
                            // counted from this moment.
                            handler.postDelayed(new RequestNewFrameRun(), AppShared.gPreviewUploadInterval * 1000);
                            return;
                        }

                        handler.postDelayed(new RequestNewFrameRun(), elapsed);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Runs on every exit, including the return after an upload, so gDataProcessing is
                // true only while a frame is being encoded.
                AppShared.gDataProcessing = false;
                FrameData = null;
            }
        }
    }

    public static class DismissPopup implements Runnable
    {
        @Override
        public void run()
        {
            if (MyPopup != null)
            {
                MyPopup.dismiss();
            }
            // Only the handler is dropped; MyPopup keeps its reference after dismissal.
            if (MyPopupHandler != null)
            {
                MyPopupHandler = null;
            }
        }
    }

    private static class MessageDelayedSend implements Runnable
    {
        private String _message;
        private BluetoothServiceSync _bluetooth;
        private WifiServiceSync _wifi;

        public MessageDelayedSend(String message, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
        {
            _message = message;
            _bluetooth = bluetooth;
            _wifi = wifi;
        }

        @Override
        public void run()
        {
            try
            {
                if (_message.length() > 0)
                {
                    if (!_message.endsWith("\r\n")) { _message = _message + "\r\n"; }
                    byte[] data = _message.getBytes();

                    if (AppShared.gConnectionMode != 4)
                    {
                        if (AppShared.gConnectionMode == 1)
                        {
                            if (_bluetooth != null && _bluetooth.getState() == 3)
                            {
                                _bluetooth.write(data, 0, data.length);
                            }
                        }
                        else if (_wifi != null && _wifi.getState() == 3)
                        {
                            if (AppShared.gAppMode == 2)
                            {
                                _wifi.write(data, 0, data.length);
                            }
                            else
                            {
                                _wifi.writeClient(data, 0, data.length);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private static class MessageDelaySendRun implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                if (delay_message.length() > 0)
                {
                    if (!delay_message.endsWith("\r\n")) { delay_message = delay_message + "\r\n"; }
                    byte[] data = delay_message.getBytes();

                    if (AppShared.gConnectionMode != 4)
                    {
                        if (AppShared.gConnectionMode == 1)
                        {
                            if (delay_bluetooth != null && delay_bluetooth.getState() == 3)
                            {
                                delay_bluetooth.write(data, 0, data.length);
                            }
                        }
                        else if (delay_wifi != null && delay_wifi.getState() == 3)
                        {
                            if (AppShared.gAppMode == 2)
                            {
                                delay_wifi.write(data, 0, data.length);
                            }
                            else
                            {
                                delay_wifi.writeClient(data, 0, data.length);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes exactly two Long parameters: the start time in milliseconds, then the timeout in
     * seconds. Fewer parameters throw in doInBackground.
     */
    public static class DialogTimeoutAsynTask extends AsyncTask<Long, Integer, Long>
    {
        private Long _start_time_milliseconds;
        private Long _timeout_seconds;
        private Long _end_time_milliseconds;

        @Override
        protected Long doInBackground(Long... integers)
        {
            _start_time_milliseconds = integers[0];
            _timeout_seconds = integers[1];
            // For a start of 10000 ms and a 30 s timeout, the wait ends at 40000 ms.
            _end_time_milliseconds = _start_time_milliseconds + (_timeout_seconds * 1000);
            int i = 0;
            // Loops only while DialogTaskStatus is 0, so it must be set to 0 before execute. Any
            // other value ends the wait at once, and onPostExecute then dismisses MyProgress.
            while (_end_time_milliseconds > System.currentTimeMillis() && DialogTaskStatus == 0)
            {
                // Whole seconds since the start; 2500 ms elapsed gives 2.
                i = (int) ((System.currentTimeMillis() - _start_time_milliseconds) / 1000);
                publishProgress(i);
                sleepTime();
            }
            return Long.valueOf(i);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            HandlerActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

        @Override
        protected void onPostExecute(Long result)
        {
            // Reset to -1 so the status reads idle again. AsyncTask runs this on the UI thread,
            // which is where the dialog can be dismissed.
            DialogTaskStatus = -1;
            if (MyProgress != null)
            {
                if (MyProgress.isShowing())
                {
                    MyProgress.dismiss();
                }
            }
            HandlerActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

        private void sleepTime()
        {
            try
            {
                // Polls every 100 ms; an interrupt only shortens one pause.
                Thread.sleep(100);

            }
            catch (java.lang.InterruptedException e)
            {
            }
        }
    }

    //endregion
}

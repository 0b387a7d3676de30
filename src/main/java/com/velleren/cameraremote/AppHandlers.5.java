package com.velleren.cameraremote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.velleren.cameraremote.util.UriUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppHandlers {

    public static byte[] FrameData = null;
    public static long FrameSendStart = System.currentTimeMillis();
    public static long FrameSendEnd = System.currentTimeMillis();

    public static String PreviewQualityPref = "25";
    public static Bitmap NewFrameBitmapWear;
    public static Bitmap NewFrameBitmap;
    public static Bitmap NewPhotoBitmap;
    public static Bitmap TempPhotoBitmap;

    private static BufferedInputStream is;

    /**
     * Bound to the looper of the thread that loads this class. The actual write is always
     * re-posted to the main looper.
     */
    private static final Handler SendPreviewDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SendPreviewData());
        }
    };

    private static class SendPreviewData implements Runnable {
        @Override
        public void run() {
            // Terminator written after every payload so the receiver can find the frame end.
            byte[] bytesTag = ":::\r\n".getBytes();
            if (AppShared.AppPreview.PreviewData != null) {
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {

                        if (AppCameraMode.BluetoothService != null && AppCameraMode.BluetoothService.getState() == 3) {
                            AppCameraMode.BluetoothService.write(AppShared.AppPreview.PreviewData, 0, AppShared.AppPreview.PreviewData.length, true);
                            AppCameraMode.BluetoothService.write(bytesTag, 0, bytesTag.length, false);
                        }
                    } else {
                        if (AppCameraMode.WifiService != null && AppCameraMode.WifiService.getState() == 3) {
                            AppCameraMode.WifiService.write(AppShared.AppPreview.PreviewData, 0, AppShared.AppPreview.PreviewData.length, true);
                            AppCameraMode.WifiService.write(bytesTag, 0, bytesTag.length, false);
                        }
                    }
                }
                // Only updated when data existed, so a timing taken after a skipped send still
                // uses the previous end time.
                AppHandlers.FrameSendEnd = System.currentTimeMillis();
            }
            // Clears the busy flag even when there was no preview data to send.
            AppShared.gDataProcessing = false;
            long lTimeTotal = AppHandlers.FrameSendEnd - AppHandlers.FrameSendStart;
        }
    }

    private static final Handler SendPreviewDataWearHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Handler handler = new Handler();
            handler.post(new SendPreviewDataWear());
        }
    };

    private static class SendPreviewDataWear implements Runnable {
        @Override
        public void run() {
            if (AppHandlers.NewFrameBitmapWear != null) {
                AppCameraMode.SendPhotoToWear(AppHandlers.NewFrameBitmapWear);
            }
        }
    }

    public static class RunFrameDataSendWear implements Runnable {

        @Override
        public void run() {
            try {
                // Returns inside try, so the finally block still clears FrameData and the busy
                // flag.
                if(AppShared.AppPreview == null || FrameData == null) return;
                AppShared.gDataProcessing = true;
                int iJpegQuality = Integer.parseInt(PreviewQualityPref);
                // Reallocates only when the preview size changes, so the buffer is reused across
                // frames. PreviewDataInt must already be non-null here.
                if (AppShared.AppPreview.PreviewDataInt.length != (AppShared.AppPreview.PreviewWidth*AppShared.AppPreview.PreviewHeight)) {
                    AppShared.AppPreview.PreviewDataInt = new int[AppShared.AppPreview.PreviewWidth*AppShared.AppPreview.PreviewHeight];
                }
                // When the alternate decode method is selected, the buffer is not refreshed here
                // and the bitmap is built from its current contents.
                if (!AppShared.DecodePreviewDataMethod2) {
                    UtilGraphic.decodeYUV420SP(AppShared.AppPreview.PreviewDataInt, FrameData, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight);
                }
                NewFrameBitmap = Bitmap.createBitmap(AppShared.AppPreview.PreviewDataInt, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight, Bitmap.Config.RGB_565);
                // Small previews share the same Bitmap object with NewFrameBitmap. Recycling one
                // would invalidate the other.
                if(AppShared.AppPreview.PreviewWidth<=325 && AppShared.AppPreview.PreviewHeight<=325) {
                    //Save full bitmap
                    AppHandlers.NewFrameBitmapWear = AppHandlers.NewFrameBitmap;
                } else {
                    //Scale bitmap down for wear
                    AppHandlers.NewFrameBitmapWear = ScaleImageForWear(AppHandlers.NewFrameBitmap);
                }
                // Delivered on the looper that created the handler, about 50 ms later, and reads
                // NewFrameBitmapWear at that time.
                AppHandlers.SendPreviewDataWearHandler.sendEmptyMessageDelayed(0, 50);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                // Dropping the frame means each captured frame is converted at most once. A null
                // frame returns early but still passes through here.
                FrameData = null;
            }
        }
    }

    private static class RunNewPhotoFrameSend implements Runnable {

        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(AppShared.gLastPhotoPath, bitmapOptions);
                int width = bitmapOptions.outWidth;
                int height = bitmapOptions.outHeight;
                int scale = 1;
                // Divisions compound, since each pass divides the already reduced size by the new
                // scale. For 4000x3000: scale 2 gives 2000x1500, scale 3 gives 666x500, scale 4
                // gives 166x125, so the loop stops with 4. If the bounds decode fails, outWidth is
                // negative, scale stays 1, and the full decode below returns null.
                while (true) {
                    if (width < 200 || height < 150) {
                        break;
                    }
                    scale++;
                    width /= scale;
                    height /= scale;
                }
                BitmapFactory.Options optsFinal = new BitmapFactory.Options();
                // BitmapFactory treats inSampleSize as a power-of-two hint. With scale 4 the
                // 4000x3000 file decodes near 1000x750 before being resized to exactly 200x150.
                optsFinal.inSampleSize = scale;
                TempPhotoBitmap = BitmapFactory.decodeFile(AppShared.gLastPhotoPath, optsFinal);
                if(TempPhotoBitmap != null){
                    NewPhotoBitmap = Bitmap.createScaledBitmap(TempPhotoBitmap, 200, 150, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    NewPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    AppShared.AppPreview.PreviewData = stream.toByteArray();
                    stream.close();
                    // The JPEG bytes now live in PreviewData, so both bitmaps can be released
                    // right away.
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                } else {
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                    // Clears the busy flag itself because this early return skips the DATASTART
                    // header and the delayed payload send.
                    AppShared.gDataProcessing = false;
                    System.gc();
                    return;
                }
                // DATASTART
                String sDataToSend  = "DATASTART:::"
                        + String.valueOf(AppShared.AppPreview.PreviewData.length) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewWidth) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewHeight) + ":::";
                byte[] bytesTag = (sDataToSend + "\r\n").getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
                // The header line goes out now and the JPEG payload follows about 50 ms later via
                // SendPreviewData. The receiver sees the header, then the payload, then the
                // ":::\r\n" terminator.
                AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 50);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                    NewPhotoBitmap.recycle();
                    NewPhotoBitmap = null;
                }
                if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                    TempPhotoBitmap.recycle();
                    TempPhotoBitmap = null;
                }
                // Runs before the delayed payload send fires, so the busy flag is already false
                // while PreviewData is still waiting to go out.
                AppShared.gDataProcessing = false;
                System.gc();
            }
        }
    }

    private static class RunNewPhotoFrameSendUserFolder implements Runnable {

        @Override
        public void run() {
            try {
                // Nothing is sent when no document is selected. The busy flag is not touched on
                // this path.
                if (AppShared.gCurrentDocumentFile == null) {
                    return;
                }
                AppShared.gDataProcessing = true;
                // The helper returns a bitmap already bounded to 200x150, so there is no separate
                // resize step as in RunNewPhotoFrameSend.
                TempPhotoBitmap = UriUtil.getBitmapScaledFromUri(AppShared.gCurrentDocumentFile.getUri(),200,150);
                if(TempPhotoBitmap != null){
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    TempPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    AppShared.AppPreview.PreviewData = stream.toByteArray();
                    stream.close();
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                } else {
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                    AppShared.gDataProcessing = false;
                    System.gc();
                    return;
                }
                String sDataToSend = "DATASTART:::"
                        + String.valueOf(AppShared.AppPreview.PreviewData.length) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewWidth) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewHeight) + ":::";
                byte[] bytesTag = (sDataToSend + "\r\n").getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
                AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 50);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                    NewPhotoBitmap.recycle();
                    NewPhotoBitmap = null;
                }
                if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                    TempPhotoBitmap.recycle();
                    TempPhotoBitmap = null;
                }
                AppShared.gDataProcessing = false;
                System.gc();
            }
        }
    }

    private static class RunWifiInfoSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                String sDataToSend = "WIFIINFO:::" + AppShared.gWifiInfoIp + ":::";
                sDataToSend = sDataToSend + String.valueOf(AppShared.gWifiInfoPort) + ":::";
                byte[] bytesTag = (sDataToSend + "\r\n").getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
            } catch (Exception e) {
                // Fallback reply sends placeholder fields so the peer still gets a WIFIINFO
                // message when building the real one fails.
                String sDataToSend = "WIFIINFO:::ERROR:::ERROR:::";
                byte[] bytesTag = sDataToSend.getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
            }
        }
    }
}

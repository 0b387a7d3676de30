package com.velleren.cameraremote;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppHandlers {
    // Variables used for keeping runtime data
    public static Context HandlerContext;
    public static int DebugSave = 0;

    public static byte[] FrameData;

    public static YuvImage NewFrameYuv = null;
    public static Bitmap NewFrameBitmap;
    public static ByteArrayOutputStream NewFrameBos;

    public static String PreviewQualityPref = "25";

    public static MyCameraPreview.Events PreviewEvents = null;

    private static BufferedInputStream is;

    private static long FrameSentTimeOnSound = 0;

    /**
     * No Looper is given, so this handler binds to the looper of the thread that loads
     * AppHandlers.
     */
    private static final Handler SendPreviewDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            new Handler(Looper.getMainLooper()).post(new SendPreviewData());
        }
    };

    /**
     * Both times start at class load, so a frame arriving within PreviewFrameRate ms of loading is
     * throttled.
     */
    public static long FrameSendStart = System.currentTimeMillis();
    public static long FrameSendEnd = System.currentTimeMillis();

    public static class RunFrameDataSend implements Runnable {
        @Override
        public void run() {
            try {
                if (AppShared.AppPreview == null || FrameData == null) return;

                // PreviewFrameRate acts as a minimum gap in milliseconds since the last send
                // finished. A frame arriving sooner is dropped, and another preview frame is
                // requested so capture keeps going.
                if (System.currentTimeMillis() - FrameSendEnd < AppShared.PreviewFrameRate) {
                    MyCameraPreview.RequestPreviewFrame(13);

                    return;
                }

                AppShared.gDataProcessing = true;

                FrameSendStart = System.currentTimeMillis();

                SendBatteryAndDiskStatus();

                int PreviewQuality = Integer.parseInt(PreviewQualityPref);
                // Compression lowers JPEG quality by 10, for example "25" becomes 15. A
                // non-numeric preference throws here, and the outer catch drops the frame.
                if (AppShared.CompressData) PreviewQuality = PreviewQuality - 10;
                // The decode buffer holds one int per pixel and is reallocated whenever the
                // preview size changes. For example, 640x480 needs 307200 ints.
                if (MyCameraPreview.PreviewDataInt.length != MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight) {
                    MyCameraPreview.PreviewDataInt = new int[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight];
                }
                if (MyCameraPreview.UsePreviewBuffer == false) {
                    if (AppShared.DecodePreviewDataMethod2 == true) {
                        // Only frames 1 to 19 are written to the temp folder, since the counter is
                        // incremented before the test.
                        DebugSave++;
                        if (DebugSave < 20) {
                            try {
                                Bitmap bitmap;
                                bitmap = UtilGraphic.YuvToRGBRenderScript(HandlerContext, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                String fileName = AppShared.RootFolder + "temp/" + String.valueOf(System.currentTimeMillis()) + "_renderscript.jpg";
                                FileOutputStream fos = new FileOutputStream(fileName);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                fos.flush();
                                fos.close();
                                bitmap = null;

                                // decodeByteArray returns null for data that is not an encoded
                                // image, so the second file is written only when it succeeds.
                                bitmap = BitmapFactory.decodeByteArray(FrameData, 0, FrameData.length);
                                if (bitmap != null) {
                                    fileName = AppShared.RootFolder + "temp/" + String.valueOf(System.currentTimeMillis()) + "_none.jpg";
                                    fos = new FileOutputStream(fileName);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                    fos.flush();
                                    fos.close();
                                    bitmap = null;
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (AppShared.gVideoStatus == 1) {
                        if (MyCameraPreview.PreviewSizeCheckForVideoRecording == true) {
                            try {
                                if (MyCameraPreview.PreviewSizeChangedForVideoRecording) {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataIntVideo, FrameData, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataIntVideo, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale, Bitmap.Config.ARGB_8888);
                                    if (MyCameraPreview.VideoPreviewScale > 1) {
                                        NewFrameBitmap = Util.GetScaledBitmap(NewFrameBitmap, MyCameraPreview.VideoWidth, MyCameraPreview.VideoHeight);
                                    }
                                }
                                else {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                                }
                            }
                            catch (Exception ex) {
                                // If the remembered size fails, the check flag is reset so the
                                // next frame probes again. NewFrameBitmap keeps the previous frame
                                // meanwhile.
                                MyCameraPreview.PreviewSizeCheckForVideoRecording = false;
                            }
                        }
                        else {
                            // This probes which size the YUV data really has. It tries the preview
                            // size first, then the video size times VideoPreviewScale. The finally
                            // block then marks the size as checked, and later frames reuse the
                            // stored PreviewSizeChangedForVideoRecording result.
                            try {
                                UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                                MyCameraPreview.PreviewSizeChangedForVideoRecording = false;
                            }
                            catch (Exception ex) {
                                try {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataIntVideo, FrameData, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataIntVideo, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale, Bitmap.Config.ARGB_8888);
                                    if (MyCameraPreview.VideoPreviewScale > 1) {
                                        NewFrameBitmap = Util.GetScaledBitmap(NewFrameBitmap, MyCameraPreview.VideoWidth, MyCameraPreview.VideoHeight);
                                    }
                                    MyCameraPreview.PreviewSizeChangedForVideoRecording = true;
                                }
                                catch (Exception ex2) {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                                }
                            }
                            finally {
                                MyCameraPreview.PreviewSizeCheckForVideoRecording = true;
                            }
                        }
                    }
                    else {
                        UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                        NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                    }

                    // Listeners get the bitmap before JPEG compression.
                    if (PreviewEvents != null) {
                        PreviewEvents.NewFrameImage(NewFrameBitmap);
                    }

                    try {
                        NewFrameBos = new ByteArrayOutputStream();
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, PreviewQuality, NewFrameBos);
                        if (AppShared.gVideoStatus == 1) {
                            if (AppShared.CompressData) {
                                // Zipping is applied only to frames wider than 400 pixels.
                                // Narrower frames are sent as plain JPEG.
                                if (MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale > 400)
                                    MyCameraPreview.PreviewData = Util.ZipByteData(NewFrameBos.toByteArray());
                                else
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            }
                            else MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            NewFrameBos.close();
                        }
                        else {
                            if (AppShared.CompressData) {
                                if (MyCameraPreview.PreviewWidth > 400)
                                    MyCameraPreview.PreviewData = Util.ZipByteData(NewFrameBos.toByteArray());
                                else
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            }
                            else MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            NewFrameBos.close();
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                else {
                    // With preview buffers, the NV21 data in PreviewDataBuffer is encoded
                    // directly. FrameData and the zip step are not used here.
                    byte[] previewYuv = MyCameraPreview.PreviewDataBuffer;
                    NewFrameYuv = new YuvImage(previewYuv, ImageFormat.NV21, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, null);
                    try {
                        NewFrameBos = new ByteArrayOutputStream();
                        NewFrameYuv.compressToJpeg(new Rect(0, 0, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight), PreviewQuality, NewFrameBos);
                        MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                        NewFrameBos.close();
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                // The header gives the payload length after any zipping, so the receiver can frame
                // the bytes. The size sent is the video size when the probe switched to it,
                // otherwise the preview size. Example:
                // "DATASTART:::5120:::640:::480:::false:::\r\n".
                if (AppCameraMode.IsSoundEnabled() == false) {
                    FrameSentTimeOnSound = System.currentTimeMillis();
                    String sCommand = "";
                    if (AppShared.gVideoStatus == 1) {
                        if (MyCameraPreview.PreviewSizeChangedForVideoRecording) {
                            sCommand = "DATASTART:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.VideoWidth) + ":::" + String.valueOf(MyCameraPreview.VideoHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::";
                        }
                        else {
                            sCommand = "DATASTART:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::";
                        }
                    }
                    else {
                        sCommand = "DATASTART:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::";
                    }
                    sCommand += "\r\n";
                    // getBytes uses the platform default charset. The header holds only ASCII
                    // text.
                    byte[] commandBytes = sCommand.getBytes();

                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(commandBytes, 0, commandBytes.length, false);
                        // The payload follows 20 ms after the header. SendPreviewData is posted to
                        // the main looper.
                        SendPreviewDataHandler.sendEmptyMessageDelayed(0, 20);
                    }
                    else if (AppShared.gConnectionMode == 2) {
                        AppCameraMode.WifiService.write(commandBytes, 0, commandBytes.length, false);
                        SendPreviewDataHandler.sendEmptyMessageDelayed(0, 20);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // This also runs after the early returns above. FrameData is always cleared, so a
                // later run returns at once until a new frame is stored.
                FrameData = null;
            }
        }
    }

    private static byte[] NewFileData;

    private static class SendFileData implements Runnable {
        @Override
        public void run() {
            int Offset = 0;
            byte[] buffer = new byte[8192];
            if (NewFileData != null) {
                int Total = NewFileData.length;
                // This is the ceiling of Total / 8192. For example, 20000 bytes give 3 chunks.
                int Steps = Total / 8192;
                if (Steps * 8192 < Total) Steps = Steps + 1;
                for (int x = 0; x < Steps; x++) {
                    Offset = x * 8192;
                    // A fresh buffer per chunk keeps the tail of the last chunk zero-filled, not
                    // filled with bytes from the previous chunk.
                    buffer = new byte[8192];
                    for (int y = 0; y < 8192; y++) {
                        if (Offset + y >= Total) break;
                        buffer[y] = NewFileData[y + Offset];
                    }
                    // Mode 4 sends nothing. Any mode other than 1 uses WifiService when it exists.
                    if (AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            // A full 8192 bytes is always written, so the data is padded to a
                            // chunk multiple. For example, 20000 bytes go out as 24576.
                            AppCameraMode.BluetoothService.write(buffer, 0, 8192);
                        }
                        else if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(buffer, 0, 8192);
                        }
                    }
                }
                if (NewFileData != null) NewFileData = null;
            }
        }
    }
}

package com.velleren.cameraremote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.documentfile.provider.DocumentFile;
import com.velleren.cameraremote.util.UriUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AppHandlers {


    public static class RunFileRenameSendUserFolder implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;

                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();

                String sResult;

                Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
                DocumentFile userFolder = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
                AppShared.gCurrentRecordingFolder = userFolder.findFile(uRecordingFolder);
                if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists())
                    AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userFolder, uRecordingFolder);
                AppShared.gLastRequestedFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                if (AppShared.gLastRequestedFile != null && AppShared.gLastRequestedFile.exists()) {
                    if (AppShared.gLastRequestedFile.renameTo(AppShared.gFileNameRenameRequested))
                        sResult = "FILERENAME:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILERENAME:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    sResult = "FILERENAME:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }
            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILERENAME:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILERENAME:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    public static class RunFileRenameSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                String RootFolder = Environment.getExternalStorageDirectory().getPath();
                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();
                String FullPath = AppShared.gRootFolder + uRecordingFolder + "/";
                File RecordingFolder = new File(FullPath);
                File DataFile = new File(FullPath + AppShared.gFileNameRequested);
                String sResult;
                if (!DataFile.exists() || !isInsideFolder(RecordingFolder, DataFile)) {
                    sResult = "FILERENAME:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    File RenamedFile = new File(FullPath + AppShared.gFileNameRenameRequested);
                    if (isInsideFolder(RecordingFolder, RenamedFile) && DataFile.renameTo(RenamedFile))
                        sResult = "FILERENAME:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILERENAME:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }//-- end else

            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILERENAME:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILERENAME:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    public static class RunFilePreviewSendUserFolder implements Runnable {
        @Override
        public void run() {
            String sResult = "";
            Bitmap bmp = null;
            try {
                String RootFolder = Environment.getExternalStorageDirectory().getPath();
                String FullFileName = "";
                if (AppShared.gFileNameRequested.toLowerCase().equals("lastphoto"))
                    FullFileName = AppShared.gLastPhotoPath;
                else {
                    CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                    String uRecordingFolder = DateStamp.toString();
                    Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                    Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
                    DocumentFile userFolder = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
                    AppShared.gCurrentRecordingFolder = userFolder.findFile(uRecordingFolder);
                    if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists())
                        AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userFolder, uRecordingFolder);
                    AppShared.gLastRequestedFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                }//-- end else

                if (AppShared.gLastRequestedFile != null && AppShared.gLastRequestedFile.exists()) {
                    bmp = UriUtil.getBitmapScaledFromUri(AppShared.gLastRequestedFile.getUri(), 200, 150);
                    if (bmp == null) {
                        sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                        if (!(AppShared.gConnectionMode == 4)) {
                            if (AppShared.gConnectionMode == 1)
                                AppCameraMode.BluetoothService.write(sResult.getBytes());
                            else if (AppCameraMode.WifiService != null)
                                AppCameraMode.WifiService.write(sResult.getBytes());
                        }
                        return;
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                    MyCameraPreview.PreviewData = bos.toByteArray();
                    bos.close();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        bmp = null;
                    }
                    sResult = "FILEPREVIEWCONTENT:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::";
                    sResult = sResult + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                    AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 250);
                } else {
                    sResult = "FILEPREVIEWCONTENT:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                    return;
                }
            } catch (IOException e) {
                sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(sResult.getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(sResult.getBytes());
                }
                e.printStackTrace();
            } finally {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    bmp = null;
                }
                AppShared.gDataProcessing = false;
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    public static class RunFilePreviewSend implements Runnable {
        @Override
        public void run() {
            String sResult = "";
            Bitmap bmp = null;
            Bitmap bmpFull = null;
            try {
                String RootFolder = Environment.getExternalStorageDirectory().getPath();
                String FullFileName;
                if (AppShared.gFileNameRequested.toLowerCase().equals("lastphoto"))
                    FullFileName = AppShared.gLastPhotoPath;
                else
                    FullFileName = RootFolder + AppShared.gLastPhotoPath;
                File DataFile = new File(FullFileName);
                if (!DataFile.exists() && DataFile.isFile()) {
                    sResult = "FILEPREVIEWCONTENT:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                    return;
                } else {
                    //-- get rid of all unwanted pixels from bitmap instead of loading it first as full bitmap and later resizing to wanted preview size
                    // Read the image bounds only
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(AppShared.gFileNameRequested, options);
                    // Calculate inSampleSize
                    int iDesiredWidth = 200;
                    int iDesiredHeigth = 150;
                    int width = options.outWidth;
                    int height = options.outHeight;
                    int inSampleSize = 1;
                    while ((width >= iDesiredWidth) && (height >= iDesiredHeigth)) {
                        inSampleSize = inSampleSize + 1;
                        width = width / inSampleSize;
                        height = height / inSampleSize;
                    }
                    // Decode bitmap with inSampleSize set
                    options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;
                    bmpFull = BitmapFactory.decodeFile(AppShared.gFileNameRequested, options);
                    if (bmpFull != null) {
                        bmp = Bitmap.createScaledBitmap(bmpFull, 200, 150, true);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                        MyCameraPreview.PreviewData = bos.toByteArray();
                        bos.close();
                        if (bmpFull != null && !bmpFull.isRecycled()) {
                            bmpFull.recycle();
                            bmpFull = null;
                        }
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                            bmp = null;
                        }
                        sResult = "FILEPREVIEWCONTENT:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::";
                        sResult = sResult + "\r\n";
                        if (!(AppShared.gConnectionMode == 4)) {
                            if (AppShared.gConnectionMode == 1)
                                AppCameraMode.BluetoothService.write(sResult.getBytes());
                            else if (AppCameraMode.WifiService != null)
                                AppCameraMode.WifiService.write(sResult.getBytes());
                        }
                        AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 250);
                    } else {
                        sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                        if (!(AppShared.gConnectionMode == 4)) {
                            if (AppShared.gConnectionMode == 1)
                                AppCameraMode.BluetoothService.write(sResult.getBytes());
                            else if (AppCameraMode.WifiService != null)
                                AppCameraMode.WifiService.write(sResult.getBytes());
                        }
                        return;
                    }
                }//-- end else

            } catch (IOException e) {
                sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(sResult.getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(sResult.getBytes());
                }
                e.printStackTrace();
            } finally {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    bmp = null;
                }
                if (bmpFull != null && !bmpFull.isRecycled()) {
                    bmpFull.recycle();
                    bmpFull = null;
                }
                AppShared.gDataProcessing = false;
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    public static class RunFileDeleteSendUserFolder implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;

                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();

                String sResult;

                Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
                DocumentFile userFolder = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
                AppShared.gCurrentRecordingFolder = userFolder.findFile(uRecordingFolder);
                if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists())
                    AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userFolder, uRecordingFolder);
                AppShared.gLastRequestedFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                if (AppShared.gLastRequestedFile != null && AppShared.gLastRequestedFile.exists()) {
                    if (AppShared.gLastRequestedFile.delete())
                        sResult = "FILEDELETE:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILEDELETE:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    sResult = "FILEDELETE:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }
            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILEDELETE:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILEDELETE:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    public static class RunFileDeleteSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                String RootFolder = Environment.getExternalStorageDirectory().getPath();
                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();
                String FullPath = AppShared.gRootFolder + uRecordingFolder + "/";
                File RecordingFolder = new File(FullPath);
                File DataFile = new File(FullPath + AppShared.gFileNameRequested);
                String sResult;
                if (!DataFile.exists() || !isInsideFolder(RecordingFolder, DataFile)) {
                    sResult = "FILEDELETE:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    if (DataFile.delete())
                        sResult = "FILEDELETE:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILEDELETE:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }//-- end else

            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILEDELETE:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILEDELETE:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // Runs the preview data sender on the main thread.
    private static final Handler SendPreviewDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new SendPreviewData());
        }
    };

}

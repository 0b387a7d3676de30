package com.velleren.cameraremote;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class AppHandlers {

   public static class RunFileSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                Environment.getExternalStorageDirectory().getPath();
                File theFile;
                if(AppShared.gFileNameRequested.toLowerCase().equals("lastphoto")) {
                    theFile = new File(AppShared.gLastPhotoPath);
                }
                else {
                    String fileSep = "/";
                    CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                    theFile = new File(AppShared.gRootFolder + sdf + fileSep + AppShared.gFileNameRequested);
                }
                if (theFile.exists()) {
                    //File is valid
                    String cMsg = "";
                    cMsg = "FILECONTENT:::" +
                            String.valueOf((int)theFile.length()) + ":::" +
                            theFile.getName() + ":::";
                    cMsg += "\r\n";
                    byte[] bFileContent = cMsg.getBytes();

                    if(!CancelRequestAction) {
                        if (AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                    }
                    Thread.sleep(250);
                    NewFileData = null;

                    fis = new FileInputStream(theFile);
                    is = new BufferedInputStream(fis);
                    bos = new ByteArrayOutputStream();
                    int i;

                    int nb = 0;
                    int size = 8192;
                    // Read the file and send it in chunks of "size" bytes whenever two chunks are buffered
                    i = is.read();
                    while (i != -1 && !CancelRequestAction) {
                        bos.write((byte) i);
                        i = is.read();
                        if(bos.size() >= (size * 2)) {
                            NewFileData = bos.toByteArray();
                            if(NewFileData != null) {
                                byte[] sendData;
                                int dataLength = NewFileData.length;
                                nb = dataLength / size;
                                if ((nb * size) < dataLength) {
                                    nb++;
                                }
                                for (int idx = 0; idx < nb; idx++) {
                                    sendData = new byte[size];
                                    int start = idx * size;
                                    for (int b = 0; b < size; b++) {
                                        int idx2 = start + b;
                                        if (idx2 < dataLength) {
                                            sendData[b] = NewFileData[idx2];
                                        } else {
                                            break;
                                        }
                                    }
                                    if (AppShared.gConnectionMode != 4) {
                                        if (AppShared.gConnectionMode == 1) {
                                            AppCameraMode.BluetoothService.write(sendData, 0, sendData.length);
                                        } else {
                                            if (AppCameraMode.WifiService != null) {
                                                AppCameraMode.WifiService.write(sendData, 0, sendData.length);
                                            }
                                        }
                                    }
                                }
                                if(NewFileData != null) {
                                    NewFileData = null;
                                }
                            }
                            bos.flush();
                            bos.close();
                            bos = null;
                            bos = new ByteArrayOutputStream();
                        }
                    }
                    if(bos.size() > 0) {
                        NewFileData = bos.toByteArray();
                    }
                    if(NewFileData != null && !CancelRequestAction) {
                        byte[] sendData;
                        int dataLength = NewFileData.length;
                        nb = dataLength / size;
                        if ((nb * size) < dataLength) {
                            nb++;
                        }
                        for (int idx = 0; idx < nb; idx++) {
                            if (CancelRequestAction) {
                                break;
                            }
                            sendData = new byte[size];
                            int start = idx * size;
                            for (int b = 0; b < size; b++) {
                                int idx2 = start + b;
                                if (idx2 < dataLength) {
                                    sendData[b] = NewFileData[idx2];
                                } else {
                                    break;
                                }
                            }
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(sendData, 0, sendData.length);
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(sendData, 0, sendData.length);
                                    }
                                }
                            }
                        }
                       if(NewFileData != null) {
                          NewFileData = null;
                       }
                    }                    
                    is.close();
                    is = null;
                    bos.flush();
                    bos.close();
                    bos = null;
                }
                else {
                    //Send no !!! File does NOT exist
                    String cMsg = "FILECONTENT:::NOFILE:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;

                CancelRequestAction = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    public static boolean CancelRequestAction = false;

    public static class RunFileSendUserFolder implements Runnable {
        @Override
        public void run() {
            DocumentFile theFile = null;
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                Environment.getExternalStorageDirectory().getPath();
                if(AppShared.gFileNameRequested.toLowerCase().equals("lastphoto")) {
                    theFile = AppShared.gLastRequestedFile;
                }
                else {
                    CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                    Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                    Uri userUri;
                    DocumentFile userDocFile;
                    userUri = Uri.parse(AppShared.PrefUserFolder);
                    userDocFile = DocumentFile.fromTreeUri(AppShared.gContext, userUri);
                    AppShared.gCurrentRecordingFolder = userDocFile.findFile(String.valueOf(sdf));
                    if(AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists()) {
                        AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userDocFile, String.valueOf(sdf));
                    }
                    theFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                    AppShared.gLastRequestedFile = theFile;
                }
                if (theFile != null && theFile.exists()) {
                    //File is valid
                    String cMsg = "";
                    cMsg = "FILECONTENT:::" +
                            String.valueOf((int)theFile.length()) + ":::" +
                            theFile.getName() + ":::";
                    cMsg += "\r\n";
                    byte[] bFileContent = cMsg.getBytes();

                    if(!CancelRequestAction) {
                        if (AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                    }
                    Thread.sleep(250);

                    InputStream fis;
                    NewFileData = null;

                    fis = AppShared.gActivity.getContentResolver().openInputStream(theFile.getUri());
                    is = new BufferedInputStream(fis);
                    bos = new ByteArrayOutputStream();
                    int i;

                    int nb = 0;
                    int size = 8192;
                    // Read the file and send it in chunks of "size" bytes whenever two chunks are buffered
                    i = is.read();
                    while (i != -1 && !CancelRequestAction) {
                        bos.write((byte) i);
                        i = is.read();
                        if(bos.size() >= (size * 2)) {
                            NewFileData = bos.toByteArray();
                            if(NewFileData != null) {
                                byte[] sendData;
                                int dataLength = NewFileData.length;
                                nb = dataLength / size;
                                if ((nb * size) < dataLength) {
                                    nb++;
                                }
                                for (int idx = 0; idx < nb; idx++) {
                                    sendData = new byte[size];
                                    int start = idx * size;
                                    for (int b = 0; b < size; b++) {
                                        int idx2 = start + b;
                                        if (idx2 < dataLength) {
                                            sendData[b] = NewFileData[idx2];
                                        } else {
                                            break;
                                        }
                                    }
                                    if (AppShared.gConnectionMode != 4) {
                                        if (AppShared.gConnectionMode == 1) {
                                            AppCameraMode.BluetoothService.write(sendData, 0, sendData.length);
                                        } else {
                                            if (AppCameraMode.WifiService != null) {
                                                AppCameraMode.WifiService.write(sendData, 0, sendData.length);
                                            }
                                        }
                                    }
                                }
                                if(NewFileData != null) {
                                    NewFileData = null;
                                }
                            }
                            bos.flush();
                            bos.close();
                            bos = null;
                            bos = new ByteArrayOutputStream();
                        }
                    }
                    if(bos.size() > 0) {
                        NewFileData = bos.toByteArray();
                    }
                    if(NewFileData != null && !CancelRequestAction) {
                        byte[] sendData;
                        int dataLength = NewFileData.length;
                        nb = dataLength / size;
                        if ((nb * size) < dataLength) {
                            nb++;
                        }
                        for (int idx = 0; idx < nb; idx++) {
                            if (CancelRequestAction) {
                                break;
                            }
                            sendData = new byte[size];
                            int start = idx * size;
                            for (int b = 0; b < size; b++) {
                                int idx2 = start + b;
                                if (idx2 < dataLength) {
                                    sendData[b] = NewFileData[idx2];
                                } else {
                                    break;
                                }
                            }
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(sendData, 0, sendData.length);
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(sendData, 0, sendData.length);
                                    }
                                }
                            }
                        }
                        if(NewFileData != null) {
                            NewFileData = null;
                        }
                    }
                    is.close();
                    is = null;
                    bos.flush();
                    bos.close();
                    bos = null;
                }
                else {
                    //Send no !!! File does NOT exist
                    String cMsg = "FILECONTENT:::NOFILE:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;
                CancelRequestAction = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    private static ByteArrayOutputStream bos;
    private static byte[] NewFileData;
    private static FileInputStream fis;
    private static BufferedInputStream is;

    //Batch folder file send
    private static StringBuilder sb;

    public static class RunFolderFilesSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                File theDir = new File(AppShared.gRootFolder + sdf);
                if (theDir.exists() && theDir.isDirectory()) {
                    sb = new StringBuilder();
                    File [] myFiles = theDir.listFiles(new Util.FolderFileFilterToSend());
                    Arrays.sort(myFiles, new Comparator<File>(){
                        public int compare(File f1, File f2) {
                            return ((String)f2.getName().toLowerCase())
                                    .compareTo((String)f1.getName().toLowerCase()); } });
                    // Files are sent in pages of 10, selected by gFolderFileSendIndex (1-based)
                    int idx = 0;
                    int StartIdx = ((AppShared.gFolderFileSendIndex - 1) * 10) + 1;
                    int EndIdx = AppShared.gFolderFileSendIndex * 10;
                    for(File thisFile : myFiles) {
                        if(thisFile.isFile()) {
                            idx++;
                            if(idx >= StartIdx && idx <= EndIdx) {
                                if (sb.length() > 0) {
                                    sb.append("|::|");
                                }
                                sb.append(Util.GetFileInfoString(thisFile));
                                if (thisFile.getName().endsWith("mp4")) {
                                    sb.append(Base64.encodeBytes(Util.GetVideoFileData(thisFile)));
                                } else {
                                    sb.append(Base64.encodeBytes(Util.GetImageFileData(thisFile)));
                                }
                            }
                        }
                    }
                    if(sb != null && sb.length() > 0) {
                        AppShared.gFolderFileListData = sb.toString().getBytes();
                        AppShared.FileListDataLength = AppShared.gFolderFileListData.length;
                    }
                    else {
                        AppShared.gFolderFileListData = null;
                        AppShared.FileListDataLength = 0;
                    }

                    if(sb != null && sb.length() > 0) {
                        String cMsg = "";
                        cMsg = "FOLDERFILES:::" +
                                String.valueOf(AppShared.FileListDataLength) + ":::" +
                                String.valueOf(myFiles.length) + ":::";
                        cMsg += "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(!CancelRequestAction) {
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(bFileContent);
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(bFileContent);
                                    }
                                }
                            }
                            SendFolderFilesDataHandler.sendEmptyMessageDelayed(0, 400);
                        }
                    }
                    else {
                        String cMsg = "FOLDERFILES:::NOFILES:::" + "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                        MyCameraPreview.RequestPreviewFrame(13);
                    }
                }
                else {
                    //Send no !!! Folder does NOT exist
                    String cMsg = "FOLDERFILES:::NOFOLDER:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;
                CancelRequestAction = false;
                AppShared.gFolderNameRequested = "";
            }
        }
    }

    public static class RunFolderFilesSendUserFolder implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                Uri userUri;
                DocumentFile userDocFile = null;
                userUri = Uri.parse(AppShared.PrefUserFolder);
                userDocFile = DocumentFile.fromTreeUri(AppShared.gContext, userUri);
                AppShared.gCurrentRecordingFolder = userDocFile.findFile(String.valueOf(sdf));
                if(AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists()) {
                    AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userDocFile, String.valueOf(sdf));
                }
                if (AppShared.gCurrentRecordingFolder.exists() &&
                        AppShared.gCurrentRecordingFolder.isDirectory()) {
                    sb = new StringBuilder();
                    DocumentFile [] myFiles = AppShared.gCurrentRecordingFolder.listFiles();
                    // Files are sent in pages of 10, selected by gFolderFileSendIndex (1-based)
                    int idx = 0;
                    int StartIdx = ((AppShared.gFolderFileSendIndex - 1) * 10) + 1;
                    int EndIdx = AppShared.gFolderFileSendIndex * 10;
                    for(DocumentFile thisFile : myFiles) {
                        if(thisFile.isFile()) {
                            idx++;
                            if(idx >= StartIdx && idx <= EndIdx) {
                                if (sb.length() > 0) {
                                    sb.append("|::|");
                                }
                                sb.append(Util.GetFileInfoStringUserFolder(thisFile));
                                if (thisFile.getName().endsWith("mp4")) {
                                    sb.append(Base64.encodeBytes(Util.GetVideoFileDataUserFolder(thisFile)));
                                } else {
                                    sb.append(Base64.encodeBytes(Util.GetImageFileDataUserFolder(thisFile)));
                                }
                            }
                        }
                    }
                    if(sb != null && sb.length() > 0) {
                        AppShared.gFolderFileListData = sb.toString().getBytes();
                        AppShared.FileListDataLength = AppShared.gFolderFileListData.length;
                    }
                    else {
                        AppShared.gFolderFileListData = null;
                        AppShared.FileListDataLength = 0;
                    }

                    if(sb != null && sb.length() > 0) {
                        String cMsg = "";
                        cMsg = "FOLDERFILES:::" +
                                String.valueOf(AppShared.FileListDataLength) + ":::" +
                                String.valueOf(myFiles.length) + ":::";
                        cMsg += "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(!CancelRequestAction) {
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(bFileContent);
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(bFileContent);
                                    }
                                }
                            }
                            SendFolderFilesDataHandler.sendEmptyMessageDelayed(0, 400);
                        }
                    }
                    else {
                        String cMsg = "FOLDERFILES:::NOFILES:::" + "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                        MyCameraPreview.RequestPreviewFrame(13);
                    }
                }
                else {
                    //Send no !!! Folder does NOT exist
                    String cMsg = "FOLDERFILES:::NOFOLDER:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;
                CancelRequestAction = false;
                AppShared.gFolderNameRequested = "";
            }
        }
    }

    private static class SendFolderFilesData implements Runnable {
        @Override
        public void run() {
            if(!CancelRequestAction) {
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(AppShared.gFolderFileListData, 0, AppShared.gFolderFileListData.length);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(AppShared.gFolderFileListData, 0, AppShared.gFolderFileListData.length);
                        }
                    }
                }
            }
            MyCameraPreview.RequestPreviewFrame(13);
        }
    }
    private static final Handler SendFolderFilesDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            new Handler().post(new SendFolderFilesData());
        }
    }; //End of Handler

}

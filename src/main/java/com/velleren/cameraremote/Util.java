package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers shared by all screens: preferences, app and user (SAF) folders, display, bitmaps,
 * the folder file list sent to the remote, and the shared menu and action routing.
 */
public class Util {

	//region PREFERENCES

	public static void SavePreferenceString(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void SavePreferenceBoolean(SharedPreferences sp, String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static void SavePreferenceInteger(SharedPreferences sp, String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	/**
	 * Same store as LoadPreferenceSetting reads, so a reload right after sees the value.
	 */
	public static void SavePreferenceSetting(Context context, String key, String value) {
		SavePreferenceString(GetAppSharedPreference(context), key, value);
	}

	public static SharedPreferences GetAppSharedPreference(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Loads the stored settings that no screen reads back itself into AppShared. The store is taken
	 * from the context, because gPreferences may not be set yet.
	 */
	public static void LoadPreferenceSetting(Context context) {
		try {
			SharedPreferences sp = GetAppSharedPreference(context);
			AppShared.gPreferences = sp;
			AppShared.PrefUserFolder = sp.getString("pref_user_folder_key", "");
			AppShared.gGcmAccount = sp.getString("gcm-account", "");
			AppShared.gWebUploadToCloud = sp.getBoolean("web-upload-to-cloud", false);
			AppShared.gPreviewUploadInterval = sp.getInt("upload-interval", AppShared.gPreviewUploadInterval);
			AppShared.gWebControllerHost = sp.getString("web-controller-host", AppShared.gWebControllerHost);
			AppShared.gWebControllerPort = sp.getInt("web-controller-port", AppShared.gWebControllerPort);
			AppShared.Preview2VideoSize = sp.getString("pref_preview2_video_size", "");
			AppShared.Preview2PictureSize = sp.getString("pref_preview2_picture_size", "");
			// Same defaults as the settings screen's check boxes.
			AppShared.gSaveLocation = sp.getBoolean("pref_camera_recordlocaiton_key", false);
			AppShared.gCameraZoomEnabled = sp.getBoolean("pref_camera_zoomtoggle_key", true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Value list of one setting for the remote or the watch: "id|Label=value,Label=value|current",
	 * e.g. "53|Auto=auto,Macro=macro|auto". Zoom (75) lists the ratios and the current index:
	 * "75|100,110,120|0". The lists come from AppCameraSettings, filled from the open camera.
	 */
	public static String GetPreferenceValuesString(Context context, int setting, SharedPreferences sp) {
		if (setting == AppSharedWear.MESSAGE_ZOOM_VALUES_REQUEST) {
			return "75|" + MyCameraHelper.GetZoomValuesString() + "|" + String.valueOf(AppShared.gCameraZoomValue);
		}
		AppCameraSettings.getPreferenceValues(context);
		Map<String, String> map = null;
		String current = "";
		switch (setting) {
			case AppSharedWear.MESSAGE_PICTURESIZE_REQUEST:
				map = AppCameraSettings.PictureSizeMap;
				current = sp.getString("pref_camera_picturesize_key", "1024x768");
				break;
			case AppSharedWear.MESSAGE_JPEGQUALITY_REQUEST:
				map = AppCameraSettings.JpegQualityMap;
				current = sp.getString("pref_camera_jpegquality_key", "95");
				break;
			case AppSharedWear.MESSAGE_FOCUSMODE_REQUEST:
				map = AppCameraSettings.FocusModeMap;
				current = sp.getString("pref_camera_focusmode_key", "auto");
				break;
			case AppSharedWear.MESSAGE_FLASHMODE_REQUEST:
				map = AppCameraSettings.FlashModeMap;
				current = sp.getString("pref_camera_flashmode_key", "auto");
				break;
			case AppSharedWear.MESSAGE_VIDEOSIZE_REQUEST:
				map = AppCameraSettings.VideoSizeMap;
				current = sp.getString("pref_camera_videosize_key", "640x480");
				break;
			case AppSharedWear.MESSAGE_VIDEODURATION_REQUEST:
				map = AppCameraSettings.VideoDurationMap;
				current = sp.getString("pref_camera_video_duration_key", "1");
				break;
			case AppSharedWear.MESSAGE_PREVIEWSIZE_REQUEST:
				map = AppCameraSettings.PreviewSizeMap;
				current = sp.getString("pref_camera_previewsize_key", "352x288");
				break;
			case AppSharedWear.MESSAGE_PREVIEWQUALITY_REQUEST:
				map = AppCameraSettings.PreviewQualityMap;
				current = sp.getString("pref_camera_previewquality_key", "70");
				break;
		}
		StringBuilder list = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (list.length() > 0) list.append(",");
				list.append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		return String.valueOf(setting) + "|" + list.toString() + "|" + current;
	}

	//endregion

	//region FOLDERS

	public static boolean isUserFolderMode() {
		return AppShared.PrefUserFolder != null && AppShared.PrefUserFolder.length() > 0;
	}

	/**
	 * Makes the app root with the records, temp and download folders that other code writes into.
	 */
	public static void CheckAndCreateAppFolders() {
		try {
			CheckAndCreateSubFolder(AppShared.RootFolder, "records");
			CheckAndCreateSubFolder(AppShared.RootFolder, "temp");
			CheckAndCreateSubFolder(AppShared.RootFolder, "download");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Makes the download and thumb folders in the user's document tree.
	 */
	public static void CheckAndCreateUserFolders(String treeUri) {
		try {
			DocumentFile tree = DocumentFile.fromTreeUri(AppShared.gContext, Uri.parse(treeUri));
			if (tree.findFile("download") == null) tree.createDirectory("download");
			if (tree.findFile("thumb") == null) tree.createDirectory("thumb");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The root must end with a separator. True when the folder exists afterwards.
	 */
	public static boolean CheckAndCreateSubFolder(String root, String sub) {
		File folder = new File(root + sub);
		if (!folder.exists()) folder.mkdirs();
		return folder.isDirectory();
	}

	public static DocumentFile CreateNewUserFolder(DocumentFile parent, String name) {
		return parent.createDirectory(name);
	}

	/**
	 * A new records/yyyy-MM-dd_HH-mm-ss folder for saved preview frames, kept in
	 * AppHandlers.CurrentPreviewRecordFolder.
	 */
	public static boolean CreatePreviewRecordFolder() {
		String folder = CreatePreviewRecordFolder2();
		if (folder == null) return false;
		AppHandlers.CurrentPreviewRecordFolder = folder;
		return true;
	}

	/**
	 * User-folder version: the new folder goes under "records" in the document tree and becomes
	 * gCurrentRecordingFolder; its Uri marks CurrentPreviewRecordFolder as set.
	 */
	public static boolean CreatePreviewRecordUserFolder() {
		try {
			DocumentFile tree = DocumentFile.fromTreeUri(AppShared.gContext, Uri.parse(AppShared.PrefUserFolder));
			DocumentFile records = tree.findFile("records");
			if (records == null) records = CreateNewUserFolder(tree, "records");
			AppShared.gCurrentRecordingFolder = CreateNewUserFolder(records, DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date()).toString());
			if (AppShared.gCurrentRecordingFolder == null) return false;
			AppHandlers.CurrentPreviewRecordFolder = AppShared.gCurrentRecordingFolder.getUri().toString();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Makes a new records/yyyy-MM-dd_HH-mm-ss folder and returns its path ending in "/", or null.
	 */
	public static String CreatePreviewRecordFolder2() {
		String name = DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date()).toString();
		if (!CheckAndCreateSubFolder(AppShared.RootFolder + "records/", name)) return null;
		return AppShared.RootFolder + "records/" + name + "/";
	}

	/**
	 * Selfie photos go to RootFolder/selfie/.
	 */
	public static boolean CreateSelfieRecordFolder() {
		AppShared.SelfieRecordFolder = AppShared.RootFolder + "selfie/";
		return CheckAndCreateSubFolder(AppShared.RootFolder, "selfie");
	}

	public static boolean CheckSDCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void SaveExceptionToFile(String path, Throwable e) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(path));
			e.printStackTrace(writer);
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void SaveToFile(String path, String content) {
		try {
			FileWriter writer = new FileWriter(path);
			writer.write(content);
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//endregion

	//region DISPLAY

	public static void ShowBadValueMessage(Context context, String title, String message) {
		try {
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int GetDisplayPixel(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Full screen size in pixels, as the decor view and the screen cast see it.
	 */
	public static void LoadDisplayWidthHeight(Activity activity) {
		try {
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getRealSize(size);
			AppShared.DisplayWidth = size.x;
			AppShared.DisplayHeight = size.y;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * gDegrees = display rotation in degrees: 0, 90, 180 or 270.
	 */
	public static void LoadDeviceRotation(Activity activity) {
		try {
			switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90: AppShared.gDegrees = 90; break;
				case Surface.ROTATION_180: AppShared.gDegrees = 180; break;
				case Surface.ROTATION_270: AppShared.gDegrees = 270; break;
				default: AppShared.gDegrees = 0; break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * JPEG rotation for Parameters.setRotation from the device angle of the orientation listener
	 * (0-359, or -1 when unknown, taken as upright) and the sensor orientation.
	 */
	public static int GetImageRotation(Camera.CameraInfo info, int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) orientation = 0;
		orientation = (orientation + 45) / 90 * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation - orientation + 360) % 360;
		return (info.orientation + orientation) % 360;
	}

	/**
	 * Legacy Preview: picture size and JPEG quality from the settings, as AppMain sets them.
	 */
	public static void SetCameraParameter(Context context, Camera camera, SharedPreferences sp) {
		try {
			Camera.Parameters p = camera.getParameters();
			p.set("picture-size", sp.getString("pref_camera_picturesize_key", context.getString(R.string.pref_camera_picturesize_default)));
			p.set("jpeg-quality", sp.getString("pref_camera_jpegquality_key", context.getString(R.string.pref_camera_jpegquality_default)));
			camera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//endregion

	//region BITMAPS AND DATA

	/**
	 * NV21 (w*h Y bytes, then interleaved V and U) to one 0xFFRRGGBB int per pixel.
	 */
	public static void decodeYUV(int[] argb, byte[] nv21, int width, int height) {
		final int frameSize = width * height;
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & nv21[yp]) - 16;
				if (y < 0) y = 0;
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);
				if (r < 0) r = 0; else if (r > 262143) r = 262143;
				if (g < 0) g = 0; else if (g > 262143) g = 262143;
				if (b < 0) b = 0; else if (b > 262143) b = 262143;
				argb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/**
	 * GZIP of a frame; the remote undoes it with UnzipByteData.
	 */
	public static byte[] ZipByteData(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		GZIPOutputStream zip = new GZIPOutputStream(bos);
		zip.write(data);
		zip.close();
		return bos.toByteArray();
	}

	/**
	 * Data that is not a GZIP stream (a plain JPEG sent while CompressData is still set) comes back
	 * as it was.
	 */
	public static byte[] UnzipByteData(byte[] data) {
		try {
			GZIPInputStream unzip = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 2);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = unzip.read(buffer)) > 0) bos.write(buffer, 0, n);
			unzip.close();
			return bos.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Last result of FlipBitmap, saved instead of the raw frame when FlipRemotePreview is on.
	 */
	public static Bitmap RotatedBitmap = null;

	/**
	 * Mirrors the bitmap; the copy is also kept in RotatedBitmap. On failure the previous
	 * RotatedBitmap is returned.
	 */
	public static Bitmap FlipBitmap(Bitmap bmp, boolean horizontal, boolean vertical) {
		try {
			Matrix matrix = new Matrix();
			matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
			RotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RotatedBitmap;
	}

	public static Bitmap GetScaledBitmap(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * Largest power of two that keeps the image at least maxWidth x maxHeight (0 = any height).
	 */
	private static int GetSampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		while (sample * 2 <= width && width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) sample *= 2;
		return sample;
	}

	/**
	 * Image file decoded subsampled to about maxWidth x maxHeight; null if it cannot be read.
	 */
	public static Bitmap GetThumbnailSize(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = GetSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap GetImageForPlayer(String path, int maxWidth) {
		return GetThumbnailSize(path, maxWidth, 0);
	}

	/**
	 * Icon of an APK file, or null.
	 */
	public static Bitmap GetApkIcon(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
			if (info == null) return null;
			info.applicationInfo.sourceDir = apkPath;
			info.applicationInfo.publicSourceDir = apkPath;
			Drawable icon = info.applicationInfo.loadIcon(pm);
			if (icon instanceof BitmapDrawable) return ((BitmapDrawable) icon).getBitmap();
			int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
			int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, w, h);
			icon.draw(new Canvas(bmp));
			return bmp;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	//endregion

	//region FOLDER FILE LIST (FOLDERFILES)

	/**
	 * Photos and videos of a record folder.
	 */
	public static class FolderFileFilterToSend implements FileFilter {
		public boolean accept(File file) {
			String name = file.getName().toLowerCase();
			return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".mp4"));
		}
	}

	/*
	 * One FOLDERFILES entry is "<name>:::<length>:::<lastModified ms>:::<Base64 JPEG thumbnail>",
	 * entries joined by "|::|". The thumbnail fits 200x150 (the photo frame size) and is empty when
	 * none can be made. Base64 holds no ':' or '|', so the receiver splits entries on "|::|" and
	 * each entry on ":::" with limit -1.
	 */

	public static String GetFileInfoString(File file) {
		return file.getName() + ":::" + String.valueOf(file.length()) + ":::" + String.valueOf(file.lastModified()) + ":::";
	}

	public static String GetFileInfoStringUserFolder(DocumentFile file) {
		return file.getName() + ":::" + String.valueOf(file.length()) + ":::" + String.valueOf(file.lastModified()) + ":::";
	}

	/**
	 * JPEG of the bitmap scaled to fit 200x150; no bytes for no bitmap.
	 */
	private static byte[] GetThumbnailJpeg(Bitmap bmp) {
		if (bmp == null) return new byte[0];
		float scale = Math.min(1f, Math.min(200f / bmp.getWidth(), 150f / bmp.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		return bos.toByteArray();
	}

	public static byte[] GetImageFileData(File file) {
		return GetThumbnailJpeg(GetThumbnailSize(file.getPath(), 200, 150));
	}

	public static byte[] GetVideoFileData(File file) {
		return GetThumbnailJpeg(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
	}

	public static byte[] GetImageFileDataUserFolder(DocumentFile file) {
		try {
			ContentResolver resolver = AppShared.gContext.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(file.getUri());
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = GetSampleSize(options.outWidth, options.outHeight, 200, 150);
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(file.getUri());
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return GetThumbnailJpeg(bmp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new byte[0];
	}

	public static byte[] GetVideoFileDataUserFolder(DocumentFile file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(AppShared.gContext, file.getUri());
			return GetThumbnailJpeg(retriever.getFrameAtTime());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { retriever.release(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		return new byte[0];
	}

	//endregion

	//region SIZES AND TYPES

	public static String GetFileSizeString(long size) {
		if (size < 1024) return String.valueOf(size) + " B";
		if (size < 1024L * 1024) return String.format("%.1f KB", size / 1024.0);
		if (size < 1024L * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
		return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * MIME type from the extension of a file Uri string; null when unknown.
	 */
	public static String GetFileMimeType2(String url) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase());
	}

	public static String GetStringFromSize(Camera.Size size) {
		return String.valueOf(size.width) + "x" + String.valueOf(size.height);
	}

	/**
	 * "WxH" to a Point with x = width and y = height.
	 */
	public static Point GetStringToSizePoint(String size) {
		String[] parts = size.split("x");
		return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	public static double GetMbToGb(double mb) {
		return mb / 1024.0;
	}

	//endregion

	//region STATUS

	/**
	 * Battery part of the status handed to MyCameraPreview.Events.NewBatteryDiskStatus.
	 */
	public static class BatteryStatusData {
	}

	/**
	 * Time the last BATTERYDISK status went out (ms).
	 */
	public static long BatteryDiskStatusSentTime = 0;

	//endregion

	//region APPS AND ACTIVITIES

	public static boolean IsSameClass(Context context, String className) {
		return context.getClass().getName().equals(className);
	}

	/**
	 * True when a task of this app has the activity on top. No context counts as not running.
	 */
	public static boolean IsActivityRunning(Context context, Class<?> activityClass) {
		if (context == null) return false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (task.topActivity != null && task.topActivity.getClassName().equals(activityClass.getName())) return true;
		}
		return false;
	}

	public static boolean IsAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	public static void LaunchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) context.startActivity(intent);
	}

	/**
	 * AppShared.AdAction codes: 6 opens the file explorer. 10 (upgrade app) does nothing: this
	 * build has no store.
	 */
	public static void ProcessUserAction(Activity activity, Context context, int action) {
		if (action == 6) {
			activity.startActivity(new Intent(context, AppFileExplorer.class));
		}
	}

	/**
	 * Options-menu items shared by the screens: help and exit.
	 */
	public static boolean GlobalMenuItemClickListener(Activity activity, Context context, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_help) {
			activity.startActivity(new Intent(context, AppHelp.class));
			return true;
		} else if (id == R.id.action_exit) {
			activity.finish();
			return true;
		}
		return false;
	}

	//endregion
}

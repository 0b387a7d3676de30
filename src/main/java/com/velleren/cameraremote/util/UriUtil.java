package com.velleren.cameraremote.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremote.AppShared;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content Uri helpers; the ContentResolver comes from AppShared.gContext.
 */
public class UriUtil {

	// edge of a thumbnail, as MediaStore's MICRO_KIND
	private static final int THUMB_SIZE = 96;

	/**
	 * Lets a file:// Uri go into an Intent on API 24+ (otherwise FileUriExposedException),
	 * by resetting the VM policy that forbids it.
	 */
	public static void DisableDeathOnFileUriException2() {
		if (Build.VERSION.SDK_INT >= 24) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		}
	}

	/**
	 * The image of uri resized to exactly width x height, or null if it is no image.
	 */
	public static Bitmap getBitmapScaledFromUri(Uri uri, int width, int height) throws IOException {
		Bitmap bitmap = DecodeSampled(uri, width, height);
		if (bitmap == null) return null;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}

	/**
	 * A small bitmap of the image document at uri, or null when it cannot be read.
	 */
	public static Bitmap getThumbnailFromDocumentUri(Uri uri) {
		try {
			return DecodeSampled(uri, THUMB_SIZE, THUMB_SIZE);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Thumbnail of file: its .jpg in thumbFolder (.dng/.mp4 named .jpg) when there is one,
	 * else made from the file itself (a frame for a video).
	 */
	public static Bitmap GetThumbBitmapFromDocumentUri(DocumentFile thumbFolder, DocumentFile file) {
		Bitmap bitmap = null;
		try {
			String name = file.getName();
			if (thumbFolder != null && name != null) {
				DocumentFile thumb = thumbFolder.findFile(name.replace(".dng", ".jpg").replace(".mp4", ".jpg"));
				if (thumb != null && thumb.exists()) bitmap = getThumbnailFromDocumentUri(thumb.getUri());
			}
			if (bitmap == null && name != null && name.endsWith(".mp4")) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(AppShared.gContext, file.getUri());
					Bitmap frame = retriever.getFrameAtTime();
					if (frame != null) {
						float scale = Math.min(1f, (float) THUMB_SIZE / Math.min(frame.getWidth(), frame.getHeight()));
						bitmap = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)), Math.max(1, Math.round(frame.getHeight() * scale)), true);
					}
				} finally {
					retriever.release();
				}
			} else if (bitmap == null) {
				bitmap = getThumbnailFromDocumentUri(file.getUri());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	// decodes uri subsampled by a power of two, keeping at least width x height
	private static Bitmap DecodeSampled(Uri uri, int width, int height) throws IOException {
		ContentResolver resolver = AppShared.gContext.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = resolver.openInputStream(uri);
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) is.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		is = resolver.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) is.close();
		}
	}
}

package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Preview frame conversions.
 */
public class UtilGraphic {

	/**
	 * NV21 (YUV420SP: width*height Y bytes, then interleaved V,U for each 2x2 block) to one
	 * 0xFFRRGGBB int per pixel in rgb. A frame smaller than width x height throws
	 * ArrayIndexOutOfBoundsException; callers probe the frame size with that.
	 */
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0) y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				// BT.601 in fixed point (x1024)
				int y1192 = 1192 * y;
				int r = y1192 + 1634 * v;
				int g = y1192 - 833 * v - 400 * u;
				int b = y1192 + 2066 * u;
				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/**
	 * Same conversion as decodeYUV420SP.
	 */
	public static void decodeYUV(int[] out, byte[] yuv420sp, int width, int height) {
		decodeYUV420SP(out, yuv420sp, width, height);
	}

	/**
	 * True when data holds the number of bytes the header announced.
	 */
	public static boolean checkDataLength(byte[] data, int length) {
		return data != null && data.length == length;
	}

	/**
	 * NV21 frame to an ARGB_8888 bitmap. RenderScript's YuvToRGB intrinsic did this once;
	 * RenderScript is gone, so it is done in Java with the same result.
	 */
	public static Bitmap YuvToRGBRenderScript(Context context, byte[] yuv, int width, int height) {
		int[] argb = new int[width * height];
		decodeYUV420SP(argb, yuv, width, height);
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}
}

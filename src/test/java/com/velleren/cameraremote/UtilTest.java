/*
 * Checks Util's helpers under Robolectric with native graphics, so Bitmap compress, decode and
 * pixel reads act on real pixels. The cases are a zip round trip, NV21-to-ARGB decoding of a 2x2
 * frame and creation of the app's subfolders under AppShared.RootFolder. It also covers saving and
 * reloading the user-folder preference, the colon-separated file entry plus thumbnail that the
 * remote splits, and a horizontal flip whose result is also kept in Util.RotatedBitmap.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import net.iharder.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {

	@Test
	public void zipThenUnzipGivesTheBytesBack() throws Exception {
		byte[] data = new byte[5000];
		// The values repeat every 7 bytes, so a working compressor must make the 5000 bytes
		// smaller, and unzipping must give back every byte.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7);
		byte[] zipped = Util.ZipByteData(data);
		assertTrue(zipped.length < data.length);
		assertArrayEquals(data, Util.UnzipByteData(zipped));
	}

	@Test
	public void decodeYuvOfAKnownFrame() {
		// 2x2 NV21: Y plane, then one V,U pair. Video white, then a red chroma.
		byte[] white = {(byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128};
		// decodeYUV fills width*height ints, 4 for a 2x2 frame.
		int[] argb = new int[4];
		Util.decodeYUV(argb, white, 2, 2);
		// With neutral chroma, luma 235 decodes to 254 in each channel with full alpha; argb[3] is
		// the bottom-right pixel.
		assertEquals(0xFFFEFEFE, argb[3]);
		// In NV21 order the pair is V 240 then U 90, on luma 81.
		byte[] red = {81, 81, 81, 81, (byte) 240, 90};
		Util.decodeYUV(argb, red, 2, 2);
		// Ranges are asserted instead of exact values; all four pixels share the one chroma pair,
		// so checking argb[0] is enough.
		assertTrue(Color.red(argb[0]) > 200 && Color.green(argb[0]) < 40 && Color.blue(argb[0]) < 40);
	}

	@Test
	public void appFoldersAreMadeUnderTheRoot() {
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		// Must create the records, temp and download folders under RootFolder, each checked as a
		// directory.
		Util.CheckAndCreateAppFolders();
		for (String sub : new String[] {"records", "temp", "download"})
			assertTrue(sub, new File(AppShared.RootFolder + sub).isDirectory());
	}

	@Test
	public void savedPreferenceIsLoadedBack() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		Util.SavePreferenceSetting(ctx, "pref_user_folder_key", "content://tree/x");
		// The static field is cleared after saving, so the value after loading can only come from
		// the stored preference.
		AppShared.PrefUserFolder = "";
		Util.LoadPreferenceSetting(ctx);
		assertEquals("content://tree/x", AppShared.PrefUserFolder);
		// A non-empty user folder turns user-folder mode on.
		assertTrue(Util.isUserFolderMode());
	}

	@Test
	public void fileInfoOfARealFileParsesAsTheRemoteSplitsIt() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p1.jpg");
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// as the camera builds one FOLDERFILES entry
		String entry = Util.GetFileInfoString(file) + Base64.encodeBytes(Util.GetImageFileData(file));
		// A limit of -1 keeps trailing empty fields, so an empty thumbnail would still appear as
		// fields[3] instead of being dropped.
		String[] fields = entry.split(":::", -1);
		assertEquals("p1.jpg", fields[0]);
		assertEquals(file.length(), Long.parseLong(fields[1]));
		assertEquals(file.lastModified(), Long.parseLong(fields[2]));
		byte[] thumb = Base64.decode(fields[3]);
		Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		// A 400x300 source gives a 200-wide thumbnail.
		assertEquals(200, decoded.getWidth());
	}

	@Test
	public void flipBitmapMirrorsAndKeepsTheResult() {
		Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.RED);
		bmp.setPixel(1, 0, Color.GREEN);
		// With the first flag set and the second clear, a red-then-green 2x1 bitmap must become
		// green-then-red.
		Bitmap flipped = Util.FlipBitmap(bmp, true, false);
		assertEquals(Color.GREEN, flipped.getPixel(0, 0));
		assertEquals(Color.RED, flipped.getPixel(1, 0));
		// A reference comparison: the returned bitmap is the same object that Util stores in
		// RotatedBitmap.
		assertTrue(flipped == Util.RotatedBitmap);
	}
}

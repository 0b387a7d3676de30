/*
 * Exercises the screen that pages through one record folder's images, started with the folder path
 * in the extra named folder and the flags the listing screen uses. The pager's pages are
 * MyImageFragment instances ordered oldest first by modification time, each showing a file name
 * and a picture size. Tests build folders with set times and launch or recreate the screen. They
 * press previous, next, play and full screen, and advance the main looper clock so timed play can
 * run. Native graphics mode lets Png write real PNG files whose sizes can be read back.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppPlayer2Test {

	private static void Png(File file, int w, int h, long time) throws Exception {
		// A blank ARGB bitmap of w by h is written as PNG; the time is set after the stream is
		// closed, so writing does not change it.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		file.setLastModified(time);
	}

	// as AppPlay starts it for a record folder of two images
	private static AppPlayer2 Start() throws Exception {
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		File folder = new File(AppShared.RootFolder + "records/20240101");
		folder.mkdirs();
		// b.png is newer and smaller and a.png older and larger, so the order and the size shown
		// on each page tell which file a page holds.
		Png(new File(folder, "b.png"), 20, 10, 2000000);
		Png(new File(folder, "a.png"), 40, 30, 1000000);
		return Launch(folder).get();
	}

	private static ActivityController<AppPlayer2> Launch(File folder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayer2.class);
		intent.putExtra("folder", folder.getAbsolutePath());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ActivityController<AppPlayer2> controller = Robolectric.buildActivity(AppPlayer2.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	// a record folder of count empty images, modified at the given times in turn
	private static File Folder(String name, int count, long... times) throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/records/" + name);
		folder.mkdirs();
		for (int i = 0; i < count; i++) {
			File f = new File(folder, "p" + (10 + i) + ".png");
			f.createNewFile();
			// The files are empty, so only their names and times matter; i % times.length cycles
			// through the given times.
			f.setLastModified(times[i % times.length]);
		}
		return folder;
	}

	private static String Page(AppPlayer2 act, int position, int id) {
		View page = act.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPagerImage + ":" + position).getView();
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesThroughTwoImagesOldestFirstAndPlaysToTheLast() throws Exception {
		AppPlayer2 act = Start();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewPagerImage);
		View previous = act.findViewById(R.id.imageViewPrevious);
		View next = act.findViewById(R.id.imageViewNext);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("a.png", Page(act, 0, R.id.textViewFileName));
		// a.png, the older file, comes first, with its 40 by 30 size.
		assertEquals("40 x 30", Page(act, 0, R.id.textViewImageSize));

		next.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("b.png", Page(act, 1, R.id.textViewFileName));
		assertEquals("20 x 10", Page(act, 1, R.id.textViewImageSize));
		next.performClick();
		// At the last page, next leaves the pager where it is.
		assertEquals(1, pager.getCurrentItem());
		previous.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, pager.getCurrentItem());

		// play: a page every 2 s, with previous and next hidden, and a stop at the last page
		act.findViewById(R.id.imageViewPlay).performClick();
		assertEquals(View.INVISIBLE, next.getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, next.getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, previous.getVisibility());
	}

	@Test
	public void leavingWhilePlayingEndsThePlay() throws Exception {
		ActivityController<AppPlayer2> first = Launch(Folder("a", 3, 1000000, 2000000, 3000000));
		first.get().findViewById(R.id.imageViewPlay).performClick();
		// The first screen is torn down while play is running, and a second screen is then
		// launched on another folder.
		first.pause().stop().destroy();
		AppPlayer2 act = Launch(Folder("b", 3, 1000000, 2000000, 3000000)).get();
		// After 2 s, one play step, the new screen must still be on page 0 with next shown, so no
		// play has carried over from the first screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, act.findViewById(R.id.imageViewNext).getVisibility());
		assertEquals(0, ((ViewPager) act.findViewById(R.id.viewPagerImage)).getCurrentItem());
	}

	@Test
	public void anotherFolderStartsAtItsFirstPage() throws Exception {
		ActivityController<AppPlayer2> first = Launch(Folder("a", 3, 1000000, 2000000, 3000000));
		first.get().findViewById(R.id.imageViewNext).performClick();
		ShadowLooper.idleMainLooper();
		first.pause().stop().destroy();
		AppPlayer2 act = Launch(Folder("b", 3, 1000000, 2000000, 3000000)).get();
		// One press of next must land on page 1; a page carried over from folder a, where next was
		// pressed once, would give 2.
		act.findViewById(R.id.imageViewNext).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewPager) act.findViewById(R.id.viewPagerImage)).getCurrentItem());
	}

	@Test
	public void aRecreatedScreenStillShowsTheFileDetails() throws Exception {
		ActivityController<AppPlayer2> controller = Launch(Folder("c", 2, 1000000, 2000000));
		// recreate destroys and rebuilds the screen as a configuration change does; the first page
		// must again show p10.png, the older file.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals("p10.png", Page(controller.get(), 0, R.id.textViewFileName));
	}

	@Test
	public void pagesManyFilesThatShareTheirTimesOldestFirst() throws Exception {
		// 64 files on three times give ties of 22, 21 and 21 files; each neighbouring pair of
		// pages is checked for non-decreasing time.
		AppPlayer2 act = Launch(Folder("burst", 64, 1000000, 2000000, 3000000)).get();
		androidx.viewpager.widget.PagerAdapter adapter = ((ViewPager) act.findViewById(R.id.viewPagerImage)).getAdapter();
		for (int i = 1; i < adapter.getCount(); i++) {
			File before = ((MyImageFragment) ((androidx.fragment.app.FragmentPagerAdapter) adapter).getItem(i - 1)).ImageFile;
			File after = ((MyImageFragment) ((androidx.fragment.app.FragmentPagerAdapter) adapter).getItem(i)).ImageFile;
			assertTrue(before.lastModified() <= after.lastModified());
		}
	}

	@Test
	public void fullScreenButtonTogglesTheSystemBars() throws Exception {
		AppPlayer2 act = Start();
		View button = act.findViewById(R.id.imageViewFullscreen);
		button.performClick();
		// The full-screen button sets FLAG_FULLSCREEN on the window, and a second press clears it.
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		button.performClick();
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}

/*
 * Exercises the screen that lists record folders under the shared root's records folder, ten per
 * page. Each row shows a folder name and a details text that these tests expect to be the number
 * of files inside. setUp resets the screen's static page, sort, thumbnail and crop fields so that
 * tests do not depend on each other's order. Folder builds folders with set times, Start builds
 * the screen, and Idle advances the main looper clock past the delayed listing and adapter swap.
 * Tests then click row icons, paging, sort and drawer items and check the rows, the paging text,
 * dialogs, started activities and the files on disk.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPlayTest {
	private File records;

	@Before
	public void setUp() throws Exception {
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		records = new File(AppShared.RootFolder + "records");
		records.mkdirs();
		// page, sort, thumbnail and crop are static in AppPlay: start each test at page 1, newest
		// first, with cropped thumbnails
		SetStatic("mCurrentPageNumber", 1);
		SetStatic("mSort", 0);
		SetStatic("showThumb", true);
		SetStatic("imageCrop", true);
	}

	private static void SetStatic(String name, Object value) throws Exception {
		Field f = AppPlay.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	// a record folder modified at time t (s) holding the named empty files
	private File Folder(String name, long t, String... files) throws Exception {
		File dir = new File(records, name);
		dir.mkdirs();
		for (String f : files) new File(dir, f).createNewFile();
		// t is in seconds and File.setLastModified takes milliseconds, hence the factor 1000; the
		// time is set after the files are made, so creating them does not change it.
		dir.setLastModified(t * 1000);
		return dir;
	}

	private static AppPlay Start() {
		AppPlay act = Robolectric.buildActivity(AppPlay.class).setup().get();
		Idle();
		return act;
	}

	// AppPlay lists 500 ms after onStart and swaps the adapter 500 ms after that
	private static void Idle() {
		// 1100 ms covers the two 500 ms delays with 100 ms to spare; a plain idle would run only
		// what is already due.
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static RecyclerView List(AppPlay act) {
		return (RecyclerView) act.findViewById(R.id.recyclerView);
	}

	private static List<String> Rows(AppPlay act) {
		RecyclerView rv = List(act);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			View row = rv.getChildAt(i);
			// A row reads as name, space, details, so a folder with two files gives "20240202_new
			// 2".
			names.add(((TextView) row.findViewById(R.id.textViewFolder)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textViewDetails)).getText());
		}
		return names;
	}

	private static String Paging(AppPlay act) {
		return ((TextView) act.findViewById(R.id.textViewPaging)).getText().toString();
	}

	@Test
	public void listsRecordFoldersNewestFirstAndDeletesOneAfterItsDialog() throws Exception {
		Folder("20240101_old", 1000, "a.jpg");
		File newer = Folder("20240202_new", 2000, "b.jpg", "c.jpg");
		AppPlay act = Start();
		// Two folders fit on one page, so the paging text is "1 of 1".
		assertEquals("1 of 1", Paging(act));
		// Newest first: the folder at 2000 s comes before the one at 1000 s.
		assertEquals(List.of("20240202_new 2", "20240101_old 1"), Rows(act));

		// Row 0 is the newer folder; its delete icon opens a confirmation dialog, and OK removes
		// the folder with both its files.
		List(act).getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		Idle();
		assertFalse(newer.exists());
		assertEquals(List.of("20240101_old 1"), Rows(act));
	}

	@Test
	public void pagesTenFoldersAtATime() throws Exception {
		// Eleven folders at 1000 to 1010 s, none with files: newest first, page 1 holds f20 down
		// to f11 and page 2 holds only f10.
		for (int i = 0; i < 11; i++) Folder("f" + (10 + i), 1000 + i);
		AppPlay act = Start();
		assertEquals("1 of 2", Paging(act));
		assertEquals(10, List(act).getAdapter().getItemCount());
		View next = act.findViewById(R.id.imageButtonNext);
		// On the first page the previous button is hidden.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.imageButtonPrevious).getVisibility());

		next.performClick();
		Idle();
		assertEquals("2 of 2", Paging(act));
		assertEquals(List.of("f10 0"), Rows(act));
		// On the last page the next button is hidden and previous is shown.
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.imageButtonPrevious).getVisibility());
	}

	@Test
	public void deletingTheOnlyFolderOfTheLastPageShowsThePageBefore() throws Exception {
		for (int i = 0; i < 11; i++) Folder("f" + (10 + i), 1000 + i);
		AppPlay act = Start();
		act.findViewById(R.id.imageButtonNext).performClick();
		Idle();
		// Deleting f10, the only folder of page 2, drops the page count to one, so the screen
		// falls back to page 1 with its ten folders.
		List(act).getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		Idle();
		assertEquals("1 of 1", Paging(act));
		assertEquals(10, List(act).getAdapter().getItemCount());
	}

	@Test
	public void aRecordsFolderThatCannotBeListedClosesTheLoadingDialog() throws Exception {
		AppPlay act = Start();
		// The records folder is empty, so delete removes it; drawer item 2 then lists again, and
		// that listing fails.
		records.delete();
		((ListView) act.findViewById(R.id.navigation_drawer_play)).performItemClick(null, 2, 2);
		Idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With nothing listed the paging still reads "1 of 1": zero folders count as one page.
		assertEquals("1 of 1", Paging(act));
	}

	@Test
	public void sortsOldestFirstManyFoldersThatShareTheirTimes() throws Exception {
		// Times cycle through 1000, 1001 and 1002 s. f10 (i = 0) is among the 14 folders at 1000
		// s, and oldest first the test expects it at the top of that tie.
		for (int i = 0; i < 40; i++) Folder("f" + (10 + i), 1000 + i % 3);
		AppPlay act = Start();
		act.findViewById(R.id.imageButtonSort).performClick();
		Idle();
		// The newest dialog must be closed once the sort has run.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("f10 0", Rows(act).get(0));
	}

	@Test
	public void reopensADeleteDialogClosedByBack() throws Exception {
		Folder("a", 1000);
		AppPlay act = Start();
		List(act).getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
		android.app.Dialog first = ShadowDialog.getLatestDialog();
		// Back dismisses the first delete dialog; the next delete click must show a new one, which
		// Cancel then closes.
		first.onBackPressed();
		Idle();
		List(act).getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
		assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
	}

	@Test
	public void sortTurnsTheListOldestFirst() throws Exception {
		Folder("old", 1000);
		Folder("new", 2000);
		AppPlay act = Start();
		act.findViewById(R.id.imageButtonSort).performClick();
		Idle();
		// One press of sort from newest first gives oldest first.
		assertEquals(List.of("old 0", "new 0"), Rows(act));
	}

	@Test
	public void thumbnailAndCropTogglesChangeTheRowPicture() throws Exception {
		Folder("f", 1000, "a.jpg");
		AppPlay act = Start();
		// With thumbnails and crop both on from setUp, the picture fills its cell cropped, with no
		// top padding.
		assertEquals(ImageView.ScaleType.CENTER_CROP, RowImage(act).getScaleType());
		assertEquals(0, RowImage(act).getPaddingTop());

		act.findViewById(R.id.imageButtonCrop).performClick();
		Idle();
		// With crop off, the whole picture is scaled to fit and centred.
		assertEquals(ImageView.ScaleType.FIT_CENTER, RowImage(act).getScaleType());

		act.findViewById(R.id.imageButtonToggleThumb).performClick();
		Idle();
		// With thumbnails off, the picture is aligned to the top and top padding is added.
		assertEquals(ImageView.ScaleType.FIT_START, RowImage(act).getScaleType());
		assertTrue(RowImage(act).getPaddingTop() > 0);
	}

	@Test
	public void anEmptyFolderScrolledIntoARecycledRowShowsNoOtherFoldersPicture() throws Exception {
		// Seven folders with a file are newer than three empty ones, so newest first puts the
		// empty ones last, below the first screen of rows.
		for (int i = 0; i < 7; i++) Folder("full" + i, 2000 + i, "a.jpg");
		for (int i = 0; i < 3; i++) Folder("empty" + i, 1000 + i);
		AppPlay act = Start();
		// Scrolling far down makes the list reuse rows that showed pictures for folders further
		// up.
		List(act).scrollBy(0, 100000);
		Idle();
		int empty = 0;
		for (int i = 0; i < List(act).getChildCount(); i++) {
			View row = List(act).getChildAt(i);
			if (((TextView) row.findViewById(R.id.textViewFolder)).getText().toString().startsWith("empty")) {
				MyImageView image = (MyImageView) ((ViewGroup) row.findViewById(R.id.layoutImage)).getChildAt(0);
				// An empty folder's row must hold no image path left over from the folder its row
				// showed before.
				assertEquals(null, image.mImagePath);
				empty++;
			}
		}
		// At least one empty folder must be on screen, or the loop checks nothing.
		assertTrue(empty > 0);
	}

	private static ImageView RowImage(AppPlay act) {
		// The row picture is the first child of the row's image frame.
		return (ImageView) ((ViewGroup) List(act).getChildAt(0).findViewById(R.id.layoutImage)).getChildAt(0);
	}

	@Test
	public void opensAnImageFolderInThePlayerAndAVideoByItsType() throws Exception {
		File images = Folder("images", 2000, "a.jpg");
		File video = Folder("video", 1000, "v.mp4");
		AppPlay act = Start();

		// The image folder is newer, so it is row 0; its full-screen icon starts AppPlayer2 with
		// the folder's path in the extra named folder.
		List(act).getChildAt(0).findViewById(R.id.imageViewFullscreen).performClick();
		Intent player = shadowOf(act).getNextStartedActivity();
		assertEquals(AppPlayer2.class.getName(), player.getComponent().getClassName());
		assertEquals(images.getAbsolutePath(), player.getStringExtra("folder"));

		List(act).getChildAt(1).findViewById(R.id.imageViewFullscreen).performClick();
		// For the video folder, row 1, the started intent carries a view intent under
		// EXTRA_INTENT, and for v.mp4 that intent asks for video/mp4.
		Intent view = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		assertEquals(new File(video, "v.mp4").getAbsolutePath(), view.getData().getPath());
	}

	@Test
	public void drawerRefreshesDeletesAllAndOpensTheFileExplorer() throws Exception {
		Folder("a", 1000, "a.jpg");
		AppPlay act = Start();
		ListView drawer = (ListView) act.findViewById(R.id.navigation_drawer_play);
		// Folder b is made after the first listing, so it appears only once drawer item 2 lists
		// again.
		Folder("b", 2000);
		drawer.performItemClick(null, 2, 2);
		Idle();
		assertEquals(List.of("b 0", "a 1"), Rows(act));
		// Drawer item 1 cannot be picked.
		assertFalse(drawer.getAdapter().isEnabled(1));

		drawer.performItemClick(null, 3, 3);
		// Item 3 asks first and, on OK, deletes every record folder, leaving records empty and the
		// list with no items.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		Idle();
		assertEquals(0, records.list().length);
		assertEquals(0, List(act).getAdapter().getItemCount());

		// Item 5 opens AppFileExplorer.
		drawer.performItemClick(null, 5, 5);
		assertEquals(AppFileExplorer.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}

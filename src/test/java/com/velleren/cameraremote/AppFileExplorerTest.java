/*
 * Runs AppFileExplorer on a records folder holding a file A.jpg and a folder Sub with x.jpg, and
 * checks through its rows, dialogs, menu and started intents that it renames, deletes, opens,
 * shares, sorts and draws icons. Start opens the activity at that folder through STARTFOLDER. Rows
 * and Row read the visible rows by their lower-cased names after idling the main looper, so posted
 * list updates land before each check. The sort order and thumbnail flag are static, so setUp sets
 * them by reflection.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFileExplorerTest {
	private File folder;

	@Before
	public void setUp() throws Exception {
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		folder = new File(AppShared.RootFolder + "records/20240101");
		// mixed-case names, which the list shows lower-cased
		new File(folder, "Sub").mkdirs();
		new File(folder, "Sub/x.jpg").createNewFile();
		new File(folder, "A.jpg").createNewFile();
		// A.jpg is newer than Sub (2000000 against 1000000 ms), so newest first lists a.jpg above
		// sub.
		new File(folder, "A.jpg").setLastModified(2000000);
		new File(folder, "Sub").setLastModified(1000000);
		// sort order and thumbnail mode are static: newest first, with thumbnails
		Field sort = AppFileExplorer.class.getDeclaredField("mSort");
		sort.setAccessible(true);
		// The statics outlive the activity, so each test starts from the same values.
		sort.set(null, 0);
		Field thumbs = AppFileExplorer.class.getDeclaredField("mViewDetail");
		thumbs.setAccessible(true);
		thumbs.set(null, true);
	}

	// as AppSelfie starts it, at its record folder
	private AppFileExplorer Start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppFileExplorer.class);
		intent.putExtra("STARTFOLDER", folder.getAbsolutePath());
		AppFileExplorer act = Robolectric.buildActivity(AppFileExplorer.class, intent).setup().get();
		// Runs the posted list fill, so rows exist when the test looks.
		ShadowLooper.idleMainLooper();
		return act;
	}

	private static ListView List(AppFileExplorer act) {
		return (ListView) act.findViewById(R.id.lstFileList);
	}

	private static List<String> Rows(AppFileExplorer act) {
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<>();
		// Only the rows on screen, not every adapter item.
		for (int i = 0; i < List(act).getChildCount(); i++) {
			names.add(((TextView) List(act).getChildAt(i).findViewById(R.id.txtFileFolderName)).getText().toString());
		}
		return names;
	}

	private static View Row(AppFileExplorer act, String name) {
		// An unknown name gives index -1, and so a null row.
		return List(act).getChildAt(Rows(act).indexOf(name));
	}

	@Test
	public void renamesAndDeletesAFileAfterTheirDialogs() {
		AppFileExplorer act = Start();
		Row(act, "a.jpg").findViewById(R.id.imgFileEdit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextNewFileName)).setText("b.jpg");
		dialog.findViewById(R.id.buttonOk).performClick();
		assertTrue(new File(folder, "b.jpg").exists());
		assertFalse(new File(folder, "A.jpg").exists());
		assertEquals(List.of("b.jpg", "sub"), Rows(act));

		Row(act, "b.jpg").findViewById(R.id.imgFileDelete).performClick();
		// Delete also waits for confirmation in a dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertFalse(new File(folder, "b.jpg").exists());
		assertEquals(List.of("sub"), Rows(act));
	}

	@Test
	public void opensAFolderAndGoesBackUp() {
		AppFileExplorer act = Start();
		View sub = Row(act, "sub");
		// Clicking a folder row opens it in place.
		List(act).performItemClick(sub, List(act).indexOfChild(sub), List(act).indexOfChild(sub));
		assertEquals(List.of("x.jpg"), Rows(act));
		// The header keeps the folder's real case, unlike the lower-cased rows.
		assertEquals("Sub", ((TextView) act.findViewById(R.id.txtCurrentFolder)).getText().toString());

		// Clicking the current-folder header goes back up one level.
		act.findViewById(R.id.layoutCurrentFolder).performClick();
		assertEquals(List.of("a.jpg", "sub"), Rows(act));
	}

	@Test
	public void opensAndSharesAFileByItsType() {
		AppFileExplorer act = Start();
		View row = Row(act, "a.jpg");
		List(act).performItemClick(row, List(act).indexOfChild(row), List(act).indexOfChild(row));
		// The started intent wraps the real one in EXTRA_INTENT, as a chooser does; its type
		// follows from the .jpg extension.
		Intent view = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		// The data points at the file under its real mixed-case name.
		assertEquals(new File(folder, "A.jpg").getAbsolutePath(), view.getData().getPath());

		row.findViewById(R.id.imgFileShare).performClick();
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(new File(folder, "A.jpg").getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void menuSortsOldestFirstThenByName() {
		AppFileExplorer act = Start();
		shadowOf(act).clickMenuItem(R.id.action_sort);
		// Oldest first puts sub (1000000) above a.jpg (2000000); a second click restores a.jpg
		// above sub.
		assertEquals(List.of("sub", "a.jpg"), Rows(act));
		shadowOf(act).clickMenuItem(R.id.action_sort);
		assertEquals(List.of("a.jpg", "sub"), Rows(act));
	}

	@Test
	public void sortsOldestFirstManyFilesThatShareTheirTimes() throws Exception {
		for (int i = 0; i < 40; i++) {
			File f = new File(folder, "f" + (10 + i) + ".txt");
			f.createNewFile();
			// Times cycle by i % 3 through 1000000, 2000000 and 3000000 ms, so 14, 13 and 13 files
			// share a time, e.g. f10, f13 and f16 all get 1000000.
			f.setLastModified(1000000 * (1 + i % 3));
		}
		AppFileExplorer act = Start();
		shadowOf(act).clickMenuItem(R.id.action_sort);
		ShadowLooper.idleMainLooper();
		// Every adapter item is checked, not just the visible rows, for times that never decrease.
		for (int i = 1; i < List(act).getAdapter().getCount(); i++) {
			assertTrue(((File) List(act).getAdapter().getItem(i - 1)).lastModified() <= ((File) List(act).getAdapter().getItem(i)).lastModified());
		}
	}

	@Test
	public void reopensARenameDialogClosedByBack() {
		AppFileExplorer act = Start();
		Row(act, "a.jpg").findViewById(R.id.imgFileEdit).performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		// Back closes the first dialog without a choice; the next click must show a fresh dialog.
		first.onBackPressed();
		ShadowLooper.idleMainLooper();
		Row(act, "a.jpg").findViewById(R.id.imgFileEdit).performClick();
		assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
	}

	@Test
	public void showsACameraJpgAsAPicture() throws Exception {
		new File(folder, "IMG_0001.JPG").createNewFile();
		AppFileExplorer act = Start();
		MyImageView image = (MyImageView) ((android.view.ViewGroup) Row(act, "img_0001.jpg").findViewById(R.id.layoutImageIcon)).getChildAt(0);
		// An upper-case .JPG extension still gets the picture icon.
		assertEquals(R.drawable.ic_action_picture, image.mIcon);
	}

	@Test
	public void aRowScrolledFromAPictureToAPdfKeepsThePdfIcon() throws Exception {
		// newest first: 30 pictures, then 30 pdfs
		for (int i = 0; i < 60; i++) {
			File f = new File(folder, "f" + (10 + i) + (i < 30 ? ".jpg" : ".pdf"));
			f.createNewFile();
			// Times fall 1000 ms per file, from 9000000 for f10 to 8941000 for f69, so the 30
			// pictures list first and the pdfs after.
			f.setLastModified(9000000 - 1000 * i);
		}
		AppFileExplorer act = Start();
		// scrolled faster than the posted thumbnail loads run
		for (int i = 0; i < 20; i++) List(act).scrollListBy(List(act).getHeight() / 2);
		List<MyImageView> pdfs = new ArrayList<>();
		List<android.graphics.drawable.Drawable> icons = new ArrayList<>();
		for (int i = 0; i < List(act).getChildCount(); i++) {
			MyImageView image = (MyImageView) ((android.view.ViewGroup) List(act).getChildAt(i).findViewById(R.id.layoutImageIcon)).getChildAt(0);
			if (image.mImagePath.endsWith(".pdf")) {
				pdfs.add(image);
				icons.add(image.getDrawable());
			}
		}
		assertTrue(pdfs.size() > 0);
		// Running the queued loads must leave each pdf row's drawable the same object as before.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < pdfs.size(); i++) {
			assertTrue(pdfs.get(i).getDrawable() == icons.get(i));
		}
	}

	@Test
	public void menuTogglesThumbnailsForIcons() {
		AppFileExplorer act = Start();
		MyImageView image = (MyImageView) ((android.view.ViewGroup) Row(act, "a.jpg").findViewById(R.id.layoutImageIcon)).getChildAt(0);
		// mViewDetail is true from setUp, so rows start with thumbnails rather than icons.
		assertFalse(image.mUseIcon);
		shadowOf(act).clickMenuItem(R.id.action_show_thumb);
		// After the menu toggle the row is looked up again and now uses an icon.
		image = (MyImageView) ((android.view.ViewGroup) Row(act, "a.jpg").findViewById(R.id.layoutImageIcon)).getChildAt(0);
		assertTrue(image.mUseIcon);
	}
}

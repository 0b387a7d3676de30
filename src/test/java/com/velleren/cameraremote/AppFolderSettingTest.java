/*
 * Drives the folder-picking screen under Robolectric against a real tree in the app's files
 * folder. setUp builds a root holding folder Mine, which has a subfolder and a photo, plus the
 * file note.txt, and resets the screen's static sort field. Each test starts the screen on that
 * root through the STARTFOLDER extra and lets the main looper fill the list. It then clicks rows,
 * dialogs or the sort menu and checks both the list and the files on disk. Rows reads only the row
 * views the list has attached, while the sort tests read the adapter so every entry is checked.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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
public class AppFolderSettingTest {
	private File root;

	@Before
	public void setUp() throws Exception {
		// The shared root points into this app's files folder, and root holds the same path as a
		// File so the test can check the disk itself.
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		root = new File(AppShared.RootFolder);
		// a mixed-case name, which the list shows lower-cased
		new File(root, "Mine/inner").mkdirs();
		// Mine gets a file beside its subfolder, so the rename test can check that contents move
		// and the delete test has files to remove.
		new File(root, "Mine/photo.jpg").createNewFile();
		new File(root, "note.txt").createNewFile();
		// the sort order is static: newest first
		Field sort = AppFolderSetting.class.getDeclaredField("mSort");
		sort.setAccessible(true);
		// Being static, the field can carry a sort chosen by an earlier test, so it is set back to
		// 0 before each one.
		sort.set(null, 0);
	}

	private AppFolderSetting Start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppFolderSetting.class);
		intent.putExtra("STARTFOLDER", root.getAbsolutePath());
		AppFolderSetting act = Robolectric.buildActivity(AppFolderSetting.class, intent).setup().get();
		// Work the screen posts to the main looper runs only when the looper is idled, so the list
		// is filled before a test reads it.
		ShadowLooper.idleMainLooper();
		return act;
	}

	private static ListView List(AppFolderSetting act) {
		return (ListView) act.findViewById(R.id.lstFileList);
	}

	private static List<String> Rows(AppFolderSetting act) {
		// Idling first lets a refresh started by the previous click reach the views; only rows
		// currently attached are read, with names as shown.
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < List(act).getChildCount(); i++) {
			names.add(((TextView) List(act).getChildAt(i).findViewById(R.id.txtFileFolderName)).getText().toString());
		}
		return names;
	}

	private static View Row(AppFolderSetting act, String name) {
		// A name not on screen gives index -1, getChildAt then returns null and the caller's
		// findViewById throws, so a missing row fails the test at once.
		return List(act).getChildAt(Rows(act).indexOf(name));
	}

	@Test
	public void listsOnlyFoldersAndRenamesOneAfterItsDialog() {
		AppFolderSetting act = Start();
		assertFalse(Rows(act).contains("note.txt"));
		// Mine is shown as "mine"; its edit icon opens the rename dialog, which is the newest
		// dialog Robolectric has seen.
		Row(act, "mine").findViewById(R.id.imgFileEdit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextNewFileName)).setText("ours");
		dialog.findViewById(R.id.buttonOk).performClick();
		// After OK the folder is moved on disk with its contents: ours/photo.jpg exists and Mine
		// is gone.
		assertTrue(new File(root, "ours/photo.jpg").exists());
		assertFalse(new File(root, "Mine").exists());
		assertTrue(Rows(act).contains("ours"));
		assertFalse(Rows(act).contains("mine"));
	}

	@Test
	public void deletesAFolderOfFilesAfterItsDialogButNotOneWithASubfolder() {
		AppFolderSetting act = Start();
		Row(act, "mine").findViewById(R.id.imgFileDelete).performClick();
		// Mine still holds the subfolder inner, so the dialog's OK button is disabled and the
		// dialog is cancelled.
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).isEnabled());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();

		// With inner removed, Mine holds only photo.jpg, so the second delete dialog accepts OK
		// and removes the whole folder.
		new File(root, "Mine/inner").delete();
		Row(act, "mine").findViewById(R.id.imgFileDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertFalse(new File(root, "Mine").exists());
		assertFalse(Rows(act).contains("mine"));
	}

	@Test
	public void opensAFolderAndGoesBackUp() {
		AppFolderSetting act = Start();
		View mine = Row(act, "mine");
		// The list is short and not scrolled, so the row's child index equals its adapter
		// position.
		List(act).performItemClick(mine, List(act).indexOfChild(mine), List(act).indexOfChild(mine));
		// Inside Mine only the subfolder inner is listed; photo.jpg is a file and is left out.
		assertEquals(List.of("inner"), Rows(act));
		// Tapping the current-folder bar goes up one level, back to root, whose absolute path the
		// bar then shows.
		act.findViewById(R.id.layoutCurrentFolder).performClick();
		assertTrue(Rows(act).contains("mine"));
		assertEquals(root.getAbsolutePath(), ((TextView) act.findViewById(R.id.txtCurrentFolderPath)).getText().toString());
	}

	@Test
	public void sortsOldestFirstManyFoldersThatShareTheirTimes() {
		for (int i = 0; i < 40; i++) {
			File f = new File(root, "f" + (10 + i));
			f.mkdirs();
			// Times cycle through 1,000,000, 2,000,000 and 3,000,000 ms, so of the 40 folders 14
			// share the first time and 13 share each of the others.
			f.setLastModified(1000000 * (1 + i % 3));
		}
		AppFolderSetting act = Start();
		// Every entry not named f..., whatever its creation time, is set to 1,000,000 ms so it
		// joins the oldest group of ties.
		for (File f : root.listFiles()) {
			if (!f.getName().startsWith("f")) f.setLastModified(1000000);
		}
		// From newest first, one press of the sort item gives oldest first; each neighbouring pair
		// of adapter items is then checked for non-decreasing time.
		shadowOf(act).clickMenuItem(R.id.action_sort);
		ShadowLooper.idleMainLooper();
		for (int i = 1; i < List(act).getAdapter().getCount(); i++) {
			assertTrue(((File) List(act).getAdapter().getItem(i - 1)).lastModified() <= ((File) List(act).getAdapter().getItem(i)).lastModified());
		}
	}

	@Test
	public void aFolderThatCannotBeListedClosesTheLoadingDialog() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppFolderSetting.class);
		// The start folder gone was never created, so it cannot be listed; the newest dialog, the
		// loading one, must still have been closed.
		intent.putExtra("STARTFOLDER", new File(root, "gone").getAbsolutePath());
		Robolectric.buildActivity(AppFolderSetting.class, intent).setup();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void reopensARenameDialogClosedByBack() {
		AppFolderSetting act = Start();
		Row(act, "mine").findViewById(R.id.imgFileEdit).performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		// Back dismisses the first rename dialog without OK or Cancel; the next edit click must
		// build and show a new dialog rather than reuse the dismissed one.
		first.onBackPressed();
		ShadowLooper.idleMainLooper();
		Row(act, "mine").findViewById(R.id.imgFileEdit).performClick();
		assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		// The second dialog is cancelled so the test leaves no dialog open.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
	}

	@Test
	public void menuSortsByName() {
		new File(root, "zeta").mkdirs();
		AppFolderSetting act = Start();
		shadowOf(act).clickMenuItem(R.id.action_sort);
		// A second press moves on from oldest first to name order.
		shadowOf(act).clickMenuItem(R.id.action_sort);
		ShadowLooper.idleMainLooper();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < List(act).getAdapter().getCount(); i++) {
			// Adapter items are Files, so names keep their case here. Mine sorts between download
			// and records, where a case-sensitive order would place it before download because M
			// precedes d. Of these names, setUp and this test create only Mine and zeta.
			rows.add(((File) List(act).getAdapter().getItem(i)).getName());
		}
		assertEquals(List.of("download", "Mine", "records", "temp", "zeta"), rows);
	}
}

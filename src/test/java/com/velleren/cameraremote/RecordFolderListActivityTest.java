/*
 * Builds a records folder with two subfolders under a root in the app's files directory. It checks
 * that the list screen shows two rows with the later-named folder second. Tapping that row must
 * start the detail screen with the folder name as item_id, and the detail screen built from that
 * intent must list the folder's files by name, one per line.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordFolderListActivityTest {

	@Test
	public void listsTheRecordFoldersAndOpensTheDetailOfOne() throws Exception {
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		File records = new File(AppShared.RootFolder + "records");
		new File(records, "20240101").mkdirs();
		// The second folder holds two files created in reverse name order, so the expected detail
		// text is in name order rather than creation order.
		new File(records, "20240202").mkdirs();
		new File(records, "20240202/b.jpg").createNewFile();
		new File(records, "20240202/a.mp4").createNewFile();

		RecordFolderListActivity list = Robolectric.buildActivity(RecordFolderListActivity.class).setup().get();
		// Runs anything the list screen posted during setup before its adapter is read.
		ShadowLooper.idleMainLooper();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("20240202", rows.getAdapter().getItem(1));

		// Row index and id 1 are the second folder, whose name must come back as the item_id
		// extra.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(RecordFolderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20240202", detail.getStringExtra("item_id"));

		RecordFolderDetailActivity act = Robolectric.buildActivity(RecordFolderDetailActivity.class, detail).setup().get();
		// Each file name is followed by a newline, including the last.
		assertEquals("a.mp4\nb.jpg\n", ((TextView) act.findViewById(R.id.recordfolder_detail)).getText().toString());
	}
}

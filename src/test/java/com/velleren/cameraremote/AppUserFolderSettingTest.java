/*
 * Drives the storage-folder screen through one pick-and-reset cycle. The select button must start
 * a document-tree picker. A returned tree URI must then show up in four places: the default shared
 * preferences, AppShared.PrefUserFolder, the current-folder label and the content resolver's
 * persisted permissions. The reset button must clear the preference and move AppShared.RootFolder
 * back to the default root under external storage.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUserFolderSettingTest {

	@Test
	public void savesAPickedTreeAndResetsToTheDefaultRoot() {
		// RootFolder is a static field, so it is given a known value under the app's files
		// directory before the screen is built.
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		AppUserFolderSetting act = Robolectric.buildActivity(AppUserFolderSetting.class).setup().get();
		TextView current = (TextView) act.findViewById(R.id.textViewCurrentFolder);
		// NA is what the label shows while no tree is chosen, and the test expects the same text
		// again after the reset.
		assertEquals("NA", current.getText().toString());

		act.findViewById(R.id.buttonSelectFolder).performClick();
		// The picker is started for a result, so its intent is taken from the shadow's
		// started-for-result queue, not the plain started-activity queue.
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM");
		// The result is delivered against the same request intent so the screen's result handling
		// matches it, with the tree URI as the returned data.
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(act).getString("pref_user_folder_key", null));
		assertEquals(tree.toString(), AppShared.PrefUserFolder);
		assertEquals(tree.toString(), current.getText().toString());
		// The screen must take a persistable grant on the tree; get(0) reads the first persisted
		// permission.
		assertEquals(tree, act.getContentResolver().getPersistedUriPermissions().get(0).getUri());

		act.findViewById(R.id.buttonResetFolder).performClick();
		// Reset stores an empty string rather than removing the key, so the null default passed
		// here is not what comes back.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(act).getString("pref_user_folder_key", null));
		// The expected root is built from the external storage directory, not the files directory
		// set at the start, which shows that reset recomputes RootFolder.
		assertEquals(Environment.getExternalStorageDirectory() + "/cameraremote/", AppShared.RootFolder);
		assertEquals("NA", current.getText().toString());
	}
}

/*
 * Checks that the player screen, started with the records path in the extra named folder, comes up
 * full screen, both in its window flags and with the status and navigation bars hidden.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPlayerTest {

	@Test
	public void opensFullScreen() {
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayer.class);
		intent.putExtra("folder", AppShared.RootFolder + "records");
		AppPlayer act = Robolectric.buildActivity(AppPlayer.class, intent).setup().get();
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Only these two system UI bits are compared; other bits may be set.
		int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(bars, act.getWindow().getDecorView().getSystemUiVisibility() & bars);
	}
}

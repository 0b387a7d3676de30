/*
 * Starts one activity, chosen by the activity system property with AppSplash as the default,
 * prints the text a person would see on it and saves a PNG of its decor view under
 * target/screenshots. Native graphics mode and the fixed screen qualifiers make the drawing use
 * real pixels at a set screen size. The main looper is idled after setup so that work posted
 * during creation has run before the view tree is walked and drawn.
 */
package com.velleren.cameraremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a screen in Robolectric, prints the texts it shows and saves a picture of it:
 * mvn -q test -Dtest=LaunchApp [-Dactivity=AppRemote]. Not a test: Surefire's default includes miss it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// A name without a dot is taken as a simple class name in the app's package, so AppRemote
		// becomes com.velleren.cameraremote.AppRemote; a name with a dot is used as is, and
		// asSubclass throws ClassCastException for a class that is not an Activity.
		String name = System.getProperty("activity", "AppSplash");
		Class<? extends Activity> screen = Class.forName(name.contains(".") ? name
				: "com.velleren.cameraremote." + name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + screen.getSimpleName() + " ===");
		PrintTexts(root);

		// The bitmap takes the decor view's laid-out size, so the picture follows the screen
		// qualifiers.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screenshots/" + screen.getSimpleName() + ".png");
		// The path is relative to the working directory, and mkdirs creates target/screenshots
		// when it is missing.
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			// The quality argument is ignored for PNG, which is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("screenshot: " + out.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}

	// the texts a person sees: shown TextViews on screen
	private static void PrintTexts(View v) {
		// isShown is false when the view or any ancestor is not visible, so returning here skips
		// the whole hidden subtree.
		if (!v.isShown())
			return;
		// getGlobalVisibleRect returns false for a view that lies wholly off screen, so such text
		// is not printed even when its view counts as shown.
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				System.out.println(t);
		}
		// Depth-first, parent before children, children in layout order, so the printed texts
		// follow the view tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				PrintTexts(((ViewGroup) v).getChildAt(i));
	}
}

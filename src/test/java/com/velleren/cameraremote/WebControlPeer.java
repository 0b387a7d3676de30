package com.velleren.cameraremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velleren.webcontroller.WebControllerServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * Issue 12 test helpers: the web-controller server stand-in on 127.0.0.1 named in the settings,
 * a rear camera, and waiting on the main looper for background work.
 */
final class WebControlPeer {

	static WebControllerServer StartServer() throws Exception {
		WebControllerServer server = new WebControllerServer(0);
		PreferenceManager.getDefaultSharedPreferences(Context()).edit()
				.putString("web-controller-host", "127.0.0.1")
				.putInt("web-controller-port", server.getPort()).commit();
		return server;
	}

	static void AddRearCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(Context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	static void IdleMainUntil(BooleanSupplier cond) {
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		main.idle();
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i == 100) throw new AssertionError("timed out");
			main.poll(100);	// real time: waits for a background thread's message
			main.idle();
		}
	}

	/**
	 * The display hands the preview its surface, as Robolectric's own holder (which has no
	 * Surface) can't.
	 */
	static void LayOutSurface(SurfaceView view, int width, int height) {
		final SurfaceHolder holder = view.getHolder();
		final Surface surface = new Surface(new SurfaceTexture(0));
		SurfaceHolder withSurface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
		((SurfaceHolder.Callback) view).surfaceChanged(withSurface, PixelFormat.RGBA_8888, width, height);
	}

	static Application Context() {
		return RuntimeEnvironment.getApplication();
	}
}

/*
 * Runs the selfie screen under Robolectric with native drawing and checks its preview ratio, timed
 * shutter, shake, voice and sound triggers, wake lock, colour effects, face boxes, file explorer,
 * panels and cancel. Before each test, openSelfie registers the cameras, an accelerometer and a
 * speech recognition service, mounts storage and roots AppShared.RootFolder in the app's files
 * directory, and only then builds the activity. After each test, releaseTheCamera stops the
 * preview and sets MyCameraPreview.CameraId back to 0. JpegCamera shadows every test, while
 * LoudMicrophone and BusyMicrophone replace the recorder only where a test names them, each driven
 * through its static field.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The selfie screen as the launcher starts it, on the device's front camera. Its state is static
 * and outlives a test, and a sound starts a photo only 2 s after the last save: so the tests run
 * in name order, the sound trigger's before the shutter's.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppSelfieTest.JpegCamera.class})
public class AppSelfieTest {

	// the camera delivers a real JPEG (Robolectric's gives an empty one)
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The shadowed Camera itself, handed back to the JPEG callback so the screen receives the
		 * same camera object it called.
		 */
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A solid yellow 64x48 bitmap, JPEG-encoded at quality 90, gives the save path a
			// decodable image; the shutter and raw callbacks are not called here.
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.YELLOW);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			// Runs synchronously, so the screen's picture callback has finished before takePicture
			// returns.
			jpeg.onPictureTaken(bytes.toByteArray(), camera);
		}
	}

	// the microphone's peak level
	@Implements(MediaRecorder.class)
	public static class LoudMicrophone extends ShadowMediaRecorder {
		/**
		 * Static, so a test can change the level while the screen's recorder already exists.
		 */
		static int level;

		@Implementation
		protected int getMaxAmplitude() {
			// Every recorder under this shadow reports this level, whether or not it was started.
			return level;
		}
	}

	// the microphone, taken by another app while busy: a recorder that failed to start reads no
	// level (the device throws, as MediaRecorder does in its error state)
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		/**
		 * Read on each start; clearing it later does not undo a recorder already marked failed.
		 */
		static boolean busy;
		/**
		 * Per recorder; set when start threw and never reset, so that recorder keeps throwing on
		 * every read.
		 */
		private boolean failed;

		@Implementation
		protected void start() {
			// When busy, the recorder is marked failed before it throws, so the screen's later
			// level reads fail too.
			if (busy) {
				failed = true;
				throw new IllegalStateException("start failed");
			}
			super.start();
		}

		@Implementation
		protected int getMaxAmplitude() {
			// A recorder that started normally always reads 0 here, so this shadow never reports
			// sound.
			if (failed) throw new RuntimeException("getMaxAmplitude failed.");
			return 0;
		}
	}

	// Kept so a test can drive the screen's lifecycle after setup.
	private ActivityController<AppSelfie> controller;
	private AppSelfie selfie;

	// Advances the main looper's clock by ms and runs every task that falls due, delayed ones
	// included; no real time passes.
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void openSelfie() throws Exception {
		// Done before setup below, since building the screen opens its camera; the first test
		// expects camera 1 to be the one opened.
		SelfiePeer.backAndFrontCameras();
		// the device's accelerometer and speech recognizer
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// A recognition service answering the RecognitionService intent, so the screen finds
		// speech recognition available.
		ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Saved photos land under the app's files directory; the tests read
		// AppShared.SelfieRecordFolder beneath it.
		AppShared.RootFolder = RuntimeEnvironment.getApplication().getFilesDir() + "/cameraremote/";
		// setup takes the screen through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(AppSelfie.class).setup();
		selfie = controller.get();
	}

	@After
	public void releaseTheCamera() {
		// the selfie screen keeps its front camera and preview when it closes; the next test's
		// screens open their own
		selfie.SetCameraPreviewStatus(false);
		MyCameraPreview.CameraId = 0;
	}

	@Test
	public void opensOnTheFrontCameraAtThePreviewRatio() {
		// Camera 1 is the front camera registered in openSelfie.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// A 320x470 surface reported ready; 600 ms lets the screen size its preview frame from it.
		SelfiePeer.surfaceReady(AppShared.AppPreview, 320, 470);
		idleFor(600);
		// 320x240 from the front camera, shown turned by 90 degrees
		View preview = selfie.findViewById(R.id.aspectFrameLayout);
		// 320x240 turned by 90 degrees shows 240 wide by 320 high, so width over height is 240/320
		// = 0.75.
		assertEquals(0.75, (double) preview.getWidth() / preview.getHeight(), 0.01);
	}

	@Test
	public void shutterWithOneSecondTimerSavesAPhotoAndCountsIt() {
		TextView count = selfie.findViewById(R.id.textViewPhotoCount);
		assertEquals("0", count.getText().toString());

		selfie.findViewById(R.id.radioButton1second).performClick();
		selfie.findViewById(R.id.imageButtonAction).performClick();
		assertEquals(View.VISIBLE, selfie.findViewById(R.id.layoutTimer).getVisibility());
		// 900 ms is short of the 1 s timer, so the folder is still empty.
		idleFor(900);
		assertEquals(0, new File(AppShared.SelfieRecordFolder).list().length);
		idleFor(5000);		// timer, focus (at most 2 s), save, thumbnail and count animations

		String[] photos = new File(AppShared.SelfieRecordFolder).list();
		assertEquals(1, photos.length);
		// The saved name is digits followed by .jpg.
		assertTrue(photos[0], photos[0].matches("\\d+\\.jpg"));
		assertEquals("1", count.getText().toString());
		// Once the photo is saved, the timelapse flag is clear again.
		assertFalse(AppShared.TimelapseRunning);
	}

	// the display draws the window (the meter compares the level as it draws)
	private void screenRefresh() {
		// The whole decor view is drawn into a throwaway bitmap of the window's size; only the
		// side effects of the draw matter.
		View window = selfie.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private boolean countdownRunning() {
		// Both must hold: the timelapse flag set and the timer layout shown.
		return AppShared.TimelapseRunning && selfie.findViewById(R.id.layoutTimer).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aShakeStartsTheCountdown() {
		selfie.findViewById(R.id.radioButtonShake).performClick();
		// A fresh accelerometer-type sensor used as the source of the events below.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) selfie.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 9.8f, 0}).setTimestamp(1).build());
		assertFalse(countdownRunning());		// the device at rest
		// Adding 30 on x gives a magnitude of about sqrt(30² + 9.8²) ≈ 31.6, over three times
		// gravity alone.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {30, 9.8f, 0}).setTimestamp(2).build());
		assertTrue(countdownRunning());
	}

	// voice mode, its prompt spoken; the recognizer listens
	private SpeechRecognizer voiceMode() {
		// Choosing voice mode creates the speech engine that speaks the prompt.
		selfie.findViewById(R.id.radioButtonVoice).performClick();
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);	// the speech engine is ready
		// 3000 ms lets the prompt be spoken and listening start.
		idleFor(3000);
		assertEquals("Say cheese", shadowOf(voice).getLastSpokenText());
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// An intent recorded on the recognizer means startListening was called.
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
		return recognizer;
	}

	// Delivers the word as the only recognition result, through the recognizer's listener, as a
	// finished recognition would.
	private static void hear(SpeechRecognizer recognizer, String word) {
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(word)));
		shadowOf(recognizer).triggerOnResults(heard);
	}

	@Test
	public void aRecognisedCheeseStartsTheCountdown() throws Exception {
		SpeechRecognizer recognizer = voiceMode();
		hear(recognizer, "hello");
		assertFalse(countdownRunning());
		hear(recognizer, "cheese");
		assertTrue(countdownRunning());
	}

	@Test
	public void anUnheardWordShutsTheSpeechEngineItReplaces() {
		SpeechRecognizer recognizer = voiceMode();
		// The engine before the miss, kept to compare with the one made after it.
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		hear(recognizer, "hello");		// the prompt comes again from a new engine
		assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() != voice);
		assertTrue(shadowOf(voice).isShutdown());
	}

	@Test
	@Config(shadows = {LoudMicrophone.class})
	public void aSoundOverTheThresholdStartsTheCountdown() {
		selfie.findViewById(R.id.radioButtonSound).performClick();
		selfie.findViewById(R.id.imageViewMic).performClick();		// sound trigger on
		assertTrue(AppShared.gSoundTriggerEnabled);
		LoudMicrophone.level = 3000;		// 9%, under the 50% threshold
		// 2500 ms passes the 2 s hold-off after a save, so a miss here is down to the level alone.
		idleFor(2500);
		screenRefresh();
		assertFalse(countdownRunning());
		LoudMicrophone.level = 30000;		// 91%
		// 100 ms lets the meter read the new level before the draw compares it.
		idleFor(100);
		screenRefresh();
		assertTrue(countdownRunning());
	}

	@Test
	@Config(shadows = {BusyMicrophone.class})
	public void aMicrophoneTakenByAnotherAppLeavesTheMeterAtZero() {
		// Leaving sound mode first makes the next click a fresh selection that starts the meter.
		selfie.findViewById(R.id.radioButtonShake).performClick();
		selfie.findViewById(R.id.radioButtonSound).performClick();		// the meter reads the microphone
		idleFor(100);
		// From here, every recorder start throws; leaving and re-entering sound mode makes the
		// screen start a new one.
		BusyMicrophone.busy = true;
		try {
			selfie.findViewById(R.id.radioButtonShake).performClick();
			selfie.findViewById(R.id.radioButtonSound).performClick();
			// Any exception escaping the screen from the failed start or its reads would fail the
			// test.
			idleFor(100);		// the meter's next readings
			screenRefresh();
			assertFalse(countdownRunning());
		} finally {
			// Cleared in finally so later tests start with a free microphone.
			BusyMicrophone.busy = false;
		}
	}

	@Test
	public void aScreenShownAgainHoldsNoWakeLockOnceClosed() {
		// the user leaves the screen and comes back to it twice, then closes it
		for (int i = 0; i < 2; i++) controller.pause().stop().restart().resume();
		selfie.finish();
		// Read by reflection under the name mWakeLock; renaming the field breaks this test.
		PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(AppSelfie.class, "mWakeLock");
		assertFalse(lock.isHeld());
	}

	@Test
	public void colourEffectChosenFromTheCameraListIsApplied() {
		// Set before the surface is ready so the screen builds its effect list from these three
		// values.
		Camera.Parameters effects = MyCameraPreview.AppCamera.getParameters();
		effects.set("effect-values", "none,mono,sepia");
		MyCameraPreview.AppCamera.setParameters(effects);
		SelfiePeer.surfaceReady(AppShared.AppPreview, 320, 470);
		selfie.findViewById(R.id.imageViewColorEffects).performClick();
		idleFor(500);
		Spinner list = selfie.findViewById(R.id.spinnerColorEffects);
		assertEquals(3, list.getCount());
		// Index 1 is "mono" in the list none, mono, sepia.
		list.setSelection(1);
		idleFor(100);
		assertEquals("mono", MyCameraPreview.AppCamera.getParameters().getColorEffect());
	}

	private int greenPixels(View view) {
		// Only pixels exactly equal to opaque Color.GREEN are counted, so blended edge pixels are
		// left out.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		int green = 0;
		for (int y = 0; y < drawn.getHeight(); y++)
			for (int x = 0; x < drawn.getWidth(); x++)
				if (drawn.getPixel(x, y) == Color.GREEN) green++;
		return green;
	}

	@Test
	public void faceDetectionBoxesTheCameraFacesAndTurnsOff() {
		SelfiePeer.surfaceReady(AppShared.AppPreview, 320, 470);
		idleFor(600);
		View faces = selfie.findViewById(R.id.layoutFaceDetectionView);
		Camera.Face face = new Camera.Face();
		// Camera face coordinates run from -1000 to 1000, so -200..200 is the centre fifth of each
		// side of the preview.
		face.rect = new Rect(-200, -200, 200, 200);
		// The listener is called directly, as the camera would call it.
		MyCameraPreview.PreviewFaceDetectionListener.onFaceDetection(new Camera.Face[] {face}, MyCameraPreview.AppCamera);
		assertTrue(greenPixels(faces) > 100);
		// An empty face array must clear the boxes drawn before.
		MyCameraPreview.PreviewFaceDetectionListener.onFaceDetection(new Camera.Face[0], MyCameraPreview.AppCamera);
		assertEquals(0, greenPixels(faces));

		selfie.findViewById(R.id.imageViewFaceDetect).performClick();
		assertEquals(View.INVISIBLE, faces.getVisibility());
		assertFalse(MyCameraPreview.FaceDetectionEnabled);
	}

	@Test
	public void fileExplorerOpensAtTheSelfieFolder() {
		selfie.findViewById(R.id.imageViewFileExplorer).performClick();
		Intent opened = shadowOf(selfie).getNextStartedActivity();
		assertEquals(AppFileExplorer.class.getName(), opened.getComponent().getClassName());
		// The explorer gets the selfie folder in its STARTFOLDER extra.
		assertEquals(AppShared.SelfieRecordFolder, opened.getStringExtra("STARTFOLDER"));
	}

	@Test
	public void gridAndPanelsOpenAndClose() {
		View grid = selfie.findViewById(R.id.layoutGridLine);
		selfie.findViewById(R.id.imageViewGrid).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		selfie.findViewById(R.id.imageViewGrid).performClick();
		assertEquals(View.INVISIBLE, grid.getVisibility());

		selfie.findViewById(R.id.imageViewOptions).performClick();
		assertEquals(View.VISIBLE, selfie.findViewById(R.id.layoutOptions).getVisibility());
		selfie.findViewById(R.id.imageViewSettings).performClick();
		assertEquals(View.VISIBLE, selfie.findViewById(R.id.layoutSettings).getVisibility());
		// a touch on the preview closes the panels
		selfie.findViewById(R.id.layoutCameraView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idleFor(1000);
		assertEquals(View.GONE, selfie.findViewById(R.id.layoutOptions).getVisibility());
		assertEquals(View.GONE, selfie.findViewById(R.id.layoutSettings).getVisibility());
	}

	@Test
	public void theSamePressCancelsTheCountdown() {
		// No timer is chosen in this test, so the press uses the screen's current timer.
		selfie.findViewById(R.id.imageButtonAction).performClick();
		assertTrue(countdownRunning());
		selfie.findViewById(R.id.imageButtonAction).performClick();
		assertFalse(countdownRunning());
		// 8000 ms is longer than the 5900 ms the timed shutter test needs to save, yet nothing may
		// be saved.
		idleFor(8000);
		assertEquals(0, new File(AppShared.SelfieRecordFolder).list().length);
	}

	@Test
	public void voiceModeLeftAsThePromptIsSpokenStartsNoListening() {
		selfie.findViewById(R.id.radioButtonVoice).performClick();
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// 1500 ms is enough for the prompt but short of the 3000 ms voiceMode waits for listening
		// to start.
		idleFor(1500);
		assertEquals("Say cheese", shadowOf(voice).getLastSpokenText());
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		selfie.findViewById(R.id.radioButtonShake).performClick();
		idleFor(2000);		// when the listening would start
		assertNull(shadowOf(recognizer).getLastRecognizerIntent());
	}
}

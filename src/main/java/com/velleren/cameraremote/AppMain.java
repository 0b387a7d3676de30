/*
 * Runs the main screen of a camera remote, which shows a live camera preview and sends preview
 * frames, photo results and scaled-down photos over Bluetooth to a peer device. State lives in
 * static AppShared fields, so the preview, the chat service and the current frame bytes are shared
 * by every handler and runnable here. cmHandler is the hub: the preview delivers frames on code 13
 * and photo results on 7 or 15. It posts runnables that JPEG-encode a 200x150 image and write a
 * DATASTART header followed by the bytes. dialogHandler keeps one progress dialog and btHandler
 * repaints the pairing button from chat-service events, while the lifecycle methods create the
 * preview in onCreate, enable Bluetooth or build the chat service in onStart, and drop the preview
 * in onStop.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velleren.cameraremote.util.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AppMain extends Activity {
	/**
	 * Reassigned each time finish() shows the exit prompt; only the local alert built from it is
	 * shown.
	 */
	private static AlertDialog.Builder builder = null;
	/**
	 * The single progress dialog driven by dialogHandler; null means none is on screen, so the
	 * next code-2 message creates one.
	 */
	private static AlertDialog alertDialog = null;
	/**
	 * Static so the take-photo listener and cmHandler can drive it; it shows dialogs with
	 * mContext, which onCreate must set first. One photo typically goes 2 with "Wait..." to show
	 * the spinner, 3 to swap in the result text, then 1, sent 2000 ms later, to dismiss it.
	 */
	public static final Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (alertDialog != null)
					alertDialog.dismiss();
				// the next photo shows a new dialog
				alertDialog = null;
				break;
			case 2:
				// Code 2 creates the dialog only when none is open; a second 2 just replaces the
				// text instead of stacking another dialog.
				if (alertDialog == null)
					alertDialog = ProgressDialog.show(mContext, "",
							(CharSequence) msg.obj, true);
				else
					alertDialog.setMessage((CharSequence) msg.obj);
				break;
			// Code 3 never creates a dialog, so text arriving after a dismissal is not shown.
			case 3:
				if (alertDialog != null)
					alertDialog.setMessage((CharSequence) msg.obj);
				break;
			}
		}
	};

	/**
	 * Receives callbacks from Preview, which is built with this handler, and the replies of
	 * RequestPhotoTake and RequestPreviewFrame, which carry the reply code passed to them.
	 */
	public static final Handler cmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:
				// The raw frame goes into shared state because RunFrameDataSend reads it and then
				// overwrites gPreviewData with the JPEG it builds.
				AppShared.gPreviewData = (byte[]) msg.obj;
				// A new Handler binds to the looper of the thread running this callback, so the
				// encoding runs as a later message rather than inside it.
				Handler h = new Handler();
				h.post(new RunFrameDataSend());
				break;
			// Code 7 reports a photo result to the peer as text, e.g. result 8 writes
			// "PHOTORESULT:8" and then sends the saved photo itself after the delay.
			case 7:
				int result = msg.arg1;
				switch (result) {
				case 8:
					String msgStart = "PHOTORESULT:" + String.valueOf(8);
					byte[] dataStart = msgStart.getBytes();
					AppShared.gChatService.write(dataStart);
					h = new Handler();
					h.postDelayed(new RunNewPhotoFrameSend(), 500); // 500是延时长时间
					break;
				// Results 11 and 12 send only the result line, with no image after it.
				case 11:
					msgStart = "PHOTORESULT:" + String.valueOf(11);
					dataStart = msgStart.getBytes();
					AppShared.gChatService.write(dataStart);
					break;
				case 12:
					msgStart = "PHOTORESULT:" + String.valueOf(12);
					dataStart = msgStart.getBytes();
					AppShared.gChatService.write(dataStart);
					break;
				}
				break;
			case 15: // Result of a photo taken from this device
				// Maps the same result codes to text for the local dialog; any other code leaves
				// msgResult empty.
				result = msg.arg1;
				String msgResult = "";
				switch (result) {
				case 8:
					msgResult = "Photo saved successfully.";
					break;
				case 11:
					msgResult = "Error occurred, please try again.";
					break;
				case 12:
					msgResult = "Error occurred, please try again.";
					break;
				}
				// Code 3 only updates an open dialog; the delayed code 1 then closes it after two
				// seconds and clears alertDialog.
				Message dialogMsg = dialogHandler.obtainMessage(3, msgResult);
				dialogMsg.sendToTarget();
				dialogHandler.sendEmptyMessageDelayed(1, 2000);
				break;
			}
		}
	};
	/**
	 * Set in onCreate and used by the static dialogHandler as the context for ProgressDialog.show.
	 */
	private static Context mContext;
	/**
	 * Set when the blink task starts and cleared in its onPostExecute; while false the blink loop
	 * stops.
	 */
	private static boolean BluetoothConnecting = false;

	ImageButton btnbluetoothFair;
	ImageButton btnbluetoothSearch;
	ImageButton btncameraTakePhoto;
	ImageButton btncameraSettings;
	ImageButton btnphotoView;
	ImageButton btnHelp;
	ImageButton btnExit;

	private AppShared mAppShared = AppShared.getInstance();
	/**
	 * When true, finish() skips the prompt and closes; the Yes button sets it before calling
	 * finish() again.
	 */
	private boolean DoNotShowExitDialog = false;

	private OnClickListener btnbluetoothFairListener = new OnClickListener() {
		public void onClick(View v) {
			ShowDeviceListActivity();
		}
	};
	private OnClickListener btnbluetoothSearchListener = new OnClickListener() {
		public void onClick(View v) {
			ensureDiscoverable();
		}
	};
	/**
	 * Shows the wait dialog first, then asks the preview for a photo whose result comes back on
	 * cmHandler as code 15.
	 */
	private OnClickListener btncameraTakePhotoListener = new OnClickListener() {
		public void onClick(View v) {
			Message msg = dialogHandler.obtainMessage(2, "Wait...");
			msg.sendToTarget();
			AppShared.gPreview.RequestPhotoTake(cmHandler, 15);
		}
	};
	private OnClickListener btncameraSettingsListener = new OnClickListener() {
		public void onClick(View v) {
			ShowCameraSettings();
		}
	};
	private OnClickListener btnphotoViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each failure path ends with a message dialog; only a usable card and an existing
			// today's folder lead on to the viewer.
			if (!Util.CheckSDCardIsAvailable()) {
				Util.ShowBadValueMessage(AppMain.this, "SD Card Error",
						"SD Card storage is not available, please make sure the SD Card is mounted on the device and try again.");
			} else {
				// The folder name is the current date in yyyy-MM-dd form, appended to gRootFolder,
				// which already ends in a slash.
				Date dt = new Date();
				String todayFolder = DateFormat.format("yyyy-MM-dd",
						dt).toString();
				if (!Util.CheckAndCreateSubFolder(AppShared.gRootFolder,
						todayFolder)) {
					Util.ShowBadValueMessage(
							AppMain.this,
							"File Folder Error",
							"Could not create new image folder, please try again.");
				} else {
					// This asks the media scanner to pick up the images of today's folder before
					// the viewer opens them (a media-mounted broadcast is the system's own).
					MediaScannerConnection.scanFile(AppMain.this,
							new String[] { AppShared.gRootFolder + todayFolder },
							null, null);
					File targetFolder = new File(AppShared.gRootFolder
							+ todayFolder + "/");
					File[] files = targetFolder.listFiles();
					if (files.length > 0) {
						File targetFile;
						// A non-empty last photo path is opened even when that file lies outside
						// today's folder; otherwise the first listed file is used, in whatever
						// order listFiles returns.
						if (AppShared.gLastPhotoPath != null
								&& AppShared.gLastPhotoPath.length() >= 1) {
							targetFile = new File(AppShared.gLastPhotoPath);
						} else {
							targetFile = files[0];
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(targetFile),
								"image/*");
						// a file:// Uri may leave the app (API 24+)
						UriUtil.DisableDeathOnFileUriException2();
						// The chooser lets the user pick which image viewer opens the file.
						startActivity(Intent.createChooser(intent,
								"Open files..."));
					} else {
						Util.ShowBadValueMessage(
								AppMain.this,
								"No Files",
								"No images on the today's folder, please save a file and try again. (Info: Default application image folder is named for 'cameraremote' under the SD Card root folder.");
					}
				}
			}
		}
	};
	private OnClickListener btnHelpListener = new OnClickListener() {
		public void onClick(View v) {
			ShowHelper();
		}
	};
	private OnClickListener btnExitListener = new OnClickListener() {
		public void onClick(View v) {
			// Reset so this click always passes through the confirmation prompt in finish().
			DoNotShowExitDialog = false;
			finish();
		}
	};

	/**
	 * mContext is set before any dialogHandler use, and the viewfinder size is read from the
	 * preview's layout params after it is added to the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appmain);
		mContext = this;

		// The root path ends with a slash, so callers append a subfolder name directly.
		AppShared.gRootFolder = Environment.getExternalStorageDirectory()
				+ "/cameraremote/";
		AppShared.gPreview = new Preview(this, cmHandler);
		((LinearLayout) findViewById(R.id.layoutCameraView))
				.addView(AppShared.gPreview);
		AppShared.gViewFinderWidth = AppShared.gPreview.getLayoutParams().width;
		AppShared.gViewFinderHeight = AppShared.gPreview.getLayoutParams().height;

		AppShared.gPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		btnbluetoothFair = (ImageButton) findViewById(R.id.btnCameraBluetoothFair);
		btnbluetoothFair.setOnClickListener(btnbluetoothFairListener);
		btnbluetoothSearch = (ImageButton) findViewById(R.id.btnCameraBluetoothSearch);
		btnbluetoothSearch.setOnClickListener(btnbluetoothSearchListener);
		btncameraTakePhoto = (ImageButton) findViewById(R.id.imgbtnCamera);
		btncameraTakePhoto.setOnClickListener(btncameraTakePhotoListener);
		btncameraSettings = (ImageButton) findViewById(R.id.btnCameraSettings);
		btncameraSettings.setOnClickListener(btncameraSettingsListener);
		btnphotoView = (ImageButton) findViewById(R.id.btnImageview);
		btnphotoView.setOnClickListener(btnphotoViewListener);
		btnHelp = (ImageButton) findViewById(R.id.btnCameraHelp);
		btnHelp.setOnClickListener(btnHelpListener);
		btnExit = (ImageButton) findViewById(R.id.btnCameraExit);
		btnExit.setOnClickListener(btnExitListener);
		// Without an adapter the screen still runs the camera; gAppMode is set to 2 only when
		// Bluetooth hardware exists.
		if (AppShared.gBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
		} else {
			AppShared.gAppMode = 2;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// No Bluetooth hardware on this device
		if (AppShared.gBluetoothAdapter == null)
			return;
		// Request code 2 routes the user's answer to onActivityResult, which builds the chat
		// service on success.
		if (!AppShared.gBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 2);
		} else {
			// The chat service is built once per instance here; onDestroy nulls it so a new one
			// can be made.
			if (AppShared.gChatService == null) {
				setupChat();
				AppShared.gAutoFeed = false;
			}
		}
	}

	/**
	 * Every call first shows a Yes/No prompt; the real close happens only on the second call, made
	 * by the Yes button with DoNotShowExitDialog set.
	 */
	@Override
	public void finish() {
		try {
			if (DoNotShowExitDialog) {
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				super.finish();
				// The process is killed right after finishing, so static AppShared state does not
				// carry over to the next launch.
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				builder = new AlertDialog.Builder(AppMain.this);
				builder.setMessage("Do you want to exit application?");
				builder.setTitle("Exit Application");
				builder.setIcon(R.drawable.ic_dialog_info);
				builder.setCancelable(false);
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Releases the camera before the second finish() call so it is
								// freed before the process ends.
								SetCameraPreviewStatus(false);
								try {
									super.finalize();
									// Set before the second call so that call takes the closing
									// branch instead of showing the prompt again.
									DoNotShowExitDialog = true;
									AppMain.this.finish();
								} catch (Throwable e) {
									e.printStackTrace();
								}
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Removes and drops the preview whenever the screen stops; onRestart rebuilds it through
	 * SetCameraPreviewStatus(true).
	 */
	@Override
	public void onStop() {
		if (AppShared.gPreview != null) {
			try {
				((LinearLayout) findViewById(R.id.layoutCameraView))
						.removeView(AppShared.gPreview);
			} catch (Exception ex) {
			}
			AppShared.gPreview = null;
			AppShared.gAutoFeed = false;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (AppShared.gChatService != null)
			AppShared.gChatService.stop();
		// a new screen makes its own service, with its own handler
		AppShared.gChatService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (AppShared.gChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (AppShared.gChatService.getState() == 0) {
				// Start the Bluetooth services
				AppShared.gChatService.start();
				AppShared.gAutoFeed = false;
			}
		}
		super.onResume();
	}

	@Override
	public void onRestart() {
		try {
			SetCameraPreviewStatus(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onRestart();
	}

	/**
	 * Request code 1 is the device picker and 2 the enable-Bluetooth prompt, matching
	 * ShowDeviceListActivity and onStart.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the chosen address in an extra; connect uses the gChatService
				// built by setupChat in onStart or after the enable prompt.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = AppShared.gBluetoothAdapter
						.getRemoteDevice(address);
				AppShared.gChatService.connect(device);
				// Blink the pairing button while connecting
				new ShowBluetoothConnecting().execute(5L);
			}
			break;

		case 2:
			if (resultCode == Activity.RESULT_OK) {
				setupChat();
			} else {
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void ShowDeviceListActivity() {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, 1);
	}

	private void ShowHelper() {
		Intent myIntent = new Intent(this, AppHelp.class);
		startActivity(myIntent);
	}

	private void ShowCameraSettings() {
		Intent intent = new Intent();
		intent.setClass(this, AppCameraSettings.class);
		startActivity(intent);
	}

	/**
	 * true adds the shared preview, creating one if onStop dropped it; false stops and releases
	 * the camera and removes the view. The preview callback is cleared before stopPreview so no
	 * new frame is delivered once the camera is released.
	 */
	private void SetCameraPreviewStatus(boolean enable) {
		try {
			if (enable) {
				if (AppShared.gPreview == null) {
					AppShared.gPreview = new Preview(this, cmHandler);
				}
				((LinearLayout) findViewById(R.id.layoutCameraView))
						.addView(AppShared.gPreview);
			} else {
				if (AppShared.gPreview != null) {
					if (AppShared.gPreview.mCamera != null) {
						AppShared.gPreview.mCamera.setPreviewCallback(null);
						AppShared.gPreview.mCamera.stopPreview();
						AppShared.gPreview.mCamera.release();
						AppShared.gPreview.mCamera = null;
					}
					try {
						((LinearLayout) findViewById(R.id.layoutCameraView))
								.removeView(AppShared.gPreview);
					} catch (Exception ex) {
					}
					AppShared.gPreview = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the viewfinder size and the saved picture-size and jpeg-quality preferences into the
	 * camera parameters, falling back to string resources when no preference is stored; returns
	 * early with no preview or camera.
	 */
	private void setCameraParameter() {
		if (AppShared.gPreview == null
				|| AppShared.gPreview.mCamera == null)
			return;
		AppShared.gParameters = AppShared.gPreview.mCamera.getParameters();
		AppShared.gParameters.setPreviewSize(AppShared.gViewFinderWidth,
				AppShared.gViewFinderHeight);

		String pictureSize = AppShared.gPreferences.getString(
				"pref_camera_picturesize_key",
				getString(R.string.pref_camera_picturesize_default));
		// Values are passed as raw strings under the camera's own keys, so each preference must
		// hold text the camera driver accepts.
		AppShared.gParameters.set("picture-size", pictureSize);
		String jpegQuality = AppShared.gPreferences.getString(
				"pref_camera_jpegquality_key",
				getString(R.string.pref_camera_jpegquality_default));
		AppShared.gParameters.set("jpeg-quality", jpegQuality);
		AppShared.gPreview.mCamera.setParameters(AppShared.gParameters);
	}

	/**
	 * Each call replaces gChatService with a new one that reports to this activity's btHandler.
	 */
	private void setupChat() {
		// Initialize the BluetoothChatService to perform bluetooth connections
		AppShared.gChatService = new BluetoothChatService(this, btHandler);
	}

	/**
	 * Sends nothing itself: it checks the link state, then requests one preview frame, which
	 * reaches RunFrameDataSend through cmHandler code 13.
	 */
	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (AppShared.gChatService.getState() != 3) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Ask the preview for a frame; it is sent once it arrives on cmHandler
		AppShared.gPreview.RequestPreviewFrame(cmHandler, 13);
	}

	private void ensureDiscoverable() {
		// Asks only when the adapter is not already connectable and discoverable, for 300 seconds.
		if (AppShared.gBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Decodes the saved photo, scales it to 200x150, encodes it as JPEG quality 95 and writes it
	 * after a header. gDataProcessing is true during the run and reset in finally.
	 */
	private static class RunNewPhotoFrameSend implements Runnable {
		public void run() {
			try {
				AppShared.gDataProcessing = true;
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap photoBitmap = BitmapFactory.decodeFile(
						AppShared.gLastPhotoPath, null);
				// A null bitmap, from a missing or unreadable file, sends nothing.
				if (photoBitmap != null) {
					Bitmap previewBitmap = Bitmap.createScaledBitmap(
							photoBitmap, 200, 150, true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// scale down the saved photo before sending it
					previewBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
					AppShared.gPreviewData = out.toByteArray();
					out.close();
					if (!photoBitmap.isRecycled())
						photoBitmap.recycle();
					if (!previewBitmap.isRecycled())
						previewBitmap.recycle();

					// The header is DATASTART:<byte count>:<width>:<height>, with the preview
					// frame size rather than 200x150, e.g. a 9000-byte JPEG from a 640x480 preview
					// gives DATASTART:9000:640:480.
					String msgStart = "DATASTART:"
							+ String.valueOf(AppShared.gPreviewData.length)
							+ ":"
							+ String.valueOf(AppShared.gPreviewWidth)
							+ ":"
							+ String.valueOf(AppShared.gPreviewHeight);
					byte[] dataStart = msgStart.getBytes();
					AppShared.gChatService.write(dataStart);
					// The last argument is false here and true for live frames in
					// RunFrameDataSend.
					AppShared.gChatService.write(AppShared.gPreviewData, 0,
							AppShared.gPreviewData.length, false);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				AppShared.gDataProcessing = false;
			}
		}
	}

	/**
	 * Turns the raw preview frame in gPreviewData into a 200x150 JPEG at quality 75 and sends it
	 * with the same header form. decodeYUV fills gPreviewDataInt, which createBitmap needs to hold
	 * at least gPreviewWidth*gPreviewHeight ints.
	 */
	private static class RunFrameDataSend implements Runnable {
		public void run() {
			if (AppShared.gPreview != null && AppShared.gPreviewData != null) {
				AppShared.gDataProcessing = true;
				// convert the YUV preview frame and scale it down before sending
				Util.decodeYUV(AppShared.gPreviewDataInt,
						AppShared.gPreviewData, AppShared.gPreviewWidth,
						AppShared.gPreviewHeight);
				Bitmap previewBitmap = Bitmap.createBitmap(
						AppShared.gPreviewDataInt, AppShared.gPreviewWidth,
						AppShared.gPreviewHeight, Bitmap.Config.ARGB_8888);
				Bitmap resized = Bitmap.createBitmap(200, 150,
						previewBitmap.getConfig());
				Canvas canvas = new Canvas(resized);
				// Drawing into a 200x150 destination rect scales the whole frame, stretching it
				// when its aspect ratio is not 4:3.
				canvas.drawBitmap(previewBitmap, null, new Rect(0, 0,
						resized.getWidth(), resized.getHeight()), null);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					resized.compress(Bitmap.CompressFormat.JPEG, 75, out);
					AppShared.gPreviewData = out.toByteArray();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!previewBitmap.isRecycled())
					previewBitmap.recycle();
				if (!resized.isRecycled())
					resized.recycle();

				if (AppShared.gPreview != null
						&& AppShared.gPreviewData != null) {
					String msgStart = "DATASTART:"
							+ String.valueOf(AppShared.gPreviewData.length)
							+ ":"
							+ String.valueOf(AppShared.gPreviewWidth)
							+ ":"
							+ String.valueOf(AppShared.gPreviewHeight);
					byte[] dataStart = msgStart.getBytes();
					AppShared.gChatService.write(dataStart);
					AppShared.gChatService.write(AppShared.gPreviewData, 0,
							AppShared.gPreviewData.length, true);
					AppShared.gDataProcessing = false;
				}
			}
		}
	}

	// The Handler that gets information back from the BluetoothChatService
	private final Handler btHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 1 carries a state in arg1: 3 gives the bluetoothfairsrc background, 0 and 1 the
			// plain bluetooth_fair one, and other states leave the button as is.
			case 1:
				switch (msg.arg1) {
				case 3:
					btnbluetoothFair
							.setBackgroundResource(R.drawable.bluetoothfairsrc);
					break;
				case 1:
				case 0:
					btnbluetoothFair.setBackgroundResource(R.drawable.bluetooth_fair);
					break;
				}
				break;
			// Code 4 carries the peer name under "device_name" in the message bundle, code 5 a
			// text under "toast".
			case 4:
				// Save the connected device's name
				AppShared.gConnectedDeviceName = msg.getData().getString(
						"device_name");
				Toast.makeText(getApplicationContext(),
						"Connected to " + AppShared.gConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Blinks the pairing button during a connection attempt; onActivityResult starts it with 5 as
	 * the count limit.
	 */
	private class ShowBluetoothConnecting extends AsyncTask<Long, Integer, Long> {

		protected Long doInBackground(Long... params) {
			BluetoothConnecting = true;
			int count = 0;
			// Polls every 300 ms while gBluetoothState stays 2 and the flag is set. The counter
			// runs 1 to 6 and wraps, e.g. after 6 the check 6 > 5 resets it and the next published
			// value is 1.
			while (AppShared.gBluetoothState == 2
					&& BluetoothConnecting) {
				if (count > params[0])
					count = 0;
				count++;
				publishProgress(count);
				sleepTime();
			}
			return null;
		}

		public void sleepTime() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			// The final look depends on the state when the loop ends: 3 shows bluetoothfairsrc,
			// any other state restores bluetooth_fair.
			if (AppShared.gBluetoothState == 3) {
				btnbluetoothFair.setBackgroundResource(R.drawable.bluetoothfairsrc);
			} else {
				btnbluetoothFair
						.setBackgroundResource(R.drawable.bluetooth_fair);
			}
			BluetoothConnecting = false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Even counts show bluetooth_fair and odd ones bluetooth_fair_blue, so the button
			// alternates on every tick.
			if (progress[0] % 2 == 0)
				btnbluetoothFair.setBackgroundResource(R.drawable.bluetooth_fair);
			if (progress[0] % 2 == 1)
				btnbluetoothFair
						.setBackgroundResource(R.drawable.bluetooth_fair_blue);
		}
	}
}

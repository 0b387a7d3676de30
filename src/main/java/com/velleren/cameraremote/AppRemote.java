/*
 * Runs a remote-control screen for a camera on another device, linked over Bluetooth. Buttons send
 * numeric command strings through the shared chat service, and the service's messages come back
 * into btHandler. That handler shows decoded preview frames, updates the pair icon and plays tones
 * for frames and photo-save results. Adapter, service, connection state and received frame bytes
 * are all shared through AppShared statics. The service is created in onStart or after Bluetooth
 * is enabled, started in onResume and stopped in onDestroy, while finish is overridden to ask
 * before closing.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class AppRemote extends Activity
 {
  /**
   * RemoteView holds the latest decoded preview frame and RemoteStatus the text feedback; both are
   * used by the click listeners and btHandler, so onCreate must set them first.
   */
  ImageView RemoteView;
  TextView RemoteStatus;

  ImageButton btnCamera;
  ImageButton btnRefresh;
  ImageButton btnbluetoothFair;
  ImageButton btnbluetoothSearch;
  ImageButton btnHelp;
  ImageButton btnExit;

  private EditText mOutEditText;
  private Button mSendButton;

  // Array adapter for the conversation thread
  private ArrayAdapter<String> mConversationArrayAdapter;
  // String buffer for outgoing messages
  private StringBuffer mOutStringBuffer;
  private ListView mConversationView;
  private ToneGenerator mToneGenerator;

  /**
   * Supplies the trailing dots after "New frame": FrameReceivedAnimation picks how many of these
   * three bytes are shown, from 0 to 3.
   */
  private static byte [] periods = "...".getBytes();
  
  /**
   * Cycles 1, 2, 3, 0 as frames arrive: at 3 the increment gives 4, which is reset to 0. It is
   * static, so the count carries over into a new instance of this screen.
   */
  private static  int FrameReceivedAnimation = 0;
  /**
   * Keeps ShowBluetoothConnecting's loop running; it is set true when the task starts and false in
   * onPostExecute.
   */
  private static  boolean BluetoothConnecting = false;

  AlertDialog.Builder builder = null;
  AlertDialog alertDialog = null;
  /**
   * While false, finish() opens the confirmation dialog; only the dialog's Yes sets it true so the
   * real close can proceed.
   */
  private boolean  DoNotShowExitDialog = false;

  // Set while a photo-saved status is pending, so the next frame does not beep
  private boolean PhotoSavedToneRunning = false;


  /**
   * The status text changes before sending, so when not connected it still reads "Taking new
   * photo..." next to the not-connected toast from sendMessage.
   */
  private View.OnClickListener btnCameraListener = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
      RemoteStatus.setText("Taking new photo...");
      // take photo command
      sendMessage(String.valueOf(7));
     }
   };

  private View.OnClickListener btnRefreshListener = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
       RemoteStatus.setText("Wait....");
       // request preview data command
       sendMessage(String.valueOf(13));
     }
   };

  private View.OnClickListener btnbluetoothFairListener = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
      ShowDeviceListActivity();
     }
   };

  private View.OnClickListener btnbluetoothSearchListener = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
      ensureDiscoverable();
     }
   };

  private View.OnClickListener btnHelpListener = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
      ShowHelper();
     }
   };

  /**
   * Resets the flag so that Exit always goes through the confirmation dialog.
   */
  private View.OnClickListener btnExitListener = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
      DoNotShowExitDialog = false;
      finish();
     }
   };

  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
   {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.appremote);

    RemoteView = (ImageView) findViewById(R.id.imgvwRemote);
    RemoteStatus = (TextView) findViewById(R.id.txtvwRemoteStatus);

    // Get local Bluetooth adapter
    AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    btnCamera = (ImageButton)findViewById(R.id.btnRemoteTakePhoto);
    btnCamera.setOnClickListener(btnCameraListener);

    btnRefresh = (ImageButton)findViewById(R.id.btnRemoteRefreshCamera);
    btnRefresh.setOnClickListener(btnRefreshListener);

    btnbluetoothFair = (ImageButton)findViewById(R.id.btnRemoteBluetoothFair);
    btnbluetoothFair.setOnClickListener(btnbluetoothFairListener);

    btnbluetoothSearch = (ImageButton)findViewById(R.id.btnRemoteBluetoothSearch);
    btnbluetoothSearch.setOnClickListener(btnbluetoothSearchListener);

    btnHelp = (ImageButton)findViewById(R.id.btnRemoteHelp);
    btnHelp.setOnClickListener(btnHelpListener);

    btnExit = (ImageButton)findViewById(R.id.btnRemoteExit);
    btnExit.setOnClickListener(btnExitListener);
    
    // If the adapter is null, then Bluetooth is not supported
    if (AppShared.gBluetoothAdapter == null)
     {
      // super.finish() is called directly here, which skips the overridden finish() and its
      // dialog, so the screen closes at once after starting the splash screen.
      Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
      Intent myIntent = new Intent(getApplicationContext(), AppSplash.class);
      startActivity(myIntent);
      super.finish();
     }
    else
     {
      // remote mode
      AppShared.gAppMode = 3;
      // The tone generator is only created when an adapter exists; the handler checks it for null
      // before every tone.
      initializeTone();
     }
   }

  @Override
  public void onStart()
   {
    super.onStart();

    // Bluetooth is not supported; onCreate already left this screen
    if (AppShared.gBluetoothAdapter == null)
      return;

    // If BT is not on, request that it be enabled.
    // setupChat() will then be called during onActivityResult
    if (!AppShared.gBluetoothAdapter.isEnabled())
     {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // Request code 2 is matched in onActivityResult, where a positive answer creates the chat
      // service.
      startActivityForResult(enableIntent, 2);
     }
    // Otherwise, setup the session
    else
     {
      // The chat service lives in AppShared, so a screen creates it once, not on every start.
      if (AppShared.gChatService == null)
        setupChat();
     }
   }

  @Override
  public void finish()
   {
    try
     {
      // While this flag is false, every finish() call shows a confirmation dialog instead of
      // closing the screen.
      if (!DoNotShowExitDialog)
       {
        builder = new AlertDialog.Builder( this );

        builder.setMessage("Do you want to exit application?");
        builder.setTitle("Exit Application");
        builder.setIcon(R.drawable.ic_dialog_info);
        // Back or an outside touch cannot dismiss the dialog; only Yes or No closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                                  new DialogInterface.OnClickListener()
                                   {
                                    public void onClick(DialogInterface dialog, int id)
                                     {
                                      try
                                       {
                                        super.finalize();
                                        DoNotShowExitDialog = true;
                                        // With the flag now true, this second finish() takes the
                                        // else branch and closes the screen.
                                        AppRemote.this.finish();
                                       }
                                      catch (Throwable e)
                                       {
                                        e.printStackTrace();
                                       }
                                      // Reached even if the steps above threw, so Yes always ends
                                      // the whole process.
                                      android.os.Process.killProcess(android.os.Process.myPid());
                                     }
                                   });

         builder.setNegativeButton("No",
                                  new DialogInterface.OnClickListener()
                                   {
                                    public void onClick(DialogInterface dialog, int id)
                                     {
                                      // No only closes the dialog; the flag stays false, so the
                                      // next finish() asks again.
                                      dialog.cancel();
                                     }
                                   } );

         AlertDialog alert = builder.create();
         alert.show();
       }
      else
       {
        try
         {
          this.finalize();
         }
        catch (Throwable e)
         {
          e.printStackTrace();
         }
        super.finish();
        // Ends the whole app process after closing the screen, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
       }
     }
    catch( Exception e )
     {
      e.printStackTrace();
     }
   }

  @Override
  public void onPause()
   {
    super.onPause();
    // Released while paused and rebuilt by initializeTone in onResume; frames arriving in between
    // play no tone because the handler finds null.
    if (mToneGenerator != null)
     {
      mToneGenerator.release();
      mToneGenerator = null;
     }
   }

  @Override
  public void onDestroy()
   {
    // Stop the Bluetooth Chat Service; a new screen makes its own, with its own handler
    if (AppShared.gChatService != null)
      AppShared.gChatService.stop();
    // Clearing the shared reference lets the next screen's onStart see null and build a service
    // bound to its own handler.
    AppShared.gChatService = null;
    super.onDestroy();
   }
  
  @Override
  public void onResume()
   {
    // Performing this check in onResume() covers the case in which BT was
    // not enabled during onStart(), so we were paused to enable it...
    // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
    if (AppShared.gChatService != null)
     {
      // Only if the state is STATE_NONE, do we know that we haven't started already
      if (AppShared.gChatService.getState() == 0)
       {
        // Start the Bluetooth Chat services
        AppShared.gChatService.start();
       }
     }
    // Rebuilds the generator that onPause released.
    initializeTone();
    super.onResume();
   }
  
  @Override
  public void onRestart()
   {
    super.onRestart();
   }

  private void ShowDeviceListActivity()
   {
    Intent serverIntent = new Intent(this, DeviceListActivity.class);
    // Request code 1 brings the chosen device address back to onActivityResult.
    startActivityForResult(serverIntent, 1);
   }

  private void ShowHelper()
   {
    Intent myIntent = new Intent(this, AppHelp.class);
    startActivity(myIntent);
   }

  /**
   * Any failure, including the constructor throwing, leaves mToneGenerator null, and every caller
   * checks for null, so the screen then runs silently.
   */
  void initializeTone()
   {
    try
     {
      mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
     }
    catch (Throwable e)
     {
      mToneGenerator = null;
     }
   }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
     {
      // Reads the address extra, resolves it to a device, asks the shared service to connect, then
      // starts the blinking pair icon while the connection is pending.
      case 1:
           // When DeviceListActivity returns with a device to connect
           if (resultCode == Activity.RESULT_OK)
            {
             // Get the device MAC address
             String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS );

             // Get the BluetoothDevice object
             BluetoothDevice device = AppShared.gBluetoothAdapter.getRemoteDevice(address);

             // Attempt to connect to the device
             AppShared.gChatService.connect(device);

             // 5 is the counter limit in doInBackground, so the published values run 1 to 6 and
             // repeat.
             new ShowBluetoothConnecting().execute(5L);
            }
           break;

      case 2:
           // When the request to enable Bluetooth returns
           if (resultCode == Activity.RESULT_OK)
            {
             // Bluetooth is now enabled, so set up a session
             setupChat();
            }
           else
            {
             // User did not enable Bluetooth or an error occurred
             Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
            }
           break;
     }
   }
  
  private void setupChat()
   {
    // Initialize the BluetoothChatService to perform bluetooth connections
    AppShared.gChatService = new BluetoothChatService(this, btHandler);
   }

  /**
   * The no-argument Handler binds to the thread that creates it, which is the main thread for this
   * field, so its view updates are made on the UI thread.
   */
  private final Handler btHandler = new Handler()
   {
    @Override
    public void handleMessage(Message msg)
     {
      // Stays true only while one message is handled; it is cleared at the end of handleMessage.
      AppShared.gDataProcessing = true;
      switch (msg.what)
       {
        // connection state changed
        case 1:
             // 3 shows the connected icon; 0 and 1 restore the idle icon; 2 is left alone so the
             // ShowBluetoothConnecting task can blink it.
             switch (msg.arg1)
              {
               case 3:
                    btnbluetoothFair.setBackgroundResource(R.drawable.bluetoothfairsrc);
                    break;

               case 0:
               case 1:
                    btnbluetoothFair.setBackgroundResource(R.drawable.bluetooth_fair);
                    break;
              }
             break;

        case 4:
             // save the connected device's name
             AppShared.gConnectedDeviceName = msg.getData().getString("device_name");

             Toast
              .makeText(getApplicationContext(),
                        "Connected to " + AppShared.gConnectedDeviceName, Toast.LENGTH_SHORT)
              .show();
             break;

        case 5:
             // Shows whatever text the service put under the "toast" key.
             Toast
              .makeText(getApplicationContext(), msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT)
              .show();
             break;

        // preview frame received
        case 9:
         {
          Bitmap b = null;

          // decodeByteArray returns null for bytes it cannot decode, and then the view, status and
          // tone all stay unchanged.
          b = BitmapFactory.decodeByteArray(AppShared.gPreviewDataReceived, 0, AppShared.gPreviewDataReceived.length);
          if (b != null)
           {
            FrameReceivedAnimation++;
            if (FrameReceivedAnimation > 3)
             FrameReceivedAnimation = 0;

             RemoteView.setImageBitmap(b);
             RemoteView.invalidate();
             // Appends 0 to 3 dots, so successive frames read "New frame.", "New frame..", "New
             // frame...", "New frame".
             RemoteStatus.setText("New frame"+new String(periods,0,FrameReceivedAnimation));
             // After a successful save the next frame skips its beep and clears the flag, so the
             // confirm tone is not followed straight away by a frame beep.
             if( !PhotoSavedToneRunning )
              {
               ToneGenerator tg = mToneGenerator;
               if (tg != null)
                 tg.startTone(ToneGenerator.TONE_PROP_BEEP);
              }
             else
              {
               PhotoSavedToneRunning = false;
              }
           }
        }
        break;

        // photo save status received
        case 14:
        {
         // An error result clears the flag below so the next frame beeps again; 8 and any other
         // value leave it set, which silences exactly one following frame.
         PhotoSavedToneRunning = true;
         int returnStatusRemote = msg.arg1;
         if( returnStatusRemote == 11 ||
             returnStatusRemote == 12 )
          {
           RemoteStatus.setText("Error, photo is not saved.");
           ToneGenerator tg = mToneGenerator;
           if (tg != null)
             tg.startTone(ToneGenerator.TONE_SUP_ERROR);
           PhotoSavedToneRunning = false;
          }
         if( returnStatusRemote == 8 )
          {
           RemoteStatus.setText("New photo is saved...");
           ToneGenerator tg = mToneGenerator;
           if (tg != null)
             tg.startTone(ToneGenerator.TONE_SUP_CONFIRM);
          }
        }
        break;

      }
     // The switch has no return path, so this runs after every message, including codes that match
     // no case.
     AppShared.gDataProcessing = false;
    }
   } ;


  /**
   * Writes only in state 3; otherwise it shows a toast and drops the command. getBytes uses the
   * default charset, UTF-8 on Android, so "13" goes out as the two bytes '1' and '3'.
   */
  private void sendMessage(String message)
   {
    // 3: connected
    if (AppShared.gChatService == null || AppShared.gChatService.getState() != 3)
     {
      Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
      return;
     }

    // Check that there's actually something to send
    if (message.length() > 0)
     {
      // Get the message bytes and tell the BluetoothChatService to write
      byte[] send = message.getBytes();
      AppShared.gChatService.write(send);
     }
   }

  /**
   * Blinks the pair icon on the UI thread while the background loop polls
   * AppShared.gBluetoothState, then sets the final icon once connecting ends.
   */
  private class ShowBluetoothConnecting extends AsyncTask<Long, Integer, Long>
   {
    @Override
    protected Long doInBackground(Long... params)
     {
      BluetoothConnecting = true;
      int i = 0;
      // 2: connecting
      while (AppShared.gBluetoothState == 2 && BluetoothConnecting)
       {
        // With params[0] = 5: i reaches 6, then on the next pass 6 > 5 resets it to 0 and the
        // increment gives 1, so the values run 1..6 and odd and even still alternate.
        if( i > params[0] )
         i = 0;
        i++;
        publishProgress(i);
        sleepTime();
       }
      return null;
    }

    protected void onProgressUpdate(Integer... progress)
     {
      // Even values show the plain icon and odd values the blue one, so the icon flips every 300
      // ms.
      if (progress[0] % 2 == 0)
       {
        btnbluetoothFair.setBackgroundResource(R.drawable.bluetooth_fair);
       }

      if (progress[0] % 2 == 1)
       {
        btnbluetoothFair.setBackgroundResource(R.drawable.bluetooth_fair_blue);
       }
     }

    protected void onPostExecute(Long result)
     {
      // Decided when the loop ends: state 3 shows the connected icon, any other state the idle
      // one.
      if (AppShared.gBluetoothState == 3)
       {
        btnbluetoothFair.setBackgroundResource(R.drawable.bluetoothfairsrc);
       }
      else
       {
        btnbluetoothFair.setBackgroundResource(R.drawable.bluetooth_fair);
       }
      BluetoothConnecting = false;
     }

    public void sleepTime()
     {
      try
       {
        // Sets the blink rate; an interrupt is ignored and the loop continues.
        Thread.sleep(300);
       }
      catch (InterruptedException e)
       {
       }
     }
   }

  private void ensureDiscoverable()
   {
    // Asks the user only when the adapter is not already discoverable, so repeated taps do not
    // reopen the request.
    if (AppShared.gBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
     {
      Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
      // Asks for 300 seconds of discoverability.
      discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
      startActivity(discoverableIntent);
     }
   }

 }

/*
 * Watch-side settings screen for a phone camera remote: a curved list of setting names, with a
 * second list of values shown over it. Picking the self timer builds its values locally. Any other
 * row sends a "/settings" request to each connected node on a background thread. The phone's
 * "id|list|current" reply comes back through the static WearHandler thread, which stores the id
 * and shows the values on the UI thread. Picking a value sends a "/settings-set" command built
 * from that stored id, and the reply appears as a toast.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AppSettingsWear extends Activity {
    private static String TAG = "AppSettingWear";
    /**
     * Static references to the latest instance that ran prepareApp. The static handler and helpers
     * use them for toasts, message sending and runOnUiThread.
     */
    private static Activity mActivity;
    private static Context mContext;
    private static boolean wearDataSending = false;
    /**
     * Path and command of the next outgoing message. Each send method sets both, then starts a
     * thread that reads them when it runs.
     */
    private static String mPath = "/settings", mCommand = "";
    /**
     * Id of the setting whose values are showing. It is -99 for the self timer; otherwise it is
     * the first field of the phone's reply, which SendSettingsSetRequest maps to a SET command.
     */
    private static int mWhichSetting;
    /**
     * Value list and current value from the latest phone reply, kept in fields so the UI-thread
     * runnable can read them.
     */
    private static String mSettingList, mSettingValue;
    private static WearableRecyclerView recyclerViewMenu, recyclerViewValues;
    /**
     * Created once by initWearSettingsHandler and kept across instances. AppSharedWear posts phone
     * replies to it and drops them while it is null.
     */
    public static Handler WearHandler;
    private static HandlerThread mWearHandlerThread;
    public static Handler hideMessageHandler = new Handler();
    public static Runnable hideMessageRunnable = new Runnable() {
        public void run() { }
    };
    private static boolean mFromSettingSet = false;

    /**
     * Row order matters: the row index is the setting number passed to SendSettingsRequest. Rows 1
     * to 5 map to picture, video and preview size, focus and flash; row 0 is handled on the watch.
     */
    private String[] menu_items = {
            "Self Timer",
            "Picture Size",
            "Video Size",
            "Preview Size",
            "Focus Mode",
            "Flash Mode"
    };
    private ArrayList<MenuItem> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings_wear);

        prepareApp();
    }

    /**
     * Registers this instance in the static fields and in AppSharedWear and marks the settings
     * screen in the AppStatus bitmask. It also gives both lists curved, bezel-scrolling layouts.
     */
    private void prepareApp() {
        try {
            mContext = this;
            mActivity = this;
            AppSharedWear.gContext = this;
            AppSharedWear.gActivity = this;

            AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_ACTIVITY_SETTINGS;

            recyclerViewMenu = (WearableRecyclerView) findViewById(R.id.recycler_setting_menu);
            recyclerViewValues = (WearableRecyclerView) findViewById(R.id.recycler_setting_values);

            recyclerViewMenu.setEdgeItemsCenteringEnabled(true);
            recyclerViewValues.setEdgeItemsCenteringEnabled(true);

            recyclerViewMenu.setLayoutManager(new WearableLinearLayoutManager(this));
            recyclerViewValues.setLayoutManager(new WearableLinearLayoutManager(this));

            recyclerViewMenu.setCircularScrollingGestureEnabled(true);
            recyclerViewMenu.setBezelFraction(0.5f);
            recyclerViewMenu.setScrollDegreesPerScreen(90);

            recyclerViewValues.setCircularScrollingGestureEnabled(true);
            recyclerViewValues.setBezelFraction(0.5f);
            recyclerViewValues.setScrollDegreesPerScreen(90);
            // Hidden at start. ShowSettingValues makes it visible, and picking a value or
            // receiving a set reply hides it again.
            recyclerViewValues.setVisibility(View.GONE);

            recyclerViewMenu.setAdapter(new SettingsMenuAdapter(this, menu_items));

        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds the self-timer choices in the same comma-separated "label=value" form the phone
     * sends, so ShowSettingValues can show them. For example, "3 sec.=3" shows "3 sec." and stands
     * for 3 seconds.
     */
    private static String getSelfTimerList() {
        String items = "";
        try {
            items += "0=0,";
            items += "1 sec.=1,";
            items += "3 sec.=3,";
            items += "5 sec.=5,";
            items += "10 sec.=10,";
            items += "30 sec.=30";
        } catch(Exception e) { e.printStackTrace(); }
        return items;
    }

    //--------------------------------------------------------------------------------------

    // SEND MESSAGE TO MOBILE APP TO GET SETTINGS
    public void SendSettingsRequest(int whichSetting) {
        try {
            mFromSettingSet = false;
            mPath = "/settings";
            // Only indexes 1 to 5 set a command here; row 0 never reaches this method because the
            // click listener handles it.
            if(whichSetting == 1) mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_SETTINGS_PICTURE_SIZE);
            else if(whichSetting == 2) mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_SETTINGS_VIDEO_SIZE);
            else if(whichSetting == 3) mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_SETTINGS_PREVIEW_SIZE);
            else if(whichSetting == 4) mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_SETTINGS_FOCUS_MODE);
            else if(whichSetting == 5) mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_SETTINGS_FLASH_MODE);
            // Node lookup and sending block on Tasks.await, so they run on a new thread. The
            // thread reads the static mPath and mCommand when it runs, not when it was started.
            new Thread() {
                @Override
                public void run() {
                    Collection<String> nodes = getNodes();
                    for(String node : nodes)
                        sendCommandMessage(node, mPath, mCommand);
                }
            }.start();

        } catch(Exception e) { e.printStackTrace(); }
    }

    public static Collection<String> getNodes() {
        // A set, so each node id is sent to once. On a failed or interrupted lookup it comes back
        // empty and nothing is sent.
        HashSet<String> results = new HashSet<String>();
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();
        try { // Blocks until the connected nodes are known; must not be called on the UI thread.
            List<Node> nodes = Tasks.await(nodeListTask);
            for(Node node : nodes) results.add(node.getId());
        }
        catch(ExecutionException exception) {
            Log.e(TAG, "Task failed:" + exception);
        }
        catch(InterruptedException exception) {
            Log.e(TAG, "Interrupted exception: " + exception);
        }
        return results;
    }

    // SEND MESSAGE
    public static void sendCommandMessage(String node, String path, String command) {
        // Sends on "/image" paths are dropped while another send is waiting for its result; other
        // paths go through.
        if(path.toLowerCase().startsWith("/image".toLowerCase()) && wearDataSending) return;
        Task<Integer> messageResult = Wearable.getMessageClient(mActivity).sendMessage(node, path, command.getBytes());
        try {
            // Marks a send as in flight for the length of the blocking await below.
            wearDataSending = true;
            Integer result = Tasks.await(messageResult);
            wearDataSending = false;
            Log.d(TAG, "Message sent: " + result);
        }
        catch(ExecutionException exception) { Log.e(TAG, "Execution faile: " + exception); }
        catch(InterruptedException exception) { Log.e(TAG, "Interrupt exeception: " + exception); }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The handler and its thread are static, so only the first instance to start builds them
        // and later instances reuse them.
        if(WearHandler == null) initWearSettingsHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Clears only the settings bit and leaves the others in place; for example, 3072 (main
            // plus settings) becomes 1024.
            AppSharedWear.AppStatus &= ~AppSharedWear.APP_STATUS_ACTIVITY_SETTINGS;
            // Set both here and in finish, so the flag is raised whichever of the two runs.
            AppSharedWear.gActivityFromSettings = true;
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void finish() {
        super.finish();

        try {
            AppSharedWear.AppStatus &= ~AppSharedWear.APP_STATUS_ACTIVITY_SETTINGS;
            AppSharedWear.gActivityFromSettings = true;
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Row holder shared by both adapters; it keeps the title TextView found once per inflated row.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public MenuViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.txtSettingTitle);
        }
    }

    public class SettingsMenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private String[] mDataset;

        public SettingsMenuAdapter(Context context, String[] dataset) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mDataset = dataset;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(mInflater.inflate(R.layout.layout_settings_list_item, null));
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            holder.textView.setText(mDataset[position]);
            // The position is stored on the view and read back in the click handler, so a recycled
            // row reports the index it was last bound to.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer position = (Integer) view.getTag();
                    // Row 0 is the self timer: its values come from getSelfTimerList and its
                    // current value from AppSharedWear.SelfTimerValue, with no round trip to the
                    // phone.
                    if(position == 0) {
                        mWhichSetting = -99; // SELF TIMER
                        String items = getSelfTimerList();
                        ShowSettingValues(mWhichSetting, items, String.valueOf(AppSharedWear.SelfTimerValue));
                    } else SendSettingsRequest(position);
                }
            });
        }

        @Override
        public int getItemCount() { return mDataset.length; }
    }

    public class SettingValuesAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private String[] mDataset;
        private String mCurrentData;

        public SettingValuesAdapter(Context context, String[] dataset, String data) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mDataset = dataset;
            this.mCurrentData = data;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(mInflater.inflate(R.layout.layout_settings_list_item, null));
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            TextView textView = holder.textView;
            // Each entry is "label=value". For example, "10 sec.=10" shows "10 sec.", is tagged
            // "10", and is drawn larger in red when mCurrentData is "10". An entry without "=" has
            // no item[1].
            String[] item = mDataset[position].trim().split("=");
            textView.setText(item[0]);
            if(mCurrentData.equals(item[1])) {
                textView.setTextColor(mContext.getResources().getColor(R.color.red2));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } else {
                textView.setTextColor(mContext.getResources().getColor(R.color.bwee));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            holder.itemView.setTag(item[1]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String value = (String) view.getTag();
                    // The -99 marker decides where the pick goes: phone settings are sent back to
                    // the phone, while the self timer is only stored on the watch and confirmed
                    // with a toast.
                    if(mWhichSetting != -99) SendSettingsSetRequest(value); // NOT SELF TIMER
                    else { // SELF TIMER
                        AppSharedWear.SelfTimerValue = Integer.valueOf(value);
                        recyclerViewValues.setVisibility(View.GONE);
                        displayMessage("Self timer set to " + value);
                    }
                }
            });
        }

        @Override
        public int getItemCount() { return mDataset.length; }
    }

    /**
     * handleMessage runs on its own background looper, so each branch posts its view work to
     * mActivity with runOnUiThread.
     */
    public static void initWearSettingsHandler() {
        mWearHandlerThread = new HandlerThread("WearHandlerThread");
        mWearHandlerThread.start();
        WearHandler = new Handler(mWearHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                final android.os.Bundle bundle;
                switch(msg.what) {
                    case AppSharedWear.MESSAGE_SETTINGS_VALUES:
                        bundle = msg.getData();
                        final String messageText = bundle.getString("message").trim();
                        // The reply text is "id|list|current"; for example, "51|a=1,b=2|1" gives
                        // id 51, list "a=1,b=2" and current value "1". Fewer than three fields
                        // throws before the try block.
                        String[] parts = messageText.split("\\|");
                        String strSetting = parts[0];
                        mSettingList = parts[1];
                        mSettingValue = parts[2];
                        try {
                            // Stored before the zoom check; this is the id SendSettingsSetRequest
                            // later maps to a SET command.
                            mWhichSetting = Integer.parseInt(strSetting);
                            // Zoom value replies are not shown as a value list.
                            if(mWhichSetting != AppSharedWear.MESSAGE_ZOOM_VALUES_REQUEST) { // NOT ZOOM VALUE
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((AppSettingsWear) mActivity).ShowSettingValues(mWhichSetting, mSettingList, mSettingValue);
                                    }
                                });
                            }
                        } catch(Exception e) { e.printStackTrace(); }
                        break;
                    case AppSharedWear.MESSAGE_SETTINGS_SET:
                        bundle = msg.getData();
                        final String message2 = bundle.getString("message");
                        // Hides the value list and shows the phone's result, which AppSharedWear
                        // has already turned into "Changed." or "Failed change.".
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewValues.setVisibility(View.GONE);
                                displayMessage(message2);
                            }
                        });
                        break;
                }
            }
        };
    }

    public static void displayMessage(String message) {
        try {
            // Adds a hint to the failed-set text produced by AppSharedWear; the match ignores
            // case.
            if(message.equalsIgnoreCase("Failed change.")) message += " (preview not running)";
            Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
            toast.show();

        } catch(Exception e) { e.printStackTrace(); }
    }

    public static void displayMessage2(String message) {

    }

    public void ShowSettingValues(int WhichItem, String Settings, String SettingValue) {
        try {
            // Splits the list into "label=value" entries for SettingValuesAdapter. SettingValue
            // must equal an entry's value text exactly for that entry to be highlighted.
            String[] arrMenuItems = Settings.trim().split(","); // COMMA-SEPARATED
            recyclerViewValues.setAdapter(new SettingValuesAdapter(mContext, arrMenuItems, SettingValue));
            recyclerViewValues.setVisibility(View.VISIBLE);

        } catch(Exception e) { e.printStackTrace(); }
    }

    public void SendSettingsSetRequest(String strSetting) {
        try {
            mFromSettingSet = true;
            mPath = "/settings-set";
            // Picks the command from the id of the last value reply. For id 51 and value
            // "1600x1200", the command is "SETPICTURESIZE:::1600x1200".
            if(mWhichSetting == AppSharedWear.MESSAGE_PICTURESIZE_REQUEST) mCommand =      "SETPICTURESIZE:::" + strSetting;
            else if(mWhichSetting == AppSharedWear.MESSAGE_VIDEOSIZE_REQUEST) mCommand =   "SETVIDEOSIZE:::" + strSetting;
            else if(mWhichSetting == AppSharedWear.MESSAGE_PREVIEWSIZE_REQUEST) mCommand = "SETPREVIEWSIZE:::" + strSetting;
            else if(mWhichSetting == AppSharedWear.MESSAGE_FOCUSMODE_REQUEST) mCommand =   "SETFOCUSMODE:::" + strSetting;
            else if(mWhichSetting == AppSharedWear.MESSAGE_FLASHMODE_REQUEST) mCommand =   "SETFLASHMODE:::" + strSetting;

            // The list is hidden before the phone answers; the result arrives later through
            // MESSAGE_SETTINGS_SET as a toast.
            recyclerViewValues.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    Collection<String> nodes = getNodes();
                    for(String node : nodes)
                        sendCommandMessage(node, mPath, mCommand);
                }
            }.start();
        } catch(Exception e) { e.printStackTrace(); }
    }



}

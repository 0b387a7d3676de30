package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AppUserFolderSetting extends AppCompatActivity {

    /**
     * Matches the folder picker result in onActivityResult to the request made here.
     */
    private final static int REQUEST_CODE_STORAGE_ACCESS = 101;

    /**
     * Static so the click listeners and onActivityResult can reach them. prepareApp fills them
     * each time the screen is created.
     */
    private static TextView textViewCurrentFolder;
    private static Activity mActivity;
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_user_folder_setting);

        //Make sure shared folder is created
        Util.LoadPreferenceSetting(this);
        Util.CheckAndCreateAppFolders();

        prepareApp();
    }

    private void prepareApp(){
        // Any exception here skips the setup steps after it.
        try
        {
            mContext = AppUserFolderSetting.this;
            mActivity = AppUserFolderSetting.this;
            Log.i("DBG", AppShared.PrefUserFolder);

            textViewCurrentFolder = (TextView) findViewById(R.id.textViewCurrentFolder);
            if (AppShared.PrefUserFolder != null && AppShared.PrefUserFolder.length() > 0)
                textViewCurrentFolder.setText(AppShared.PrefUserFolder);
            else
                textViewCurrentFolder.setText("NA");

            Button buttonSelectFolder = findViewById(R.id.buttonSelectFolder);
            buttonSelectFolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
                }
            });

            Button buttonResetFolder = findViewById(R.id.buttonResetFolder);
            buttonResetFolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saving and then reloading keeps the shared settings in step with what is
                    // stored. The lines below then set the default folder under external storage.
                    Util.SavePreferenceSetting(mContext, "pref_user_folder_key", "");
                    Util.LoadPreferenceSetting(mContext);

                    AppShared.PrefUserFolder = "";
                    AppShared.RootFolder = Environment.getExternalStorageDirectory().toString() + "/cameraremote/";
                    AppShared.gRootFolder = Environment.getExternalStorageDirectory().toString() + "/cameraremote/";

                    textViewCurrentFolder.setText("NA");
                    textViewCurrentFolder.invalidate();
                }
            });

            //Floation button
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/userfoldersettings.aspx"));
                    startActivity(web);
                }
            });
        }
        catch (Exception e){  e.printStackTrace(); }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and a cancelled picker, leave the saved folder unchanged.
        if (requestCode == REQUEST_CODE_STORAGE_ACCESS) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String uri_string = uri.toString();

                //Save the selected folder
                Util.SavePreferenceSetting(mContext, "pref_user_folder_key", uri_string);
                Util.LoadPreferenceSetting(mContext);

                textViewCurrentFolder.setText(uri_string);
                textViewCurrentFolder.invalidate();

                // Keeps read and write access to the chosen tree after a restart. Without it the
                // saved URI string would no longer open the folder.
                mActivity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }
}

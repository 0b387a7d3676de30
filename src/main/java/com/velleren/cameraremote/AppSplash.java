package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The launcher: sets the shared state the screens read and lists the program's modes. A tap on a
 * row starts its screen.
 */
public class AppSplash extends Activity {

	/**
	 * One row of the list: its title, details and icon, and the screen it starts.
	 */
	static class SplashItem {
		final int Title;
		final int Details;
		final int Icon;
		final Class<?> Screen;

		SplashItem(int title, int details, int icon, Class<?> screen) {
			Title = title;
			Details = details;
			Icon = icon;
			Screen = screen;
		}
	}

	// The rows in the order shown; a new screen is one more line here
	static final SplashItem[] SplashItems = {
		new SplashItem(R.string.splash_camera, R.string.splash_camera_details, R.drawable.ic_splash_camera, AppCameraMode.class),
		new SplashItem(R.string.splash_remote, R.string.splash_remote_details, R.drawable.ic_splash_remote, AppRemoteMode.class),
		new SplashItem(R.string.splash_remote_sync, R.string.splash_remote_sync_details, R.drawable.ic_splash_remote_sync, AppRemoteSync.class),
		new SplashItem(R.string.splash_selfie, R.string.splash_selfie_details, R.drawable.ic_splash_selfie, AppSelfie.class),
		new SplashItem(R.string.splash_cast, R.string.splash_cast_details, R.drawable.ic_splash_cast, AppRemoteDisplayCast.class),
		new SplashItem(R.string.splash_records, R.string.splash_records_details, R.drawable.ic_splash_records, AppPlay.class),
		new SplashItem(R.string.splash_folder, R.string.splash_folder_details, R.drawable.ic_splash_folder, AppUserFolderSetting.class),
		new SplashItem(R.string.splash_account, R.string.splash_account_details, R.drawable.ic_splash_account, AppAccountSetting.class),
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_splash);

		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();
		// gPreferences and the stored settings
		Util.LoadPreferenceSetting(this);
		AppShared.RootFolder = Environment.getExternalStorageDirectory().toString() + "/cameraremote/";
		AppShared.gRootFolder = AppShared.RootFolder;
		Util.CheckAndCreateAppFolders();

		String[] titles = new String[SplashItems.length];
		String[] details = new String[SplashItems.length];
		int[] icons = new int[SplashItems.length];
		for (int i = 0; i < SplashItems.length; i++) {
			titles[i] = getString(SplashItems[i].Title);
			details[i] = getString(SplashItems[i].Details);
			icons[i] = SplashItems[i].Icon;
		}

		ListView listSplash = (ListView) findViewById(R.id.listViewSplash);
		listSplash.setAdapter(new AppSplashListAdapter(this, R.layout.layout_app_splash_list_item, titles, details, icons));
		listSplash.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				startActivity(new Intent(AppSplash.this, SplashItems[position].Screen));
			}
		});
	}
}

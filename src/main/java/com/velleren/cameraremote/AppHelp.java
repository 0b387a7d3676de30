package com.velleren.cameraremote;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen opened from the menus of AppMain, AppRemote and the shared menu handler. It shows
 * the help text from the resources.
 */
public class AppHelp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_help);
	}
}

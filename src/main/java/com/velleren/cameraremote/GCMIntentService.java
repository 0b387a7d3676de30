package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;

/**
 * These callbacks do not run on the main thread, so label updates are posted through runOnUiThread
 * on AppShared.gActivity.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		AppWebControlModeHelper.generateNotification(context, getString(R.string.gcm_registered));
		// The account name is saved only if one is already known; otherwise only the registration
		// id is kept.
		AppShared.gGcmRegistrationId = registrationId;
		
		//If we already have the account, then save the account name.
		if(AppShared.gGcmAccount != null)
		{
			//Save the new gcm account name.
			Util.SavePreferenceString(AppShared.gPreferences, "gcm-account", AppShared.gGcmAccount);
			
			//Run on UI thread to change the status labels.
			AppShared.gActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
						//Reset the status labels
						AppAccountSetting.SetAccountText();
						AppAccountSetting.SetConnectionStatusText();
					}		
				});
		}
	}

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		AppWebControlModeHelper.generateNotification(context, getString(R.string.gcm_unregistered));
		AppShared.gGcmRegistrationId = "";
		// Unregistering clears both values and saves the empty account, so the labels show that
		// nothing is registered.
		AppShared.gGcmAccount = "";
		
		//Save the new gcm account name.
		Util.SavePreferenceString(AppShared.gPreferences, "gcm-account", AppShared.gGcmAccount);
		
		//Run on UI thread to change the status labels.
		AppShared.gActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
					//Reset the status labels
					AppAccountSetting.SetAccountText();
					AppAccountSetting.SetConnectionStatusText();
				}		
			});		
		
		GCMRegistrar.IsRegisteredOnServer(context);
	}

	/**
	 * Method called on Receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The payload must carry a "message" extra. It is shown first and then parsed as a
		// command.
		String message = intent.getExtras().getString("message");
		AppWebControlModeHelper.displayMessage(context, message);
		AppWebControlModeHelper.ParseGcmMessageAndExecute(context, message);

	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		// total is the number of messages that were dropped before delivery; it is filled into the
		// gcm_deleted text.
		String message = getString(R.string.gcm_deleted, total);
		AppWebControlModeHelper.displayMessage(context, message);
		AppWebControlModeHelper.generateNotification(context, message);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		AppWebControlModeHelper.displayMessage(context, getString(R.string.gcm_error, errorId));
		// An error clears the registration like unregistering does, but only the account label is
		// refreshed.
		AppShared.gGcmRegistrationId = "";
		AppShared.gGcmAccount = "";
		
		//Save the new gcm account name.
		Util.SavePreferenceString(AppShared.gPreferences, "gcm-account", AppShared.gGcmAccount);
		
		//Run on UI thread to change the status labels.
		AppShared.gActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
					//Reset the status labels
					AppAccountSetting.SetAccountText();
				}		
			});				
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		AppWebControlModeHelper.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// The superclass result decides whether registration is tried again.
		return super.onRecoverableError(context, errorId);
	}
}

package com.velleren.cameraremote;

import android.content.Context;

/**
 * The GCM registration id of this device, kept in preferences under "gcm-registration-id".
 */
public final class GCMRegistrar {

	public static String GetRegistrationId(Context context) {
		return Util.GetAppSharedPreference(context).getString("gcm-registration-id", "");
	}

	static void SetRegistrationId(Context context, String registrationId) {
		Util.SavePreferenceString(Util.GetAppSharedPreference(context), "gcm-registration-id", registrationId);
	}

	/**
	 * Registered with the push server: a registration id is kept.
	 */
	public static boolean IsRegisteredOnServer(Context context) {
		return GetRegistrationId(context).length() > 0;
	}
}

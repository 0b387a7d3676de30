package com.velleren.cameraremote.firebase;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;
import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.Util;
import com.velleren.cameraremote.UtilHTTPClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Signed-in Firebase user and the web-controller server's record of it. The server calls block,
 * so they run off the UI thread except where the account screen allows them (StrictMode). Host
 * and port come from AppShared.gWebControllerHost/gWebControllerPort (settings
 * "web-controller-host" and "web-controller-port").
 */
public class MyFirebaseShared {

	public static FirebaseUser FbUser;
	// ID token of FbUser, kept as the user's DeviceToken on the server
	public static String FbRefreshToken = "";
	public static ServerUserData ServerUser;

	/**
	 * The server's user record.
	 */
	public static class ServerUserData {
		public String Email;
		public String DeviceToken;
	}

	/**
	 * Connects this device to the web controller as the user's camera, or disconnects it.
	 * Returns the connection state after the call, false when the server can't be reached.
	 */
	public static boolean ConnectDisconnect(Context ctx, String email, boolean connect) {
		Util.LoadPreferenceSetting(ctx);
		JSONObject json = UtilHTTPClient.HTTPPost(AppShared.gWebControllerHost, AppShared.gWebControllerPort,
				connect ? "/api/connect" : "/api/disconnect", "email", null, email);
		return json != null && json.optBoolean("Connected", false);
	}

	/**
	 * The user's JSON, or "" when the server doesn't know the user.
	 */
	public static String GetUser(String email) {
		return UtilHTTPClient.HTTPPostGetString(AppShared.gWebControllerHost, AppShared.gWebControllerPort,
				"/api/user/get", "email", null, email).trim();
	}

	/**
	 * The new user's JSON, or "" on failure.
	 */
	public static String RegisterUser(FirebaseUser user) {
		try {
			JSONObject json = new JSONObject();
			json.put("Email", user.getEmail());
			json.put("Uid", user.getUid());
			json.put("DeviceToken", FbRefreshToken);
			return UtilHTTPClient.HTTPPostGetString(AppShared.gWebControllerHost, AppShared.gWebControllerPort,
					"/api/user/register", "user", json, "").trim();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * "ok" in quotes on success.
	 */
	public static String UnRegisterUser(FirebaseUser user) {
		return UtilHTTPClient.HTTPPostGetString(AppShared.gWebControllerHost, AppShared.gWebControllerPort,
				"/api/user/unregister", "email", null, user.getEmail()).trim();
	}

	public static ServerUserData GetServerUser(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			ServerUserData user = new ServerUserData();
			user.Email = obj.optString("Email");
			user.DeviceToken = obj.optString("DeviceToken");
			return user;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static void UpdateUserToken(String email, String token) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("email", email));
		values.add(new BasicNameValuePair("token", token));
		UtilHTTPClient.HTTPPostGetString(AppShared.gWebControllerHost, AppShared.gWebControllerPort,
				"/api/user/token", values);
	}
}

/*
 * Drives the account screen under Robolectric against a local web-controller server. Each test
 * starts from a stored sign-in account and a signed-out FirebaseAuth, acts through the screen's
 * buttons or a GCM intent, then checks the server's record, the shared AppShared and
 * MyFirebaseShared fields and the texts shown. Connect, disconnect and remove all need a server
 * user, so those tests call signIn first.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.velleren.cameraremote.firebase.MyFirebaseShared;
import com.velleren.webcontroller.WebControllerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppAccountSettingTest {

	/**
	 * Stored as the sign-in account setting and used to query the server's record.
	 */
	private static final String EMAIL = "ann@example.com";
	private WebControllerServer server;
	private AppAccountSetting activity;

	@Before
	public void openScreen() throws Exception {
		// Started before each test and stopped after it in stopServer.
		server = WebControlPeer.StartServer();
		PreferenceManager.getDefaultSharedPreferences(WebControlPeer.Context()).edit().putString("signin-account", EMAIL).commit();
		// Clears any Firebase user an earlier test left signed in.
		FirebaseAuth.getInstance().signOut();
		activity = Robolectric.buildActivity(AppAccountSetting.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void signIn() {
		activity.findViewById(R.id.buttonAccountAddChange).performClick();
		// the sign-in screen (the host) answers with the account the setting names
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The started intent itself is handed back as the result data.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
		// ServerUser appears only after the server answers, so the main looper runs until it is
		// set rather than a fixed number of times.
		WebControlPeer.IdleMainUntil(() -> MyFirebaseShared.ServerUser != null);
	}

	@Test
	public void signInRegistersWithTheServerThenConnects() {
		signIn();
		assertEquals(EMAIL, server.getUser(EMAIL).optString("Email"));
		assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.textViewAccountName)).getText().toString());

		activity.findViewById(R.id.buttonConnectWeb).performClick();
		// Checked straight after the click, with no idling: connecting must finish within the
		// click.
		assertTrue(server.isConnected(EMAIL));
		assertEquals("connected", ((TextView) activity.findViewById(R.id.textViewConnectionStatus)).getText().toString());

		activity.findViewById(R.id.buttonDisconnectWeb).performClick();
		assertFalse(server.isConnected(EMAIL));
		assertFalse(AppShared.gWebControllerConnected);
	}

	@Test
	public void removeDisconnectsAndSignsOut() {
		signIn();
		activity.findViewById(R.id.buttonConnectWeb).performClick();

		activity.findViewById(R.id.buttonAccountRemove).performClick();
		// Removing ends with FbUser cleared, which is awaited the same way as sign-in.
		WebControlPeer.IdleMainUntil(() -> MyFirebaseShared.FbUser == null);
		assertFalse(server.isConnected(EMAIL));
		assertFalse(AppShared.gWebControllerConnected);
		// After removal the screen is back in its unsigned state, with connect enabled again.
		assertEquals("connect to web controller", ((TextView) activity.findViewById(R.id.textViewConnectionStatus)).getText().toString());
		assertTrue(activity.findViewById(R.id.buttonConnectWeb).isEnabled());
		assertEquals("Account not selected", ((TextView) activity.findViewById(R.id.textViewAccountName)).getText().toString());
	}

	@Test
	public void gcmRegistrationIsKeptAndShown() {
		// The registration below is kept for this account.
		AppShared.gGcmAccount = EMAIL;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra("registration_id", "reg-1");
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();

		assertEquals("reg-1", GCMRegistrar.GetRegistrationId(activity));
		assertEquals("reg-1", AppShared.gGcmRegistrationId);
		assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.textViewAccountName)).getText().toString());
	}

	@Test
	public void gcmMessageIsShownOnTheAccountScreen() {
		// The message text is passed through unchanged; the expected toast is exactly this text.
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).putExtra("message", "setting|toggle|0");
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("setting|toggle|0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allowUploadIsKept() {
		// A single click on the unchecked box must set both the shared flag and the stored
		// preference.
		activity.findViewById(R.id.checkBoxUploadAllow).performClick();
		assertTrue(AppShared.gWebUploadToCloud);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(WebControlPeer.Context()).getBoolean("web-upload-to-cloud", false));
	}
}

/*
 * Runs a settings screen where the user signs in with Google, turns that sign-in into a Firebase
 * session, and links the Firebase user to a server record through MyFirebaseShared. It also
 * connects to or disconnects from the web controller and toggles cloud upload. The Add/Change
 * button calls signIn; onActivityResult passes the Google account to firebaseAuthWithGoogle, which
 * calls checkRegistrationStatus. That starts GetUserTask, which either chains into
 * RegisterUserTask or pushes a changed token. The auth state listener, added in onStart and
 * removed in onStop, runs the same lookup. State lives in static fields of AppShared,
 * MyFirebaseShared and this class, so the static UI helpers need onCreate to have run first.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velleren.cameraremote.firebase.MyFirebaseShared;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.List;

public class AppAccountSetting extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener
{	
    /**
     * Request code passed to startActivityForResult in signIn; onActivityResult acts only on a
     * result carrying this same value.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Static handles to the most recently created instance, assigned in onCreate and used by the
     * static adapter, the tasks and the static helpers for toasts, inflation and runOnUiThread.
     */
    public static Context mContext;
    public static Activity mActivity;
    
    private GoogleApiClient mGoogleApiClient;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    
    private ProgressDialog mProgressDialog;
	private static AccountsPopupAdapter mAccountsAdapter;

    /**
     * Views are held statically so SetConnectionStatusText and SetAccountText can be static; they
     * are null until onCreate runs, so those helpers must not be called before then.
     */
    private static Toolbar mToolbar;
 	private static ActionBar mActionBar; 
	private static Button btnAddChange;
 	private static Button btnRemove;
 	private static TextView txtAccount;

 	private static CheckBox chkUpload;
 	
 	private static Button btnConnect;
 	private static Button btnDisconnect;
 	private static TextView txtStatus;

 	/**
 	 * Latest Firebase ID token from the forced refresh in the auth listener, mirrored into
 	 * MyFirebaseShared.FbRefreshToken.
 	 */
 	static String token;
 	
	/**
	 * Starts the Google sign-in intent; the outcome comes back asynchronously through
	 * onActivityResult.
	 */
	View.OnClickListener btnAddChangeListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			signIn();
		}
	};

	View.OnClickListener btnRemoveListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Disconnects only while connected. This branch relies on FbUser being set whenever
			// the connected flag is true, since it reads the user's email.
			if (AppShared.gWebControllerConnected == true)
			{
				AppShared.gWebControllerConnected = MyFirebaseShared.ConnectDisconnect(mContext, MyFirebaseShared.FbUser.getEmail(), false);			
			}
			
			// Refreshes the status and buttons from the flag ConnectDisconnect just returned,
			// before sign-out starts clearing the Firebase user.
			SetConnectionStatusText();
			
			// Signing out fires the auth listener's signed-out branch, which nulls FbUser and
			// ServerUser.
			signOut();
		}
	};

	View.OnClickListener btnConnectListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Connecting needs a Firebase user because the user's email is what ConnectDisconnect
			// is called with.
			if (MyFirebaseShared.FbUser == null)
			{
				Toast.makeText(mContext, "Please sign in for web controller.", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Whatever boolean ConnectDisconnect returns becomes the connected flag, which
				// SetConnectionStatusText then turns into text and button states.
				AppShared.gWebControllerConnected = MyFirebaseShared.ConnectDisconnect(mContext, MyFirebaseShared.FbUser.getEmail(), true);	
				updateUi(MyFirebaseShared.FbUser);
				SetConnectionStatusText();				
			}
		}
	};

	View.OnClickListener btnDisconnectListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Checked in order: not connected, then not signed in. So a signed-out user who is
			// already disconnected sees only the first message.
			if (AppShared.gWebControllerConnected == false)
			{
				Toast.makeText(mContext, "Not connected to web controller.", Toast.LENGTH_SHORT).show();
			}
			else 
			if (MyFirebaseShared.FbUser == null)
			{
				Toast.makeText(mContext, "Please sign in for web controller.", Toast.LENGTH_LONG).show();
			}
			else
			{
				AppShared.gWebControllerConnected = MyFirebaseShared.ConnectDisconnect(mContext, MyFirebaseShared.FbUser.getEmail(), false);	
				updateUi(MyFirebaseShared.FbUser);
				SetConnectionStatusText();				
			}
		}
	};

	CompoundButton.OnCheckedChangeListener chkUploadListener = new CompoundButton.OnCheckedChangeListener()
	{
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	    {
	    	// Updates the shared flag and persists it at once under "web-upload-to-cloud" in
	    	// AppShared.gPreferences, so nothing waits for the screen to close.
	    	AppShared.gWebUploadToCloud = isChecked;
	    	Util.SavePreferenceBoolean(AppShared.gPreferences, "web-upload-to-cloud", isChecked);
	    }
	};

	// broadcast receiver
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Shows the broadcast's "message" extra as a long toast; the intent is expected to
            // carry extras.
            String newMessage = intent.getExtras().getString("message");
        	    Toast.makeText(mContext, newMessage, Toast.LENGTH_LONG).show();
        } 
	};
	
	
  /**
   * Shows a "Wait..." dialog, unregisters the user off the UI thread, then on the UI thread clears
   * ServerUser only when the server confirms.
   */
  private class UnRegisterUserTask extends AsyncTask<FirebaseUser, Void, String> 
  {
  	
	  	@Override
	  	protected void onPreExecute()
	  	{
	  		showProgressDialog("Wait...");
	  	}
	  	
	      @Override
	      protected String doInBackground(FirebaseUser... params) 
	      {
	          FirebaseUser user = params[0];

	          return MyFirebaseShared.UnRegisterUser(user);
	      }

	      @Override
	      protected void onPostExecute(String response) 
	      {
	    	  	if (response == null || response.equalsIgnoreCase("") || response.length() <= 0)
	    	  	{
	    	  		Toast.makeText(mContext, "Failed to un-register device, please try again.", Toast.LENGTH_SHORT).show();
	    	  	}
	    	  	else
	    	  	{
	    	  		// Success needs the body to equal ok wrapped in double quotes, compared
	    	  		// ignoring case. A bare ok without the quotes falls to the failure toast.
	    	  		if (response.equalsIgnoreCase("\"ok\""))
	    	  		{
			  			MyFirebaseShared.ServerUser = null;
		    	  		Toast.makeText(mContext, "Successfully unregistered.", Toast.LENGTH_SHORT).show();
	    	  		}
	    	  		else
	    	  		{
		    	  		Toast.makeText(mContext, "Failed to un-register device, please try again.", Toast.LENGTH_SHORT).show();
	    	  		}
	    	  	}

	    			// Runs on every outcome, so the dialog is dismissed and the account UI
	    			// refreshed even after a failure.
	    			hideProgressDialog();
	    			updateUi(MyFirebaseShared.FbUser);
	      }

	  }
  
  
  /**
   * Registers the signed-in user with the server. No dialog is shown here; the hideProgressDialog
   * call later does nothing when no dialog exists.
   */
  private class RegisterUserTask extends AsyncTask<FirebaseUser, Void, String> 
  {
  	
  	@Override
  	protected void onPreExecute()
  	{
  	}
  	
      @Override
      protected String doInBackground(FirebaseUser... params) 
      {
          FirebaseUser user = params[0];

          return MyFirebaseShared.RegisterUser(user);
      }

      @Override
      protected void onPostExecute(String response) 
      {
    	  	// A null or empty reply counts as failure and leaves ServerUser null. Otherwise the
    	  	// reply is parsed into the server user object.
    	  	if (response == null || response.equalsIgnoreCase("") || response.length() <= 0)
    	  	{
  			MyFirebaseShared.ServerUser = null;
  			Toast.makeText(mContext, "Failed to register device, please try again.", Toast.LENGTH_SHORT).show();
    	  	}
    	  	else
    	  	{
    	  		// successfully registered, user json is OK so build User object
    	  		MyFirebaseShared.ServerUser = MyFirebaseShared.GetServerUser(response);
    	  	}

	  		hideProgressDialog();
	  		updateUi(MyFirebaseShared.FbUser);
    	  	
      }

  }
  
  /**
   * Looks up the server record for an email. An empty email returns "" without calling the server,
   * which onPostExecute treats as "not found".
   */
  private class GetUserTask extends AsyncTask<String/*email*/, Void, String> 
  {
  	
  	@Override
  	protected void onPreExecute()
  	{
  		
  	}

  	@Override
  	protected String doInBackground(String... params) 
  	{
  		String email = params[0];
  		
  		if (email.equalsIgnoreCase(""))
  		{
  			return "";
  		}
  		else
  		{
	        return MyFirebaseShared.GetUser(email);  			
  		}
  	}
  	
  	@Override
  	protected void onPostExecute(String response) 
  	{
	    // Not found: ServerUser is cleared, and if someone is signed in, registerUser starts
	    // RegisterUserTask. This is the only path from lookup to registration.
	    if (response == null || response.equalsIgnoreCase("") || response.length() <= 0) // didn't get OK response
	    {
			MyFirebaseShared.ServerUser = null;
	    		
	    		if (MyFirebaseShared.FbUser != null)
	    		{
	    	  		// doesn't exist in database, then register the user
	    			registerUser();
	    		}
	    }
	    else
	    {
	    	  // successfully got server user
	    	  MyFirebaseShared.ServerUser = MyFirebaseShared.GetServerUser(response);
	    	  
	    	  if (MyFirebaseShared.FbUser != null)
	    	  {
	    		  // Compares the current FbRefreshToken with the server's DeviceToken and sends
	    		  // the local one when they differ. FbRefreshToken is filled by a separate
	    		  // asynchronous token request, so the value used is whatever had arrived when
	    		  // this lookup finished.
	    		  if (MyFirebaseShared.FbRefreshToken.equalsIgnoreCase(MyFirebaseShared.ServerUser.DeviceToken) == false)
	    		  {
	    			  MyFirebaseShared.UpdateUserToken(MyFirebaseShared.ServerUser.Email, MyFirebaseShared.FbRefreshToken);
	    		  }
	    	  }
		  }
  	}
  	
  }
  
  
  
	/**
	 * Adapter for the account-choice popup. Each row's frame and radio button are tagged with the
	 * account string, so a click on either hands the account to onClick.
	 */
	private static class AccountsPopupAdapter extends ArrayAdapter implements View.OnClickListener
    {
		private final List accountList;

    public AccountsPopupAdapter(Context context, int textViewResourceId, List accountList)
    {
        // The same list is given to ArrayAdapter, so the row count follows accountList.
        super(context, textViewResourceId, accountList);
        
        this.accountList		 =accountList    ;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) 
    {
        View view = convertView;
        
        // Inflates only when no recycled row is offered; recycled rows have every field reset
        // below.
        if (view == null) 
        {
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_popup_settings_list_item, null);
        }
        
        String account = (String)accountList.get(pos);

        // layout
        FrameLayout layout=(FrameLayout)view.findViewById(R.id.layoutItem);
        layout.setTag(account);
        layout.setOnClickListener(this);
        
        // menu text
        TextView txtSettingEntry=(TextView)view.findViewById(R.id.txtSettingEntry);
        txtSettingEntry.setText(account);

        // radio button
        RadioButton radioCurrentValue=(RadioButton)view.findViewById(R.id.radioCurrentValue);
        radioCurrentValue.setTag(account);
        
        // Sets the check state both ways on every call, so a recycled row cannot keep a check from
        // another account. Only the row equal to AppShared.gGcmAccount is checked.
        if (AppShared.gGcmAccount.equals(account))
        {
            radioCurrentValue.setChecked(true);
        }
        else
        {
        	radioCurrentValue.setChecked(false);
        }

        radioCurrentValue.setOnClickListener(this);
        
        return view;
    }
    
	@Override
	public void onClick(View v) 
	{
		// Takes the account from the clicked view's tag, fetches the GCM registration id for it,
		// then closes the popup through AppHandlers.
		AppShared.gGcmAccount = (String)v.getTag();
			// fetch the GCM registration id for the selected account
			AppShared.gGcmRegistrationId = GCMRegistrar.GetRegistrationId(mContext);
			AppHandlers.ClosePopupWindowAndDialog();
	}
    
  }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_account_setting);
        
        // On API 10 and above, replaces the main thread's StrictMode policy with one that permits
        // every operation, so synchronous work in the click handlers is not flagged.
        if (Build.VERSION.SDK_INT > 9) 
        {
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
        }
        
        // Every new instance overwrites these statics, so they always point at the latest screen.
        mContext	=this;
		mActivity	=this;
        
	    // Publishes this activity, its resources, display and preferences through AppShared.
	    // gPreferences must be set before the upload checkbox can save into it.
	    AppShared.gActivity	   		=this;
	    AppShared.gContext	   		=this;
	    AppShared.gResources   		=getResources();
	    AppShared.gDisplay	   		= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    AppShared.gPreferences		= Util.GetAppSharedPreference(mContext);

        // Runs before the checkbox below is initialised from AppShared.gWebUploadToCloud.
        Util.LoadPreferenceSetting(mContext);
        Util.CheckAndCreateAppFolders();
        
        mToolbar = (Toolbar) findViewById(R.id.toolbar_account_settings);
        setSupportActionBar(mToolbar);
		mActionBar=getSupportActionBar(); 
    	mActionBar = getSupportActionBar();
    	mActionBar.setDisplayHomeAsUpEnabled(true);
    	mActionBar.setHomeButtonEnabled(true);
		
    	// btnAddChange
	    btnAddChange=(Button) findViewById(R.id.buttonAccountAddChange);
	    btnAddChange.setOnClickListener(btnAddChangeListener);

    	// btnRemove
	    btnRemove=(Button) findViewById(R.id.buttonAccountRemove);
	    btnRemove.setOnClickListener(btnRemoveListener);

    	// txtAccount
	    txtAccount=(TextView) findViewById(R.id.textViewAccountName);

    	// chkUpload
	    chkUpload=(CheckBox)findViewById(R.id.checkBoxUploadAllow);
	    // The listener is attached before setChecked. If the stored flag is true, setChecked(true)
	    // changes the state, and the listener fires and saves the same value back.
	    chkUpload.setOnCheckedChangeListener(chkUploadListener);

	    chkUpload.setChecked(AppShared.gWebUploadToCloud);
	    
    	// btnConnect
	    btnConnect=(Button) findViewById(R.id.buttonConnectWeb);
	    btnConnect.setOnClickListener(btnConnectListener);

    	// btnDisconnect
	    btnDisconnect=(Button) findViewById(R.id.buttonDisconnectWeb);
	    btnDisconnect.setOnClickListener(btnDisconnectListener);

    	// txtStatus
	    txtStatus=(TextView) findViewById(R.id.textViewConnectionStatus);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso. If auto management is enabled,
        // the activity automatically manages the GoogleApiClient connection,
        // and executes all API calls at the correct lifecycle events of the
        // activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();
        
        // Initialize FirebaseAuth
    		mAuth = FirebaseAuth.getInstance();
        
    		// Firebase calls this when it is registered in onStart and on every sign-in or
    		// sign-out. For a signed-in user it stores FbUser, starts the server lookup and forces
    		// a token refresh. After an interactive sign-in, firebaseAuthWithGoogle also starts a
    		// lookup, so two can run.
    		mAuthListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null)
                {
                    // User is signed in
                    Log.i("DBG", "onAuthStateChanged: sign-in: " + user.getUid());

                    MyFirebaseShared.FbUser = user;
                    checkRegistrationStatus(MyFirebaseShared.FbUser.getEmail());
                    
                    // update refresh token
    					    user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() 
    					    {
    					      @Override
    					      public void onComplete(Task<GetTokenResult> task) 
    					      {
    		            		// getResult() throws if the token request failed, so a failure
    		            		// keeps the previous token.
    		            		if (!task.isSuccessful()) return;
    		            		// Only reached on success, so a failed refresh leaves the previous
    		            		// token in place.
    		            		token = task.getResult().getToken();
    		            		Log.i("DBG" , "Firebase refresh token updated");
    	  			    			
    	  			    			MyFirebaseShared.FbRefreshToken = token;
    					      }
    					    });                    
                }
                else
                {
                    // User is signed out
                    Log.i("DBG", "onAuthStateChanged: signed-out");
                    
                    MyFirebaseShared.FbUser = null;
                    MyFirebaseShared.ServerUser = null;
                }
                
                // Runs for both branches; a null user resets the account text and buttons.
                updateUi(user);
            }
        };

        
    }

    /**
     * Guarded entry to RegisterUserTask; without a Firebase user it only shows a toast.
     */
    private void registerUser()
    {
		if (MyFirebaseShared.FbUser == null)
		{
			Toast.makeText(mContext, "Please sign-in, and try again.", Toast.LENGTH_LONG).show();
		}
		else
		{
			RegisterUserTask task = new RegisterUserTask();
			task.execute(MyFirebaseShared.FbUser);
		}
    }

    /**
     * Guarded entry to UnRegisterUserTask, with the same sign-in check as registerUser.
     */
    private void unregisterUser()
    {
		if (MyFirebaseShared.FbUser == null)
		{
			Toast.makeText(mContext, "Please sign-in, and try again.", Toast.LENGTH_LONG).show();
		}
		else
		{
			UnRegisterUserTask task = new UnRegisterUserTask();
			task.execute(MyFirebaseShared.FbUser);
		}
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Order matters: SetAccountText forces the connected flag false when no GCM account is
        // stored, and SetConnectionStatusText then shows that disconnected state.
        SetAccountText();
        SetConnectionStatusText();
        
        mAuth.addAuthStateListener(mAuthListener);
        // the messages AppWebControlModeHelper.displayMessage sends while the screen is started
        if (Build.VERSION.SDK_INT >= 33)
        	registerReceiver(mHandleMessageReceiver, new IntentFilter(AppWebControlModeHelper.DISPLAY_MESSAGE_ACTION), Context.RECEIVER_NOT_EXPORTED);
        else
        	registerReceiver(mHandleMessageReceiver, new IntentFilter(AppWebControlModeHelper.DISPLAY_MESSAGE_ACTION));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Mirrors onStart. The receiver must have been registered there, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (mAuthListener != null)
        {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        unregisterReceiver(mHandleMessageReceiver);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN)
        {
            // A successful result goes on to Firebase authentication; a failed or cancelled one
            // resets the UI to the signed-out state.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess())
            {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            }
            else
            {
                // Google Sign In failed, update UI appropriately
            		updateUi(null);
            }
        }
    }

    /**
     * Builds a Firebase credential from the Google ID token alone, with a null access token.
     * Passing the activity to addOnCompleteListener ties the callback to this activity's
     * lifecycle.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct)
    {
        Log.i("DBG", "firebaseAuthWithGoogle: " + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
            {
                @Override
                public void onComplete(Task<AuthResult> task)
                {
                    Log.i("DBG", "signInWithCredential: onComplete: " + task.isSuccessful());

                    // If sign in fails, display a message to the user.
                    if (!task.isSuccessful())
                    {
                        Log.i("DBG", "signInWithCredential: " + task.getException());
                        Toast.makeText(AppAccountSetting.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                        MyFirebaseShared.FbUser = null;
                        MyFirebaseShared.ServerUser = null;
                    }
                    else
                    {
                    	    // ServerUser is reset so the lookup started next rebuilds it for the
                    	    // newly signed-in user.
                    	    MyFirebaseShared.FbUser = mAuth.getCurrentUser();
                    	    MyFirebaseShared.ServerUser = null;
                    	    
                        checkRegistrationStatus(MyFirebaseShared.FbUser.getEmail());
                    }
                }
            });
    }

    /**
     * Connection failures of the auto-managed client are ignored, and nothing is shown to the
     * user.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }
    
    @Override
    public void finish()
    {
	    super.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Returns true without inflating a menu, so the toolbar shows no overflow items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void signIn()
    {
        // Builds the Google sign-in intent from the auto-managed client; the result comes back
        // under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut()
    {
        // Signs out of Firebase first, then out of Google, so the next signIn asks for an account
        // again. The UI is reset once Google reports back.
        mAuth.signOut();

        // Google sign out
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
            new ResultCallback<com.google.android.gms.common.api.Status>()
            {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status)
                {
                    updateUi(null);
                }
            });
    }

    private void revokeAccess()
    {
        // Like signOut, but revokeAccess also removes this app's grant from the Google account
        // before the UI is reset.
        mAuth.signOut();

        // Google revoke access
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
            new ResultCallback<com.google.android.gms.common.api.Status>()
            {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status)
                {
                    updateUi(null);
                }
            });
    }

    /**
     * Swaps the Add/Change and Remove buttons between signed-in and signed-out states. Exceptions
     * are caught and printed, for example if views are not yet bound.
     */
    private void updateUi(FirebaseUser user)
    {
    		try
    		{
		        if (user == null)
		        {
		            txtAccount.setText("Account not selected");
		            btnAddChange.setEnabled(true);
		            btnRemove.setEnabled(false);
		        }
		        else
		        {
		            txtAccount.setText(user.getEmail());
		            btnAddChange.setEnabled(false);
		            btnRemove.setEnabled(true);
		        }
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
    }

    /**
     * Turns AppShared.gWebControllerConnected into the status text and keeps Connect and
     * Disconnect mutually exclusive: one enabled, the other disabled.
     */
    public static void SetConnectionStatusText()
    {
    		if (AppShared.gWebControllerConnected == true)
    		{
			txtStatus.setText("connected");
			AppShared.gWebControllerConnected = true;
			
			btnConnect.setEnabled(false);
			btnDisconnect.setEnabled(true);
    		}
    		else
    		{
			txtStatus.setText("connect to web controller");
			AppShared.gWebControllerConnected = false;
			
			btnConnect.setEnabled(true);
			btnDisconnect.setEnabled(false);
    		}
    		
		btnConnect.invalidate();
		btnDisconnect.invalidate();
    }
    
    /**
     * Each call starts a new GetUserTask; an AsyncTask instance can be executed only once.
     */
    private void checkRegistrationStatus(String email)
    {
	    GetUserTask task = new GetUserTask();
	    task.execute(email);
    }

    /**
     * Runs on the UI thread so background code may call it. An existing dialog is reshown with its
     * old text, so the message applies only when the dialog is first created.
     */
    private void showProgressDialog(final String message)
    {
    	mActivity.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
			    if (mProgressDialog == null)
			    {
			        mProgressDialog = ProgressDialog.show(mContext,	null, message);
			    }
			    else
			    	if (!mProgressDialog.isShowing())
			    	{
			    		mProgressDialog.show();
			    	}
			}
		});
    }

    /**
     * The reference is nulled after dismiss so the next showProgressDialog builds a new dialog
     * with the new message.
     */
    private void hideProgressDialog()
    {
    	mActivity.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
			    if (mProgressDialog != null)
			    {
			        mProgressDialog.dismiss();
			        mProgressDialog =null;
			    }
			}
		});
    }


	/**
	 * Writes the token to the default SharedPreferences under "fcm_refresh_token"; commit writes
	 * synchronously, and failures are only printed.
	 */
	private void saveRefreshToken(String token) 
	{
    	try
    	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			
    		SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString("fcm_refresh_token", token);
	    	editor.commit();
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

	/**
	 * With no GCM account stored, also forces the web controller flag to disconnected and disables
	 * Remove; otherwise shows the account and enables Remove.
	 */
	public static void SetAccountText()
	{
		if (AppShared.gGcmAccount == null || AppShared.gGcmAccount.isEmpty())
		{
			txtAccount.setText("account not selected (use newer version app)");
	    		AppShared.gWebControllerConnected = false;
			btnRemove.setEnabled(false);
		}
		else
		{
			txtAccount.setText(AppShared.gGcmAccount);
			btnRemove.setEnabled(true);
		}
		
		btnAddChange.invalidate();
		btnRemove.invalidate();
	}

	/**
	 * Shows a focusable popup, sized from Util.GetDisplayPixel of 250 by 300, centred on the
	 * window's decor view. It is stored in AppHandlers.MyPopup so the adapter and Cancel can close
	 * it through ClosePopupWindowAndDialog.
	 */
	private static void ShowAccountsPopup(List<String> accounts)
	{
    	LayoutInflater layoutInflater  = mActivity.getLayoutInflater();
    	View		   popupView 	   = mActivity.getWindow().getDecorView();
    	int				width 		   = Util.GetDisplayPixel(mContext, 250);
    	int				height		   = Util.GetDisplayPixel(mContext, 300);
        
        View list = layoutInflater.inflate(R.layout.layout_popup_settings, null, false);
        AppHandlers.MyPopup = new PopupWindow(list, width, height, true);
    	AppHandlers.MyPopup.setAnimationStyle(android.R.style.Animation_Dialog);
    	AppHandlers.MyPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

    	ListView selectionlist	 = (ListView)list.findViewById(R.id.lstvwSettingEntries);
    	// The adapter is attached after the popup is shown; the update call at the end re-lays out
    	// the popup with the filled list and title.
    	mAccountsAdapter = new AccountsPopupAdapter(mContext, R.layout.layout_popup_settings_list_item, accounts); 
    	selectionlist.setAdapter(mAccountsAdapter);
    	
    	// cancel button
        Button btnCancel = (Button)list.findViewById(R.id.btnCancelSetting);
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	AppHandlers.ClosePopupWindowAndDialog();
            }
        });

        TextView txtMode = (TextView)list.findViewById(R.id.txtSettingTitle);
        txtMode.setText("SELECT ACCOUNT");
        
    	AppHandlers.MyPopup.update();
	}

}

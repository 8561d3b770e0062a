/*
 * Start screen that either moves a signed-in user onward or offers registration, login and
 * Facebook sign-in. onCreate records open stats, marks the first launch in shared preferences and
 * starts a thread that syncs a stored campaign. Each onResume calls jumpToDashboardIfAuthorized,
 * which sends an incomplete account to the photo, username or info screen, or logs in with the
 * stored credentials. The Facebook path runs from onClick through authorize and onActivityResult
 * to authorizeCallback and then the listener's onComplete. onComplete swaps the Facebook token for
 * a server token and then either logs in through loginWithFB or opens a prefilled registration
 * through goToReg.
 */
package com.sylevia.firstbase;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sylevia.firstbase.ads.PartnerUtils;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.util.ApsalarUtils;
import com.sylevia.firstbase.util.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstBaseStart extends AbstractFirstBaseActivity implements View.OnClickListener {
	/**
	 * Permissions passed to the authorize call in onClick.
	 */
	private static final String[] PERMISSIONS = new String[] { "offline_access", "user_birthday", "user_relationship_details" };
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	private Button mFacebookLoginButton;

	/**
	 * One client shared by authorize, authorizeCallback, the listener's graph requests and
	 * SessionStore.save, so the token it holds after the callback is the one sent to the server.
	 */
	private Facebook mFacebook = new Facebook(APP_ID);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLogger.debug(getLogTag(), "Application starting");
		super.onCreate(savedInstanceState);
		Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An intent with the action "finish" closes this activity, but finish() does not return
		// early, so the rest of onCreate still runs on this instance.
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals("finish")) {
				finish();
			}
		}
		mFacebookLoginButton = (Button) findViewById(R.id.facebook_login_button);
		
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", APP_ID);
		
		// Stat Collection
		Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
		ApsalarUtils.appOpen(mContext);
		addRawStatWithUnique("AppOpen");
		// "firstOpen" defaults to true, so a new install takes this branch once. Committing false
		// keeps later launches out of it, and timeInstalled stores the epoch milliseconds of that
		// first open.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		if (prefs.getBoolean("firstOpen", true)) {
			addRawStat("InitialOpen");
			// Partner launcher (for affiliates and whatnot)
			
			// BEGIN Affiliate Partner Stuff, this only needs to be called once when a new user installs
			PartnerUtils.sendToPartnersOnOpen(mContext);
			
			// Mark the app as opened
			prefs.edit()
				.putBoolean("firstOpen", false)
				.putLong("timeInstalled", System.currentTimeMillis())
				.commit();
		}
		
		// The campaign sync runs on its own thread, so its network call stays off the UI thread.
		startMarketingThread();
	}
	
	@Override
	protected void onResume() {
		MyLogger.debug(getLogTag(), "Resuming...");
		// The flag is false only for the length of super.onResume and is set back to true right
		// after it.
		dismissDialogOnResume = false;
		super.onResume();
		dismissDialogOnResume = true;
		// Runs on every resume, so coming back from login or registration routes the user onward
		// without another tap.
		jumpToDashboardIfAuthorized();
	}
	
	/**
	 * Starts SpringboardActivity from a Runnable posted to mGuiThread rather than inline.
	 */
	public void jumpToDashboard() {
		mGuiThread.post(new Runnable() {
			@Override
			public void run() {
				MyLogger.debug(getLogTag(), "Logging into dashboard...");
				jumpTo(SpringboardActivity.class);
			}
		});
	}

	/**
	 * Checks run in a fixed order: photo first, then username, then info, and the first missing
	 * item picks the screen. With nothing missing it logs in from stored preferences. A signed-out
	 * user instead gets a page-view stat and addView.
	 */
	private void jumpToDashboardIfAuthorized() {
		if (isLoggedIn()) {
			if (mApp.needPhoto()) {
				Intent intent = new Intent(this, AddPhotosActivity.class);
				intent.putExtra("no_header", false);
				intent.putExtra("move_to_back", true);
				startActivity(intent);
			} else if (mApp.needUsername()) {
				Intent intent = new Intent(this, CreateUsernameActivity.class);
				intent.putExtra("move_to_back", true);
				startActivity(intent);
			} else if (mApp.needInfo()) {
				Intent intent = new Intent(this, RegAboutMeActivity.class);
				intent.putExtra("move_to_back", true);
				startActivity(intent);
			} else {
				// Log in right here.
				MyLogger.debug(getLogTag(), "Logging in...");
				FirstBaseApplication app = (FirstBaseApplication) getApplication();
				SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
				String userId = sharedPrefs.getString(getString(R.string.user_id), "");
				String authToken = sharedPrefs.getString(getString(R.string.auth_token), "");
				String ralnevanKey = sharedPrefs.getString(getString(R.string.ralnevan_user_key), "");
				// Missing preference values are passed as empty strings. Only a true result opens
				// the dashboard, but the activity is finished either way.
				boolean authSuccessful = app.login(userId, authToken, ralnevanKey, this);
				if (authSuccessful) {
					jumpToDashboard();
				}
				finish();
			}
		} else {
			ApsalarUtils.startPageView(mContext);
			addView();
		}
	}

	private void jumpTo(Class<?> c) {
		Intent intent = new Intent(this, c);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the three button ids are handled. Any other view id falls through and does nothing.
		switch (v.getId()) {
		case R.id.go_register_button:
			addClick("Register");
			jumpTo(QuickRegistrationActivity.class);
			break;
		case R.id.facebook_login_button:
			addClick("Facebook");
			// The result comes back through onActivityResult, which hands it on to
			// facebookAuthListener.
			mFacebook.authorize(this, PERMISSIONS, facebookAuthListener);
			break;
		case R.id.go_login_button:
			addClick("Login");
			jumpTo(LoginActivity.class);
			break;
		}
	}

	@Override
	protected void cacheViewHandles() {
		// Same lookup as in onCreate, so the handle is set again whenever the base class calls
		// this hook.
		mFacebookLoginButton = (Button) findViewById(R.id.facebook_login_button);
	}

	@Override
	protected int getViewId() {
		return R.layout.main;
	}

	@Override
	protected void setUpResponseHandlers() {
		findViewById(R.id.go_login_button).setOnClickListener(this);
		findViewById(R.id.go_register_button).setOnClickListener(this);
		mFacebookLoginButton.setOnClickListener(this);
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return false;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code but RESULT_OK never reaches the Facebook callback, so a cancel is dropped
		// here.
		if (resultCode == RESULT_OK) {
			// "error" is read first and "error_type" is used only when it is absent. The two named
			// errors call authorizeCallback directly on this thread. Every other case, including
			// no error, goes through the async path with a wait dialog.
			String errorMsg = data.getStringExtra("error");
			if (errorMsg == null) {
				errorMsg = data.getStringExtra("error_type");
			}
			if (errorMsg != null) {
				if (errorMsg.equals("service_disabled") || errorMsg.equals("AndroidAuthKillSwitchException")) {
					mFacebook.authorizeCallback(requestCode, resultCode, data);
				} else {
					this.authorizeFacebookCallbackAsync(requestCode, resultCode, data);
				}
			} else {
				this.authorizeFacebookCallbackAsync(requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * onPreExecute shows the dialog on the UI thread, and onPostExecute dismisses it.
	 * doInBackground calls authorizeCallback on the task's worker thread.
	 */
	private void authorizeFacebookCallbackAsync(final int requestCode, final int resultCode, final Intent data) { 
		AsyncTask<Void, Void, Void> callback = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(final Void result) {
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
			}

			@Override
			protected void onPreExecute() {
				mWaitDialog = new ProgressDialog(mContext);
				mWaitDialog.setMessage("Setting up Facebook...");
				mWaitDialog.setIndeterminate(true);
				mWaitDialog.show();
			}

			@Override
			protected Void doInBackground(final Void... params) {
				try {
					// The one-second pause keeps the wait dialog up at least that long before the
					// callback runs.
					Thread.sleep(1000); // FOR THE THREAD TO SPEND SOME TIME
				} catch (Exception e) {}
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				return null;
			}
		};
		callback.execute();
	}

	/**
	 * Cancel and both error callbacks only log. All the real work is in onComplete.
	 */
	Facebook.DialogListener facebookAuthListener = new Facebook.DialogListener() {
		@Override
		public void onCancel() {
			MyLogger.info("Facebook", "onCancel()");
		}

		@Override
		public void onComplete(final Bundle values) {
			MyLogger.info("Facebook", "onComplete()");
			try {
				Bundle params = new Bundle();
				// Only these profile fields are asked for. The stored picture value is the raw
				// "picture" field of the response.
				params.putString("fields", "id,email,birthday,gender,religion,picture,relationship_status,interested_in");
				params.putString("type", "large");
				JSONObject json = new JSONObject(mFacebook.request("me", params));
				MyLogger.info(getLogTag(), json.toString());
				String fbUserId = json.getString("id");
				SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
				sharedPrefs.edit()
					.putString("com.sylevia.firstbase.fbprofilepicture", json.getString("picture"))
					.putBoolean("loginWithFacebook", true)
					.putString("facebookID", fbUserId)
					.commit();
				
				// get auth token here
				StringBuilder urlBuilder = new StringBuilder("https://");
				urlBuilder.append(getString(R.string.api_server));
				urlBuilder.append("/AuthenticationService");
				urlBuilder.append("?fbid=")
					.append(fbUserId)
					.append("&fbaccess_token=")
					.append(URLEncoder.encode(mFacebook.getAccessToken(), "UTF-8"))
					.append("&aid=")
					.append(mApp.APP_API_ID)
					.append("&rf=JSON");
				MyLogger.debug(getLogTag(), "Checking fb acct: " + fbUserId);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpUriRequest request = new HttpGet(urlBuilder.toString());
				HttpResponse response = httpClient.execute(request);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String inputLine;
				String result = "";
				// Lines are joined with no separator, so the body becomes one string before JSON
				// parsing.
				while ((inputLine = in.readLine()) != null)
				result += inputLine;
				
				JSONObject authObject = new JSONObject(result);
				MyLogger.info("AUTH EXPIRES", mFacebook.getAccessExpires()+"");
				// A token in the reply means the Facebook id already has an account. Without one,
				// the user is sent to registration.
				if (authObject.has("authenticationToken")) {
					addStat("FBLogin");
					loginWithFB(authObject);
				} else {
					goToReg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						Toast.makeText(mContext, "Facebook encountered an error. Try again later.", Toast.LENGTH_LONG).show();	
					}
				});
			}
		}

		@Override
		public void onError(final DialogError e) {
			MyLogger.error("Facebook", "onError()", e);
		}

		@Override
		public void onFacebookError(final FacebookError e) {
			MyLogger.error("Facebook", "onFacebookError()", e);
		}
		
		// Saves the server token and user id first. The profile request then reads the token and
		// user id back from preferences, using "NULL" when a key is absent, so the save must come
		// before the URL is built.
		private void loginWithFB(final JSONObject authObject) {
			try {
				mApp.setAuthTokenAndAccountInfoFlag(authObject.getString("authenticationToken"), authObject.getString("userID"), false, false, false);
				String userRalnevanKey = null;
				SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
				// get profile to get ralnevan key
				StringBuilder urlBuilder = new StringBuilder("https://");
				urlBuilder.append(getString(R.string.api_server));
				urlBuilder.append("/GetProfileService");
				urlBuilder.append("?s=NSMALL")
					.append("&tok=")
					.append(sharedPrefs.getString(getString(R.string.auth_token), "NULL"))
					.append("&uid=")
					.append(sharedPrefs.getString(getString(R.string.user_id), "NULL"))
					.append("&iuid=")
					.append(sharedPrefs.getString(getString(R.string.user_id), "NULL"))
					.append("&psize=NXSMALL")
					.append("&aid=")
					.append(mApp.APP_API_ID)
					.append("&rf=JSON");
				MyLogger.debug(getLogTag(), "Getting current user's profile");
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpUriRequest request = new HttpGet(urlBuilder.toString());
				HttpResponse response = httpClient.execute(request);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String inputLine;
				String result = "";
				while ((inputLine = in.readLine()) != null)
				result += inputLine;
				
				MyLogger.debug(getLogTag(), "Profile: " + result);
				JSONObject json = new JSONObject(result);
				// "xid" is optional. When it is absent, null is passed to login as the key.
				if (json.has("xid")) {
					userRalnevanKey = json.getString("xid");
				}
				if (json.has("premium")) {
					MyLogger.info(getLogTag(), "FOUND PREMIUM = " + json.getString("premium"));
					// The premium flag is written only when the profile contains it, so an earlier
					// value survives otherwise.
					sharedPrefs.edit().putBoolean("com.sylevia.firstbase.subscriber", json.getBoolean("premium")).commit();
				}
				
				FirstBaseApplication app = (FirstBaseApplication) getApplication();
				app.login(authObject.getString("userID"), authObject.getString("authenticationToken"),
						userRalnevanKey, FirstBaseStart.this);
				// The session is saved before routing, and jumpToDashboardIfAuthorized then picks
				// the next screen for the new login.
				SessionStore.save(mFacebook, FirstBaseStart.this.mContext);
				jumpToDashboardIfAuthorized();
			} catch (Exception e) {
				MyLogger.error(getLogTag(), "Facebook error", e);
				Toast.makeText(mContext, "Facebook encountered an error. Try again later.", Toast.LENGTH_LONG).show();
			}
		}

		// Fetches "me" with no field list and passes the text to handleFacebookResponse. IO
		// failures are only printed, so no screen opens.
		private void goToReg() {
			try {
				handleFacebookResponse(mFacebook.request("me"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void handleFacebookResponse(final String resp) {
			try {
				MyLogger.info(getLogTag(), resp);
				JSONObject json = Util.parseJson(resp);
				Intent intent = new Intent(mContext, QuickRegistrationActivity.class);
				if (json.has("gender")) {
					intent.putExtra("com.sylevia.firstbase.gender", json.getString("gender"));
				}
				if (json.has("interested_in")) {
					// Exactly two entries map to "both", and any other count uses the first entry,
					// for example ["female"] gives "female". An empty array throws JSONException,
					// which is caught below, and no screen opens.
					if (json.getJSONArray("interested_in").length() == 2) {
						intent.putExtra("com.sylevia.firstbase.seeking", "both");
					} else {
						intent.putExtra("com.sylevia.firstbase.seeking", json.getJSONArray("interested_in").getString(0));
					}
				}
				if (json.has("name")) {
					intent.putExtra("com.sylevia.firstbase.name", json.getString("name"));
				}
				if (json.has("email")) {
					intent.putExtra("com.sylevia.firstbase.email", json.getString("email"));
				}
				if (json.has("birthday")) {
					intent.putExtra("com.sylevia.firstbase.birthday", json.getString("birthday"));
				}
				if (json.has("relationship_status")) {
					intent.putExtra("com.sylevia.firstbase.Relationship", json.getString("relationship_status"));
				}
				if (json.has("link")) {
					// The profile "link" value is passed under the username extra.
					intent.putExtra("com.sylevia.firstbase.username", json.getString("link"));
				}
				// "id" is required. A reply without it throws before startActivity, so
				// registration is not opened.
				String fbid = json.getString("id");
				intent.putExtra("com.sylevia.firstbase.fbid", fbid);
				String pictureURL = "http://graph.facebook.com/" + fbid + "/picture?type=large";
				intent.putExtra("com.sylevia.firstbase.picURL", pictureURL);
				MyLogger.info(getLogTag(), resp);
				SessionStore.save(mFacebook, FirstBaseStart.this.mContext);
				startActivity(intent);
			} catch (JSONException e) {
				MyLogger.warn("Facebook-Example", "JSON Error in response", e);
			} catch (FacebookError e) {
				MyLogger.warn("Facebook-Example", "Facebook Error", e);
			}
		}
	};

	/**
	 * The sync runs only when a campaign is stored, it is not yet marked synced, and a user id
	 * exists. A 200 reply sets campaignSynced so later launches skip it. Any other status or an
	 * exception leaves it unset, so it is tried again next launch.
	 */
	private void startMarketingThread() {
		final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		Thread marketingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// CAMPAIGN TRACKING + MMO
				String campaign = prefs.getString("campaign", null);
				if (campaign != null && !prefs.getBoolean("campaignSynced", false) && prefs.getString(getString(R.string.user_id), null) != null) {
					MyLogger.info("campaign", "Syncing campaign to server");
					sendToServer(campaign);
				} else {
					MyLogger.info("campaign", "Not sending campaign to server");
				}
				// !CAMPAIGN TRACKING + MMO
				
			}
			
			private void sendToServer(final String campaign) {
				StringBuilder urlBuilder = new StringBuilder("https://");
				urlBuilder.append(getString(R.string.api_server));
				urlBuilder.append("/UpdateAccountService");
				// The token and user id fall back to the literal "NULL". Only the campaign values
				// are URL-encoded.
				urlBuilder.append("?tok=")
						.append(prefs.getString(getString(R.string.auth_token), "NULL"))
						.append("&uid=")
						.append(prefs.getString(getString(R.string.user_id), "NULL"))
						.append("&aid=")
						.append(mApp.APP_API_ID)
						.append("&rf=JSON")
						.append("&campaign=")
						.append(Uri.encode(campaign));
				// The optional secondary, tertiary and quaternary values are appended only when
				// present. Each value is URL-encoded.
				String secondary = prefs.getString("secondary", null);
				if (secondary != null) {
					urlBuilder.append("&secondary=").append(Uri.encode(secondary));
				}
				String tertiary = prefs.getString("tertiary", null);
				if (tertiary != null) {
					urlBuilder.append("&tertiary=").append(Uri.encode(tertiary));
				}
				String quaternary = prefs.getString("quaternary", null);
				if (quaternary != null) {
					urlBuilder.append("&quaternary=").append(Uri.encode(quaternary));
				}

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(urlBuilder.toString());
				try {
					HttpResponse resp = httpClient.execute(request);
					// Only status 200 counts as success.
					if (resp.getStatusLine().getStatusCode() == 200) {
						MyLogger.info("campaign", "Campaign successfully synced");
						prefs.edit().putBoolean("campaignSynced", true).commit();
					} else {
						MyLogger.info("campaign", "Returned 400 Error syncing to server");
					}
				} catch (Exception e) {
					MyLogger.warn("campaign", "Error syncing to server", e);
				}
			}
		});
		marketingThread.start();
	}
}

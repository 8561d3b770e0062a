/*
 * Runs the home screen that links to matches, connections, chats, inbox and profile, and shows
 * unread-count badges and a premium-renewal banner. onCreate loads the layout and starts an async
 * profile pull that refreshes the banner. It also starts two one-shot worker threads, one for the
 * user key and one for the location upload. It then handles any push action and, when none opened
 * a screen, may show the one-time feature screen and a rating prompt. onStart starts a polling
 * thread that fetches counts once a minute into static fields and posts a UI refresh through
 * mHandler. onStop clears the static flag that ends that loop.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylevia.firstbase.ads.PartnerUtils;
import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.billing.BillingWebActivity;
import com.sylevia.firstbase.chats.ChatsListActivity;
import com.sylevia.firstbase.connections.ConnectionsPagerActivity;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.inbox.MessageListActivity;
import com.sylevia.firstbase.inbox.MessageThreadListActivity;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.tasks.PullProfileTask;
import com.sylevia.firstbase.util.AppRater;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SpringboardActivity extends AbstractFirstBaseActivity implements
		View.OnClickListener {
	private Button nowButton;
	private Button connectionsButton;
	private Button chatsButton;
	private Button profileButton;
	private Button browseButton;
	private Button inboxButton;
	private TextView subExpires;

	/**
	 * Gives the month and day without zero padding, for the expiry text in setResubscribeUpsell.
	 */
	private final static SimpleDateFormat format = new SimpleDateFormat("M/d");

	/**
	 * These are static so that the static updateCalloutResultsInUi can reach them.
	 * cacheViewHandles sets them, and until all three are set the update does nothing.
	 */
	private static TextView connectionsCallout = null;
	private static TextView matchesCallout = null;
	private static TextView inboxCallout = null;
	
	/**
	 * Ends the polling loop. onStart sets it true and onStop sets it false, and the loop reads it
	 * only once per iteration.
	 */
	public static boolean sUpdateCountsThreadRunning = true;
	/**
	 * The polling thread writes these three counts, and the UI thread reads them when
	 * mUpdateCalloutResults runs.
	 */
	public static int mMatchesCalloutCount = 0;
	public static int mChatsCalloutCount = 0;
	public static int mInboxCalloutCount = 0;
	
	/**
	 * Starts as an unstarted thread so that isAlive() is false on the first onStart, which lets
	 * the real poller be created.
	 */
	private Thread mUpdateCountsThread = new Thread();

	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted to it
	 * touch views on that thread.
	 */
	final Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addView();
		
		// The renewal banner is refreshed only when the pull reports success, so a failed pull
		// leaves the onStart version in place.
		new PullProfileTask(this, 0) {
			protected void onPostExecute(Boolean result) {
		    	if (result) {
		    		mHandler.post(new Runnable() {
		    			
						@Override
						public void run() {
							setResubscribeUpsell();
						}
		    		});
		    	}
				return;
			};
		}.execute();

		startRalnevanKeyThread();
		startLocationUpdateThread();
		
		// Report to partners on the first login after registration.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		// The flag defaults to true, so the partner report goes out on the first launch only and
		// is then switched off for good.
		if (prefs.getBoolean("firstLogin", true)) {
			PartnerUtils.sendToPartnersAfterReg(mContext);
			prefs.edit().putBoolean("firstLogin", false).commit();
		}

		SharedPreferences profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
		// "pe" must hold a decimal millisecond timestamp, and a missing value counts as 0, which
		// means not paused. For example, pe = now + 3600000 means paused for the next hour, so the
		// pause dialog shows and the rating prompt is held back.
		long pauseUntil = Long.parseLong(profilePrefs.getString("pe","0"));
		boolean skipRatingPrompt = pauseUntil > (new Date().getTime());
		if (skipRatingPrompt) {
			// User is paused, prompt to unpause.
			Utils.showPauseDialog(this);
		}
		
		// This is true only when a push action opened a screen. In that case both the feature
		// screen and the rating prompt are skipped.
		boolean logged = checkPushIntent(getIntent());
		
		if (!logged) {
			// Only offer the feature screen and the rate-app prompt if no push intent
			// was handled above.
			boolean ratePrompted = false;
			prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
			boolean hasUsedConnections = prefs.getBoolean("feature_connections", false);
			// On the first launch, the feature screen opens once and the rating prompt is held
			// back for that launch.
			if (!hasUsedConnections) {
				prefs.edit().putBoolean("feature_connections", true).commit();
				Intent i = new Intent(mContext, SpringboardFeatureActivity.class);
				startActivity(i);
				skipRatingPrompt = true;
			}

			// The second argument is false when the user is paused or the feature screen was just
			// shown. The stat is recorded only when the dialog was actually shown.
			ratePrompted = AppRater.appLaunched(mContext, !skipRatingPrompt);
			if( ratePrompted ) addRawStat("ShowRateAppDialog");
			
		}
		
	}

	
	/**
	 * The context argument is not read. A count of zero or less hides its badge; for example, a
	 * count of 5 shows "5". Callers must be on the UI thread, which is why the poller goes through
	 * mHandler.
	 */
	public static void updateCalloutResultsInUi(Context context) {
		try{
		if (matchesCallout != null &&
			connectionsCallout != null && 
			inboxCallout != null) {
			
			if(mMatchesCalloutCount <= 0)	matchesCallout.setVisibility(View.GONE);
			else							{
				matchesCallout.setText(mMatchesCalloutCount +"");
				matchesCallout.setVisibility(View.VISIBLE);
			}
			
			
			if(mChatsCalloutCount <= 0)		connectionsCallout.setVisibility(View.GONE);
			else							{
				connectionsCallout.setText(mChatsCalloutCount +"");
				connectionsCallout.setVisibility(View.VISIBLE);
			}
			
			if(mInboxCalloutCount <= 0)		inboxCallout.setVisibility(View.GONE);
			else							{
				inboxCallout.setText(mInboxCalloutCount +"");
				inboxCallout.setVisibility(View.VISIBLE);
			}
		}
		} catch(Exception e){
			MyLogger.error("Callouts", e.getMessage(), e);
		}
			
	}

	
	
	@Override
	public void onStart() {
		super.onStart();
		setResubscribeUpsell();
		
		// Poll for match, chat and inbox counts.
		
		sUpdateCountsThreadRunning = true;
		// If onStart runs again while the old poller is still sleeping, the flag reset above keeps
		// that thread looping, so a second poller is not started.
		if( !mUpdateCountsThread.isAlive() ){
			MyLogger.info("HEY","thread is not alive, starting now");
			mUpdateCountsThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while ( sUpdateCountsThreadRunning ) {
						MyLogger.info("UpdateCountsThread", "Checking for counts updates...");
						StringBuilder url = new StringBuilder("https://");
						url.append(getString(R.string.api_server));
						url.append("/GetMatchCountsService");

						SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
						Map<String, String> params= new HashMap<String, String>();
						// A missing token or user id is sent as the literal text "NULL".
						params.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
						params.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
						params.put("aid", mApp.APP_API_ID);
						params.put("rf", "JSON");
						url.append(Utils.paramMapToString(params));

						HttpParams httpParameters = new BasicHttpParams();
						// A new client with an 8192-byte socket buffer is built on every poll.
						HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
						DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
						HttpGet httpGet = new HttpGet(url.toString());
						try {
							HttpResponse response = httpClient.execute(httpGet);
							BufferedReader in = new BufferedReader(new InputStreamReader(
									response.getEntity().getContent()));
							String input = "";
							String json = "";
							// Lines are joined with no separator, which JSON parsing tolerates.
							while ((input = in.readLine()) != null) {
								json += input;
							}

							MyLogger.debug(getLogTag(), "Profile: " + json);
							JSONObject jResult = new JSONObject(json);
							
							// The response must hold counts.NEARBY, WAITING_ON_ME, ESTABLISHED and
							// INBOX. A missing key throws JSONException, which skips the UI post,
							// but any counts assigned before it stay changed.
							JSONObject countsObj = jResult.getJSONObject("counts");
							
							int nearby = countsObj.getInt("NEARBY");
							int winks = countsObj.getInt("WAITING_ON_ME");

							// For example, 3 nearby plus 2 waiting gives a matches badge of 5.
							mMatchesCalloutCount = (nearby + winks);
							mChatsCalloutCount = countsObj.getInt("ESTABLISHED");
							mInboxCalloutCount = countsObj.getInt("INBOX");
							
							mHandler.post(mUpdateCalloutResults);

						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						try {
							// Every poll waits 60 seconds, even after a failure. Because the flag
							// is checked only after this sleep, the thread can keep running for up
							// to a minute after onStop.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						
					}
					MyLogger.info("HEY", "match count thread ended");				
				}
			});
			mUpdateCountsThread.start();
		}
		else{
			MyLogger.debug("HEY", "thread is still alive, dont start");
		}
	}
	
	final Runnable mUpdateCalloutResults = new Runnable(){
		@Override
        public void run() {
			updateCalloutResultsInUi(mContext);
        }
  };

	
	@Override
	protected void onPause() {
		super.onPause();

		// Chat logout happens only when the activity is finishing, not on an ordinary pause such
		// as opening another screen.
		mApp.setTotalUnreadCountView(null);
		if (isFinishing()) {
			mApp.logoutOfChat();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		MyLogger.info("onStop()","push = true");
		mApp.setShowXMPPPushNotification(true);

		// The poller stops after its current sleep and is started again by the next onStart.
		sUpdateCountsThreadRunning = false;
	}

	@Override
	protected void cacheViewHandles() {
		nowButton = (Button) findViewById(R.id.now_button);
		connectionsButton = (Button) findViewById(R.id.connections_button);
		chatsButton = (Button) findViewById(R.id.chats_button);
		profileButton = (Button) findViewById(R.id.profile_button);
		inboxButton = (Button) findViewById(R.id.inbox_button);
		subExpires = (TextView) findViewById(R.id.resubscribe_upsell);
		// The badge views are stored in static fields, so the polling updates go to the views of
		// the most recently created instance.
		matchesCallout = (TextView) findViewById(R.id.matches_callout);
		connectionsCallout = (TextView) findViewById(R.id.chats_callout);
		inboxCallout = (TextView) findViewById(R.id.inbox_callout);
	}

	@Override
	protected int getViewId() {
		return R.layout.springboard;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return false;
	}

	@Override
	protected void setUpResponseHandlers() {
		nowButton.setOnClickListener(this);
		connectionsButton.setOnClickListener(this);
		chatsButton.setOnClickListener(this);
		profileButton.setOnClickListener(this);
		inboxButton.setOnClickListener(this);
		// setResubscribeUpsell sets this listener again or clears it, depending on the
		// subscription state.
		findViewById(R.id.renew_box).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.browse_button: {
			Intent i = new Intent(this, MatchesPagerActivity.class);
			startActivity(i);
			break;
		}
		case R.id.profile_button: {
			Intent i = new Intent(this, EditFullProfileActivity.class);
			SharedPreferences profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);
			// The whole "profile" preference file is serialized to a JSON string for the edit
			// screen.
			i.putExtra("json", new JSONObject(profilePrefs.getAll()).toString());
			startActivity(i);
			break;
		}
		case R.id.renew_box:
			startUpgradePath(null, "googlecheckoutrenew", true);
			break;
		case R.id.now_button: {
			Intent i = new Intent(this, MatchesPagerActivity.class);
			startActivity(i);
			break;
		}
		case R.id.chats_button: {
			Intent i = new Intent(this, ChatsListActivity.class);
			startActivity(i);
			break;
		}
		case R.id.connections_button: {
			Intent i = new Intent(this, ConnectionsPagerActivity.class);
			startActivity(i);
			break;
		}
		case R.id.inbox_button: {
			Intent i = new Intent(this, MessageThreadListActivity.class);
			startActivity(i);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Maps the intent's action to a screen and records a click. It returns true only for NOW,
	 * CONNECTIONS, CHAT, INBOX, WINKDIGEST and GOOGLECHECKOUT. DEEPINBOX and VIEW may open a
	 * screen but still return false. A null intent or a null action opens nothing and returns
	 * false.
	 */
	private boolean checkPushIntent(Intent intent) {
		
		MyLogger.info("asdf","CLICKED PUSH");
		boolean logged = false;
		
		if( intent != null && intent.getAction() != null){
			MyLogger.info(getLogTag(),"NOT NULL");
			if(intent.getAction().equals("com.firstbase.NOW") ){
				addClick("MatchPush");
				Intent i = new Intent(this, MatchesPagerActivity.class);
				startActivity(i);
				logged = true;
			}
			else if(intent.getAction().equals("com.firstbase.CONNECTIONS") ){
				addClick("ConnectionPush");
				Intent i = new Intent(this, ConnectionsPagerActivity.class);
				startActivity(i);
				logged = true;
			}
			else if(intent.getAction().equals("com.firstbase.CHAT")){
				addClick("ChatPush");
				Intent i = new Intent(this, ChatsListActivity.class);
				startActivity(i);
				logged = true;
			}
			else if ((intent.getAction().equals("com.firstbase.INBOX"))) {
				addClick("InboxPush");
				startInboxActivity(intent);
				logged = true;
			}
			else if ((intent.getAction().equals("com.firstbase.WINKDIGEST"))) {
				addClick("WinkDigestPush");
				startInboxActivity(intent);
				logged = true;
			}
			else if ((intent.getAction().equals("com.firstbase.GOOGLECHECKOUT"))) {
				// GOOGLECHECKOUT requires a data URI. The product id passed to billing is its last
				// path segment.
				MyLogger.info(getLogTag(), "Packaged data " + intent.getData().getLastPathSegment());
				addClick("GoogleCheckoutPush");
				
				Intent i = new Intent(this, BillingActivity.class);
				
				intent.putExtra("productID", intent.getDataString());
				
				i.putExtra("productID", intent.getData().getLastPathSegment());
				
				i.putExtra("origin", "googlecheckoutpush");
				i.putExtra("resubscribe", true);
				startActivity(i);
				
				logged = true;
			}
			
			else if ((intent.getAction().equals("com.firstbase.DEEPINBOX"))) {

	    		String deepString = intent.getDataString();
	
	    		// The thread id is whatever follows the last "/"; for example, "a/b/42" gives
	    		// "42". Data with no "/" opens nothing.
	    		if ( deepString != null && deepString.contains("/")) {
	    		    String[] items = deepString.split("/");
	    		    String threadID = items[items.length-1];
	    		    
					Intent i = new Intent();
					i.setClass(mContext, MessageListActivity.class);
					i.putExtra("threadID", threadID);
					startActivity(i);
	    		}

			}			
			
			else if ((intent.getAction().equals(Intent.ACTION_VIEW)) ) {
			
	    		String deepString = intent.getDataString();
	      		if ( deepString != null && deepString.contains("/")) {
	    		    String[] items = deepString.split("/");
	    		    // This uses the same last-segment rule as DEEPINBOX, but the value is passed
	    		    // as the "w" extra.
	    		    String randomID = items[items.length-1];
	    		    
					Intent i = new Intent();
					i.setClass(mContext, BillingWebActivity.class);
					i.putExtra("w", randomID);
					startActivity(i);    		    
	      		}
			}
			else{
				MyLogger.info(getLogTag(),"WTF");
			}		
		}
		
		// Clears the action on the activity's current intent, so a later check of that intent does
		// not replay the same push.
		setIntent(getIntent().setAction(null));
		return logged;
	}

	private void startInboxActivity(Intent intent) {
		Intent i = new Intent(this, MessageThreadListActivity.class);
		startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The result is ignored, so intents that reach an already-running activity never trigger
		// the feature screen or the rating prompt.
		checkPushIntent(intent);
	}

	/**
	 * Walks every provider, including disabled ones, from last to first and keeps the fix with the
	 * greatest getTime(); for example, fixes at times 100 and 250 give 250. It returns {0, 0} when
	 * there is no fix or when anything throws.
	 */
	private double[] getGPS() {
		try {

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = lm.getProviders(false);

			Location l = null;

			for (int i = providers.size() - 1; i >= 0; i--) {
				Location loc = lm.getLastKnownLocation(providers.get(i));
				// A null fix is replaced by any later non-null one, because this branch keeps
				// running while l is still null.
				if (l == null) {
					l = loc;
				} else {
					if (loc != null) {
						if (loc.getTime() > l.getTime()) {
							l = loc;
						}
					}
				}
			}

			double[] gps = new double[2];
			if (l != null) {
				gps[0] = l.getLatitude();
				gps[1] = l.getLongitude();
			}

			return gps;
		} catch (Exception e) {
		}

		return new double[2];
	}

	/**
	 * On a worker thread, it reauthenticates and logs in to chat, then syncs the user key. The key
	 * is saved and sent to the server only when it differs, ignoring case, from the stored one.
	 */
	private void startRalnevanKeyThread() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Gives this worker thread a Looper, which any Handler created by the calls below
				// needs.
				Looper.prepare();
				mApp.reauthAndLoginToXMPPSafe(mContext);
				
				// Get Ralnevan User Key and Save to preferences, as well as set on server.
				SharedPreferences sharedPrefs = getSharedPreferences(
						getString(R.string.pref_file), MODE_PRIVATE);
				String savedKey = sharedPrefs.getString(getString(R.string.ralnevan_user_key), "");
				String ralnevanKey = mApp.persistentLocationManager.getUserKey();
				if (!savedKey.equalsIgnoreCase(ralnevanKey)) {
					MyLogger.info(getLogTag(), "saved key is different than what ralnevan says");
					sharedPrefs.edit().putString(getString(R.string.ralnevan_user_key), 
							ralnevanKey).commit();

					// Persist to server.
					mApp.commitRalnevanKeyToServer(ralnevanKey);
				}
			}
		});
		t.start();
	}

	/**
	 * Fetches the newest last-known fix once and sends it with the auth parameters to
	 * UpdateLocationService.
	 */
	private void startLocationUpdateThread() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {

				Looper.prepare();
				double gps[] = getGPS();
				double lat = gps[0];
				double lon = gps[1];

				// Both coordinates must be nonzero. The {0, 0} pair from getGPS means there is no
				// fix, and so does a fix with exactly 0 in either coordinate.
				if (lat != 0 && lon != 0) {
					StringBuilder url = new StringBuilder("https://");
					url.append(getString(R.string.api_server));
					url.append("/UpdateLocationService");

					SharedPreferences prefs = getSharedPreferences(
							getString(R.string.pref_file), MODE_PRIVATE);
					Map<String, String> params = new HashMap<String, String>();
					params.put("tok", prefs.getString(
							getString(R.string.auth_token), "NULL"));
					params.put("uid", prefs.getString(
							getString(R.string.user_id), "NULL"));
					params.put("aid", mApp.APP_API_ID);
					params.put("rf", "JSON");
					params.put("lat", lat + "");
					params.put("lon", lon + "");
					url.append(Utils.paramMapToString(params));

					try {
						URL locationUpdate = new URL(url.toString());
						BufferedReader in = new BufferedReader(
								new InputStreamReader(
										locationUpdate.openStream()));
						// Opening the stream is what sends the GET request.
						in.close(); // The response is not read.
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				
			}
		});
		t.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectionFacade.clearConnectionCache((Activity) mContext);
	}

	/**
	 * Chooses one of three states. If renewal is allowed, it shows the expiry as month/day.
	 * Otherwise, if the subscription has expired, it shows the expired text. Otherwise it hides
	 * the box and removes its click listener so it cannot be tapped.
	 */
	private void setResubscribeUpsell() {
		long subExpireTime = Utils.getSubExpiresDate(mContext);
		if (Utils.canShowResubscriptionUpsell(mContext)) {
			subExpires.setText("Premium status expires " + format.format(new Date ( subExpireTime )) + ".");
			findViewById(R.id.renew_box).setVisibility(View.VISIBLE);
			findViewById(R.id.renew_box).setOnClickListener(this);
		} else if (Utils.canShowSubscriptionExpiredUpsell(mContext)) {
			subExpires.setText("Premium status has expired.");
			findViewById(R.id.renew_box).setVisibility(View.VISIBLE);
			findViewById(R.id.renew_box).setOnClickListener(this);
		} else {
			findViewById(R.id.renew_box).setVisibility(View.GONE);
			findViewById(R.id.renew_box).setOnClickListener(null);
		}
	}
	

}

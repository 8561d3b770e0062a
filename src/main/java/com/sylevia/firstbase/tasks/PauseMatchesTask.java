/*
 * Saves one ProfileDetailModel's notification or radius settings to UpdateAccountService in the
 * background, showing an indeterminate progress dialog before the call and dismissing it after.
 * The mode given to the constructor picks the dialog text, the toast, and how the optional
 * Preference from setPreference is retitled or resummarized, so setPreference must come before
 * execute. doSaveProfile builds an https URL from the profile's args plus the stored token, user
 * id, app id and a JSON format flag, and posts it. A 200 stores the profile locally and starts a
 * PullProfileTask; any other code or any exception yields false.
 */
package com.sylevia.firstbase.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PauseMatchesTask extends AsyncTask<ProfileDetailModel, Void, Boolean> {
	
	public static final String TAG = "SaveProfileTask";
	
	Activity activity;
	FirstBaseApplication app;
	ProgressDialog mWaitingDialog;
	/**
	 * Formats the pause end as hour and minute with AM/PM, e.g. "3:05 PM", without a date.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
	
	/**
	 * A mode outside these four still saves, but sets no dialog message and shows no toast.
	 */
	public static final int MODE_NOTIF_PAUSE = 0;
	public static final int MODE_NOTIF_SCHEDULE = 1;
	public static final int MODE_NOTIF_UNPAUSE = 2;
	public static final int MODE_NOTIF_RADIUS = 3;
	
	Preference pref = null;
	
	int mode; 
	
	ProfileDetailModel profile;
	
	public PauseMatchesTask(Activity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
		this.app = (FirstBaseApplication) activity.getApplication();
		this.mWaitingDialog = new ProgressDialog(activity);
		if(mode == MODE_NOTIF_PAUSE) mWaitingDialog.setMessage("Pausing...");
		else if(mode == MODE_NOTIF_SCHEDULE) mWaitingDialog.setMessage("Saving...");
		else if(mode == MODE_NOTIF_UNPAUSE) mWaitingDialog.setMessage("Unpausing...");
		else if(mode == MODE_NOTIF_RADIUS) mWaitingDialog.setMessage("Saving...");
		mWaitingDialog.setIndeterminate(true);
	}
	
	public PauseMatchesTask setPreference(Preference pref) {
		this.pref = pref;
		return this;
	}


	@Override
	protected Boolean doInBackground(ProfileDetailModel... params) {
		// Only the first profile passed to execute is saved; calling execute with none throws.
		return doSaveProfile(params[0]);
	}
	
	
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		mWaitingDialog.dismiss();
		
		// profile was set by doSaveProfile on the background thread and is read here for the toast
		// and summary text.
		if (result) {
			// success!
			if(mode == MODE_NOTIF_PAUSE) {
				// Shows when the pause ends, using the millis stored on the saved profile, and
				// flips the preference to offer unpausing.
				Toast.makeText(activity, "Notifications paused until " + formatter.format(new Date(profile.getPauseExpiresInMillis())), Toast.LENGTH_LONG).show();
				if(pref!=null) pref.setTitle(activity.getString(R.string.unpause_matches));
			}
			else if(mode == MODE_NOTIF_SCHEDULE) {
				Toast.makeText(activity, "Notification settings saved", Toast.LENGTH_SHORT).show();
				if(pref!=null) pref.setSummary(Utils.matchPrefValuesInEnglish(profile.getReceiveMatchesPreferencesString()));
			}
			else if(mode == MODE_NOTIF_UNPAUSE) {
				Toast.makeText(activity, "Notifications unpaused", Toast.LENGTH_SHORT).show();
				if(pref!=null) pref.setTitle(activity.getString(R.string.pause_matches));
			}
			else if(mode == MODE_NOTIF_RADIUS) {
				Toast.makeText(activity, "Settings saved", Toast.LENGTH_SHORT).show();
				if(pref!=null) pref.setSummary(Utils.getNowRadiusSummaryString(profile.isCustomSearchRadius(), profile.getSearchRadius()));				
			}
		}
		else {
			// fail
			if(mode == MODE_NOTIF_PAUSE) Toast.makeText(activity, "There was a problem pausing notifications", Toast.LENGTH_SHORT).show();
			else if(mode == MODE_NOTIF_SCHEDULE) Toast.makeText(activity, "There was a problem saving your settings", Toast.LENGTH_SHORT).show();
			else if(mode == MODE_NOTIF_UNPAUSE) Toast.makeText(activity, "There was a problem unpausing notifications", Toast.LENGTH_SHORT).show();
			else if(mode == MODE_NOTIF_RADIUS) Toast.makeText(activity, "There was a problem saving your settings", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}


	@Override
	protected void onPreExecute() {
		mWaitingDialog.show();
		super.onPreExecute();
	}

	private boolean doSaveProfile(ProfileDetailModel toSave) {
		boolean success = true;
		// Kept in the field so onPostExecute can read the saved values.
		profile = toSave;
		MyLogger.info(TAG, "Saving profile...");
		StringBuilder sb = new StringBuilder("https://");
		sb.append(activity.getString(R.string.api_server));
		sb.append("/UpdateAccountService");

		// A missing token or user id is sent as the literal text "NULL".
		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String,String> argMap = toSave.getWebRequestArgs();
		argMap.put("tok", prefs.getString(activity.getString(R.string.auth_token), "NULL"));
		argMap.put("uid", prefs.getString(activity.getString(R.string.user_id), "NULL"));
		argMap.put("aid", app.APP_API_ID);
		argMap.put("rf", "JSON");
		// All arguments go in the URL query string; the POST itself carries no body.
		sb.append(Utils.paramMapToString(argMap));
		
		// the query string carries the auth token, so only the server is logged
		MyLogger.info(TAG, "Saving user's profile: " + activity.getString(R.string.api_server));

		// initialize some fields to control web call
		// This ensures we dont hang the app up if API is down
		HttpParams httpParameters = new BasicHttpParams();
		// Allows 15 s to connect and 30 s of socket silence before the call fails, which lands in
		// the catch below.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		int socketBufferSize = 8192;
		HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(sb.toString());

		HttpResponse res;

		// connect to the web server
		try { 
			res = client.execute(httppost);
			int responseCode = res.getStatusLine().getStatusCode();
			
			// Only a 200 counts as saved; the profile is then written to local preferences and a
			// PullProfileTask is started.
			if(responseCode == 200) {
				// save to shared prefs for future access
				profile.saveToPreferences(activity);
				new PullProfileTask(activity).execute();
			} else {
				success = false;
			}
		} 
		catch (Exception e) {
			// Any exception, a timeout included, is logged and reported as a failure.
			MyLogger.error(TAG, e.toString(), e);
			success = false;
		}
		
		return success;
	}
	
}

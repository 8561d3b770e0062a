/*
 * Fetches the signed-in user's profile from GetProfileService in the background and caches it in
 * preferences. doInBackground calls doPullProfile and, if that fails, waits five seconds and tries
 * once more. doPullProfile sends a GET with the stored token and user id, parses a 200 body as
 * JSON, copies its non-null values into the "profile" preferences, updates the premium flag and
 * passes the JSON to setFlurryValues. The pre and post execute hooks are empty, so the stored
 * values are what callers see.
 */
package com.sylevia.firstbase.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class PullProfileTask extends AsyncTask<Void, Void, Boolean> {

	final static public String TAG = "PullProfileTask";
	
	public static final int MODE_STARTUP = 0;
	public static final int MODE_NORMAL = 1;
	int mode;
	
	FirstBaseApplication app;
	Activity activity;
	ProgressDialog waitDialog;
	
	public PullProfileTask(Activity activity) {
		this(activity, MODE_NORMAL);
	}
	
	public PullProfileTask(Activity activity, int mode) {
		super();
		this.activity = activity;
		this.app = (FirstBaseApplication) activity.getApplication();
		this.mode = mode;
	}
	
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = doPullProfile();
		// A failed first attempt, whether a non-200 status or an exception, gets one retry after
		// 5000 ms; an interrupt during the pause is ignored and the retry still runs.
		if (!result) {
			try {
				Thread.sleep(5 * 1000);
			} catch (Exception e) {}
			
			MyLogger.info("GetProfile", "Trying again...");
			result = doPullProfile();
		}
		return result;
	}
	
    private boolean doPullProfile() {
    	MyLogger.info(TAG, "Pulling profile...");
    	
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://");
        urlBuilder.append(activity.getString(R.string.api_server));
        urlBuilder.append("/GetProfileService");
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_file), Context.MODE_PRIVATE);

        // uid and iuid both take the stored user id, and a missing token or id is sent as the
        // literal text NULL.
        urlBuilder.append("?s=")
                .append("NSMALL")
                .append("&tok=")
                .append(prefs.getString(activity.getString(R.string.auth_token), "NULL"))
                .append("&uid=")
                .append(prefs.getString(activity.getString(R.string.user_id), "NULL"))
                .append("&iuid=")
                .append(prefs.getString(activity.getString(R.string.user_id), "NULL"))
                .append("&psize=")
                .append("NLARGE")
                .append("&aid=")
                .append(app.APP_API_ID)
                .append("&rf=")
                .append("JSON");
        // the URL carries the auth token, so it is not logged
        MyLogger.info(TAG, "Getting current user's profile");

        // A connection not made within 15 s, or a read stalled for 30 s, throws, and the catch
        // below turns that into false.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet request = new HttpGet(urlBuilder.toString());
        String jsonResponse = "";
        try {
            HttpResponse response = httpClient.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonResponse += line;
                }

                JSONObject json = new JSONObject(jsonResponse);

                Iterator<String> iter = json.keys();
                // The separate "profile" file is not cleared, so keys that are absent or null in
                // this response keep their earlier values.
                Editor prefEditor = activity.getSharedPreferences("profile",
                        Context.MODE_PRIVATE).edit();
                while (iter.hasNext()) {

                    String key = iter.next();
                    if (!json.isNull(key)) {
                        // getString gives numbers and booleans in text form, so every cached value
                        // is a String.
                        prefEditor.putString(key, json.getString(key));
                    }
                }
                prefEditor.commit();
                
                // If ctl_premium cannot be read as a boolean, getBoolean throws and the attempt
                // returns false, even though the profile values are already committed.
                if (json.has("ctl_premium")) {
                	Utils.setUserPremium(activity, json.getBoolean("ctl_premium"));
                }
                
                // set flurry values
                setFlurryValues(json);
            } else {
                return false;
            }
        }
        catch (Exception e) {
            MyLogger.error(TAG, e.toString(), e);
            return false;
        }
        return true;
    }

    
    /**
     * Set some Flurry values using the profile JSON
     * @param json JSON containing profile info
     */
    private void setFlurryValues(JSONObject json) {
    	// Both lookups share one try, so if "u" is missing, getString throws and the gender step
    	// is skipped too.
    	try {
    		// user id
    		String val = json.getString("u");
    		if (val != null) {
    			FlurryAgent.setUserId(val);
    		}
    		
    		// gender
    		val = json.getString("g");
    		if (val != null) {
    			// Matching ignores case, so "Male" gives 1 and "FEMALE" gives 0; any other value
    			// leaves gender unset.
    			if (val.equalsIgnoreCase("male")) {
    				FlurryAgent.setGender((byte) 1);
    			} else if (val.equalsIgnoreCase("female")) {
    				FlurryAgent.setGender((byte) 0);
    			}
    		}
    	} catch (Exception e) {
    	}
    	
    }
}

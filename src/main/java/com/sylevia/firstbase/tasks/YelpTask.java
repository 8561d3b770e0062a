/*
 * Fetches venue search results through the server's YelpProxyService and hands the raw JSON to the
 * user interface. The constructor prepares a progress dialog that onPreExecute shows.
 * doInBackground builds an authenticated GET with the workflow id and an encoded search term,
 * which defaults to "date", and returns the body as text. onPostExecute then opens
 * YelpListActivity with the JSON and workflow id when started from a ChatActivity, or refreshes
 * the list in place when started from YelpListActivity, and dismisses the dialog in both cases.
 */
package com.sylevia.firstbase.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.YelpListActivity;
import com.sylevia.firstbase.chats.ChatActivity;
import com.sylevia.firstbase.util.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YelpTask extends AsyncTask<Void, Void, String> {

	public final static String TAG = "PullProfileTask";

	FirstBaseApplication mApp;
	Activity activity;
	ProgressDialog waitDialog;
	String term, workflowId;

	public YelpTask(Activity activity, String workflowId) {
		super();
		this.activity = activity;
		this.workflowId = workflowId;
		this.mApp = (FirstBaseApplication) activity.getApplication();
		this.term = "date";
		waitDialog = new ProgressDialog(activity);
		waitDialog.setMessage("Pulling data from Yelp...");
		waitDialog.setIndeterminate(true);
	}

	public YelpTask(Activity activity, String workflowId, String term) {
		this(activity, workflowId);
		this.term = term;
	}

	@Override
	protected void onPreExecute() {
		waitDialog.show();
	}

	@Override
	protected void onPostExecute(String result) {
		// From a chat screen the results open a new list screen with request code 0, and the JSON
		// string travels as an intent extra.
		if (activity instanceof ChatActivity) {
			Intent intent = new Intent(activity, YelpListActivity.class);
			intent.putExtra("json", result);
			intent.putExtra("wid", workflowId);
			activity.startActivityForResult(intent, 0);
		} else if (activity instanceof YelpListActivity) {
			// From the list screen itself, the adapter gets the newly parsed venues and jsonInput
			// keeps the raw text, replacing the previous search.
			YelpListActivity yelp = (YelpListActivity) activity;
			
			yelp.yelpAdapter.setYelpVenues(YelpListActivity.parseYelpJson(result));
			yelp.yelpAdapter.notifyDataSetChanged();
			yelp.jsonInput = result;
		}
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		MyLogger.info(TAG, "Pulling Yelp data...");

		// the search term is free text, so it is encoded for the query string
		String encodedTerm = term;
		// Encoding turns "wine bar" into wine+bar. If encoding throws, the raw term is sent
		// unchanged.
		try {
			encodedTerm = URLEncoder.encode(term, "UTF-8");
		} catch (Exception e) {}

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://");
		urlBuilder.append(activity.getString(R.string.api_server));
		urlBuilder.append("/YelpProxyService");
		SharedPreferences prefs = activity.getSharedPreferences(
				activity.getString(R.string.pref_file), Context.MODE_PRIVATE);
		
		// A missing token or user id is sent as the literal text NULL.
		urlBuilder.append("?tok=")
		.append(prefs.getString(activity.getString(R.string.auth_token), "NULL"))
		.append("&uid=")
		.append(prefs.getString(activity.getString(R.string.user_id), "NULL"))
		.append("&wid=")
		.append(workflowId)
		.append("&aid=")
		.append(mApp.APP_API_ID)
		.append("&term=")
		.append(encodedTerm);
		// the URL carries the auth token, so it is not logged
		MyLogger.info(TAG, "Getting current user's profile");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(urlBuilder.toString());
		String jsonResponse = "";
		try {
			// The status code is not checked, so an error body is returned just like results. On
			// an IOException, whatever was read so far, possibly an empty string, is returned and
			// still reaches onPostExecute.
			HttpResponse response = httpClient.execute(request);

			BufferedReader in = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line;
			while ((line = in.readLine()) != null) {
				jsonResponse += line;
			}
			MyLogger.info("Yelp", jsonResponse);
		} catch (IOException e) {
			MyLogger.error(TAG, e.getMessage(), e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return jsonResponse;
	}

}

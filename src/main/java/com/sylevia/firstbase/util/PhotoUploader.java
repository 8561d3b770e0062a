package com.sylevia.firstbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.models.UserRegistrationModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Posts a JPEG file to /UploadPhotoService, the request parameters in the query string and the
 * image bytes as the body. Runs the request on the calling thread.
 */
public class PhotoUploader {

	public static final String TAG = "PhotoUploader";

	/**
	 * Creates the account from the registration fields with the photo as its primary photo.
	 *
	 * @return the answer ("authToken", "userId", "id", "url"), or null on any failure
	 */
	public static JSONObject registerAndUploadPhoto(UserRegistrationModel reg, String photoPath, Context ctx) {
		try {
			Map<String, String> args = new HashMap<String, String>(reg.getWebRequestArgs());
			args.put("aid", getApp(ctx).APP_API_ID);
			args.put("rf", "JSON");
			return post(ctx, args, photoPath);
		} catch (Exception e) {
			MyLogger.error(TAG, e.toString(), e);
			return null;
		}
	}

	/**
	 * Adds a photo to the logged-in user's account.
	 *
	 * @return the answer ("id", "url"), or null on any failure
	 */
	public static JSONObject uploadPhoto(String photoPath, Context ctx) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.pref_file), Context.MODE_PRIVATE);
			Map<String, String> args = new HashMap<String, String>();
			args.put("tok", prefs.getString(ctx.getString(R.string.auth_token), "NULL"));
			args.put("uid", prefs.getString(ctx.getString(R.string.user_id), "NULL"));
			args.put("aid", getApp(ctx).APP_API_ID);
			args.put("rf", "JSON");
			return post(ctx, args, photoPath);
		} catch (Exception e) {
			MyLogger.error(TAG, e.toString(), e);
			return null;
		}
	}

	private static FirstBaseApplication getApp(Context ctx) {
		return (FirstBaseApplication) ctx.getApplicationContext();
	}

	private static JSONObject post(Context ctx, Map<String, String> args, String photoPath) throws Exception {
		File photo = new File(photoPath);

		String url = "https://" + ctx.getString(R.string.api_server) + "/UploadPhotoService"
				+ Utils.paramMapToString(args);
		// the query string may carry credentials, so only the service is logged
		MyLogger.info(TAG, "Uploading photo to " + ctx.getString(R.string.api_server));

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		HttpPost request = new HttpPost(url);
		request.setEntity(new FileEntity(photo, "image/jpeg"));
		HttpResponse response = client.execute(request);

		StringBuilder body = new StringBuilder();
		if (response.getEntity() != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				body.append(line);
			}
			in.close();
		}

		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			MyLogger.error(TAG, "Upload failed with status " + status + ": " + body);
			return null;
		}
		return new JSONObject(body.toString());
	}
}

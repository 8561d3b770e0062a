package com.sylevia.firstbase.tasks;

import android.os.AsyncTask;

import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractWebRequestTask extends AsyncTask<Void, Integer, Integer> {
	
	public static final String TAG = "WebRequest";
	protected String urlStub; // full service URL, e.g. https://<api_server>/<service_path>
	protected Map<String, String> args;
	protected boolean post;
	protected String jsonResponse;
	
	public AbstractWebRequestTask(String url, Map<String, String> arguments){
		this(url, arguments, false);
	}
	
	public AbstractWebRequestTask(String url, Map<String, String> arguments, boolean post){
		urlStub = url;
		args = arguments;
		this.post = post;
		this.jsonResponse = "";
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// instantiates the http request with necessary parameters
		HttpRequestBase httpRequest = prepareCall();

		// initialize some fields to control web call
		// This ensures we dont hang the app up if API is down
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		int socketBufferSize = 8192;
		HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		BufferedReader in = null;
		HttpResponse response;
		try {
			response = client.execute(httpRequest);
			String input = "";
			
			try {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				while (null != (input = in.readLine())) {
					jsonResponse += input;
				}
				MyLogger.info(TAG, jsonResponse);
			} catch (IOException e) {
				// a body cut off partway is no answer
				throw e;
			} catch (Exception e){ }
			
			
			int rc = response.getStatusLine().getStatusCode();
			
			parseBackgroundResponse(rc);
			
			return rc;
			
		} catch (IOException e) {
			MyLogger.error(TAG, e.getMessage(), e);
		} finally {
			client.getConnectionManager().shutdown();
		}

	return null;
	}	

	@Override
	protected void onPostExecute(Integer result) {
		if(null != result) {
			parseResponse(result);
		} else {
			// no answer came (network failure or timeout): the error handler gets status 0
			handleError(jsonResponse, 0);
		}
	}
	
	private HttpRequestBase prepareCall() {
		if(post){
			HttpPost httpPost = new HttpPost(urlStub);
			//prepare the POST request params
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for(java.util.Map.Entry<String, String> entry : args.entrySet()){
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			try{
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch(Exception e){}
			return httpPost;
		} else {
			StringBuilder sb = new StringBuilder(urlStub);
			sb.append(Utils.paramMapToString(args));
			// the query string may carry credentials, so only the service URL is logged
			MyLogger.info(TAG, "Making URL call: " + urlStub);
			HttpGet httpGet = new HttpGet(sb.toString());
			return httpGet;
		}
	}
	
	private void parseResponse(Integer result) {
		if (result == 200) {
			handleSuccess(jsonResponse);
		} else {
			handleError(jsonResponse, result);
		}
	}	
	
	private void parseBackgroundResponse(Integer result) {
		if (result == 200) {
			handleBackgroundSuccess(jsonResponse);
		} else {
			handleBackgroundError(jsonResponse, result);
		}
	}	
	
	protected abstract void handleSuccess(String responseString);	
	protected abstract void handleError(String responseString, int responseCode);

	protected void handleBackgroundSuccess(String responseString) {
		// override me if you want to do some work in a background thread before onPostExecute is called.
	}
	
	protected void handleBackgroundError(String responseString, int responseCode){
		// override me if you want to do some work in a background thread before onPostExecute is called.
	}
	
}

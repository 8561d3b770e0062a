package com.sylevia.firstbase.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Parent class for the various phone-to-server calls that use AsyncTask
 * 
 *
 */
public class WebRequestTask extends AsyncTask<Void, Integer, Integer> {

    final public static String TAG = "WebRequest";
    /** String to catch the readable string from the url response */
    protected String jsonResponse = "";
    /** The current activity context */
    private Context mContext;
    /** The type of the expected response */
    private FirstBaseActivity.ResponseType response;

    /** The dictionary of parameters to add to the URL call, post */
    private Map<String, String> args;
    /** The url stub to add params to */
    private String urlStub;
    /** If the url call is a POST request rather than GET */
    private boolean post;

    /** The string to display in the loading dialog */
    private String loadingMessage;

    /** Cancellation flag available to subclasses */
    protected boolean cancelled = false;

    public WebRequestTask(Context context) {
        this(context, null, true);
    }
    
    public WebRequestTask(Context context, FirstBaseActivity.ResponseType response) {
        this(context, response, true);
    }

    /**
     * Default Constructor for a web request task
     * 
     * @param context
     *            The main activity context
     * @param response
     *            The expected response type from the server
     * @param authenticated
     *            authenticated requests are those that require a valid user account; they carry
     *            the stored auth token and user id
     */
    public WebRequestTask(Context context, FirstBaseActivity.ResponseType response, boolean authenticated) {
        this.mContext = context;
        this.response = response;
        this.args = new HashMap<String, String>();
        this.urlStub = "";
        this.post = false;
        this.loadingMessage = "Loading..."; // default message

        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.pref_file), Context.MODE_PRIVATE);

        if (authenticated) {
            addArg("tok", prefs.getString(context.getString(R.string.auth_token), "NULL"));
            addArg("uid", prefs.getString(context.getString(R.string.user_id), "NULL"));
        }

        // pass the app version as the app API ID
        try {
            addArg("aid", "Android-b" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);  
        } catch (Exception e) {
            addArg("aid", "Android");
        }

        addArg("rf", "JSON");
    }

    /**
     * Returns the expected response type
     * 
     * @return The expected response type
     */
    public FirstBaseActivity.ResponseType getResponseType() {
        return response;
    }

    /**
     * Sets the expected responseType
     * 
     * @param response
     *            The expected response type
     */
    public void setResponseType(FirstBaseActivity.ResponseType response) {
        this.response = response;
    }

    /**
     * Get the parameter map
     * 
     * @return The parameter map
     */
    public Map<String, String> getArgs() {
        return args;
    }

    /**
     * Set the parameter map
     * 
     * @param args
     *            The parameter map
     */
    public void setArgs(Map<String, String> args) {
        this.args = args;
    }

    /**
     * Get the url stub
     * 
     * @return The url stub
     */
    public String getUrlStub() {
        return urlStub;
    }

    /**
     * Set the url stub
     * 
     * @param urlStub
     *            The url stub
     */
    public void setUrlStub(String urlStub) {
        this.urlStub = urlStub;
    }

    /**
     * True if the method is POST (vs GET)
     * 
     * @return True if the method is POST
     */
    public boolean isPost() {
        return post;
    }

    /**
     * Set the method to true (POST) or false (GET)
     * 
     * @param post
     *            If true, use POST, otherwise use GET
     */
    public void setPost(boolean post) {
        this.post = post;
    }

    /**
     * Get the loading message to be displayed
     * 
     * @return The loading message
     */
    public String getLoadingMessage() {
        return loadingMessage;
    }

    /**
     * Set the loading message value
     * 
     * @param loadingMessage
     *            The string to display while the call is loading
     */
    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    /**
     * Set the url stub to one of the service endpoints
     * 
     * @param service
     *            The service endpoint
     */
    public void setUrlStubService(String service) {
        setUrlStub("https://" + mContext.getString(R.string.api_server) + service);
    }

    /**
     * Add a parameter to the arg dictionary
     * 
     * @param key
     *            The key value
     * @param value
     *            The parameter value (can be null)
     */
    public void addArg(String key, String value) {
        args.put(key, value);
    }

    /**
     * Adds all the specified params to the arg dictionary
     * 
     * @param params
     *            key value arg pairs to add to the arg dictionary
     */
    public void addAllArgs(Map<String, String> params) {
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value != null) {
                args.put(key, value);
                MyLogger.info("Adding param " + key + ":" + value);
            }
        }
    }

    /**
     * Performs the request and reads the response in the background
     */
    @Override
    protected Integer doInBackground(Void... params) {
        Integer status = null;
        HttpRequestBase request = prepareCall();
        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, 15 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            HttpResponse response = httpClient.execute(request);

            if (isCancelled()) {
                MyLogger.info("TASK WAS CANCELLED");
                return null;
            }

            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity()
                        .getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonResponse += line;
                }
                MyLogger.info(TAG, jsonResponse);
            }
            catch (IOException e) {
                // a body cut off partway is no answer
                throw e;
            }
            catch (Exception e) {
                // a missing body is ignored
            }

            if (isCancelled()) {
                MyLogger.info("TASK WAS CANCELLED");
                return null;
            }

            status = response.getStatusLine().getStatusCode();

            parseBackgroundResponse(status);
        }
        catch (IOException e) {
            MyLogger.error(TAG, e.getMessage(), e);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
        return status;
    }

    @Override
    /**
     * Launch a progress dialog (if provided a loading message & mContext is FirstBaseActivity)
     */
    protected void onPreExecute() {
        if (isContextFirstBaseActivity() && loadingMessage != null) {
            getFirstBaseActivityFromContext().showDialogForUrlCall(loadingMessage);
        }
    }

    @Override
    /**
     * Use the dialog text field & response to pass the correct data to the GUI. Handle errors properly.
     */
    protected void onPostExecute(Integer status) {
        if (status != null) {
            parseResponse(status);
        } else {
            // no answer came (network failure or timeout): the error handler gets status 0
            handleError(jsonResponse, 0);
        }

        if (isContextFirstBaseActivity()) {
            getFirstBaseActivityFromContext().hideDialogForUrlCall();
        }

    }

    /**
     * Prepare the arguments for the url post method and return the correct call
     * 
     * @return The httpRequest object for the prepared call
     */
    private HttpRequestBase prepareCall() {
        HttpRequestBase request;
        if (post) {
            request = new HttpPost(urlStub);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            for (Map.Entry<String, String> entry : args.entrySet()) {
                nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            try {
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            }
            catch (Exception e) {
            }
        } else {
            StringBuilder urlBuilder = new StringBuilder(urlStub);
            urlBuilder.append(Utils.paramMapToString(args));
            // the query string carries the auth token, so only the stub is logged
            MyLogger.info(TAG, "Making URL call: " + urlStub);
            request = new HttpGet(urlBuilder.toString());
        }
        return request;
    }

    /**
     * Parse the response. If the response is 200, use the response Type to pass an object to the
     * main thread. Otherwise hand it to the error handler.
     * 
     * @param status
     *            The HTTP response code value
     */
    private void parseResponse(Integer status) {
        if (status == 200) {
            handleSuccess(jsonResponse);
        } else {
            handleError(jsonResponse, status);
        }
    }

    /**
     * Parse the background response and do background processing
     * 
     * @param status
     *            Call "background" methods for background processing
     */
    private void parseBackgroundResponse(Integer status) {
        if (status == 200) {
            handleBackgroundSuccess(jsonResponse, this.response);
        } else {
            handleBackgroundError(jsonResponse, status, response);
        }
    }

    /**
     * Action taken when the url responds properly
     * 
     * @param responseString
     *            The response string
     */
    protected void handleSuccess(String responseString) {
        if (isContextFirstBaseActivity()) {
            getFirstBaseActivityFromContext().handleUrlSuccess(jsonResponse, response);
        }
    }

    /**
     * Action taken when the url returns an error on the client side
     * 
     * @param jsonResponse
     *            The response string
     * @param errorCode
     */
    protected void handleError(String jsonResponse, int errorCode) {
        if (isContextFirstBaseActivity()) {
            getFirstBaseActivityFromContext().handleUrlError(jsonResponse, errorCode, response);
        }
    }

    /**
     * Action taken when the url responds properly and we want to do some background processing
     * 
     * @param responseString
     *            The response string
     * @param responseType
     *            The response type
     */
    protected void handleBackgroundSuccess(String responseString, FirstBaseActivity.ResponseType responseType) {
        // override me!
    }

    /**
     * Action taken when the url returns an error on the client side and we want to do some
     * background processing
     * 
     * @param jsonResponse
     *            The response string
     * @param errorCode
     * @param responseType
     *            The response type
     */
    protected void handleBackgroundError(String jsonResponse, int errorCode, FirstBaseActivity.ResponseType responseType) {
        // override me!
    }

    /**
     * @return True if the context is a FirstBaseActivity
     */
    private boolean isContextFirstBaseActivity() {
        boolean result = false;
        if (mContext instanceof FirstBaseActivity) {
            MyLogger.debug("Context is FirstBaseActivity");
            result = true;
        } else {
            MyLogger.debug("Context is not FirstBaseActivity");
        }
        return result;
    }

    /**
     * 
     * @return the mContext if it is a FirstBaseActivity (null if not)
     */
    private FirstBaseActivity getFirstBaseActivityFromContext() {
        FirstBaseActivity result = null;
        try {
            result = ((FirstBaseActivity) mContext);
        }
        catch (Exception e) {
        }
        return result;
    }
}

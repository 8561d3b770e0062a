// Stand-in for the Facebook Android SDK's session class (com.facebook.android.Facebook). It never
// reaches a network. authorize signs in as a local identity (the one given to setIdentity, else
// the data file stubs/facebook_identity.json on the class path) and hands the result back through
// the activity's onActivityResult; authorizeCallback then tells the DialogListener. request
// answers the Graph paths "me" and the identity's id from that identity, as JSON text.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    private static final String TAG = "Facebook";

    /** Class path resource holding the default identity. */
    public static final String IDENTITY_RESOURCE = "stubs/facebook_identity.json";

    /** Request code of the sign-in result that authorize hands to onActivityResult. */
    public static final int AUTHORIZE_REQUEST_CODE = 7301;

    /** Lifetime of a token signed in without the offline_access permission. */
    private static final long TOKEN_LIFETIME_SECONDS = 2 * 60 * 60;

    private static JSONObject identity;

    private final String appId;
    private String accessToken;
    /** Absolute time in ms when the token runs out; 0 means it never does. */
    private long accessExpires;
    private DialogListener authListener;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** Sets the identity that authorize signs in as; null goes back to the data file's. */
    public static synchronized void setIdentity(JSONObject newIdentity) {
        identity = newIdentity;
    }

    static synchronized JSONObject getIdentity() {
        if (identity == null) {
            InputStream in = Facebook.class.getClassLoader().getResourceAsStream(IDENTITY_RESOURCE);
            if (in == null) {
                throw new IllegalStateException("No identity set and no " + IDENTITY_RESOURCE);
            }
            try {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    identity = new JSONObject(out.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + IDENTITY_RESOURCE, e);
            } catch (JSONException e) {
                throw new IllegalStateException("Cannot parse " + IDENTITY_RESOURCE, e);
            }
        }
        return identity;
    }

    /**
     * Signs in as the local identity at once. As a sign-in screen would, the result (a new access
     * token and its expires_in, "0" with offline_access) reaches the activity's onActivityResult
     * with AUTHORIZE_REQUEST_CODE and RESULT_OK, posted to the main thread after this returns.
     */
    public void authorize(final Activity activity, String[] permissions, DialogListener listener) {
        this.authListener = listener;
        JSONObject me = getIdentity();
        final Intent result = new Intent();
        result.putExtra("access_token", "local-" + UUID.randomUUID().toString());
        boolean offline = permissions != null && Arrays.asList(permissions).contains("offline_access");
        result.putExtra("expires_in", offline ? "0" : String.valueOf(TOKEN_LIFETIME_SECONDS));
        Log.i(TAG, "app " + appId + " signed in as " + me.optString("id"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                deliverResult(activity, AUTHORIZE_REQUEST_CODE, Activity.RESULT_OK, result);
            }
        });
    }

    // onActivityResult is protected in Activity, and no public call reaches it without starting
    // another activity, so it is called by reflection (it dispatches to the override).
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finishes a sign-in from the result that authorize delivered, calling the listener on the
     * calling thread: onComplete with the result's extras after keeping the token, onFacebookError
     * for a result carrying "error", onCancel for a result other than RESULT_OK. Results of other
     * requests are ignored.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTHORIZE_REQUEST_CODE || authListener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            authListener.onCancel();
            return;
        }
        String error = data.getStringExtra("error");
        if (error != null) {
            authListener.onFacebookError(new FacebookError(error));
            return;
        }
        setAccessToken(data.getStringExtra("access_token"));
        long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
        setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
        authListener.onComplete(data.getExtras());
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle());
    }

    /**
     * Answers "me" (or the identity's id) with the identity's fields: those named in the "fields"
     * parameter (the id always), or without it every field but the picture. Without a valid
     * session, or for another path, the answer is a Graph error object.
     */
    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        if (!isSessionValid()) {
            return error("OAuthException", "An active access token must be used to query information about the current user.");
        }
        JSONObject me = getIdentity();
        if (!"me".equals(graphPath) && !me.optString("id").equals(graphPath)) {
            return error("GraphMethodException", "Unsupported get request: " + graphPath);
        }
        try {
            JSONObject answer = new JSONObject();
            String fields = parameters == null ? null : parameters.getString("fields");
            if (fields == null) {
                Iterator<String> names = me.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    if (!"picture".equals(name)) {
                        answer.put(name, me.get(name));
                    }
                }
            } else {
                answer.put("id", me.get("id"));
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (me.has(field)) {
                        answer.put(field, me.get(field));
                    }
                }
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IOException("Bad identity: " + e.getMessage());
        }
    }

    private static String error(String type, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", type);
            error.put("message", message);
            return new JSONObject().put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    /** A token is held and has not run out (an expiry of 0 never runs out). */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }
}

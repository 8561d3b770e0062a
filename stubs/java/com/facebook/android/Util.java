// Stand-in for the Facebook Android SDK's Util (com.facebook.android.Util): parses the Graph
// stand-in's answers and opens picture URLs (served by the local stand-in backend).
package com.facebook.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /** Parses a Graph answer; an answer holding an "error" object throws FacebookError. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("type") + ": " + error.optString("message"));
        }
        return json;
    }

    public static InputStream getPhotoInputStream(String url) throws MalformedURLException, IOException {
        return new URL(url).openStream();
    }
}

// Stand-in for the Apsalar analytics SDK (com.apsalar.sdk.Apsalar). It sends nothing anywhere:
// it keeps the sessions and events it is told in memory and logs them; tests read them back.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Apsalar {
    private static final String TAG = "Apsalar";

    /** One recorded event: its name and its JSON arguments (null for a plain event). */
    public static final class Event {
        public final String name;
        public final JSONObject args;

        Event(String name, JSONObject args) {
            this.name = name;
            this.args = args;
        }
    }

    private static final List<String> sessions = new ArrayList<String>();
    private static final List<Event> events = new ArrayList<Event>();

    private Apsalar() {
    }

    public static synchronized void startSession(Context context, String apiKey, String secret) {
        sessions.add(apiKey);
        Log.i(TAG, "session started, api key " + apiKey);
    }

    public static synchronized void event(String name) {
        events.add(new Event(name, null));
        Log.i(TAG, "event " + name);
    }

    public static synchronized void eventJSON(String name, JSONObject args) {
        events.add(new Event(name, args));
        Log.i(TAG, "event " + name + " " + args);
    }

    /** The api keys of the sessions started, oldest first. */
    public static synchronized List<String> getSessions() {
        return new ArrayList<String>(sessions);
    }

    /** The events recorded, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    /** Forgets everything recorded (between tests). */
    public static synchronized void reset() {
        sessions.clear();
        events.clear();
    }
}

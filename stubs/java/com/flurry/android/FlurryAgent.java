// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent). It sends nothing
// anywhere: it keeps what it is told (sessions, events, page views, user id, gender) in memory
// and logs it; tests read it back.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** One recorded event: its name and a copy of its parameters (null when none were given). */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static int sessionsStarted;
    private static int sessionsEnded;
    private static int pageViews;
    private static String userId;
    /** As set by setGender; -1 until then. */
    private static byte gender = -1;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionsStarted++;
        Log.i(TAG, "session started, api key " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessionsEnded++;
        Log.i(TAG, "session ended");
    }

    public static synchronized void onEvent(String name, Map<String, String> params) {
        events.add(new Event(name, params == null ? null : new HashMap<String, String>(params)));
        Log.i(TAG, "event " + name + " " + params);
    }

    public static synchronized void onPageView() {
        pageViews++;
        Log.i(TAG, "page view");
    }

    public static synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    public static synchronized void setGender(byte value) {
        gender = value;
        Log.i(TAG, "gender " + value);
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized int getSessionsStarted() {
        return sessionsStarted;
    }

    public static synchronized int getSessionsEnded() {
        return sessionsEnded;
    }

    public static synchronized int getPageViews() {
        return pageViews;
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized byte getGender() {
        return gender;
    }

    /** Forgets everything recorded (between tests). */
    public static synchronized void reset() {
        events.clear();
        sessionsStarted = 0;
        sessionsEnded = 0;
        pageViews = 0;
        userId = null;
        gender = -1;
    }
}

// Stand-in for the ralnevan location SDK's SdkClient (its network client). There is no ralnevan
// server here: each event is logged and reported to the response handler as taken.
package com.ralnevan.android.sdk;

import android.util.Log;

public class SdkClient {
    private static final String TAG = "SdkClient";

    public void sendEvent(String appKey, TimedEvent event, MainService.ResponseHandler handler) {
        sendKeyedEvent(null, appKey, event, handler);
    }

    public void sendKeyedEvent(String eventKey, String appKey, TimedEvent event, MainService.ResponseHandler handler) {
        Log.i(TAG, "event " + event + " for app " + appKey + (eventKey == null ? "" : ", key " + eventKey));
        handler.onEventSent(event);
    }
}

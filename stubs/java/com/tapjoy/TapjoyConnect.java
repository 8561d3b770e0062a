// Stand-in for the Tapjoy Connect SDK (com.tapjoy.TapjoyConnect). It reaches no server: the
// connect request makes the instance, which records the actions reported to it and logs them.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";

    private static TapjoyConnect instance;

    private final String appId;
    private final List<String> actionsCompleted = new ArrayList<String>();

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    /** Connects once per process; later requests keep the first instance. */
    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        if (instance == null) {
            instance = new TapjoyConnect(appId);
            Log.i(TAG, "connected, app id " + appId);
        }
    }

    /** Null until requestTapjoyConnect has been called. */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public synchronized void actionComplete(String actionId) {
        actionsCompleted.add(actionId);
        Log.i(TAG, "action complete " + actionId);
    }

    public String getAppId() {
        return appId;
    }

    public synchronized List<String> getActionsCompleted() {
        return new ArrayList<String>(actionsCompleted);
    }

    /** Drops the instance (between tests). */
    public static synchronized void reset() {
        instance = null;
    }
}

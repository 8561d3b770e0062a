// Stand-in for the ralnevan location SDK's MainService (an android.app.Service). There is no
// ralnevan server here: the service keeps the registered app key (cpId), the package, the user key
// and the settings it is sent in its own preferences ("RalnevanMainService"), answers the
// listeners, and hands out a user key when asked for one without a key. It serves both the bound
// IMainService calls and startService intents carrying a SERVICE_ACTION extra.
package com.ralnevan.android.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

public class MainService extends Service {
    private static final String TAG = "MainService";
    public static final String PREFS_NAME = "RalnevanMainService";
    public static final String CP_ID = "CP_ID";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String USER_KEY = "USER_KEY";

    /** Told how the events SdkClient sends fare. */
    public static class ResponseHandler {
        private final Context context;

        public ResponseHandler(Context context) {
            this.context = context;
        }

        public void onEventSent(TimedEvent event) {
            Log.i(TAG, "event taken for " + context.getPackageName() + ": " + event);
        }
    }

    private final IMainService.Stub binder = new IMainService.Stub() {
        public void changeCpId(String oldCpId, String cpId, String packageName, IRegisterCpIdListener listener) throws RemoteException {
            listener.onCpIdRegistered(MainService.this.changeCpId(oldCpId, cpId, packageName));
        }

        public void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener) throws RemoteException {
            listener.onCpIdRegistered(MainService.this.registerCpId(cpId, packageName));
        }

        public void setUserKey(String cpId, String userKey, ISetUserKeyListener listener) throws RemoteException {
            String key = MainService.this.setUserKey(cpId, userKey);
            listener.onUserKeySet(key);
            listener.onUserKeyRegistered(key, true, "User key registered.");
        }

        public void setAppStatisticsSending(String cpId, boolean send) {
            prefs().edit().putBoolean("SEND_APP_STATISTICS", send).commit();
        }

        public void setGpsUsage(String cpId, boolean use) {
            prefs().edit().putBoolean("USE_GPS", use).commit();
        }

        public void setGpsUsageFrequency(String cpId, int frequency) {
            prefs().edit().putInt("GPS_USAGE_FREQUENCY", frequency).commit();
        }

        public void setLocationTracking(String cpId, boolean doUpdates, int flags) {
            prefs().edit().putBoolean("TRACK_LOCATION", doUpdates).commit();
        }

        public void setLocationTrackingFrequency(String cpId, int frequency) {
            prefs().edit().putInt("LOCATION_TRACKING_FREQUENCY", frequency).commit();
        }

        public void setNotificationsDelivery(String cpId, boolean deliver) {
            prefs().edit().putBoolean("DELIVER_NOTIFICATIONS", deliver).commit();
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, MainService.class);
    }

    public static Intent newIntentWithFlags(Context context, int flags) {
        Intent intent = newIntent(context);
        intent.addFlags(flags);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getStringExtra("SERVICE_ACTION");
        if ("SERVICE_ACTION_REGISTER_CP_ID".equals(action)) {
            registerCpId(intent.getStringExtra("APP_SETTINGS_CP_ID"), intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"));
        } else if ("SERVICE_ACTION_CHANGE_CP_ID".equals(action)) {
            changeCpId(intent.getStringExtra("APP_SETTINGS_OLD_CP_ID"), intent.getStringExtra("APP_SETTINGS_NEW_CP_ID"),
                    intent.getStringExtra("APP_SETTINGS_NEW_PACKAGE_NAME"));
        } else if ("SERVICE_ACTION_SET_USER_KEY".equals(action)) {
            setUserKey(intent.getStringExtra("APP_SETTINGS_CP_ID"), intent.getStringExtra("APP_SETTINGS_USER_KEY"));
        } else if ("SERVICE_ACTION_SEND_SETTINGS".equals(action)) {
            takeSettings(intent);
        } else {
            Log.i(TAG, "started");
        }
        return START_NOT_STICKY;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    synchronized String registerCpId(String cpId, String packageName) {
        prefs().edit().putString(CP_ID, cpId).putString(PACKAGE_NAME, packageName).commit();
        Log.i(TAG, "app key " + cpId + " registered for " + packageName);
        return cpId;
    }

    /** The registration moves from the old app key to the new one. */
    synchronized String changeCpId(String oldCpId, String cpId, String packageName) {
        Log.i(TAG, "app key " + oldCpId + " replaced");
        return registerCpId(cpId, packageName);
    }

    /**
     * Takes the user key, and returns it. Without one it hands out the key it already holds, or a
     * new one when it holds none.
     */
    synchronized String setUserKey(String cpId, String userKey) {
        if (userKey == null || userKey.length() == 0) {
            userKey = prefs().getString(USER_KEY, null);
            if (userKey == null) {
                userKey = UUID.randomUUID().toString();
            }
        }
        prefs().edit().putString(USER_KEY, userKey).commit();
        Log.i(TAG, "user key " + userKey + " set for app key " + cpId);
        return userKey;
    }

    /** Keeps the snapshot that PersistentLocationManager.sendSettings sends. */
    private synchronized void takeSettings(Intent intent) {
        String userKey = intent.getStringExtra("APP_SETTINGS_USER_KEY");
        if (userKey == null) {
            userKey = intent.getStringExtra("APP_SETTINGS_PENDING_USER_KEY");
        }
        SharedPreferences.Editor editor = prefs().edit()
                .putString(CP_ID, intent.getStringExtra("APP_SETTINGS_CP_ID"))
                .putString(PACKAGE_NAME, intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"))
                .putBoolean("DELIVER_NOTIFICATIONS", intent.getBooleanExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", true))
                .putBoolean("TRACK_LOCATION", intent.getBooleanExtra("APP_SETTINGS_TRACK_LOCATION", true))
                .putInt("LOCATION_TRACKING_FREQUENCY", intent.getIntExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", 0))
                .putBoolean("USE_GPS", intent.getBooleanExtra("APP_SETTINGS_USE_GPS", false))
                .putInt("GPS_USAGE_FREQUENCY", intent.getIntExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", 0))
                .putBoolean("SEND_APP_STATISTICS", intent.getBooleanExtra("APP_SETTINGS_SEND_APP_STATISTICS", true));
        if (userKey != null) {
            editor.putString(USER_KEY, userKey);
        }
        editor.commit();
    }
}

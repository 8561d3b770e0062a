/*
 * Stores the SDK's settings and identity in the "AppPreferences" SharedPreferences file, keeps an
 * SdkSettings object in step with them, and passes changes on to MainService. Most public setters
 * first save the value locally and then hand a call to runWhenServiceReady. That method uses a
 * single-thread executor and connectionLock to call the bound IMainService binder at once, or to
 * queue the call and bind the service. Other paths send the service a startService intent whose
 * "SERVICE_ACTION" extra says what to do. The app key (cpId) comes from manifest meta-data and
 * must be a version-4 UUID. The registered key and the user keys are kept as confirmed values and
 * as pending or target values, and construction can resume any registration that has not finished.
 */
package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PersistentLocationManager {
    /**
     * Lowest frequency setGpsUsageFrequency accepts. A smaller value is neither saved nor sent,
     * and the setter returns false.
     */
    public static final int MIN_GPS_FREQUENCY = 5;
    /**
     * Lowest frequency setLocationTrackingFrequency accepts, with the same rejection rule as
     * MIN_GPS_FREQUENCY.
     */
    public static final int MIN_UPDATES_FREQUENCY = 5;

    /**
     * One static client shared by every instance and by the static timed-event senders.
     */
    private static final SdkClient sdkClient = new SdkClient();

    /**
     * App key read from the manifest by loadSettings. After a successful construction it is a
     * non-null version-4 UUID string, and every service call and intent sends it.
     */
    private String cpId;

    Context context;
    /**
     * Monitor for the check-then-run-or-queue step in runWhenServiceReady. new Integer always
     * makes a distinct object, so no cached boxed Integer shares this monitor.
     */
    final Integer connectionLock;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Monitor taken only by resumePendingRegistrations.
     */
    private Object lock;
    /**
     * Null means no binder is available, and while it is null runWhenServiceReady queues work
     * instead of calling it.
     */
    IMainService mainService;
    /**
     * A LinkedList is not thread-safe, so this class adds to it only while holding connectionLock
     * on the executor thread.
     */
    Queue<Runnable> pendingTasks;
    /**
     * One worker thread, so submitted tasks run one at a time in the order they were submitted.
     */
    ExecutorService executor;
    private SdkSettings settings;

    private String packageName;

    /**
     * Last app key the service confirmed through a listener callback, saved as REGISTERED_CP_ID.
     * resumePendingRegistrations compares it with cpId to choose between registering and changing.
     */
    private String registeredCpId;

    /**
     * User key the service confirmed as registered. It changes only through saveUserKey.
     */
    private String userKey;

	/**
	 * Last user key asked for. It is saved before any request is sent, so it outlives a failed or
	 * unfinished request.
	 */
	private String pendingUserKey;

    /**
     * Callbacks for setUserKey. onUserKeyRegistered is also called with registered=false and the
     * exception message when the binder call throws RemoteException.
     */
    public interface SetUserKeyListener {
        public void onUserKeyRegistered(String userKey, boolean registered, String message);
        public void onUserKeySet(String userKey);
    }


    /**
     * Sets up the fields before initialize, because loadSettings reads its defaults from the new
     * SdkSettings. It then resumes pending registrations and binds the service at once. Throws
     * InvalidFormatException when the manifest app key is missing or invalid.
     */
    public PersistentLocationManager(Context context) throws InvalidFormatException {
        this.settings = new SdkSettings();
        this.executor = Executors.newSingleThreadExecutor();
        this.lock = new Object();
        this.pendingTasks = new LinkedList<Runnable>();
        this.mainService = null;
        this.connectionLock = new Integer(57345);
        this.serviceConnection = new MainServiceConnection(this);
        initialize(context, true);
        bindMainService(context);
    }

    /**
     * Same setup, but registrations are resumed only on request and the service is not bound here.
     * It is bound later by the first runWhenServiceReady call.
     */
    PersistentLocationManager(Context context, boolean resumePendingRegistrations) throws InvalidFormatException {
        this.settings = new SdkSettings();
        this.executor = Executors.newSingleThreadExecutor();
        this.lock = new Object();
        this.pendingTasks = new LinkedList<Runnable>();
        this.mainService = null;
        this.connectionLock = new Integer(57345);
        this.serviceConnection = new MainServiceConnection(this);
        initialize(context, resumePendingRegistrations);
    }

    // Runs the task now if the main service is bound, otherwise queues it and binds the service.
    private void runWhenServiceReady(final Context context, final Runnable runnable) {
        this.executor.submit(new Runnable() {
            public void run() {
                // The null check, the queueing and the run all happen under connectionLock, so
                // together they are atomic with respect to any code holding that monitor.
                synchronized (PersistentLocationManager.this.connectionLock) {
                    if (PersistentLocationManager.this.mainService == null) {
                        PersistentLocationManager.this.pendingTasks.offer(runnable);
                        // Each task queued while unbound asks for a bind again with the same
                        // serviceConnection.
                        PersistentLocationManager.this.bindMainService(context);
                    } else {
                        // Runs on the executor thread, so binder calls never block the caller of
                        // the public setter.
                        runnable.run();
                    }
                }
            }
        });
    }

    /**
     * Builds a TimedEvent from a name and a duration and sends it under appKey. The
     * ResponseHandler built from context receives the reply.
     */
    static void sendTimedEvent(Context context, String appKey, String eventName, long timeDuration) {
        TimedEvent eventDetails = new TimedEvent();
        eventDetails.setName(eventName);
        eventDetails.setDuration(timeDuration);
        sdkClient.sendEvent(appKey, eventDetails, new MainService.ResponseHandler(context));
    }

    /**
     * Same as sendTimedEvent, but the event is sent through sendKeyedEvent with eventKey.
     */
    static void sendTimedEventWithKey(Context context, String appKey, String eventKey, String eventName, long timeDuration) {
        TimedEvent eventDetails = new TimedEvent();
        eventDetails.setName(eventName);
        eventDetails.setDuration(timeDuration);
        sdkClient.sendKeyedEvent(eventKey, appKey, eventDetails, new MainService.ResponseHandler(context));
    }

    /**
     * Keyed variant that also sets the event type before sending.
     */
    static void sendTimedEventWithNames(Context context, String appKey, String eventKey, String eventName, String eventType, long timeDuration) {
        TimedEvent eventDetails = new TimedEvent();
        eventDetails.setName(eventName);
        eventDetails.setType(eventType);
        eventDetails.setDuration(timeDuration);
        sdkClient.sendKeyedEvent(eventKey, appKey, eventDetails, new MainService.ResponseHandler(context));
    }

    /**
     * A null context fails here, before any field is set.
     */
    private void initialize(Context context, boolean resumePendingRegistrations) {
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
        // The file name must match everywhere these keys are read. The one editor made here is
        // reused and committed by every save method.
        this.prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        // Must come before resumePendingRegistrations, which reads the cpId, registeredCpId and
        // user-key fields loaded here.
        loadSettings();
        if (resumePendingRegistrations) {
            resumePendingRegistrations();
        }
    }

    /**
     * With useService the binder is used, and its listener saves the confirmed key as
     * registeredCpId. Otherwise an intent carries the old key, the new key and the package, with
     * no callback here, so registeredCpId is not changed by this path.
     */
    private void changeCpId(final String oldCpId, final String cpId, final String packageName, boolean useService) {
        if (useService) {
            final IRegisterCpIdListener.Stub cpIdListener = new IRegisterCpIdListener.Stub() {
                public void onCpIdRegistered(String cpId) throws RemoteException {
                    PersistentLocationManager.this.saveRegisteredCpId(cpId);
                }
            };
            runWhenServiceReady(this.context, new Runnable() {
                public void run() {
                    try {
                        // A RemoteException is dropped. registeredCpId keeps its old value, so the
                        // next construction that resumes registrations tries the change again.
                        PersistentLocationManager.this.mainService.changeCpId(oldCpId, cpId, packageName, cpIdListener);
                    } catch (RemoteException e) {
                    }
                }
            });
            return;
        }
        // Intent path used by resumePendingRegistrations, which needs no bound service.
        Intent intent = MainService.newIntent(this.context);
        intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_CHANGE_CP_ID");
        intent.putExtra("APP_SETTINGS_OLD_CP_ID", oldCpId);
        intent.putExtra("APP_SETTINGS_NEW_CP_ID", cpId);
        intent.putExtra("APP_SETTINGS_NEW_PACKAGE_NAME", packageName);
        this.context.startService(intent);
    }

    /**
     * Same two paths as changeCpId, but only for the first registration of cpId with the package
     * name.
     */
    private void registerCpId(final String cpId, final String packageName, boolean useService) {
        if (useService) {
            final IRegisterCpIdListener.Stub cpIdListener = new IRegisterCpIdListener.Stub() {
                public void onCpIdRegistered(String cpId) throws RemoteException {
                    PersistentLocationManager.this.saveRegisteredCpId(cpId);
                }
            };
            runWhenServiceReady(this.context, new Runnable() {
                public void run() {
                    try {
                        // On success the listener saves the key the service returns as
                        // registeredCpId.
                        PersistentLocationManager.this.mainService.registerCpId(cpId, packageName, cpIdListener);
                    } catch (RemoteException e) {
                    }
                }
            });
            return;
        }
        Intent intent = MainService.newIntent(this.context);
        intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_CP_ID");
        intent.putExtra("APP_SETTINGS_CP_ID", cpId);
        intent.putExtra("APP_SETTINGS_PACKAGE_NAME", packageName);
        this.context.startService(intent);
    }

    /**
     * Each save method follows the same pattern: write the preference, commit it synchronously,
     * then update the in-memory value so the getters match the stored value.
     */
    private void saveDeliverNotifications(boolean deliver) {
        this.prefsEditor.putBoolean("DELIVER_NOTIFICATIONS", deliver);
        this.prefsEditor.commit();
        this.settings.setDeliveringNotifications(deliver);
    }

    private void saveLocationUpdatesFrequency(int frequency) {
        this.prefsEditor.putInt("LOCATION_UPDATES_FREQUENCY", frequency);
        this.prefsEditor.commit();
        this.settings.setLocationUpdatesFrequency(frequency);
    }

    /**
     * BIND_AUTO_CREATE starts MainService if it is not running. The bind uses the context passed
     * in, not the field.
     */
    private void bindMainService(Context context) {
        context.bindService(MainService.newIntent(context), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Created in the constructors with this manager as its argument, and reused for every bind.
     */
    ServiceConnection serviceConnection;

	private void saveDoLocationUpdates(boolean doUpdates) {
        this.prefsEditor.putBoolean("DO_LOCATION_UPDATES", doUpdates);
        this.prefsEditor.commit();
        this.settings.setTrackingLocation(doUpdates);
    }

    /**
     * The manifest key is read first, so an invalid key throws before any preference is read. Each
     * stored setting falls back to the value already in SdkSettings, so on first launch the
     * SdkSettings defaults are used.
     */
    private void loadSettings() throws InvalidFormatException {
        this.cpId = readCpIdFromManifest(this.context);
        this.packageName = this.context.getPackageName();
        // The fallback is the current field value, which is null during construction, so a missing
        // preference leaves the field null.
        this.registeredCpId = this.prefs.getString("REGISTERED_CP_ID", this.registeredCpId);
        this.userKey = this.prefs.getString("USER_KEY", this.userKey);
        this.pendingUserKey = this.prefs.getString("PENDING_USER_KEY", this.pendingUserKey);
        // The defaults are captured before any setter below overwrites them.
        boolean deliverNotificationsDefault = this.settings.isDeliveringNotifications();
        boolean doLocationUpdatesDefault = this.settings.isTrackingLocation();
        int locationUpdateFrequencyDefault = this.settings.getLocationUpdatesFrequency();
        boolean useGpsProviderDefault = this.settings.isUsingGps();
        int gpsProviderFrequencyDefault = this.settings.getGpsProviderFrequency();
        boolean sendAppStatisticsDefault = this.settings.isSendingAppStatistics();
        int notificationIconDefault = this.settings.getNotificationIcon();
        int notificationDetailsIconDefault = this.settings.getNotificationDetailsIcon();
        boolean deliverNotifications = this.prefs.getBoolean("DELIVER_NOTIFICATIONS", deliverNotificationsDefault);
        boolean doLocationUpdates = this.prefs.getBoolean("DO_LOCATION_UPDATES", doLocationUpdatesDefault);
        int locationUpdatesFrequency = this.prefs.getInt("LOCATION_UPDATES_FREQUENCY", locationUpdateFrequencyDefault);
        boolean useGpsProvider = this.prefs.getBoolean("USE_GPS_PROVIDER", useGpsProviderDefault);
        int gpsProviderFrequency = this.prefs.getInt("GPS_PROVIDER_FREQUENCY", gpsProviderFrequencyDefault);
        boolean sendAppStatistics = this.prefs.getBoolean("SEND_APP_STATISTICS", sendAppStatisticsDefault);
        int notificationIcon = this.prefs.getInt("NOTIFICATION_ICON", notificationIconDefault);
        int notificationDetailsIcon = this.prefs.getInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIconDefault);
        this.settings.setDeliveringNotifications(deliverNotifications);
        this.settings.setTrackingLocation(doLocationUpdates);
        this.settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
        this.settings.setUsingGps(useGpsProvider);
        this.settings.setGpsProviderFrequency(gpsProviderFrequency);
        this.settings.setSendingAppStatistics(sendAppStatistics);
        // Icon resource IDs are kept here only, because sendSettings does not put them in its
        // intent.
        this.settings.setNotificationIcon(notificationIcon);
        this.settings.setNotificationDetailsIcon(notificationDetailsIcon);
    }

    private void saveGpsProviderFrequency(int frequency) {
        this.prefsEditor.putInt("GPS_PROVIDER_FREQUENCY", frequency);
        this.prefsEditor.commit();
        this.settings.setGpsProviderFrequency(frequency);
    }

    private void savePendingUserKey(String pendingUserKey) {
        this.prefsEditor.putString("PENDING_USER_KEY", pendingUserKey);
        this.prefsEditor.commit();
        this.pendingUserKey = pendingUserKey;
    }

    private void saveUseGpsProvider(boolean useGpsProvider) {
        this.prefsEditor.putBoolean("USE_GPS_PROVIDER", useGpsProvider);
        this.prefsEditor.commit();
        this.settings.setUsingGps(useGpsProvider);
    }

    /**
     * Decision table. With registeredCpId null, cpId is registered. With registered "A" and cpId
     * "B", the key is changed from A to B. With equal keys nothing is sent. When both user keys
     * are null a new random UUID is applied. When userKey is null and pendingUserKey is "k", "k"
     * is applied again. When userKey is "k" and pendingUserKey is "j", "j" is applied.
     */
    private void resumePendingRegistrations() {
        synchronized (this.lock) {
            if (this.cpId != null) {
                if (this.cpId.length() > 0) {
                    if (this.registeredCpId == null) {
                        // The intent path is used because the constructor that resumes
                        // registrations has not bound the service yet.
                        registerCpId(this.cpId, this.packageName, false);
                    } else if (!this.registeredCpId.equals(this.cpId)) {
                        changeCpId(this.registeredCpId, this.cpId, this.packageName, false);
                    }
                    if (this.userKey == null && this.pendingUserKey == null) {
                        // The random UUID is saved as the pending key by applyUserKey before it is
                        // sent.
                        applyUserKey(UUID.randomUUID().toString(), null, false);
                    } else if (this.userKey == null || !this.userKey.equals(this.pendingUserKey)) {
                        applyUserKey(this.pendingUserKey, null, false);
                    }
                }
            }
        }
    }

    private void saveNotificationIcon(int iconResourceId) {
        this.prefsEditor.putInt("NOTIFICATION_ICON", iconResourceId);
        this.prefsEditor.commit();
        this.settings.setNotificationIcon(iconResourceId);
    }

    private void saveSendAppStatistics(boolean send) {
        this.prefsEditor.putBoolean("SEND_APP_STATISTICS", send);
        this.prefsEditor.commit();
        this.settings.setSendingAppStatistics(send);
    }

    /**
     * True only when UUID.fromString parses the string and the UUID has version 4. Null, or text
     * that does not parse (which throws IllegalArgumentException), gives false.
     */
    private boolean isValidCpId(String cpId) {
        boolean valid = false;
        if (cpId != null) {
            try {
                if (4 == UUID.fromString(cpId).version()) {
                    valid = true;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return valid;
    }

    private void saveNotificationDetailsIcon(int iconResourceId) {
        this.prefsEditor.putInt("NOTIFICATION_DETAILS_ICON", iconResourceId);
        this.prefsEditor.commit();
        this.settings.setNotificationDetailsIcon(iconResourceId);
    }

    String getCpId() {
        return this.cpId;
    }

    /**
     * The value is cached after the first success, and later calls return it without querying
     * PackageManager. RALNEVAN_SDK_APP_KEY wins over
     * RALNEVAN_SDK_API_KEY when both are present.
     */
    String readCpIdFromManifest(Context context) throws InvalidFormatException {
        // Once cpId is set, PackageManager is not queried again.
        if (this.cpId == null) {
            try {
                // The GET_META_DATA flag is needed, or metaData comes back without the manifest's
                // meta-data entries.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo == null) {
                    throw new InvalidFormatException("Could not read the api key. No application definition found in the manifest file.");
                } else if (applicationInfo.metaData == null) {
                    throw new InvalidFormatException("Could not read the api key. No meta data found in the manifest file.");
                } else {
                    String cpId = applicationInfo.metaData.getString("RALNEVAN_SDK_APP_KEY");
                    if (cpId == null) {
                        cpId = applicationInfo.metaData.getString("RALNEVAN_SDK_API_KEY");
                    }
                    // A key that is present but not a version-4 UUID is rejected the same way as a
                    // missing one.
                    if (isValidCpId(cpId)) {
                        this.cpId = cpId;
                    } else {
                        throw new InvalidFormatException("The api key format is invalid.");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Raised when PackageManager has no entry for this app's own package name.
                throw new InvalidFormatException("Could not read the api key. It is not defined in the manifest file's meta data.");
            }
        }
        if (this.cpId != null) {
            return this.cpId;
        }
        throw new InvalidFormatException("Could not read the api key because of an unknown error.");
    }

    /**
     * Sends a snapshot of the identifiers and tracking settings in one intent, using startService
     * rather than the binder. flags go to newIntentWithFlags.
     */
    void sendSettings(int flags) {
        Intent intent = MainService.newIntentWithFlags(this.context, flags);
        intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SEND_SETTINGS");
        intent.putExtra("APP_SETTINGS_CP_ID", this.cpId);
        intent.putExtra("APP_SETTINGS_PACKAGE_NAME", this.packageName);
        intent.putExtra("APP_SETTINGS_USER_KEY", this.userKey);
        intent.putExtra("APP_SETTINGS_PENDING_USER_KEY", this.pendingUserKey);
        intent.putExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", this.settings.isDeliveringNotifications());
        intent.putExtra("APP_SETTINGS_TRACK_LOCATION", this.settings.isTrackingLocation());
        intent.putExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", this.settings.getLocationUpdatesFrequency());
        intent.putExtra("APP_SETTINGS_USE_GPS", this.settings.isUsingGps());
        intent.putExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", this.settings.getGpsProviderFrequency());
        intent.putExtra("APP_SETTINGS_SEND_APP_STATISTICS", this.settings.isSendingAppStatistics());
        this.context.startService(intent);
    }

    /**
     * Called from the listener callbacks in changeCpId and registerCpId, which may run on a binder
     * thread.
     */
    void saveRegisteredCpId(String cpId) {
        this.prefsEditor.putString("REGISTERED_CP_ID", cpId);
        this.prefsEditor.commit();
        this.registeredCpId = cpId;
    }

    /**
     * The key is saved as pending first. userKey changes only when the service reports
     * registered=true. The intent path gets no callback, so its key stays pending until a later
     * confirmation.
     */
    void applyUserKey(final String userKey, final SetUserKeyListener listener, boolean useService) {
        savePendingUserKey(userKey);
        if (useService) {
            final ISetUserKeyListener.Stub keyListener = new ISetUserKeyListener.Stub() {
                // A failed registration leaves the confirmed userKey unchanged, but the listener
                // is still told.
                public void onUserKeyRegistered(String userKey, boolean registered, String message) throws RemoteException {
                    if (registered) {
                        PersistentLocationManager.this.saveUserKey(userKey);
                    }
                    if (listener != null) {
                        listener.onUserKeyRegistered(userKey, registered, message);
                    }
                }

                public void onUserKeySet(String userKey) throws RemoteException {
                    if (listener != null) {
                        listener.onUserKeySet(userKey);
                    }
                }
            };
            runWhenServiceReady(this.context, new Runnable() {
                public void run() {
                    try {
                        // cpId is read when the task runs, not when applyUserKey was called.
                        PersistentLocationManager.this.mainService.setUserKey(PersistentLocationManager.this.cpId, userKey, keyListener);
                    } catch (RemoteException e) {
                        // A failed binder call is reported as not registered, with the exception
                        // message.
                        if (listener != null) {
                            listener.onUserKeyRegistered(userKey, false, e.getMessage());
                        }
                    }
                }
            });
            return;
        }
        Intent intent = MainService.newIntent(this.context);
        intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SET_USER_KEY");
        intent.putExtra("APP_SETTINGS_CP_ID", this.cpId);
        intent.putExtra("APP_SETTINGS_USER_KEY", userKey);
        this.context.startService(intent);
    }

    void saveUserKey(String userKey) {
        this.prefsEditor.putString("USER_KEY", userKey);
        this.prefsEditor.commit();
        this.userKey = userKey;
    }

    /**
     * True when either notification delivery or location tracking is on.
     */
    boolean isActive() {
        return isDeliveringNotifications() || isTrackingLocation();
    }

    public int getGpsUsageFrequency() {
        return this.settings.getGpsProviderFrequency();
    }

    public int getLocationTrackingFrequency() {
        return this.settings.getLocationUpdatesFrequency();
    }

    /**
     * Falls back to the pending key. After setUserKey("abc") and before any confirmation, this
     * returns "abc".
     */
    public String getUserKey() {
        if (this.userKey != null) {
            return this.userKey;
        }
        return this.pendingUserKey;
    }

    public boolean isDeliveringNotifications() {
        return this.settings.isDeliveringNotifications();
    }

    public boolean isSendingAppStatistics() {
        return this.settings.isSendingAppStatistics();
    }

    public boolean isTrackingLocation() {
        return this.settings.isTrackingLocation();
    }

    public boolean isUsingGps() {
        return this.settings.isUsingGps();
    }

    /**
     * The local save comes first, so isSendingAppStatistics shows the new value at once, even
     * before the service is bound.
     */
    public void setAppStatisticsSending(final boolean send) {
        saveSendAppStatistics(send);
        runWhenServiceReady(this.context, new Runnable() {
            public void run() {
                try {
                    PersistentLocationManager.this.mainService.setAppStatisticsSending(PersistentLocationManager.this.cpId, send);
                } catch (RemoteException e) {
                }
            }
        });
    }

    /**
     * Same save-then-queue pattern. A RemoteException is dropped, and the saved local value stays.
     */
    public void setGpsUsage(final boolean use) {
        saveUseGpsProvider(use);
        runWhenServiceReady(this.context, new Runnable() {
            public void run() {
                try {
                    PersistentLocationManager.this.mainService.setGpsUsage(PersistentLocationManager.this.cpId, use);
                } catch (RemoteException e) {
                }
            }
        });
    }

    /**
     * true means the frequency was accepted and saved, not that the service got it. For example, 4
     * is below MIN_GPS_FREQUENCY and returns false with nothing saved, while 5 is saved and
     * returns true.
     */
    public boolean setGpsUsageFrequency(final int frequency) {
        boolean valid = false;
        if (frequency >= MIN_GPS_FREQUENCY) {
            saveGpsProviderFrequency(frequency);
            runWhenServiceReady(this.context, new Runnable() {
                public void run() {
                    try {
                        PersistentLocationManager.this.mainService.setGpsUsageFrequency(PersistentLocationManager.this.cpId, frequency);
                    } catch (RemoteException e) {
                    }
                }
            });
            valid = true;
        }
        return valid;
    }

    /**
     * Saved locally first. The remote call is queued until the binder is available.
     */
    public void setLocationTracking(final boolean doUpdates) {
        saveDoLocationUpdates(doUpdates);
        runWhenServiceReady(this.context, new Runnable() {
            public void run() {
                try {
                    PersistentLocationManager.this.mainService.setLocationTracking(PersistentLocationManager.this.cpId, doUpdates, 0);
                } catch (RemoteException e) {
                }
            }
        });
    }

    /**
     * Same rule as setGpsUsageFrequency, checked against MIN_UPDATES_FREQUENCY. For example, 4
     * returns false and 5 returns true.
     */
    public boolean setLocationTrackingFrequency(final int frequency) {
        boolean valid = false;
        if (frequency >= MIN_UPDATES_FREQUENCY) {
            saveLocationUpdatesFrequency(frequency);
            runWhenServiceReady(this.context, new Runnable() {
                public void run() {
                    try {
                        PersistentLocationManager.this.mainService.setLocationTrackingFrequency(PersistentLocationManager.this.cpId, frequency);
                    } catch (RemoteException e) {
                    }
                }
            });
            valid = true;
        }
        return valid;
    }

    /**
     * Only saved locally. No service call is made.
     */
    public void setNotificationDetailsIcon(int iconResourceId) {
        saveNotificationDetailsIcon(iconResourceId);
    }

    public void setNotificationIcon(int iconResourceId) {
        saveNotificationIcon(iconResourceId);
    }

    /**
     * Saved locally first, then the delivery flag is queued for the service.
     */
    public void setNotificationsDelivery(final boolean deliver) {
        saveDeliverNotifications(deliver);
        runWhenServiceReady(this.context, new Runnable() {
            public void run() {
                try {
                    PersistentLocationManager.this.mainService.setNotificationsDelivery(PersistentLocationManager.this.cpId, deliver);
                } catch (RemoteException e) {
                }
            }
        });
    }

    /**
     * Public entry point that always takes the binder path, so the listener gets callbacks.
     */
    public void setUserKey(String key, SetUserKeyListener listener) {
        applyUserKey(key, listener, true);
    }

    /**
     * The component is built from packageContext's package name and SettingsActivity's class name.
     * Android resolves an explicit component only if that app's manifest declares the activity.
     */
    public void showSettingsActivity(Context packageContext, boolean showFrequencySettings) {
        String packageName = packageContext.getPackageName();
        String className = SettingsActivity.class.getName();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(packageName, className));
        intent.putExtra("SHOW_FREQUENCY_SETTINGS", showFrequencySettings);
        packageContext.startActivity(intent);
    }

    /**
     * Plain start with no SERVICE_ACTION extra.
     */
    public void startService() {
        Intent intent = MainService.newIntent(this.context);
        this.context.startService(intent);
    }
}

package com.sylevia.firstbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.android.sdk.PersistentLocationManager;
import com.sylevia.firstbase.db.DbHelper;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.models.SyleViaMessage;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.PhotoCache;
import com.sylevia.firstbase.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The application: shared caches, the session helpers (login, re-authentication, logout) and the
 * XMPP chat client. Chat logs in as <user id lower-cased>@XMPP_DOMAIN with the auth token as the
 * password.
 */
public class FirstBaseApplication extends Application {
	private static final String TAG = "FirstBaseApplication";

	private static final String XMPP_DOMAIN = "localhost";
	private static final String XMPP_RESOURCE = "firstbase";
	private static final int CHAT_CONNECT_TIMEOUT = 10000;
	private static final String CHAT_NOTIFICATION_CHANNEL = "chat";
	private static final int CHAT_NOTIFICATION_ID = 1;
	private static final String STORED_USERNAME = "com.sylevia.firstbase.username";
	private static final String STORED_PASSWORD = "com.sylevia.firstbase.password";

	/** Sent as "aid" with every request; "Android-b" + versionName. */
	public String APP_API_ID = "Android-b";
	public PhotoCache photoCache;
	public DbHelper mDbHelper;
	/** The chat connection; null until the first connect. */
	public XMPPTCPConnection connection;
	public ChatSession currentChatSession;
	/** Users winked at while the app runs. */
	public final Set<String> winkedUsers = Collections.synchronizedSet(new HashSet<String>());
	public PersistentLocationManager persistentLocationManager;
	/** Ids of the photos uploaded while the profile is being edited. */
	public final List<String> photosUploaded = Collections.synchronizedList(new ArrayList<String>());

	private Handler mHandler;
	private boolean showXMPPPushNotification = true;
	private final Map<String, Integer> unreadCounts = new HashMap<String, Integer>();
	private final Map<String, TextView> unreadCountViews = new HashMap<String, TextView>();
	private TextView totalUnreadCountView;
	private AlertDialog badPhotoDialog;
	/** Only chat rows go through this helper, one call at a time. */
	private DbHelper chatDbHelper;
	private final Object chatDbLock = new Object();
	private final Object chatLock = new Object();

	private final StanzaListener chatListener = new StanzaListener() {
		@Override
		public void processStanza(Stanza stanza) {
			receiveChatMessage((Message) stanza);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		try {
			APP_API_ID = "Android-b" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			MyLogger.error(TAG, "no package info", e);
		}
		// PhotoCache's static Handler binds to the thread that loads the class: the main thread.
		photoCache = new PhotoCache();
		mDbHelper = new DbHelper(this);
		chatDbHelper = new DbHelper(this);
		try {
			persistentLocationManager = new PersistentLocationManager(this);
		} catch (Exception e) {
			MyLogger.error(TAG, "could not start the location manager", e);
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
	}

	protected String getLogTag() {
		return TAG;
	}

	// ---------------------------------------------------------------- session

	/**
	 * Starts the session of a logged-in user: stores the ralnevan key (xid) when there is one and
	 * logs into chat with the user id and auth token. Returns the chat login's result.
	 */
	public boolean login(String userId, String authToken, String xid, final Activity caller) {
		if (xid != null && xid.length() > 0 && !xid.equals("null")) {
			getPrefs().edit().putString(getString(R.string.ralnevan_user_key), xid).commit();
			try {
				if (persistentLocationManager != null) {
					persistentLocationManager.setUserKey(xid, null);
				}
			} catch (Exception e) {
				MyLogger.error(TAG, "could not set the user key", e);
			}
		}
		boolean loggedIn = loginToXMPP(userId, authToken);
		if (!loggedIn && caller != null) {
			caller.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(caller, "There was an error connecting to the chat server.", Toast.LENGTH_LONG).show();
				}
			});
		}
		return loggedIn;
	}

	/**
	 * Called after the credentials were removed (setAuthTokenAndAccountInfoFlag(null, null, ...)):
	 * ends chat and forgets what belonged to the user.
	 */
	public void logout() {
		logoutOfChat();
		currentChatSession = null;
		unreadCounts.clear();
		unreadCountViews.clear();
		winkedUsers.clear();
		photosUploaded.clear();
		if (photoCache != null) {
			photoCache.clear();
		}
		getPrefs().edit()
			.remove(STORED_USERNAME)
			.remove(STORED_PASSWORD)
			.remove(getString(R.string.ralnevan_user_key))
			.remove("needsToCreatePassword")
			.commit();
		Utils.setUserPremium(this, false);
		SessionStore.clear(this);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CHAT_NOTIFICATION_ID);
	}

	/**
	 * Both authToken and userId must be non-null to store credentials and the three need-info
	 * flags. If either is null, all five keys are removed.
	 */
	public void setAuthTokenAndAccountInfoFlag(String authToken, String userId, boolean selfInfo, boolean seekingInfo, boolean photoInfo) {
		
		final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		
		if (authToken != null && userId != null) {
			MyLogger.debug(getLogTag(), "Saving credentials: userId" + userId);
			// Save auth token
			prefs.edit()
				 .putString(getString(R.string.auth_token), authToken)
				 .putString(getString(R.string.user_id), userId)
				 .putBoolean(getString(R.string.need_self_info), selfInfo)
				 .putBoolean(getString(R.string.need_seeking_info), seekingInfo)
				 .putBoolean(getString(R.string.need_photo), photoInfo)
				 .commit();
		} else {
			// LOG OUT
			MyLogger.debug(getLogTag(), "!!! Logging out");
			// commit() writes synchronously, so the keys are gone once this method returns.
			prefs.edit()
				 .remove(getString(R.string.auth_token))
				 .remove(getString(R.string.user_id))
				 .remove(getString(R.string.need_self_info))
				 .remove(getString(R.string.need_seeking_info))
				 .remove(getString(R.string.need_photo))
				 .commit();
		}
		
	}

	public boolean needPhoto() {
		return getPrefs().getBoolean(getString(R.string.need_photo), false);
	}

	/** Registration page 2 is due until the username is created ("needsToCreatePassword"). */
	public boolean needUsername() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(getString(R.string.need_username), prefs.getBoolean("needsToCreatePassword", false));
	}

	public boolean needInfo() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(getString(R.string.need_self_info), false)
			|| prefs.getBoolean(getString(R.string.need_seeking_info), false);
	}

	/**
	 * Gets a new auth token with the stored username and password and logs into chat with it.
	 * True when a new token was stored (the callers then retry their request); false when no
	 * login is stored or the server refuses it. Never throws.
	 */
	public boolean reauthAndLoginToXMPPSafe(Context context) {
		try {
			return runBlocking(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return reauthenticate();
				}
			});
		} catch (Throwable t) {
			MyLogger.error(TAG, "reauthentication failed", t);
			return false;
		}
	}

	private boolean reauthenticate() throws Exception {
		SharedPreferences prefs = getPrefs();
		String username = prefs.getString(STORED_USERNAME, null);
		String password = prefs.getString(STORED_PASSWORD, null);
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			MyLogger.info(TAG, "no stored login to reauthenticate with");
			return false;
		}
		Map<String, String> args = new LinkedHashMap<String, String>();
		args.put("u", username);
		args.put("p", password);
		args.put("aid", APP_API_ID);
		args.put("rf", "JSON");
		String url = "https://" + getString(R.string.api_server) + "/AuthenticationService" + Utils.paramMapToString(args);
		String[] response = httpGet(url);
		if (!"200".equals(response[0])) {
			MyLogger.info(TAG, "reauthentication refused: " + response[0]);
			return false;
		}
		JSONObject auth = new JSONObject(response[1]);
		String authToken = auth.getString("authenticationToken");
		String userId = auth.getString("userID");
		// The need-info flags stay as they are.
		setAuthTokenAndAccountInfoFlag(authToken, userId,
				prefs.getBoolean(getString(R.string.need_self_info), false),
				prefs.getBoolean(getString(R.string.need_seeking_info), false),
				prefs.getBoolean(getString(R.string.need_photo), false));
		if (!loginToChatNow(userId, authToken)) {
			MyLogger.info(TAG, "reauthenticated, but the chat login failed");
		}
		return true;
	}

	/** Sends the ralnevan key (xid) to the account. */
	public void commitRalnevanKeyToServer(final String xid) {
		runBlocking(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				SharedPreferences prefs = getPrefs();
				Map<String, String> args = new LinkedHashMap<String, String>();
				args.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
				args.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
				args.put("aid", APP_API_ID);
				args.put("rf", "JSON");
				args.put("xid", xid);
				String[] response = httpGet("https://" + getString(R.string.api_server) + "/UpdateAccountService" + Utils.paramMapToString(args));
				MyLogger.info(TAG, "xid sent: " + response[0]);
				return "200".equals(response[0]);
			}
		});
	}

	/** Returns {status code, body}. */
	private String[] httpGet(String url) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse response = httpClient.execute(new HttpGet(url));
		StringBuilder body = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				body.append(line);
			}
		} finally {
			in.close();
		}
		return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), body.toString() };
	}

	public void clearPhotosUploaded() {
		photosUploaded.clear();
	}

	// ---------------------------------------------------------------- chat connection

	/**
	 * Runs network work off the main thread. Called on the main thread, it waits for a worker,
	 * so the callers keep their synchronous answer. Exceptions count as false.
	 */
	private boolean runBlocking(final Callable<Boolean> work) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				return work.call();
			} catch (Exception e) {
				MyLogger.error(TAG, "chat/network call failed", e);
				return false;
			}
		}
		final boolean[] result = new boolean[1];
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = work.call();
				} catch (Throwable t) {
					MyLogger.error(TAG, "chat/network call failed", t);
				}
			}
		}, "FirstBaseNetwork");
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return result[0];
	}

	/** Connects and logs into chat with the stored user id and auth token. */
	public boolean loginToXMPP(Context context, int attempt) {
		SharedPreferences prefs = getPrefs();
		MyLogger.info(TAG, "chat login, attempt " + attempt);
		return loginToXMPP(prefs.getString(getString(R.string.user_id), ""), prefs.getString(getString(R.string.auth_token), ""));
	}

	private boolean loginToXMPP(final String userId, final String authToken) {
		return runBlocking(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return loginToChatNow(userId, authToken);
			}
		});
	}

	/** Opens the connection to chat_server:chat_port unless it is open. */
	public boolean connectToXMPPServer() {
		return runBlocking(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return connectNow();
			}
		});
	}

	/** Logs the open connection in as the user. */
	public boolean loginToChat(final String userId, final String authToken) {
		return runBlocking(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (chatLock) {
					XMPPTCPConnection conn = connection;
					if (conn == null || !conn.isConnected()) {
						return false;
					}
					return authenticateNow(conn, userId, authToken);
				}
			}
		});
	}

	public void logoutOfChat() {
		runBlocking(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				synchronized (chatLock) {
					if (connection != null && connection.isConnected()) {
						connection.disconnect();
					}
				}
				return true;
			}
		});
	}

	private boolean loginToChatNow(String userId, String authToken) throws Exception {
		if (userId == null || userId.length() == 0 || authToken == null || authToken.length() == 0) {
			return false;
		}
		synchronized (chatLock) {
			XMPPTCPConnection conn = connection;
			if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
				if (isChatUser(conn, userId)) {
					return true;
				}
				conn.disconnect();
			}
			if (!connectNow()) {
				return false;
			}
			return authenticateNow(connection, userId, authToken);
		}
	}

	private boolean connectNow() throws Exception {
		synchronized (chatLock) {
			XMPPTCPConnection conn = connection;
			if (conn != null && conn.isConnected()) {
				return true;
			}
			if (conn != null) {
				conn.removeSyncStanzaListener(chatListener);
			}
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(XMPP_DOMAIN)
				.setHostAddress(InetAddress.getByName(getString(R.string.chat_server)))
				.setPort(Integer.parseInt(getString(R.string.chat_port)))
				.setSecurityMode(SecurityMode.disabled)
				.setConnectTimeout(CHAT_CONNECT_TIMEOUT)
				.build();
			conn = new XMPPTCPConnection(config);
			conn.addSyncStanzaListener(chatListener, MessageWithBodiesFilter.INSTANCE);
			connection = conn;
			conn.connect();
			return conn.isConnected();
		}
	}

	private boolean authenticateNow(XMPPTCPConnection conn, String userId, String authToken) throws Exception {
		if (conn.isAuthenticated()) {
			if (isChatUser(conn, userId)) {
				return true;
			}
			conn.disconnect();
			conn.connect();
		}
		try {
			conn.login(userId.toLowerCase(Locale.US), authToken, Resourcepart.from(XMPP_RESOURCE));
		} catch (Exception e) {
			MyLogger.error(TAG, "chat login refused", e);
			conn.disconnect();
			return false;
		}
		return conn.isAuthenticated();
	}

	private static boolean isChatUser(XMPPTCPConnection conn, String userId) {
		EntityFullJid user = conn.getUser();
		return user != null && user.getLocalpart().toString().equals(userId.toLowerCase(Locale.US));
	}

	// ---------------------------------------------------------------- chat messages

	/** Sends a line to the current chat's user, stores it as mine and shows it. */
	public void sendChatMessage(final String body) {
		final ChatSession session = currentChatSession;
		if (session == null || body == null) {
			return;
		}
		boolean sent = runBlocking(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				XMPPTCPConnection conn = connection;
				if (conn == null || !conn.isAuthenticated()) {
					return false;
				}
				Message message = conn.getStanzaFactory().buildMessageStanza()
					.to(JidCreate.entityBareFrom(session.userId + "@" + XMPP_DOMAIN))
					.ofType(Message.Type.chat)
					.setBody(body)
					.build();
				conn.sendStanza(message);
				return true;
			}
		});
		if (sent) {
			SyleViaMessage message = new SyleViaMessage(body, false, true);
			storeChatMessage(message, session.userId);
			session.addMessage(message);
		} else {
			session.addNotice("Your message could not be sent. Please try again.");
		}
	}

	/** Runs on a Smack thread. */
	private void receiveChatMessage(Message message) {
		if (message.getType() == Message.Type.error || message.getBody() == null) {
			return;
		}
		Jid from = message.getFrom();
		Localpart localpart = from == null ? null : from.getLocalpartOrNull();
		if (localpart == null) {
			return;
		}
		final String userId = localpart.toString().toLowerCase(Locale.US);
		final SyleViaMessage received = new SyleViaMessage(message.getBody(), true, false);
		storeChatMessage(received, userId);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showReceivedMessage(userId, received);
			}
		});
	}

	private void showReceivedMessage(String userId, SyleViaMessage message) {
		ChatSession session = currentChatSession;
		boolean open = session != null && session.userId.equals(userId);
		if (open) {
			session.addMessage(message);
			if (!showXMPPPushNotification) {
				// The chat is on screen: read now.
				return;
			}
		}
		Integer count = unreadCounts.get(userId);
		unreadCounts.put(userId, count == null ? 1 : count + 1);
		updateUnreadCountViews();
		if (showXMPPPushNotification) {
			showChatNotification(message.message);
		}
	}

	private void showChatNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, SpringboardActivity.class);
		intent.setAction("com.firstbase.CHAT");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHAT_NOTIFICATION_CHANNEL, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHAT_NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.launch_icon)
			.setContentTitle("New chat message")
			.setContentText(text)
			.setContentIntent(pending)
			.setAutoCancel(true);
		manager.notify(CHAT_NOTIFICATION_ID, builder.build());
	}

	List<SyleViaMessage> loadChatMessages(String userId) {
		synchronized (chatDbLock) {
			return chatDbHelper.getMessagesByUser(userId);
		}
	}

	boolean storeChatMessage(SyleViaMessage message, String userId) {
		synchronized (chatDbLock) {
			return chatDbHelper.insertMessage(message, userId);
		}
	}

	/** Makes the session the one on screen, shows its transcript and marks it read. */
	public void setCurrentChat(ChatSession session, boolean freshCreate) {
		MyLogger.info(TAG, "current chat set, fresh=" + freshCreate);
		currentChatSession = session;
		if (session != null) {
			session.showHistory();
			unreadCounts.remove(session.userId);
			updateUnreadCountViews();
		}
	}

	public void clearCurrentChat() {
		currentChatSession = null;
	}

	/** While on, incoming chat lines raise a status-bar notification. */
	public void setShowXMPPPushNotification(boolean show) {
		showXMPPPushNotification = show;
	}

	// ---------------------------------------------------------------- unread counts

	/** Shows the user's unread count in the view from now on; returns the count. */
	public int setUnreadCountViewForUser(String normalizedUserId, TextView view) {
		// List rows are recycled: the view no longer shows its previous user.
		Iterator<TextView> views = unreadCountViews.values().iterator();
		while (views.hasNext()) {
			if (views.next() == view) {
				views.remove();
			}
		}
		unreadCountViews.put(normalizedUserId, view);
		Integer count = unreadCounts.get(normalizedUserId);
		return count == null ? 0 : count;
	}

	public void clearUnreadCountViewsByUser() {
		unreadCountViews.clear();
	}

	public void setTotalUnreadCountView(TextView view) {
		totalUnreadCountView = view;
		updateUnreadCountViews();
	}

	private void updateUnreadCountViews() {
		int total = 0;
		for (Map.Entry<String, TextView> entry : unreadCountViews.entrySet()) {
			Integer count = unreadCounts.get(entry.getKey());
			entry.getValue().setText(count != null && count > 0 ? "Unread chats : " + count : "");
		}
		for (Integer count : unreadCounts.values()) {
			total += count;
		}
		if (totalUnreadCountView != null) {
			totalUnreadCountView.setText(total > 0 ? String.valueOf(total) : "");
		}
	}

	// ---------------------------------------------------------------- dialogs

	/** Offers to connect to chat again; may be called from any thread. */
	public void showReconnectDialog(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
					.setTitle("Chat")
					.setMessage("Could not connect to the chat server.")
					.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (!loginToXMPP(activity, 0)) {
										showReconnectDialog(activity);
									}
								}
							}).start();
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
			}
		});
	}

	/** Tells the user the server rejected their photo and offers to add another. */
	public void showBadPhotoDialog(final Activity activity) throws ClientProtocolException, JSONException, IOException {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing() || (badPhotoDialog != null && badPhotoDialog.isShowing())) {
					return;
				}
				View rejection = LayoutInflater.from(activity).inflate(R.layout.photo_rejection, null);
				badPhotoDialog = new AlertDialog.Builder(activity)
					.setView(rejection)
					.setPositiveButton("Add photo", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(activity, AddPhotosActivity.class));
						}
					})
					.setNeutralButton("Guidelines", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AlertDialog.Builder(activity)
								.setView(LayoutInflater.from(activity).inflate(R.layout.photo_guideline_view, null))
								.setPositiveButton("OK", null)
								.show();
						}
					})
					.setNegativeButton("Later", null)
					.show();
			}
		});
	}

	// ---------------------------------------------------------------- chat transcript

	/**
	 * One chat transcript on screen: the lines with one user, drawn as bubbles into the chat
	 * screen's ScrollView (its chat_container), the other side's on the left, mine on the right,
	 * the app's notices in the chat_right_mm bubble. Use on the UI thread.
	 */
	public static class ChatSession {
		public final String userId;
		public final String username;
		private final Context context;
		private final ScrollView scrollView;
		private final ViewGroup container;

		/** userId: the other user's id, in any case (chat keys it lower-cased, as its JID). */
		public ChatSession(Context context, String userId, String username, ScrollView scrollView) {
			this.context = context;
			this.userId = userId.toLowerCase(Locale.US);
			this.username = username;
			this.scrollView = scrollView;
			this.container = (ViewGroup) scrollView.findViewById(R.id.chat_container);
		}

		private FirstBaseApplication getApp() {
			return (FirstBaseApplication) context.getApplicationContext();
		}

		/** Redraws the stored transcript. */
		public void showHistory() {
			container.removeAllViews();
			for (SyleViaMessage message : getApp().loadChatMessages(userId)) {
				addBubble(message.isMine ? R.layout.chat_right : R.layout.chat_left, message.message);
			}
		}

		public void addMessage(SyleViaMessage message) {
			addBubble(message.isMine ? R.layout.chat_right : R.layout.chat_left, message.message);
		}

		public void addNotice(String text) {
			addBubble(R.layout.chat_right_mm, text);
		}

		private void addBubble(int layoutId, String text) {
			View bubble = LayoutInflater.from(context).inflate(layoutId, container, false);
			((TextView) bubble.findViewById(R.id.chat_bubble)).setText(text);
			container.addView(bubble);
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}
}

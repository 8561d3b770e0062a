/*
 * Drives the home dashboard, SpringboardActivity, against the test backend. It covers the
 * navigation buttons and the profile hand-off to the editor, the start-up upload of the user key
 * and the single partner action, the badge counts and location upload, the premium renew box, the
 * unpause offer, the feature and rating prompts, and the routing of notification and deep-link
 * intents. Each test clears TapjoyConnect and signs in a fresh user. The dashboard starts
 * background threads, including a loop driven by a static flag, so the @After hook and one test
 * call stopCountPolling. The tests that set feature_connections expect their own screens first;
 * the two feature-screen tests leave it unset and see the feature screen start.
 */
package com.sylevia.firstbase;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.prefs;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.billing.BillingWebActivity;
import com.sylevia.firstbase.chats.ChatsListActivity;
import com.sylevia.firstbase.connections.ConnectionsPagerActivity;
import com.sylevia.firstbase.inbox.MessageListActivity;
import com.sylevia.firstbase.inbox.MessageThreadListActivity;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.util.Utils;
import com.tapjoy.TapjoyConnect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Matches;
import backend.Store;

@RunWith(AppTestRunner.class)
public class SpringboardActivityTest {

	/**
	 * The account of the signed-in user, replaced before each test.
	 */
	private Account user;

	@Before
	public void signIn() {
		// Clears the TapjoyConnect instance, so the single-action checks start from a new one.
		TapjoyConnect.reset();
		user = TestSupport.signedInUser();
	}

	@After
	public void endPolling() {
		stopCountPolling();
	}

	private static SharedPreferences profile() {
		// Holds the pulled profile under short keys such as u and pe, which the tests read and
		// seed.
		return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
	}

	private static SpringboardActivity open(Intent intent) {
		// A null intent opens the dashboard as a plain launch; the action intents further down
		// route it to other screens.
		return Robolectric.buildActivity(SpringboardActivity.class, intent).setup().get();
	}

	private static void assertOpens(Class<?> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theButtonsOpenTheirScreensAndProfileOpensTheEditorWithThePulledProfile() throws Exception {
		prefs().edit().putBoolean("feature_connections", true).commit();
		SpringboardActivity home = open(null);
		// The profile is pulled in the background, and u in the profile prefs equals the username
		// once it has been stored.
		waitFor("the own profile", () -> user.username.equals(profile().getString("u", null)));
		TestSupport.assertTokenOnlyOverHttps("/GetProfileService", user);

		// Buttons and screens are paired by index, so both arrays must keep the same order and
		// length.
		int[] buttons = {R.id.now_button, R.id.connections_button, R.id.chats_button, R.id.inbox_button};
		Class<?>[] screens = {MatchesPagerActivity.class, ConnectionsPagerActivity.class, ChatsListActivity.class,
				MessageThreadListActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertOpens(screens[i], nextStarted(home));
		}
		home.findViewById(R.id.profile_button).performClick();
		Intent edit = nextStarted(home);
		assertOpens(EditFullProfileActivity.class, edit);
		// The editor receives the pulled profile as JSON under short keys: u for username and e
		// for email.
		JSONObject json = new JSONObject(edit.getStringExtra("json"));
		assertEquals(user.username, json.getString("u"));
		assertEquals(user.email, json.getString("e"));
	}

	@Test
	public void onStartTheUserKeyReachesTheServerAndThePartnersHearOnce() {
		prefs().edit().putBoolean("feature_connections", true).commit();
		open(null);
		FirstBaseApplication app = (FirstBaseApplication) RuntimeEnvironment.getApplication();
		// The key comes from the app's location manager, and the server stores it as the account's
		// xid.
		String key = app.persistentLocationManager.getUserKey();
		waitFor("the user key on the server", () -> key.equals(user.xid));
		assertEquals(key, prefs().getString(app.getString(R.string.ralnevan_user_key), null));
		TestSupport.assertTokenOnlyOverHttps("/UpdateAccountService", user);
		// Waits until no thread running dashboard inner-class code is still inside Looper.loop, so
		// that work has ended before the completed actions are counted.
		waitFor("the dashboard's key and location threads to end", () -> Thread.getAllStackTraces().values().stream()
				.map(Arrays::toString).noneMatch(stack -> stack.contains(SpringboardActivity.class.getName() + "$")
						&& stack.contains("Looper.loop")));
		assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getActionsCompleted().size());

		open(null);
		// Opening the dashboard a second time must not add a second completed action.
		assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getActionsCompleted().size());
	}

	/**
	 * Ends the count polling of the dashboards that tests left open: each polls every 60 s for
	 * its own user into the static badge counts while the static flag is on.
	 */
	static void stopCountPolling() {
		// Clearing the static flag stops each loop at its next check. Threads still working
		// outside a looper are interrupted, which cuts a 60 s wait short.
		SpringboardActivity.sUpdateCountsThreadRunning = false;
		waitFor("the old dashboards' polling to end", () -> {
			boolean polling = false;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				String stack = Arrays.toString(thread.getValue());
				// a dashboard thread in Looper.loop() does no more work
				if (stack.contains(SpringboardActivity.class.getName() + "$") && !stack.contains("Looper.loop")) {
					polling = true;
					thread.getKey().interrupt();
				}
			}
			// True only for a pass that found no such thread, so waitFor keeps interrupting until
			// every one has ended.
			return !polling;
		});
	}

	@Test
	public void theBadgesShowTheServersCountsAndTheLastLocationIsSent() {
		stopCountPolling(); // also those of other test classes
		prefs().edit().putBoolean("feature_connections", true).commit();
		Store store = TestSupport.backend();
		long now = System.currentTimeMillis();
		// Seeds a match both sides answered yes to, which makes the single chat, an open
		// introduction with a second member, and a wink from a third member.
		synchronized (store) {
			List<Account> members = store.accounts();
			Matches.Pair chat = store.matches.introduce(user, members.get(0), now);
			store.matches.answer(chat, user.id, Matches.Answer.YES, now);
			store.matches.answer(chat, members.get(0).id, Matches.Answer.YES, now);
			store.matches.introduce(user, members.get(1), now);
			store.messages.wink(members.get(2), user, now);
		}
		Context app = RuntimeEnvironment.getApplication();
		// Fine-location permission and a last known GPS fix just off the store's city centre give
		// the dashboard a location to send.
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(store.cityLat + 0.01);
		here.setLongitude(store.cityLon - 0.01);
		here.setTime(now);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		SpringboardActivity home = open(null);
		TextView matches = (TextView) home.findViewById(R.id.matches_callout);
		waitFor("the badges", () -> matches.isShown());
		synchronized (store) {
			// The expected matches badge is recomputed from the store for NEARBY and WAITING_ON_ME
			// at the current time, instead of being hard-coded.
			int open = store.matches.pairsOf(user.id, new HashSet<String>(Arrays.asList(Matches.NEARBY, Matches.WAITING_ON_ME)),
					System.currentTimeMillis()).size();
			assertEquals(String.valueOf(open), matches.getText().toString());
			assertEquals("1", ((TextView) home.findViewById(R.id.chats_callout)).getText().toString());
			assertEquals(String.valueOf(store.messages.unreadThreads(user.id)),
					((TextView) home.findViewById(R.id.inbox_callout)).getText().toString());
		}
		// each badge is drawn over its button: its red shows beside its number
		View screen = home.getWindow().getDecorView();
		// Draws the whole window into an ARGB bitmap, so the check sees the colour actually
		// rendered.
		Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(drawn));
		for (int callout : new int[] {R.id.matches_callout, R.id.chats_callout, R.id.inbox_callout}) {
			View badge = home.findViewById(callout);
			int[] at = new int[2];
			badge.getLocationInWindow(at);
			// The sample point is halfway into the left padding at mid-height, inside the badge
			// background and clear of its digits. It must be the opaque red of that background.
			assertEquals(0xFFD32F2F, drawn.getPixel(at[0] + badge.getPaddingLeft() / 2, at[1] + badge.getHeight() / 2));
		}
		// The location upload runs apart from the badge fetch, so it is polled on its own.
		waitFor("the location on the server", () -> user.lat == here.getLatitude() && user.lon == here.getLongitude());
		TestSupport.assertTokenOnlyOverHttps("/GetMatchCountsService", user);
		TestSupport.assertTokenOnlyOverHttps("/UpdateLocationService", user);
	}

	@Test
	public void theRenewBoxShowsWhenPremiumEndsSoonAndWhenItHasEnded() {
		prefs().edit().putBoolean("feature_connections", true).commit();
		// An end three days away counts as ending soon, so the renew box shows with an expiry
		// notice.
		TestSupport.backend().setPremium(user.id, System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
		SpringboardActivity home = open(null);
		View box = home.findViewById(R.id.renew_box);
		waitFor("the renew box", () -> box.getVisibility() == View.VISIBLE);
		assertTrue(((TextView) home.findViewById(R.id.resubscribe_upsell)).getText().toString()
				.startsWith("Premium status expires "));
		box.performClick();
		String upgrade = nextStarted(home).getComponent().getClassName();
		// The renew box may open either billing screen, and both are accepted.
		assertTrue(upgrade.equals(BillingActivity.class.getName()) || upgrade.equals(BillingWebActivity.class.getName()));

		// An end one second in the past counts as expired, and the local premium flag is cleared
		// as well.
		TestSupport.backend().setPremium(user.id, System.currentTimeMillis() - 1000);
		SpringboardActivity later = open(null);
		TextView text = (TextView) later.findViewById(R.id.resubscribe_upsell);
		waitFor("the expired notice", () -> text.getText().toString().equals("Premium status has expired."));
		assertTrue(later.findViewById(R.id.renew_box).isShown());
		assertEquals(false, Utils.isUserPremium(later));
	}

	@Test
	public void aPausedUserIsOfferedToUnpause() {
		prefs().edit().putBoolean("feature_connections", true).commit();
		String until = String.valueOf(System.currentTimeMillis() + 3600 * 1000L);
		synchronized (TestSupport.backend()) {
			// The pause end is set both on the server and in the local profile prefs, and the
			// dashboard then offers to unpause on open.
			user.preferences.put("pe", until);
		}
		profile().edit().putString("pe", until).commit();
		open(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the dialog resets pe to 0 on the server, and a toast confirms the unpause.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the unpause on the server", () -> "0".equals(user.preferences.get("pe")));
		waitFor("the toast", () -> "Notifications unpaused".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theFeatureScreenShowsOnceAndThenTheRatePromptWhenDue() {
		SpringboardActivity home = open(null);
		// Without feature_connections the first open starts the feature screen, and no rating
		// dialog appears.
		assertOpens(SpringboardFeatureActivity.class, nextStarted(home));
		assertNull(ShadowAlertDialog.getLatestDialog());

		// Ten launches and a first launch five days back make the rating prompt due. On this open
		// the feature screen is not started again, the dialog shows instead, and the stats prefs
		// count it once.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", 10).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L)
				.commit();
		SpringboardActivity again = open(null);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(1, Utils.getStatsPrefs(again).getInt("Android_ShowRateAppDialog", 0));
	}

	@Test
	public void theFeatureScreenOpensConnectionsOrCloses() {
		Intent feature = nextStarted(open(null));
		SpringboardFeatureActivity screen = Robolectric.buildActivity(SpringboardFeatureActivity.class, feature).setup().get();
		screen.findViewById(R.id.connections_button).performClick();
		assertOpens(ConnectionsPagerActivity.class, nextStarted(screen));
		assertTrue(screen.isFinishing());

		// Tapping either the root view or the exit view closes the screen without starting
		// another.
		int[] closers = {R.id.root, R.id.feature_exit};
		for (int closer : closers) {
			screen = Robolectric.buildActivity(SpringboardFeatureActivity.class, feature).setup().get();
			screen.findViewById(closer).performClick();
			assertTrue(screen.isFinishing());
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		screen = Robolectric.buildActivity(SpringboardFeatureActivity.class, feature).setup().get();
		// The back key also finishes the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachNotificationActionOpensItsScreen() {
		prefs().edit().putBoolean("feature_connections", true).commit();
		// Actions and screens are paired by index; the wink digest opens the same thread list as
		// the inbox.
		String[] actions = {"com.firstbase.NOW", "com.firstbase.CONNECTIONS", "com.firstbase.CHAT", "com.firstbase.INBOX",
				"com.firstbase.WINKDIGEST"};
		Class<?>[] screens = {MatchesPagerActivity.class, ConnectionsPagerActivity.class, ChatsListActivity.class,
				MessageThreadListActivity.class, MessageThreadListActivity.class};
		for (int i = 0; i < actions.length; i++) {
			SpringboardActivity home = open(new Intent(actions[i]));
			assertOpens(screens[i], nextStarted(home));
		}

		// The checkout link's last path segment becomes the productID extra of the billing intent.
		SpringboardActivity home = open(new Intent("com.firstbase.GOOGLECHECKOUT", Uri.parse("firstbase://checkout/premium_monthly")));
		Intent billing = nextStarted(home);
		assertOpens(BillingActivity.class, billing);
		assertEquals("premium_monthly", billing.getStringExtra("productID"));
		assertEquals("googlecheckoutpush", billing.getStringExtra("origin"));

		// onNewIntent on the running dashboard routes the intent the same way, and the inbox
		// link's last segment becomes threadID.
		home.onNewIntent(new Intent("com.firstbase.DEEPINBOX", Uri.parse("firstbase://inbox/thread42")));
		Intent thread = nextStarted(home);
		assertOpens(MessageListActivity.class, thread);
		assertEquals("thread42", thread.getStringExtra("threadID"));

		// A plain VIEW intent with an upgrade link opens web billing, with the last segment as its
		// w extra.
		home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("firstbase://upgrade/w7")));
		Intent web = nextStarted(home);
		assertOpens(BillingWebActivity.class, web);
		assertEquals("w7", web.getStringExtra("w"));
	}
}

/*
 * Robolectric tests of the Connections screen: each test seeds the backend Store with women,
 * intros and connections, opens the screen through the dashboard's Connections button, and checks
 * what the History, Visitors and Visited tabs and their toggles list. The helpers woman, intro and
 * connect change the Store only while holding its lock and turn "minutes ago" into timestamps.
 * rows() reads the current tab by binding each adapter position, and loaded() reports the tab's
 * loading container as GONE. Because lists arrive from the backend, every check on freshly loaded
 * rows first goes through waitFor. After each test the dashboard's static polling flag is cleared.
 */
package com.sylevia.firstbase.connections;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.db.ConnectionModel;
import com.sylevia.firstbase.matches.MatchesPagerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.BackendServer;
import backend.Connections;
import backend.MatchServices;
import backend.Matches;
import backend.Response;
import backend.Store;

@RunWith(AppTestRunner.class)
public class ConnectionsTest {

	/**
	 * One minute in milliseconds; for example minutesAgo = 5 becomes now minus 300000 ms.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * The backend data every test seeds and later inspects, such as the favorite removed in the
	 * profile test.
	 */
	private final Store store = TestSupport.backend();
	private Account me;

	/**
	 * Runs before each test: signs a user in and sets feature_connections to true. commit() writes
	 * synchronously, so the flag is stored before any screen opens.
	 */
	@Before
	public void signIn() {
		me = TestSupport.signedInUser();
		TestSupport.prefs().edit().putBoolean("feature_connections", true).commit();
	}

	@After
	public void endPolling() {
		// The flag is static, and every test opens a dashboard through openConnections, so without
		// this reset its value would carry into the next test.
		SpringboardActivity.sUpdateCountsThreadRunning = false;
	}

	/** A woman with a photo. */
	private Account woman(String name) {
		// Fills the fields a profile needs while holding the Store's lock; addPhoto runs after the
		// lock is released.
		Account a = store.createAccount();
		synchronized (store) {
			a.username = name;
			a.gender = "FEMALE";
			a.seekingGender = "MALE";
			a.birthday = "1-1-1990";
		}
		store.addPhoto(a, Store.solidJpeg(java.awt.Color.PINK));
		return a;
	}

	/** An intro of me with her in which both answered (null = no answer), last changed minutesAgo. */
	private Matches.Pair intro(Account her, Matches.Answer mine, Matches.Answer hers, int minutesAgo) {
		// Dates the intro so that created = then - INTRO_LIFETIME - CHAT_LIFETIME, so both
		// lifetimes have run out by "then". That is why a yes/yes intro reads "Your chat session
		// expired.". lastUpdate = then is the time the row shows, and it sets the order: 5 minutes
		// ago lists before 10 minutes ago.
		synchronized (store) {
			long then = System.currentTimeMillis() - minutesAgo * MINUTE;
			Matches.Pair p = store.matches.introduce(me, her, then - Matches.INTRO_LIFETIME - Matches.CHAT_LIFETIME);
			p.answerA = mine;
			p.answerB = hers;
			p.establishedAt = p.created;
			p.lastUpdate = then;
			return p;
		}
	}

	private void connect(String type, Account from, Account to, int minutesAgo) {
		synchronized (store) {
			// Records a connection of the given type from one account to another, stamped
			// minutesAgo minutes before now.
			store.connections.add(type, from, to, System.currentTimeMillis() - minutesAgo * MINUTE);
		}
	}

	/** The Connections screen as the dashboard's Connections button opens it. */
	private static ConnectionsPagerActivity openConnections() {
		// Opens the pager with the very intent the dashboard's click started, so the screen gets
		// whatever extras the dashboard puts in it.
		SpringboardActivity home = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
		home.findViewById(R.id.connections_button).performClick();
		Intent intent = nextStarted(home);
		return Robolectric.buildActivity(ConnectionsPagerActivity.class, intent).setup().get();
	}

	/** The usernames and the texts of the rows that the current tab shows. */
	private static List<String> rows(ConnectionsPagerActivity screen) {
		// Each position is bound with a null convertView, so every row is built fresh, and the
		// result does not depend on which rows the ListView has laid out.
		ConnectionsPagerItem<?> page = screen.getCurrentItem();
		ListView list = (ListView) page.getLayout().findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			View row = page.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder(text(row, R.id.username));
			// Only rows with a status view get ": status". History rows read "eve: Your chat
			// session expired.", while Visitors and Visited rows are just "fay".
			if (row.findViewById(R.id.status) != null) {
				text.append(": ").append(text(row, R.id.status));
			}
			rows.add(text.toString());
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text colours of the History, Visitors and Visited tabs (white marks the selected one). */
	private static List<Integer> tabColours(ConnectionsPagerActivity screen) {
		List<Integer> colours = new ArrayList<Integer>();
		// Fixed order History, Visitors, Visited, matching the lists the tests compare against,
		// such as [WHITE, grey, grey].
		for (int id : new int[] {R.id.now_tab_button, R.id.visitors_tab_button, R.id.visited_tab_button}) {
			colours.add(((TextView) screen.findViewById(id)).getCurrentTextColor());
		}
		return colours;
	}

	private static boolean loaded(ConnectionsPagerActivity screen) {
		return screen.getCurrentItem().getLayout().findViewById(R.id.loading_container).getVisibility() == View.GONE;
	}

	@Test
	public void theScreenShowsItsThreeTabsAndTheirToggles() {
		Account eve = woman("eve");
		Account fay = woman("fay");
		Account gia = woman("gia");
		// eve (yes/yes, 5 minutes ago) belongs in the default history, while fay (answered 'Not
		// now') only appears with the All toggle.
		intro(eve, Matches.Answer.YES, Matches.Answer.YES, 5);
		intro(fay, Matches.Answer.YES, Matches.Answer.NOT_NOW, 10);
		connect(Connections.FAVORITE, fay, me, 3);
		connect(Connections.VIEW, me, gia, 4);

		ConnectionsPagerActivity screen = openConnections();
		waitFor("the recent history", () -> loaded(screen));
		assertEquals("[eve: Your chat session expired.]", rows(screen).toString());
		int grey = Color.parseColor("#999999");
		assertEquals(Arrays.asList(Color.WHITE, grey, grey), tabColours(screen));
		// Checks, through TestSupport, how the history request carried my token.
		TestSupport.assertTokenOnlyOverHttps("/ListMatchesInStateService", me);

		screen.getCurrentItem().getLayout().findViewById(R.id.all_toggle_button).performClick();
		// Waits for two rows as well, because loaded() can already be true before the All reload
		// replaces the single row.
		waitFor("all the history", () -> loaded(screen) && rows(screen).size() == 2);
		assertEquals("[eve: Your chat session expired., fay: She said 'Not now'.]", rows(screen).toString());

		screen.findViewById(R.id.visitors_tab_button).performClick();
		waitFor("who favorited me", () -> loaded(screen));
		assertEquals("[fay]", rows(screen).toString());
		assertEquals(Arrays.asList(grey, Color.WHITE, grey), tabColours(screen));
		// The All toggle belongs to History only and is hidden on the other tabs.
		assertFalse(screen.findViewById(R.id.all_toggle_button).isShown());
		screen.getCurrentItem().getLayout().findViewById(R.id.viewed_toggle_button).performClick();
		waitFor("who viewed me", () -> loaded(screen));
		// Nobody viewed me, so the list is empty and the viewed-me empty panel shows instead.
		assertEquals("[]", rows(screen).toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_matches_viewedme).getVisibility());

		screen.findViewById(R.id.visited_tab_button).performClick();
		waitFor("my favorites", () -> loaded(screen));
		assertEquals("[]", rows(screen).toString());
		screen.getCurrentItem().getLayout().findViewById(R.id.viewed_toggle_button).performClick();
		waitFor("whom I viewed", () -> loaded(screen) && rows(screen).size() == 1);
		assertEquals("[gia]", rows(screen).toString());

		// Back on History there is no wait: the tab keeps its All state and its two rows.
		screen.findViewById(R.id.now_tab_button).performClick();
		assertTrue(screen.findViewById(R.id.all_toggle_button).isShown());
		assertEquals(2, rows(screen).size());
	}

	@Test
	public void nowHistoryTellsEachIntrosStateAndTimeLoadsMoreWhileScrollingAndOpensTheProfile() {
		Matches.Answer yes = Matches.Answer.YES;
		Matches.Answer notNow = Matches.Answer.NOT_NOW;
		Matches.Answer never = Matches.Answer.NEVER;
		// Eight answer pairs, each lined up with the sentence at the same index. Twelve intros
		// reuse them by i % 8, so only i = 0 and 8 (yes/yes) are recent.
		Matches.Answer[][] answers = {{yes, yes}, {yes, notNow}, {notNow, null}, {yes, null}, {null, yes},
				{null, null}, {never, null}, {null, never}};
		String[] sentences = {"Your chat session expired.", "She said 'Not now'.", "You said 'Not now'.",
				"She didn't respond in time.", "You didn't respond in time.", "Neither of you responded.",
				"You said 'Never'.", "She said 'Never'."};
		List<String> all = new ArrayList<String>();
		List<String> recent = new ArrayList<String>();
		Matches.Pair second = null;
		for (int i = 0; i < 12; i++) {
			Account her = woman("h" + (char) ('a' + i));
			// minutesAgo = 10 + i makes "ha" the newest, so the rows keep creation order.
			Matches.Pair p = intro(her, answers[i % 8][0], answers[i % 8][1], 10 + i);
			all.add(her.username + ": " + sentences[i % 8]);
			if (i % 8 == 0) {
				recent.add(her.username + ": " + sentences[0]);
			}
			// Keeps the pair of i = 1 ("hb"), whose lastUpdate row 1 must show.
			second = i == 1 ? p : second;
		}
		ConnectionsPagerActivity screen = openConnections();
		waitFor("the recent history", () -> loaded(screen));
		assertEquals(recent, rows(screen));

		screen.getCurrentItem().getLayout().findViewById(R.id.all_toggle_button).performClick();
		// The All list comes ten rows at a time. Selecting row 9, the last shown, makes the screen
		// fetch the remaining two.
		waitFor("the first page", () -> loaded(screen) && rows(screen).size() == 10);
		ListView list = (ListView) screen.getCurrentItem().getLayout().findViewById(R.id.list);
		list.setSelection(9);
		waitFor("the next page", () -> rows(screen).size() == 12);
		assertEquals(all, rows(screen));
		View row = screen.getCurrentItem().getAdapter().getView(1, null, list);
		assertEquals(new java.text.SimpleDateFormat("'Updated' M/d/yyyy',' h:mm a").format(new java.util.Date(second.lastUpdate)),
				text(row, R.id.match_time));

		// Row 1 is hb (yes / not now), so her profile reads "She said 'Not now'". next_match moves
		// on to hc (not now / no answer), which reads "You said 'Not now'".
		list.performItemClick(row, 1, 1);
		Intent view = nextStarted(screen);
		assertEquals(ViewNowConnectionActivity.class.getName(), view.getComponent().getClassName());
		ViewNowConnectionActivity profile = Robolectric.buildActivity(ViewNowConnectionActivity.class, view).setup().get();
		assertEquals("hb", text(profile, R.id.username));
		assertEquals("She said 'Not now'.", text(shownPage(profile), R.id.match_info));
		profile.findViewById(R.id.next_match).performClick();
		waitFor("the next profile", () -> text(profile, R.id.username).equals("hc"));
		assertEquals("You said 'Not now'.", text(shownPage(profile), R.id.match_info));
		// The grid button closes the profile with RESULT_CANCELED.
		profile.findViewById(R.id.grid_button).performClick();
		assertTrue(profile.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
	}

	@Test
	public void visitorsShowThreeRowsAndTheUpsellToAFreeUserAndEveryoneAfterTheUpgrade() {
		// Five favorites of me, with v0 the oldest (10 minutes) and v4 the newest (6 minutes). A
		// free user sees only the newest three and the upsell.
		for (int i = 0; i < 5; i++) {
			connect(Connections.FAVORITE, woman("v" + i), me, 10 - i);
		}
		ConnectionsPagerActivity screen = openConnections();
		screen.findViewById(R.id.visitors_tab_button).performClick();
		waitFor("who favorited me", () -> loaded(screen));
		assertEquals("[v4, v3, v2]", rows(screen).toString());
		View upsell = screen.getCurrentItem().getLayout().findViewById(R.id.wrapper);
		assertEquals(View.VISIBLE, upsell.getVisibility());

		// The upsell starts BillingActivity for a result, with request code 9999 and origin
		// "favoritedme".
		screen.getCurrentItem().getLayout().findViewById(R.id.subscribe_button).performClick();
		ShadowActivity.IntentForResult upgrade = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		assertEquals(9999, upgrade.requestCode);
		assertEquals("favoritedme", upgrade.intent.getStringExtra("origin"));

		// The premium status is set in the backend before result 2 arrives, so the reload it
		// triggers returns all five rows and hides the upsell.
		store.setPremium(me.id, System.currentTimeMillis() + 30 * 24 * 60 * MINUTE);
		shadowOf(screen).receiveResult(upgrade.intent, 2, null);
		waitFor("everyone who favorited me", () -> loaded(screen) && rows(screen).size() == 5);
		assertEquals(View.GONE, upsell.getVisibility());
	}

	@Test
	public void visitedShowsMyViewsAndBlocksAndTheEmptyPanelLeadsToBrowse() {
		Account bea = woman("bea");
		Account cat = woman("cat");
		Account dee = woman("dee");
		// bea and cat were viewed 20 and 10 minutes ago. dee was answered 'Never' and blocked. No
		// one is a favorite, so the favorited list starts empty.
		connect(Connections.VIEW, me, bea, 20);
		connect(Connections.VIEW, me, cat, 10);
		intro(dee, Matches.Answer.NEVER, null, 5);
		connect(Connections.BLOCK, me, dee, 5);
		ConnectionsPagerActivity screen = openConnections();
		screen.findViewById(R.id.visited_tab_button).performClick();
		waitFor("my favorites", () -> loaded(screen));
		assertEquals("[]", rows(screen).toString());
		View panel = screen.findViewById(R.id.no_matches_favorited);
		assertEquals(View.VISIBLE, panel.getVisibility());

		View toggles = screen.getCurrentItem().getLayout();
		toggles.findViewById(R.id.viewed_toggle_button).performClick();
		waitFor("whom I viewed", () -> loaded(screen) && rows(screen).size() == 2);
		// Newest first: cat (10 minutes) before bea (20). The time label names the kind of
		// connection ("Viewed ", then "Blocked ").
		assertEquals("[cat, bea]", rows(screen).toString());
		assertEquals(View.GONE, panel.getVisibility());
		ListView list = (ListView) toggles.findViewById(R.id.list);
		assertTrue(text(screen.getCurrentItem().getAdapter().getView(0, null, list), R.id.match_time).startsWith("Viewed "));
		toggles.findViewById(R.id.blocked_toggle_button).performClick();
		waitFor("whom I blocked", () -> loaded(screen) && rows(screen).size() == 1);
		assertEquals("[dee]", rows(screen).toString());
		assertTrue(text(screen.getCurrentItem().getAdapter().getView(0, null, list), R.id.match_time).startsWith("Blocked "));

		toggles.findViewById(R.id.favorited_toggle_button).performClick();
		waitFor("my favorites", () -> loaded(screen));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The empty panel's browse button opens MatchesPagerActivity with page extra 1.
		panel.findViewById(R.id.browse_button).performClick();
		Intent browse = nextStarted(screen);
		assertEquals(MatchesPagerActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(1, browse.getIntExtra("page", 0));
	}

	@Test
	public void aConnectionsProfileSwipesThroughTheListAndUnfavoritingDropsItFromMyFavorites() {
		Account amy = woman("amy");
		Account bo = woman("bo");
		// bo was favorited 20 minutes ago and amy 10, so the list reads [amy, bo].
		connect(Connections.FAVORITE, me, bo, 20);
		connect(Connections.FAVORITE, me, amy, 10);
		ConnectionsPagerActivity screen = openConnections();
		screen.findViewById(R.id.visited_tab_button).performClick();
		waitFor("my favorites", () -> loaded(screen) && rows(screen).size() == 2);
		assertEquals("[amy, bo]", rows(screen).toString());
		ListView list = (ListView) screen.getCurrentItem().getLayout().findViewById(R.id.list);
		View row = screen.getCurrentItem().getAdapter().getView(0, null, list);
		assertTrue(text(row, R.id.match_time).startsWith("Favorited "));

		list.performItemClick(row, 0, 0);
		ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ViewConnectionActivity.class.getName(), open.intent.getComponent().getClassName());
		ActivityController<ViewConnectionActivity> controller = Robolectric.buildActivity(ViewConnectionActivity.class,
				open.intent).setup();
		ViewConnectionActivity profile = controller.get();
		assertEquals("amy", text(profile, R.id.username));
		// A profile opened from a Visited list hides the grid button. Swiping with next_match
		// walks the list from amy to bo.
		assertEquals(View.GONE, profile.findViewById(R.id.grid_button).getVisibility());
		profile.findViewById(R.id.next_match).performClick();
		waitFor("the next profile", () -> text(profile, R.id.username).equals("bo"));
		// The favorite button on bo's page clears the favorite. The wait checks the Store under
		// its lock until the record is gone.
		shownPage(profile).findViewById(R.id.favorite_button).performClick();
		waitFor("the favorite removed", () -> {
			synchronized (store) {
				return !store.connections.has(Connections.FAVORITE, me.id, bo.id);
			}
		});

		// Closes the profile the way the framework would: it finishes, the list gets
		// RESULT_CANCELED, and the controller is torn down. After that the list drops bo.
		profile.finish();
		shadowOf(screen).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		controller.pause().stop().destroy();
		waitFor("my favorites again", () -> rows(screen).toString().equals("[amy]"));
		// Leaving the favorited toggle and coming back shows [amy] without a wait, so the cached
		// rows also lost bo.
		screen.getCurrentItem().getLayout().findViewById(R.id.viewed_toggle_button).performClick();
		waitFor("whom I viewed", () -> loaded(screen));
		screen.getCurrentItem().getLayout().findViewById(R.id.favorited_toggle_button).performClick();
		assertEquals("[amy]", rows(screen).toString());
	}

	@Test
	public void refreshReloadsTheTabFromTheBackendAndReplacesItsCachedRows() {
		Account fa = woman("fa");
		Account fb = woman("fb");
		connect(Connections.FAVORITE, fb, me, 20);
		connect(Connections.FAVORITE, fa, me, 10);
		ConnectionsPagerActivity first = openConnections();
		first.findViewById(R.id.visitors_tab_button).performClick();
		waitFor("who favorited me", () -> loaded(first) && rows(first).size() == 2);

		// Changes the backend after the first screen cached [fa, fb]: fb's favorite goes away and
		// fc's is added.
		synchronized (store) {
			store.connections.remove(Connections.FAVORITE, fb, me, System.currentTimeMillis());
		}
		connect(Connections.FAVORITE, woman("fc"), me, 1);
		ConnectionsPagerActivity screen = openConnections();
		screen.findViewById(R.id.visitors_tab_button).performClick();
		// A newly opened screen first shows the cached rows, with no wait and no backend call.
		assertEquals("[fa, fb]", rows(screen).toString());
		// The refresh below must still succeed after the server expires my tokens.
		store.expireTokens(me.id);

		screen.findViewById(R.id.refresh).performClick();
		waitFor("the fresh list", () -> loaded(screen) && rows(screen).size() == 2 && rows(screen).get(0).equals("fc"));
		assertEquals("[fc, fa]", rows(screen).toString());
		List<String> cached = new ArrayList<String>();
		// The rows cached by ConnectionFacade under FavoritedMe are replaced too, not merged with
		// the old ones.
		for (ConnectionModel c : ConnectionFacade.findByType(screen, VisitorsPagerItem.ToggleType.FavoritedMe)) {
			cached.add(c.getProfile().getUsername());
		}
		assertEquals("[fc, fa]", cached.toString());
	}

	@Test
	public void aReopenedListGoesOnFromTheRowsItHasCached() {
		for (int i = 0; i < 13; i++) {
			// Thirteen favorites, "ma" (30 minutes ago) through "mm" (18). Newest first, "ma" is
			// the last row.
			connect(Connections.FAVORITE, me, woman("m" + (char) ('a' + i)), 30 - i);
		}
		ConnectionsPagerActivity first = openConnections();
		first.findViewById(R.id.visited_tab_button).performClick();
		waitFor("the first page", () -> loaded(first) && rows(first).size() == 10);

		ConnectionsPagerActivity screen = openConnections();
		screen.findViewById(R.id.visited_tab_button).performClick();
		// The second screen shows the ten cached rows at once, and scrolling to row 9 fetches the
		// other three from there.
		assertEquals(10, rows(screen).size());
		((ListView) screen.getCurrentItem().getLayout().findViewById(R.id.list)).setSelection(9);
		waitFor("the rest", () -> rows(screen).size() == 13);
		assertEquals("ma", rows(screen).get(12));
	}

	@Test
	public void aRefreshAnsweredWithAPageThatIsNotTheListKeepsTheRowsAndSaysSo() {
		intro(woman("ivy"), Matches.Answer.YES, Matches.Answer.YES, 5);
		ConnectionsPagerActivity screen = openConnections();
		waitFor("the recent history", () -> loaded(screen));
		BackendServer server = BackendServer.ensureStarted();
		// a proxy's maintenance page in place of the service's answer
		server.register("/ListMatchesInStateService", r -> Response.text(200, "<html>Back soon</html>"));
		try {
			screen.findViewById(R.id.refresh).performClick();
			waitFor("the answer", () -> loaded(screen));
		} finally {
			// Puts the real history service back even if the wait fails, so later tests get real
			// answers.
			MatchServices.register(server);
		}
		// An answer that does not parse as the list leads to the error toast, and the rows shown
		// before stay as they were.
		assertEquals("There was an error getting your matches :'(", ShadowToast.getTextOfLatestToast());
		assertEquals("[ivy: Your chat session expired.]", rows(screen).toString());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The profile page that the viewer's pager shows. */
	private static View shownPage(Activity viewer) {
		// The pager keeps neighbouring pages as children. The shown page is the child whose left
		// edge is currentItem × width: for item 1 at width 480, that is the child at 480. The
		// one-element array lets the lambda set the result. The wait covers the time before the
		// pages are laid out.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
		View[] shown = new View[1];
		waitFor("the shown page", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
					shown[0] = pager.getChildAt(i);
				}
			}
			return shown[0] != null;
		});
		return shown[0];
	}
}

/*
 * Robolectric tests of the Browse tab of MatchesPagerActivity, of its filter screen and of the
 * profile-details screen that comes before it. A Places helper seeds women at set distances and
 * opens the matches screen. The static helpers then page through the grid by scrolling, pick sort
 * orders from a dialog, drag the filter's seek bars with synthetic touch events, tick dialog
 * choices and hand results back to the matches screen. Assertions compare the usernames in the
 * adapter, the cached JSON, the saved filter string and the server-side account.
 */
package com.sylevia.firstbase.matches;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.browsing.BrowsingFilterActivity;
import com.sylevia.firstbase.browsing.BrowsingProfileInterstitialActivity;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.misc.BrowsingFilterCheckbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BrowseTest {

	/**
	 * The cast only holds once the Browse tab is the current pager item; called earlier, it throws
	 * ClassCastException.
	 */
	static BrowseMatchesPagerItem browse(MatchesPagerActivity matches) {
		return (BrowseMatchesPagerItem) matches.getCurrentItem();
	}

	/**
	 * Reads the names from the adapter's full match list, in adapter order, not only the rows on
	 * screen.
	 */
	static List<String> shown(MatchesPagerActivity matches) {
		List<String> names = new ArrayList<String>();
		for (ProfileModel p : browse(matches).getBrowsingAdapter().getMatches()) {
			names.add(p.getUsername());
		}
		return names;
	}

	/** 13 women 1 to 13 miles north of the user, the nearer ones active longer ago; their names by distance. */
	static List<String> thirteenWomen(Places places) {
		List<String> byDistance = new ArrayList<String>();
		for (int i = 0; i < 13; i++) {
			// i = 0 gives "wa", aged 30, at 1; i = 12 gives "wm", aged 32 (12 % 5 = 2), at 13.
			// (char) ('a' + i) runs from 'a' to 'm'.
			places.woman("w" + (char) ('a' + i), 30 + i % 5, 1 + i, (13 - i) * 3, 1);
			byDistance.add("w" + (char) ('a' + i));
		}
		return byDistance;
	}

	static void sortBy(MatchesPagerActivity matches, int sort) {
		matches.findViewById(R.id.sort_button).performClick();
		// The sort constants are used as item positions in the sort dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sort);
	}

	/** Scrolls the grid to its other end, as a finger does, when Browse is ready for its next page. */
	static void scrollForMore(MatchesPagerActivity matches) {
		ListView grid = (ListView) matches.findViewById(R.id.browse_content_container);
		// Does nothing while a page is loading or once the end is known, so repeated polling does
		// not pile up requests.
		if (browse(matches).canLoadMore && !browse(matches).reachedEndOfMatches) {
			// Jumps to the opposite end each call, so the position always changes even if the last
			// call already left the grid at its bottom.
			grid.setSelection(grid.getFirstVisiblePosition() == 0 ? grid.getCount() - 1 : 0);
		}
	}

	/** Scrolls until the next page comes back empty. */
	static void scrollToTheEnd(MatchesPagerActivity matches) {
		// waitFor polls this lambda, and each poll scrolls again, so pages keep loading until one
		// comes back empty.
		waitFor("the end of the list", () -> {
			scrollForMore(matches);
			return browse(matches).reachedEndOfMatches;
		});
	}

	@Test
	public void browseShowsTheGridLoadsMoreWhileScrollingKeepsItCachedAndSorts() {
		List<String> byDistance = thirteenWomen(new Places());
		List<String> byActivity = new ArrayList<String>(byDistance);
		Collections.reverse(byActivity);
		MatchesPagerActivity matches = Places.openMatches();
		matches.findViewById(R.id.browse_tab_button).performClick();
		assertTrue(browse(matches).getLayout().isShown());

		ListView grid = (ListView) matches.findViewById(R.id.browse_content_container);
		waitFor("the first page", () -> shown(matches).size() >= 10);
		// The first page holds at least 10 profiles, and they come in distance order.
		assertEquals(byDistance.subList(0, 10), shown(matches).subList(0, 10));
		// Each grid row holds two profiles, so row 0 shows "wa" as match1 and "wb" as match2.
		assertEquals("wa", ((TextView) grid.getChildAt(0).findViewById(R.id.match1).findViewById(R.id.username)).getText());
		assertEquals("wb", ((TextView) grid.getChildAt(0).findViewById(R.id.match2).findViewById(R.id.username)).getText());
		ImageView photo = (ImageView) grid.getChildAt(0).findViewById(R.id.match1).findViewById(R.id.photo);
		waitFor("the photo", () -> photo.getDrawable() != null);
		scrollToTheEnd(matches);
		assertEquals(byDistance, shown(matches));
		// The cached best-sort JSON includes "wm", the 13th woman, so the pages loaded later are
		// cached too.
		assertTrue(((FirstBaseApplication) matches.getApplication()).mDbHelper.getCachedMatches(BrowseMatchesPagerItem.BEST_SORT)
				.getJson().contains("\"wm\""));

		sortBy(matches, BrowseMatchesPagerItem.LAST_ACTIVE_SORT);
		waitFor("the first page", () -> shown(matches).size() >= 10);
		scrollToTheEnd(matches);
		// The last-active sort gives the reverse of the distance order.
		assertEquals(byActivity, shown(matches));
	}

	@Test
	public void aCachedListAndARefreshedOneGoOnWithTheirNextPageWithoutRepeats() {
		List<String> byDistance = thirteenWomen(new Places());
		MatchesPagerActivity matches = Places.openMatches();
		matches.findViewById(R.id.browse_tab_button).performClick();
		// two pages, the end not known yet
		waitFor("two pages", () -> {
			// Scrolls only while fewer than 13 are shown, so the empty third page is never asked
			// for and the end stays unknown.
			if (shown(matches).size() < 13) {
				scrollForMore(matches);
			}
			return shown(matches).size() == 13;
		});
		sortBy(matches, BrowseMatchesPagerItem.NEAR_SORT);
		waitFor("the nearest", () -> shown(matches).size() >= 10);

		// Switching back to the best sort restores the 13 cached profiles. Scrolling on must then
		// fetch only what follows them; equality with the 13-name list rules out repeats.
		sortBy(matches, BrowseMatchesPagerItem.BEST_SORT);
		waitFor("the cached best matches", () -> shown(matches).size() == 13);
		scrollToTheEnd(matches);
		assertEquals(byDistance, shown(matches));

		// Refresh reloads from the first page, and paging after that again yields each name once.
		matches.findViewById(R.id.refresh).performClick();
		waitFor("the reloaded list", () -> browse(matches).getState() == 2 && shown(matches).size() >= 10);
		scrollToTheEnd(matches);
		assertEquals(byDistance, shown(matches));
	}

	@Test
	public void pastTwoHundredProfilesTheLoadMoreButtonAddsTheNextPageToTheList() {
		Places places = new Places();
		for (int i = 0; i < 205; i++) {
			// 205 women 1.00, 1.01, … 3.04 miles away, so m0 to m204 come in index order.
			places.woman("m" + i, 30, 1 + i / 100.0, 0, 0);
		}
		MatchesPagerActivity matches = Places.openMatches();
		matches.findViewById(R.id.browse_tab_button).performClick();
		waitFor("200 profiles", () -> {
			scrollForMore(matches);
			// Scrolling alone stops at 200 profiles while more can still load; after that the
			// button takes over.
			return shown(matches).size() == 200 && browse(matches).canLoadMore;
		});
		ListView grid = (ListView) matches.findViewById(R.id.browse_content_container);
		// The load-more button only appears with the grid scrolled to its last row.
		grid.setSelection(grid.getCount() - 1);
		waitFor("the load-more button", () -> {
			View more = matches.findViewById(R.id.load_more_button);
			return more != null && more.isShown();
		});
		List<String> first = new ArrayList<String>(shown(matches));
		matches.findViewById(R.id.load_more_button).performClick();
		waitFor("the next page", () -> shown(matches).size() == 205);
		// The next 5 profiles are appended, and the first 200 stay unchanged.
		assertEquals(first, shown(matches).subList(0, 200));
	}

	static MatchesPagerActivity openBrowse(int expected) {
		MatchesPagerActivity matches = Places.openMatches();
		matches.findViewById(R.id.browse_tab_button).performClick();
		// the whole list: the next page came back empty
		waitFor(expected + " profiles", () -> {
			scrollForMore(matches);
			// Done only when loading has settled, the end is known and exactly `expected` names
			// are listed.
			return browse(matches).getState() == 2 && browse(matches).reachedEndOfMatches && shown(matches).size() == expected;
		});
		return matches;
	}

	/** Drags a thumb of the seek bar (of n steps) from one step to another, as a finger does. */
	static void drag(View bar, int from, int to, int n) {
		// half is half the thumb bitmap's width.
		int half = BitmapFactory.decodeResource(bar.getResources(), R.drawable.browse_filter_seekbar_thumb).getWidth() / 2;
		// rounded is the bar width minus half, rounded down to a multiple of n. For a bar 500 wide
		// with a 40-wide thumb and n = 5: 5 * (480 / 5) = 480.
		int rounded = n * ((bar.getWidth() - half) / n);
		// The last step starts two half-thumbs in from the right edge; any other step starts at
		// rounded * from / n, so from = 2 gives 192 in that example.
		int fromX = from >= n - 1 ? bar.getWidth() - 2 * half : rounded * from / n;
		// This is to * rounded / n rounded up; to = 0 gives 0.
		int toX = (to * rounded + n - 1) / n;
		int[][] events = {{MotionEvent.ACTION_DOWN, fromX}, {MotionEvent.ACTION_MOVE, toX}, {MotionEvent.ACTION_UP, toX}};
		for (int[] e : events) {
			long now = SystemClock.uptimeMillis();
			// Each event uses the same y of 5 and no meta state, so only x changes from down to
			// move to up.
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, e[0], e[1], 5, 0));
		}
	}

	/** Leaves only the given choices ticked in the filter's checkbox dialog of a clickable box. */
	static void choose(BrowsingFilterActivity filter, int clickable, int box, String... keep) {
		filter.findViewById(clickable).performClick();
		// Idling the main looper lets the dialog appear before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout boxes = (LinearLayout) filter.findViewById(box);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			// Clicks the dialog item at the same index as each box child that is not listed,
			// toggling it, so the listed choices stay ticked when all start ticked.
			if (!Arrays.asList(keep).contains(((BrowsingFilterCheckbox) boxes.getChildAt(i)).getText())) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		// Closing the dialog and idling again lets the box reflect the clicks before callers read
		// it with ticked().
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> ticked(Activity filter, int box) {
		List<String> names = new ArrayList<String>();
		LinearLayout boxes = (LinearLayout) filter.findViewById(box);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			BrowsingFilterCheckbox checkbox = (BrowsingFilterCheckbox) boxes.getChildAt(i);
			// Collects the ticked labels in the order the box lists them.
			if (checkbox.getChecked()) {
				names.add(checkbox.getText());
			}
		}
		return names;
	}

	static BrowsingFilterActivity openFilter(MatchesPagerActivity matches) {
		matches.findViewById(R.id.filter_button).performClick();
		Intent intent = nextStarted(matches);
		assertEquals(BrowsingFilterActivity.class.getName(), intent.getComponent().getClassName());
		// The filter is started only as an intent, so the test builds the activity itself from
		// that intent.
		BrowsingFilterActivity filter = Robolectric.buildActivity(BrowsingFilterActivity.class, intent).setup().get();
		// the seek bars set themselves up in a measure pass after their first layout, as on a device
		for (int bar : new int[] {R.id.radius_seekbar, R.id.age_seekbar, R.id.height_seekbar}) {
			filter.findViewById(bar).requestLayout();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return filter;
	}

	static void save(MatchesPagerActivity matches, BrowsingFilterActivity filter) {
		// The intent is kept before saving because the result handed to the matches screen below
		// is delivered with it.
		Intent intent = filter.getIntent();
		filter.findViewById(R.id.save_preferences_button).performClick();
		waitFor("the filter to be saved", filter::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		// Robolectric does not pass a finished activity's result back by itself, so it is
		// delivered to the matches screen here.
		shadowOf(matches).receiveResult(intent, Activity.RESULT_OK, null);
	}

	@Test
	public void theFilterNarrowsBrowseAndIsSavedToTheProfileAndTheBackend() {
		Places places = new Places();
		// Each other woman differs from asha in exactly one value: bree's age, cami's "ped", dee's
		// "pet", elle's "ph" and faro's distance of 60, so each filter setting below shuts out one
		// of them.
		places.woman("asha", 30, 2, 0, 1, "pet", 10, "ped", 30, "ph", 60);
		places.woman("bree", 45, 3, 0, 1, "pet", 10, "ped", 30, "ph", 60);
		places.woman("cami", 32, 4, 0, 1, "pet", 10, "ped", 20, "ph", 60);
		places.woman("dee", 31, 5, 0, 1, "pet", 20, "ped", 30, "ph", 60);
		places.woman("elle", 33, 6, 0, 1, "pet", 10, "ped", 30, "ph", 140);
		places.woman("faro", 34, 60, 0, 1, "pet", 10, "ped", 30, "ph", 60);
		MatchesPagerActivity matches = openBrowse(6);
		assertEquals("Filter: Default", ((TextView) matches.findViewById(R.id.filter_button)).getText().toString());

		BrowsingFilterActivity filter = openFilter(matches);
		// Radius bar of 5 steps, from step 2 to step 0, which reads "25 mi.".
		drag(filter.findViewById(R.id.radius_seekbar), 2, 0, 5);
		assertEquals("25 mi.", ((TextView) filter.findViewById(R.id.radius_text)).getText().toString());
		View age = filter.findViewById(R.id.age_seekbar);
		// Age bar of 82 steps, where step = age − 18: the low thumb goes 0 → 7 (25), then the high
		// thumb goes from the last step 81 → 17 (35).
		drag(age, 0, 25 - 18, 82);
		drag(age, 81, 35 - 18, 82);
		assertEquals("25 to 35 years old", ((TextView) filter.findViewById(R.id.age_text)).getText().toString());
		// Height bar of 26 steps, with the high thumb moved from its last step, 25, to step 9.
		drag(filter.findViewById(R.id.height_seekbar), 25, 9, 26);
		assertEquals("<5 ft to 5 ft 8 in", ((TextView) filter.findViewById(R.id.height_text)).getText().toString());
		choose(filter, R.id.ethnicity_clickable, R.id.seeking_ethnicity_box, "Asian");
		choose(filter, R.id.education_clickable, R.id.seeking_education_box, "College");
		assertEquals(Arrays.asList("Asian"), ticked(filter, R.id.seeking_ethnicity_box));
		save(matches, filter);

		waitFor("the filtered profiles", () -> browse(matches).getState() == 2 && shown(matches).equals(Arrays.asList("asha")));
		assertEquals("Filter: Custom", ((TextView) matches.findViewById(R.id.filter_button)).getText().toString());
		// The saved filter string is written both to the "profile" preferences and, through the
		// backend, to the server-side account.
		assertEquals("25:25:35:1:0:4:10:100",
				matches.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("filter", null));
		synchronized (places.store) {
			assertEquals("25:25:35:1:0:4:10:100", places.user.preferences.get("filter"));
		}
		TestSupport.assertTokenOnlyOverHttps("/UpdateAccountService", places.user);
	}

	@Test
	public void aSavedEducationOrBodyTypeFilterShowsWhenTheFilterOpensAgain() {
		new Places().woman("gail", 30, 2, 0, 1, "ped", 30, "pb", 20);
		MatchesPagerActivity matches = openBrowse(1);
		BrowsingFilterActivity filter = openFilter(matches);
		choose(filter, R.id.education_clickable, R.id.seeking_education_box, "College");
		choose(filter, R.id.bodytype_clickable, R.id.seeking_body_type_box, "Athletic", "Average");
		save(matches, filter);

		// Reopening the filter has to tick again the education and body type choices saved before.
		filter = openFilter(matches);
		assertEquals(Arrays.asList("College"), ticked(filter, R.id.seeking_education_box));
		assertEquals(Arrays.asList("Athletic", "Average"), ticked(filter, R.id.seeking_body_type_box));
	}

	@Test
	public void updatingTheLocationMovesTheUserAndBrowseShowsWhoIsNearThere() {
		Places places = new Places();
		places.woman("ivy", 30, 2, 0, 1);
		places.woman("jo", 31, 345, 0, 1);
		MatchesPagerActivity matches = openBrowse(1);
		assertEquals(Arrays.asList("ivy"), shown(matches));

		shadowOf(matches.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) matches.getSystemService(Context.LOCATION_SERVICE);
		// with location off the list stays as it was
		shadowOf(locations).setLocationEnabled(false);
		matches.findViewById(R.id.update_location_button).performClick();
		assertEquals("Sorry, we were unable to identify your location.", ShadowToast.getTextOfLatestToast());
		// The failed update leaves Browse in the state it was in.
		assertEquals(2, browse(matches).getState());
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		matches.findViewById(R.id.update_location_button).performClick();
		Criteria coarse = new Criteria();
		coarse.setAccuracy(Criteria.ACCURACY_COARSE);
		// Uses the provider a coarse request would choose; only the network provider is enabled
		// here.
		Location there = new Location(locations.getBestProvider(coarse, true));
		// One degree of latitude is about 69 miles, so 345 / 69.0 places the new fix 345 miles
		// north, where jo is.
		there.setLatitude(places.lat + 345 / 69.0);
		there.setLongitude(places.lon);
		there.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(there);

		waitFor("who is near the new place", () -> browse(matches).getState() == 2 && shown(matches).equals(Arrays.asList("jo")));
		synchronized (places.store) {
			// The server account moved to the new latitude, to within 0.0001 degrees.
			assertEquals(places.lat + 345 / 69.0, places.user.lat, 0.0001);
		}
	}

	@Test
	public void browseAsksForTheMissingProfileDetailsFirstAndOpensOnceTheyAreSaved() {
		Places places = new Places();
		places.woman("kim", 30, 2, 0, 1);
		synchronized (places.store) {
			for (String key : new String[] {"ph", "pb", "ped", "pet"}) {
				// Zeroing these four details on the account makes Browse ask for them first;
				// pullProfile brings the zeros into the app.
				places.user.attributes.put(key, 0);
			}
		}
		places.pullProfile();
		MatchesPagerActivity matches = Places.openMatches();
		matches.findViewById(R.id.browse_tab_button).performClick();
		Intent gate = nextStarted(matches);
		assertEquals(BrowsingProfileInterstitialActivity.class.getName(), gate.getComponent().getClassName());

		BrowsingProfileInterstitialActivity screen = Robolectric.buildActivity(BrowsingProfileInterstitialActivity.class, gate)
				.setup().get();
		((EditText) screen.findViewById(R.id.edit_description)).setText("Hiker");
		for (int choice : new int[] {R.id.height_container, R.id.body_type_container, R.id.education_container,
				R.id.ethnicity_container}) {
			screen.findViewById(choice).performClick();
			// Picks the first item of each of the four choice dialogs.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		screen.findViewById(R.id.save_profile_button).performClick();
		waitFor("the details to be saved", screen::isFinishing);
		synchronized (places.store) {
			// Picking the first height item stores 20 on the account.
			assertEquals(20, (int) places.user.attributes.get("ph"));
			assertEquals("Hiker", places.user.description);
		}
		Intent next = nextStarted(screen);
		assertEquals(MatchesPagerActivity.class.getName(), next.getComponent().getClassName());
		MatchesPagerActivity browse = Robolectric.buildActivity(MatchesPagerActivity.class, next).setup().get();
		// Once the details are saved, the interstitial starts the matches screen, which opens
		// straight on Browse and lists kim.
		waitFor("Browse",
				() -> browse.getCurrentItem() instanceof BrowseMatchesPagerItem && shown(browse).equals(Arrays.asList("kim")));
	}
}

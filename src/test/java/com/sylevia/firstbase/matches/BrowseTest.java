package com.sylevia.firstbase.matches;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ProfileModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrowseTest {

	static BrowseMatchesPagerItem browse(MatchesPagerActivity matches) {
		return (BrowseMatchesPagerItem) matches.getCurrentItem();
	}

	static List<String> shown(MatchesPagerActivity matches) {
		List<String> names = new ArrayList<String>();
		for (ProfileModel p : browse(matches).getBrowsingAdapter().getMatches()) {
			names.add(p.getUsername());
		}
		return names;
	}

	@Test
	public void browseShowsTheGridLoadsMoreWhileScrollingKeepsItCachedAndSorts() {
		Places places = new Places();
		List<String> byDistance = new ArrayList<String>();
		List<String> byActivity = new ArrayList<String>(Arrays.asList(new String[13]));
		for (int i = 0; i < 13; i++) {
			// nearer ones were active longer ago
			places.woman("w" + (char) ('a' + i), 30 + i % 5, 1 + i, (13 - i) * 3, 1);
			byDistance.add("w" + (char) ('a' + i));
			byActivity.set(12 - i, "w" + (char) ('a' + i));
		}
		MatchesPagerActivity matches = Places.openMatches(MatchesPagerActivity.NOW_PAGE);
		matches.findViewById(R.id.browse_tab_button).performClick();
		assertEquals(View.VISIBLE, browse(matches).getLayout().getVisibility());

		ListView grid = (ListView) matches.findViewById(R.id.browse_content_container);
		waitFor("the first page", () -> shown(matches).size() >= 10);
		assertEquals(byDistance.subList(0, 10), shown(matches).subList(0, 10));
		grid.setSelection(5);
		waitFor("the next page", () -> shown(matches).size() == 13);
		assertEquals(byDistance, shown(matches));
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("wa", ((android.widget.TextView) cell.findViewById(R.id.match1).findViewById(R.id.username)).getText().toString());
		assertTrue(((FirstBaseApplication) matches.getApplication()).mDbHelper.getCachedMatches(BrowseMatchesPagerItem.BEST_SORT)
				.getJson().contains("\"wm\""));

		matches.findViewById(R.id.sort_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BrowseMatchesPagerItem.LAST_ACTIVE_SORT);
		waitFor("the most recently active", () -> shown(matches).size() == 13 && shown(matches).equals(byActivity));
	}
}

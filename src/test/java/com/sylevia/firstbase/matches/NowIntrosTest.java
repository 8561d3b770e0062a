package com.sylevia.firstbase.matches;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.matches.profile.NowMatchProfileView;

import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Account;

import com.sylevia.firstbase.AppTestRunner;

@RunWith(DevRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class NowIntrosTest {

	/** The intro card the Now pager shows. */
	static NowMatchProfileView shownCard(MatchesPagerActivity matches) {
		ViewPager pager = matches.getNowMatchesItem().getFlipper();
		String wanted = "(" + (pager.getCurrentItem() + 1) + " of ";
		for (int i = 0; i < pager.getChildCount(); i++) {
			// each page is the fragment's frame around the card
			View card = ((android.view.ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (text(card, R.id.match_count).startsWith(wanted)) {
				return (NowMatchProfileView) card;
			}
		}
		throw new AssertionError("no card for page " + pager.getCurrentItem());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void theIntrosShowEachProfileWithItsCountdownAndStepThroughPreviousAndNext() {
		Places places = new Places();
		Account[] women = {
				places.woman("amelia", 34, 2, 0, 1, "pb", 20, "ph", 60),
				places.woman("bianca", 31, 3, 1, 1),
				places.woman("carla", 38, 4, 5, 2),
				places.woman("dora", 29, 5, 0, 1)};
		MatchesPagerActivity matches = Places.openMatches(MatchesPagerActivity.NOW_PAGE);
		waitFor("the intros", () -> matches.getNowMatchesItem().getAdapterHelper().getMatches().size() == 4);
		waitFor("the first card", () -> matches.getNowMatchesItem().getFlipper().getChildCount() > 0);

		NowMatchProfileView card = shownCard(matches);
		assertEquals("(1 of 4)", text(card, R.id.match_count));
		assertEquals("amelia?", text(card, R.id.username));
		assertEquals("34", text(card, R.id.age_text));
		assertEquals("Athletic", text(card, R.id.body_type_text));
		assertEquals(View.GONE, card.findViewById(R.id.match_prev).getVisibility());
		assertTrue(text(card, R.id.expires_at), text(card, R.id.expires_at).startsWith("Expires in 0:59:"));

		for (int i = 1; i < women.length; i++) {
			shownCard(matches).findViewById(R.id.match_next).performClick();
			waitFor("card " + (i + 1), () -> true);
			assertEquals("(" + (i + 1) + " of 4)", text(shownCard(matches), R.id.match_count));
			assertEquals(women[i].username + "?", text(shownCard(matches), R.id.username));
		}
		assertEquals(View.GONE, shownCard(matches).findViewById(R.id.match_next).getVisibility());
		shownCard(matches).findViewById(R.id.match_prev).performClick();
		waitFor("card 3", () -> true);
		assertEquals("carla?", text(shownCard(matches), R.id.username));
	}
}

/*
 * Drives the Now page of the Matches screen against the backend. Members are placed through
 * Places, the screen is opened, and each test waits for the intro list to reach a size before it
 * reads the card on show. The helpers find the shown card among the pager's kept pages by its "(n
 * of m)" label, answer an intro and wait for it to leave, and read the match status the backend
 * holds for the signed-in user. The tests cover stepping through cards, the three answers, mutual
 * yeses leading to chat, the countdown, the empty-screen panels and a missed intro.
 */
package com.sylevia.firstbase.matches;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.ViewMissedMatchActivity;
import com.sylevia.firstbase.browsing.BrowsingProfileInterstitialActivity;
import com.sylevia.firstbase.chats.ChatActivity;
import com.sylevia.firstbase.connections.VisitedPagerItem;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.matches.profile.NowMatchProfileView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Connections;
import backend.Matches;

@RunWith(AppTestRunner.class)
public class NowIntrosTest {

	/** The intro card the Now pager shows. */
	static NowMatchProfileView shownCard(MatchesPagerActivity matches) {
		ViewPager pager = matches.getNowMatchesItem().getFlipper();
		// The ViewPager keeps neighbouring pages as children, and their child order is not page
		// order, so the card is picked by its count label: on page index 2 it looks for a label
		// starting "(3 of ".
		String wanted = "(" + (pager.getCurrentItem() + 1) + " of ";
		for (int i = 0; i < pager.getChildCount(); i++) {
			// each page is the fragment's frame around the card
			View card = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (text(card, R.id.match_count).startsWith(wanted)) {
				return (NowMatchProfileView) card;
			}
		}
		throw new AssertionError("no card for page " + pager.getCurrentItem());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static MatchesPagerActivity openWithIntros(int count) {
		MatchesPagerActivity matches = Places.openMatches();
		// There are two waits because the adapter can hold all intros before the pager has built
		// any card view to read.
		waitFor(count + " intros", () -> matches.getNowMatchesItem().getAdapterHelper().getMatches().size() == count);
		waitFor("the first card", () -> matches.getNowMatchesItem().getFlipper().getChildCount() > 0);
		return matches;
	}

	@Test
	public void theIntrosShowEachProfileWithItsCountdownAndStepThroughPreviousAndNext() {
		Places places = new Places();
		Account[] women = {
				places.woman("amelia", 34, 2, 0, 1, "pb", 20, "ph", 60),
				places.woman("bianca", 31, 3, 1, 1),
				places.woman("carla", 38, 4, 5, 2),
				places.woman("dora", 29, 5, 0, 1)};
		// Four women are placed 2 to 5 miles north and were active from now to 5 hours ago. Once
		// all four are in the list, the loop below expects their cards in the order the array
		// lists them.
		MatchesPagerActivity matches = openWithIntros(4);

		NowMatchProfileView card = shownCard(matches);
		assertEquals("(1 of 4)", text(card, R.id.match_count));
		assertEquals("amelia?", text(card, R.id.username));
		assertEquals("34", text(card, R.id.age_text));
		assertEquals("Athletic", text(card, R.id.body_type_text));
		// The first card has no Previous button.
		assertEquals(View.GONE, card.findViewById(R.id.match_prev).getVisibility());
		// Only the prefix is compared, so seconds that pass before the card is drawn cannot fail
		// the check; the full text serves as the failure message.
		assertTrue(text(card, R.id.expires_at), text(card, R.id.expires_at).startsWith("Expires in 0:59:"));

		for (int i = 1; i < women.length; i++) {
			shownCard(matches).findViewById(R.id.match_next).performClick();
			// Idling the main looper lets the pager finish its page change before the next card is
			// looked up.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("(" + (i + 1) + " of 4)", text(shownCard(matches), R.id.match_count));
			assertEquals(women[i].username + "?", text(shownCard(matches), R.id.username));
		}
		// On the fourth card Next is gone, and one Previous click goes back to the third woman.
		assertEquals(View.GONE, shownCard(matches).findViewById(R.id.match_next).getVisibility());
		shownCard(matches).findViewById(R.id.match_prev).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("carla?", text(shownCard(matches), R.id.username));
	}

	static String status(Places places, Account member) {
		synchronized (places.store) {
			// Reads under the store's lock, because Account and match data are only changed under
			// it; statusFor gives the match state as the signed-in user sees it at this moment.
			return places.store.matches.between(places.user.id, member.id).statusFor(places.user.id, System.currentTimeMillis());
		}
	}

	/** Answers the shown intro with the button and waits for it to leave the list. */
	static void answer(MatchesPagerActivity matches, int button, int left) {
		shownCard(matches).findViewById(button).performClick();
		// left is the list size expected after the answer; waiting on that size, not on the click,
		// covers the round trip to the backend.
		waitFor("the answer", () -> matches.getNowMatchesItem().getAdapterHelper().getMatches().size() == left);
	}

	@Test
	public void yesNotNowAndNeverTakeTheIntroOffTheListAndReachTheBackend() {
		Places places = new Places();
		Account ada = places.woman("ada", 30, 1, 0, 1);
		Account bea = places.woman("bea", 31, 2, 0, 1);
		Account cleo = places.woman("cleo", 32, 3, 0, 1);
		Account dina = places.woman("dina", 33, 4, 0, 1);
		MatchesPagerActivity matches = openWithIntros(4);

		// A first Yes shows a toast and an info dialog; the dialog is dismissed so the later
		// answers start with no dialog open.
		answer(matches, R.id.yes_button, 3);
		assertEquals("You said 'Yes'.", ShadowToast.getTextOfLatestToast());
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You said 'Yes'!", shadowOf(info).getTitle());
		info.dismiss();
		assertEquals(Matches.IM_WAITING, status(places, ada));
		assertEquals("bea?", text(shownCard(matches), R.id.username));
		// The next woman's card is renumbered as 1 of 3 once the answered intro is gone.
		assertEquals("(1 of 3)", text(shownCard(matches), R.id.match_count));

		answer(matches, R.id.yes_button, 2);
		// The latest dialog is still the dismissed one, so a second Yes that raises no new dialog
		// reads as not showing.
		assertFalse("the info dialog shows once", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Matches.IM_WAITING, status(places, bea));

		answer(matches, R.id.not_now_button, 1);
		assertEquals("You said 'Not Now'.", ShadowToast.getTextOfLatestToast());
		// Not Now leaves the user as the rejector of that match.
		assertEquals(Matches.REJECTOR, status(places, cleo));

		// Never asks for confirmation first, and only the positive button sends the block.
		// Afterwards her id is in the user's blocked set and, with no intros left, the second
		// empty-screen panel shows.
		shownCard(matches).findViewById(R.id.never_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to block dina?", shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the last answer", () -> matches.getNowMatchesItem().getAdapterHelper().getMatches().isEmpty());
		assertEquals(Matches.BLOCKER, status(places, dina));
		assertTrue(places.user.blocked.contains(dina.id));
		assertEquals(View.VISIBLE, matches.findViewById(R.id.viewstub_scenario_two).getVisibility());
	}

	@Test
	public void whenBothSayYesThePairCanChat() {
		Places places = new Places();
		Account eve = places.woman("eve", 30, 1, 0, 1);
		Account fay = places.woman("fay", 31, 2, 0, 1);
		// Both women are introduced and answer Yes on the backend before the screen opens, so each
		// card already says she wants to chat.
		synchronized (places.store) {
			long now = System.currentTimeMillis();
			places.store.matches.introduce(places.user, now);
			for (Account woman : new Account[] {eve, fay}) {
				places.store.matches.answer(places.store.matches.between(places.user.id, woman.id), woman.id,
						Matches.Answer.YES, now);
			}
		}
		MatchesPagerActivity matches = openWithIntros(2);
		NowMatchProfileView card = shownCard(matches);
		assertEquals(View.VISIBLE, card.findViewById(R.id.chat_now_container).getVisibility());
		assertEquals("She wants to chat.", text(card, R.id.said_yes));

		// Chat Now starts ChatActivity with the match parcel and makes the match established; that
		// intro then leaves the list, leaving one.
		card.findViewById(R.id.chat_now_button).performClick();
		Intent chat = nextStarted(matches);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("eve", ((NowMatchModel) chat.getParcelableExtra("match")).getProfile().getUsername());
		assertEquals(Matches.ESTABLISHED, status(places, eve));

		waitFor("the chat intro to leave", () -> matches.getNowMatchesItem().getAdapterHelper().getMatches().size() == 1);
		// For the second woman, who already said Yes, answering Yes offers a chat instead, and
		// confirming it starts the chat with her.
		answer(matches, R.id.yes_button, 0);
		AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Chat with fay?", shadowOf(ready).getTitle());
		ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("fay", ((NowMatchModel) nextStarted(matches).getParcelableExtra("match")).getProfile().getUsername());
		assertEquals(Matches.ESTABLISHED, status(places, fay));
	}

	static int secondsLeft(MatchesPagerActivity matches) {
		// Turns "Expires in H:MM:SS" into seconds: "Expires in 0:59:12" gives 0*3600 + 59*60 + 12
		// = 3552.
		String[] hms = text(shownCard(matches), R.id.expires_at).replace("Expires in ", "").split(":");
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
	}

	@Test
	public void afterAnAnswerTheCountdownStillTicksOneSecondPerSecond() {
		Places places = new Places();
		places.woman("gwen", 30, 1, 0, 1);
		places.woman("hana", 31, 2, 0, 1);
		MatchesPagerActivity matches = openWithIntros(2);
		answer(matches, R.id.not_now_button, 1);
		// After Not Now on the first intro, this wait also covers the pager redrawing on the
		// remaining woman's card.
		waitFor("the card of the intro left", () -> text(shownCard(matches), R.id.username).equals("hana?"));
		int before = secondsLeft(matches);
		// Three idled seconds must move the countdown by exactly three, so the timer still ticks
		// once a second after the list changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(before - 3, secondsLeft(matches));
	}

	/** The one empty-screen panel that shows (the others are not inflated or hidden). */
	static void assertOnlyPanel(MatchesPagerActivity matches, int shown) {
		for (int panel : new int[] {R.id.viewstub_scenario_one, R.id.viewstub_scenario_onehalf, R.id.viewstub_scenario_two,
				R.id.viewstub_scenario_three}) {
			View view = matches.findViewById(panel);
			// A panel must show exactly when it is the wanted one; a panel that was never inflated
			// is not found, so null counts as not shown.
			assertEquals(panel == shown, view != null && view.isShown());
		}
	}

	@Test
	public void withoutIntrosNowSuggestsEditingTheProfileThenThePreferences() {
		Places places = new Places();
		synchronized (places.store) {
			// The ph attribute is set to 0 and the profile pulled again, because the app reads its
			// own profile from the saved prefs, not from the backend; with it the empty screen
			// shows the first panel.
			places.user.attributes.put("ph", 0);
		}
		places.pullProfile();
		MatchesPagerActivity matches = Places.openMatches();
		waitFor("the empty screen", () -> matches.findViewById(R.id.match_empty_container).isShown());
		assertOnlyPanel(matches, R.id.viewstub_scenario_one);
		// The first panel's button leads to the browsing interstitial.
		matches.findViewById(R.id.no_matches_browse_profiles).performClick();
		assertEquals(BrowsingProfileInterstitialActivity.class.getName(), nextStarted(matches).getComponent().getClassName());

		synchronized (places.store) {
			places.user.attributes.put("ph", 100);
		}
		places.pullProfile();
		// After ph is set, the profile pulled and Refresh clicked, the empty screen switches to
		// the in-between panel.
		matches.findViewById(R.id.refresh).performClick();
		waitFor("the other empty screen", () -> matches.findViewById(R.id.viewstub_scenario_onehalf) != null
				&& matches.findViewById(R.id.viewstub_scenario_onehalf).isShown());
		assertOnlyPanel(matches, R.id.viewstub_scenario_onehalf);
	}

	@Test
	public void aMissedIntroShowsItsPhotoWhichOpensTheProfileAndRecordsTheVisit() {
		Places places = new Places();
		Account ines = places.woman("ines", 30, 1, 0, 1, "ped", 30);
		synchronized (places.store) {
			long now = System.currentTimeMillis();
			// introduce returns the intro. Its start is backdated by the lifetime plus a second,
			// and expiresAt is set a second in the past, so it counts as missed and the third
			// panel shows it.
			places.store.matches.introduce(places.user, ines, now - Matches.INTRO_LIFETIME - 1000).expiresAt = now - 1000;
		}
		MatchesPagerActivity matches = Places.openMatches();
		waitFor("the missed intro", () -> matches.findViewById(R.id.viewstub_scenario_three) != null);
		assertOnlyPanel(matches, R.id.viewstub_scenario_three);
		View window = matches.getWindow().getDecorView();
		assertEquals("Looks like you missed an Intro.", text(window, R.id.no_matches_users_profile_textview1));
		assertTrue(text(window, R.id.bottom_text).contains(" her "));

		matches.findViewById(R.id.photo).performClick();
		Intent view = nextStarted(matches);
		assertEquals(ViewMissedMatchActivity.class.getName(), view.getComponent().getClassName());
		// Robolectric only records the started intent, so the profile screen is built from it
		// here.
		ViewMissedMatchActivity profile = Robolectric.buildActivity(ViewMissedMatchActivity.class, view).setup().get();
		assertEquals("ines", text(profile.getWindow().getDecorView(), R.id.username));
		assertEquals("College", text(profile.getWindow().getDecorView(), R.id.education_text));
		// Opening the missed profile records a view on the backend and a Viewed row in the local
		// database.
		waitFor("the visit on the backend",
				() -> places.backendHas(s -> s.connections.has(Connections.VIEW, places.user.id, ines.id)));
		assertEquals("ines",
				ConnectionFacade.findByType(profile, VisitedPagerItem.ToggleType.Viewed).get(0).getProfile().getUsername());
	}

	@Test
	public void anIntroAnsweredAfterSwitchingTabsLeavesTheList() {
		Places places = new Places();
		places.woman("jill", 30, 1, 0, 1);
		places.woman("kate", 31, 2, 0, 1);
		MatchesPagerActivity matches = openWithIntros(2);
		matches.findViewById(R.id.browse_tab_button).performClick();
		matches.findViewById(R.id.now_tab_button).performClick();
		// After the round trip through Browse, the wait needs a page and the first woman's card
		// again; the answer must still take her intro off the list.
		waitFor("the intros again", () -> matches.getNowMatchesItem().getFlipper().getChildCount() > 0
				&& text(shownCard(matches), R.id.username).equals("jill?"));
		answer(matches, R.id.not_now_button, 1);
		assertEquals("kate?", text(shownCard(matches), R.id.username));
	}
}

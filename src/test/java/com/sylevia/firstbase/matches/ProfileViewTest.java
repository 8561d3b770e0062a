/*
 * Opens a member's profile from the Browse grid and checks what the profile pager shows, each
 * action on it, and the photo viewer. openFirstMember clicks the first grid cell and builds the
 * started ViewBrowsableMatchActivity from its recorded intent; shown picks the page whose member
 * name matches the username on screen. Actions are checked on two sides: through toasts, dialogs
 * and started intents in the app, and through the Store under its lock or the local
 * ConnectionFacade tables. Tests that change a backend service's replies put it back in a finally
 * block.
 */
package com.sylevia.firstbase.matches;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.HelpActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.browsing.ViewBrowsableMatchActivity;
import com.sylevia.firstbase.connections.VisitedPagerItem;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.inbox.ComposeMessageActivity;
import com.sylevia.firstbase.util.Utils;
import com.sylevia.firstbase.viewmatch.ViewMatch;
import com.sylevia.firstbase.viewphoto.ViewPhotoActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.BackendServer;
import backend.Connections;
import backend.MessageServices;
import backend.Messages;
import backend.Response;

@RunWith(AppTestRunner.class)
public class ProfileViewTest {

	/** Browse, then a tap on the first member of the grid. */
	static ViewBrowsableMatchActivity openFirstMember(int members) {
		MatchesPagerActivity matches = BrowseTest.openBrowse(members);
		ListView grid = (ListView) matches.findViewById(R.id.browse_content_container);
		// The grid is a ListView of rows, and the first member is the match1 cell of the first
		// row.
		grid.getChildAt(0).findViewById(R.id.match1).performClick();
		Intent intent = nextStarted(matches);
		assertEquals(ViewBrowsableMatchActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records the start instead of launching it, so the activity is built from the
		// recorded intent.
		return Robolectric.buildActivity(ViewBrowsableMatchActivity.class, intent).setup().get();
	}

	/** The profile the pager shows. */
	static ViewMatch shown(Activity screen) {
		String name = text(screen.getWindow().getDecorView(), R.id.username);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager keeps neighbouring pages as children, so the shown page is the one whose
			// profile name equals the username on screen; each child is a frame around its
			// ViewMatch.
			ViewMatch page = (ViewMatch) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (page.getProfile().getUsername().equals(name)) {
				return page;
			}
		}
		throw new AssertionError("no page for " + name);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void aMemberFromBrowseShowsPhotoAgeDistanceAndDetailsAndTheNextOneIsASwipeAway() {
		Places places = new Places();
		// Placed 2 miles north, the first woman shows "2.0 miles". With age 30 and a 1 January
		// birthday, her age reads 30 on any day of the year. Her two photos make the gallery count
		// "2".
		places.woman("lana", 30, 2, 0, 2, "pb", 20, "ped", 30, "ph", 90);
		places.woman("mona", 33, 3, 30, 1);
		ViewBrowsableMatchActivity screen = openFirstMember(2);

		assertEquals("lana", text(screen.getWindow().getDecorView(), R.id.username));
		ViewMatch lana = shown(screen);
		assertEquals("30", text(lana, R.id.age_text));
		assertEquals("2.0 miles", text(lana, R.id.distance_text));
		assertEquals("Distance", text(lana, R.id.distance_label));
		assertEquals("Woman seeking men", text(lana, R.id.seeking_text));
		assertEquals("Athletic", text(lana, R.id.body_type_text));
		assertEquals("5 ft 7 in (170 cm)", text(lana, R.id.height_text));
		// The photo and the gallery button appear only after loading, so they are waited for
		// rather than asserted at once.
		waitFor("the photo", () -> ((ImageView) lana.findViewById(R.id.match_picture)).getDrawable() != null);
		waitFor("the photo count", () -> lana.findViewById(R.id.photo_gallery).getVisibility() == View.VISIBLE);
		assertEquals("2", text(lana, R.id.photo_gallery_text));
		assertEquals(View.GONE, screen.findViewById(R.id.prev_match).getVisibility());

		// Next steps to the second and last woman, so Next hides and Previous shows.
		screen.findViewById(R.id.next_match).performClick();
		waitFor("the next member", () -> "mona".equals(text(screen.getWindow().getDecorView(), R.id.username)));
		assertEquals("33", text(shown(screen), R.id.age_text));
		assertEquals(View.GONE, screen.findViewById(R.id.next_match).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.prev_match).getVisibility());
	}

	@Test
	public void aWinkThatGetsNoAnswerShowsTheError() {
		new Places().woman("nora", 30, 2, 0, 1);
		ViewMatch profile = shown(openFirstMember(1));
		// failRequests on the send-message path makes the wink fail. The finally block passes
		// null, so later tests get the service back even if the wait times out.
		BackendServer.ensureStarted().failRequests("/SendMessageService", 0);
		try {
			profile.findViewById(R.id.send_wink_button).performClick();
			waitFor("the error", () -> "There was an error sending your message. Try again later."
					.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			BackendServer.ensureStarted().failRequests("/SendMessageService", null);
		}
	}

	@Test
	public void favoriteWinkMessageBlockAndReportReachTheBackendAndTheLocalDatabase() {
		Places places = new Places();
		Account nora = places.woman("nora", 30, 2, 0, 1);
		ViewBrowsableMatchActivity screen = openFirstMember(1);
		ViewMatch profile = shown(screen);

		// Favorite is a toggle: the first click adds her id on the backend and a Favorited row
		// locally, and the second click removes both.
		profile.findViewById(R.id.favorite_button).performClick();
		assertEquals("Saved nora to Favorites!", ShadowToast.getTextOfLatestToast());
		waitFor("the favorite on the backend", () -> places.backendHas(s -> places.user.favorites.contains(nora.id)));
		assertEquals("nora",
				ConnectionFacade.findByType(screen, VisitedPagerItem.ToggleType.Favorited).get(0).getProfile().getUsername());
		profile.findViewById(R.id.favorite_button).performClick();
		waitFor("the favorite removed", () -> places.backendHas(s -> !places.user.favorites.contains(nora.id)));
		assertTrue(ConnectionFacade.findByType(screen, VisitedPagerItem.ToggleType.Favorited).isEmpty());

		profile.findViewById(R.id.send_wink_button).performClick();
		waitFor("the wink", () -> "Wink successfully sent to nora.".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.assertTokenOnlyOverHttps("/SendMessageService", places.user);
		// A second wink right away is refused with a toast, and the store still holds one wink
		// message, unread for her.
		profile.findViewById(R.id.send_wink_button).performClick();
		assertEquals("Sorry, you just recently winked this user.", ShadowToast.getTextOfLatestToast());
		synchronized (places.store) {
			Messages.Thread winks = places.store.messages.winkThread(places.user.id, nora.id);
			assertEquals(1, winks.messages.size());
			assertTrue(winks.isUnreadFor(nora.id));
		}

		// Without premium, Send Message opens billing; once the user is marked premium, the same
		// button opens the composer.
		profile.findViewById(R.id.send_message_button).performClick();
		assertEquals(BillingActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		Utils.setUserPremium(screen, true);
		profile.findViewById(R.id.send_message_button).performClick();
		Intent compose = nextStarted(screen);
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());

		// Block asks for confirmation; after it the button reads Unblock and one Blocked row
		// exists locally. Unblock asks again, removes the BLOCK connection and turns the label
		// back.
		profile.findViewById(R.id.block_button).performClick();
		AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Block nora?", shadowOf(block).getTitle());
		block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the block on the backend", () -> places.backendHas(s -> places.user.blocked.contains(nora.id)));
		assertEquals("Unblock", text(profile, R.id.block_button));
		assertEquals(1, ConnectionFacade.findByType(screen, VisitedPagerItem.ToggleType.Blocked).size());
		profile.findViewById(R.id.block_button).performClick();
		AlertDialog unblock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unblock nora?", shadowOf(unblock).getTitle());
		unblock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the block lifted",
				() -> places.backendHas(s -> !s.connections.has(Connections.BLOCK, places.user.id, nora.id)));
		assertEquals("Block", text(profile, R.id.block_button));

		profile.findViewById(R.id.report_button).performClick();
		Intent report = nextStarted(screen);
		assertEquals(HelpActivity.class.getName(), report.getComponent().getClassName());
		// Report opens HelpActivity on an external page whose path holds both ids, each passed
		// through Utils.encrypt.
		assertEquals("http://localhost:8480/mmn/ru/myid/" + Utils.encrypt(places.user.id) + "/id/" + Utils.encrypt(nora.id),
				report.getStringExtra("externalPage"));
	}

	@Test
	public void aWinkTheBackendAnswersWithoutAMessageStillCountsAsSent() {
		new Places().woman("rita", 30, 2, 0, 1);
		ViewBrowsableMatchActivity screen = openFirstMember(1);
		BackendServer server = BackendServer.ensureStarted();
		// The service is swapped for one that replies plain OK with no message, and the wink must
		// still count as sent; MessageServices.register in the finally block puts the message
		// services back.
		server.register("/SendMessageService", r -> Response.text(200, "OK"));
		try {
			shown(screen).findViewById(R.id.send_wink_button).performClick();
			waitFor("the wink", () -> "Wink successfully sent to rita.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			MessageServices.register(server);
		}
	}

	@Test
	public void thePhotoViewerStepsThroughTheMembersPhotos() {
		Places places = new Places();
		places.woman("opal", 30, 2, 0, 3);
		ViewBrowsableMatchActivity screen = openFirstMember(1);
		ViewMatch profile = shown(screen);
		waitFor("the gallery button", () -> profile.findViewById(R.id.photo_gallery).getVisibility() == View.VISIBLE);
		profile.findViewById(R.id.photo_gallery).performClick();
		Intent intent = nextStarted(screen);
		// Three photos give three URIs in the intent, and the first is the profile's main photo.
		ArrayList<String> photos = intent.getStringArrayListExtra("photos");
		assertEquals(3, photos.size());
		assertEquals(profile.getProfile().getPhotoURI(), photos.get(0));

		// The viewer is built from the recorded intent and starts at index 0, so Previous is
		// invisible and the count reads 1 of 3.
		ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
		View window = viewer.getWindow().getDecorView();
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("1 of 3", text(window, R.id.photo_count));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.prev_photo).getVisibility());
		// Two Next clicks reach 3 of 3, where Next turns invisible; one Previous click then gives
		// 2 of 3 with Previous visible again.
		viewer.findViewById(R.id.next_photo).performClick();
		viewer.findViewById(R.id.next_photo).performClick();
		assertEquals("3 of 3", text(window, R.id.photo_count));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.next_photo).getVisibility());
		viewer.findViewById(R.id.prev_photo).performClick();
		assertEquals("2 of 3", text(window, R.id.photo_count));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.prev_photo).getVisibility());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Every kept page must have its image loaded, and at least one page must exist, since an
		// empty pager would pass the loop.
		waitFor("the photo", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (((ImageView) pager.getChildAt(i).findViewById(R.id.photo)).getDrawable() == null) {
					return false;
				}
			}
			return pager.getChildCount() > 0;
		});

		// Exit finishes the viewer, and its result code is RESULT_CANCELED.
		viewer.findViewById(R.id.exit).performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
	}
}

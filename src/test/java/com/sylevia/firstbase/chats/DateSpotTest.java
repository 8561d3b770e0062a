/*
 * Checks the chat's venue search. The bar in ChatActivity starts YelpListActivity for a result,
 * and that list loads venues for the pair. A new search replaces them, and the picked venue comes
 * back as text in the chat entry, which the partner's XMPP client then receives once it is sent.
 * openYelp launches and builds the list and returns the starting intent through an array, so the
 * test can later hand the result back to the chat.
 */
package com.sylevia.firstbase.chats;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static com.sylevia.firstbase.chats.Chats.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.YelpListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import backend.Account;
import backend.Matches;

@RunWith(AppTestRunner.class)
public class DateSpotTest {

	private Chats.Partner partner;

	@After
	public void leaveChat() {
		if (partner != null) {
			partner.leave();
		}
		Chats.app().logoutOfChat();
	}

	/**
	 * Names in adapter order, read from the adapter rather than from laid-out rows.
	 */
	static List<String> venues(YelpListActivity yelp) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < yelp.yelpAdapter.getCount(); i++) {
			names.add(yelp.yelpAdapter.getItem(i).name);
		}
		return names;
	}

	/** The venue list the chat's Yelp bar opens for a result, once its search has answered. */
	static YelpListActivity openYelp(ChatActivity chat, Intent[] started) {
		chat.findViewById(R.id.yelp_bar_click).performClick();
		// The list starts only after the bar's request answers, so the helper waits for it.
		TestSupport.waitForStart(chat, YelpListActivity.class);
		IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(ChatActivity.YELP_CODE, opened.requestCode);
		// started is a one-slot out parameter: the caller needs this intent later to feed the
		// result back to the chat.
		started[0] = opened.intent;
		assertEquals(YelpListActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(YelpListActivity.class, started[0]).setup().get();
	}

	@Test
	public void theYelpBarListsDateSpotsNearThePairAndThePickedOneIsSentInTheChat() throws Exception {
		Account user = TestSupport.signedInUser();
		Account ivy = Chats.woman("ivy");
		Matches.Pair pair = Chats.established(user, ivy, 60000);
		partner = new Chats.Partner(ivy);
		ChatActivity chat = Chats.openChat(Chats.openList(), ivy);

		Intent[] started = new Intent[1];
		YelpListActivity yelp = openYelp(chat, started);
		// The wid extra carries the match pair's id.
		assertEquals(pair.id, started[0].getStringExtra("wid"));
		TestSupport.assertTokenOnlyOverHttps("/YelpProxyService", user);
		assertEquals(Arrays.asList("Lantern Hill Wine Bar", "Shoal Creek Trattoria", "Moonlight Tower Rooftop",
				"Bluebonnet Coffee House", "Zilker Picnic Lawn", "Sugar Mill Desserts"), venues(yelp));

		((EditText) yelp.findViewById(R.id.search_terms)).setText("tacos");
		yelp.findViewById(R.id.search_button).performClick();
		// The new search replaces the six default venues with the single place that matches the
		// terms.
		waitFor("the taco places", () -> venues(yelp).equals(Arrays.asList("Taqueria Dos Rios")));
		View row = Chats.rows(yelp.getListView()).get(0);
		assertEquals("4.5 stars", text(row, R.id.rating));
		assertEquals("530 reviews", text(row, R.id.reviewCount));
		row.findViewById(R.id.select_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(yelp).getResultCode());

		// Returns the pick to the chat under the same intent; the chat fills its entry with the
		// name, address and link but does not send until Send is clicked.
		shadowOf(chat).receiveResult(started[0], Activity.RESULT_OK, shadowOf(yelp).getResultIntent());
		String suggestion = "Taqueria Dos Rios, 2100 E Cesar Chavez St, Austin, TX 78702 http://localhost:8480/venues/v3";
		assertEquals(suggestion, text(chat, R.id.chat_entry));
		chat.findViewById(R.id.chat_send).performClick();
		assertEquals(suggestion, partner.heard().getBody());
	}

	@Test
	public void aChatOpenedFromItsLinkSearchesNearTheUser() {
		Account user = TestSupport.signedInUser();
		Account jo = Chats.woman("jo");
		Chats.established(user, jo, 60000);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("notif://notification.ralnevan.com/chat/" + jo.id + "," + jo.username));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, link.setClass(Chats.app(), ChatActivity.class)).setup().get();
		YelpListActivity yelp = openYelp(chat, new Intent[1]);
		assertEquals("Lantern Hill Wine Bar", venues(yelp).get(0));
	}
}

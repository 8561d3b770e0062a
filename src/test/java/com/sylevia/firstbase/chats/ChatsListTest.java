/*
 * Checks the chat list screen: row order and countdowns, unread counts fed by lines from a
 * partner's XMPP client, a refresh that meets an expired session, and the links offered when no
 * chat is open. Matches are made with Chats.established at chosen ages. The main looper is
 * advanced with idleFor so the once-a-second countdowns can be checked tick by tick. After each
 * test any partner is disconnected and the app logs out of chat.
 */
package com.sylevia.firstbase.chats;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static com.sylevia.firstbase.chats.Chats.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.EditFullProfileActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.connections.ConnectionsPagerActivity;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.util.Utils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.Json;
import backend.Matches;
import backend.Store;

@RunWith(AppTestRunner.class)
public class ChatsListTest {

	/**
	 * Only the unread-count test creates a partner; the others leave it null.
	 */
	private Chats.Partner partner;

	@After
	public void leaveChat() {
		if (partner != null) {
			partner.leave();
		}
		Chats.app().logoutOfChat();
	}

	@Test
	public void theListShowsEachChatWithItsCountdownAndUnreadLinesUntilTheyAreRead() throws Exception {
		Account user = TestSupport.signedInUser();
		Account ann = Chats.woman("ann");
		Account bea = Chats.woman("bea");
		// Ann's chat began 10 minutes ago, leaving about 50 minutes; bea's began 40 minutes ago,
		// leaving about 20, so bea's row must come first.
		Chats.established(user, ann, 10 * 60000);
		Chats.established(user, bea, 40 * 60000);
		// in chat, as the login leaves the app
		assertTrue(Chats.app().loginToXMPP(Chats.app(), 0));
		partner = new Chats.Partner(ann);
		partner.say(user, "hi there");
		partner.say(user, "are you around?");

		ChatsListActivity list = Chats.openList();
		List<View> rows = Chats.rows(list.getListView());
		assertEquals(2, rows.size());
		// the chat that ends first comes first
		assertEquals(bea.username, text(rows.get(0), R.id.username));
		// 20 minutes less the seconds spent in setup reads 0:19:ss; ann's 50 minutes likewise read
		// 0:49:ss.
		assertTrue(text(rows.get(0), R.id.expires_at).startsWith("Expires in 0:19:"));
		// Bea sent nothing, so her unread count is blank rather than zero.
		assertEquals("", text(rows.get(0), R.id.chat_count));
		assertTrue(text(rows.get(1), R.id.expires_at).startsWith("Expires in 0:49:"));
		// The count follows the XMPP lines asynchronously, so the test waits for it to reach 2.
		waitFor("ann's lines", () -> text(Chats.row(list, ann.username), R.id.chat_count).equals("Unread chats : 2"));

		ChatActivity chat = Chats.openChat(list, ann);
		assertEquals(Arrays.asList("them: hi there", "them: are you around?"), Chats.bubbles(chat));
		// Opening the chat marks both lines read and clears the row's count.
		assertEquals("", text(Chats.row(list, ann.username), R.id.chat_count));
		TestSupport.assertTokenOnlyOverHttps("/ListMatchesInStateService", user);
	}

	@Test
	public void aRowCountsDownEachSecondNotOnEachRedrawAndShowsExpiredWhenTheChatRunsOut() {
		Account user = TestSupport.signedInUser();
		Account cleo = Chats.woman("cleo");
		// The chat started an hour less 30.5 s ago, so about 30 s remain and the row should read
		// 0:00:30 or 0:00:29, depending on when it was drawn.
		Matches.Pair chat = Chats.established(user, cleo, 3600000 - 30500);
		ChatsListActivity list = Chats.openList();
		View row = Chats.row(list, cleo.username);
		String shown = text(row, R.id.expires_at);
		long reallyLeft = chat.establishedAt + Matches.CHAT_LIFETIME - System.currentTimeMillis();
		assertTrue(shown, shown.matches("Expires in 0:00:\\d\\d"));
		int left = Integer.parseInt(shown.substring(shown.length() - 2));
		// The shown seconds may trail the real time left by at most one, allowing for the integer
		// division of reallyLeft.
		assertTrue(shown + ", really " + reallyLeft + " ms", left >= reallyLeft / 1000 - 1);
		// Each idle second must lower the text by exactly one, and the redraws that Chats.row
		// triggers between ticks must not change it.
		for (int i = 1; i <= left; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(String.format("Expires in 0:00:%02d", left - i), text(Chats.row(list, cleo.username), R.id.expires_at));
		}
		// One more second past 0:00:00 turns the row to Expired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Expired", text(row, R.id.expires_at));
	}

	@Test
	public void aRefreshThatFindsTheSessionGoneAsksForThePasswordAndAClosedListStopsItsCountdowns() {
		Account user = TestSupport.signedInUser();
		Chats.established(user, Chats.woman("gwen"), 60000);
		ActivityController<ChatsListActivity> opened = Robolectric.buildActivity(ChatsListActivity.class,
				new Intent(Chats.app(), ChatsListActivity.class)).setup();
		ChatsListActivity list = opened.get();
		waitFor("the chats", () -> list.findViewById(R.id.loading_container).getVisibility() == View.GONE);
		assertEquals(1, Chats.rows(list.getListView()).size());
		// the password was changed on another device and the session has run out
		Store store = TestSupport.backend();
		synchronized (store) {
			user.password = Utils.encrypt("changed1");
		}
		// With the password changed and the tokens expired, the refresh cannot succeed and the app
		// asks for the password in a dialog titled Session expired.
		store.expireTokens(user.id);
		list.findViewById(R.id.refresh).performClick();
		waitFor("the password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Session expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The model is taken from the adapter before the list is destroyed so it can still be read
		// afterwards.
		NowMatchModel chat = list.chatsListAdapter.getMatches().get(0);
		opened.pause().stop().destroy();
		long left = chat.getTimeLeftInMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three idle seconds after destroy leave the time left unchanged, so closing the list
		// stops the model's countdown.
		assertEquals(left, (long) chat.getTimeLeftInMillis());
	}

	@Test
	public void withNoChatsTheRulesPickEditProfileThenEditPreferencesThenMatchHistory() throws Exception {
		// With no matches at all, only the edit-profile link is offered, and RESULT_OK from the
		// profile editor finishes the list.
		Account user = TestSupport.signedInUser();
		ChatsListActivity list = Chats.openList();
		list.findViewById(R.id.no_chats_edit_profile).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(EditFullProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("profile", false));
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());

		// the profile, with height, body type, education and ethnicity, as the dashboard pulls it
		Store store = TestSupport.backend();
		synchronized (store) {
			Utils.saveProfile(Chats.app(), new JSONObject(Json.write(store.ownProfileJson(user))));
		}
		// Once the saved profile is full, the edit-profile link is gone and the preferences link
		// takes its place; cancelling the editor leaves the list open.
		list = Chats.openList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_match_image).getVisibility());
		assertNull(list.findViewById(R.id.no_chats_edit_profile));
		list.findViewById(R.id.no_chats_edit_preferences).performClick();
		edit = shadowOf(list).getNextStartedActivity();
		assertTrue(edit.getBooleanExtra("preferences", false));
		shadowOf(list).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertFalse(list.isFinishing());

		// Dee's chat began twice the chat lifetime ago and has run out, so the list now offers the
		// match-history link instead.
		Chats.established(user, Chats.woman("dee"), 2 * Matches.CHAT_LIFETIME);
		list = Chats.openList();
		assertNull(list.findViewById(R.id.no_chats_edit_preferences));
		list.findViewById(R.id.no_chats_match_history).performClick();
		Intent history = shadowOf(list).getNextStartedActivity();
		assertEquals(ConnectionsPagerActivity.class.getName(), history.getComponent().getClassName());
		shadowOf(list).receiveResult(history, Activity.RESULT_CANCELED, null);
		// Coming back from history finishes the list even on RESULT_CANCELED, unlike the
		// preferences case.
		assertTrue(list.isFinishing());
	}
}

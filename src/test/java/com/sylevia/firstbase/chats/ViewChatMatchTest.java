/*
 * Checks each way into a chat partner's profile: the list row, its photo, the chat bar, and the
 * chat bar of a chat opened from its link. Each must open ViewChatMatchActivity showing that
 * partner's name and description, and none of them may record a profile view. No partner client
 * connects here, so teardown only logs the app out of chat.
 */
package com.sylevia.firstbase.chats;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.chats.Chats.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.Account;
import backend.Connections;
import backend.Store;

@RunWith(AppTestRunner.class)
public class ViewChatMatchTest {

	@After
	public void leaveChat() {
		Chats.app().logoutOfChat();
	}

	/** The profile screen the intent opens, with the partner's name and self-description shown. */
	static void assertShowsProfile(Intent opened, Account partner) {
		assertEquals(ViewChatMatchActivity.class.getName(), opened.getComponent().getClassName());
		ViewChatMatchActivity profile = Robolectric.buildActivity(ViewChatMatchActivity.class, opened).setup().get();
		assertEquals(partner.username, text(profile, R.id.username));
		assertEquals(partner.description, text(profile, R.id.description_text));
	}

	@Test
	public void thePartnersProfileOpensFromTheListRowItsPhotoAndTheChatBar() {
		Account user = TestSupport.signedInUser();
		Account gia = Chats.woman("gia");
		Store store = TestSupport.backend();
		synchronized (store) {
			// Set under the store's lock so the profile has a description to compare.
			gia.description = "Climber and coffee person.";
		}
		Chats.established(user, gia, 60000);
		ChatsListActivity list = Chats.openList();

		// Clicking the row itself, not its Chat button, opens the profile.
		list.getListView().performItemClick(Chats.row(list, gia.username), 0, 0);
		assertShowsProfile(nextStarted(list), gia);
		Chats.row(list, gia.username).findViewById(R.id.match_picture).performClick();
		assertShowsProfile(nextStarted(list), gia);
		ChatActivity chat = Chats.openChat(list, gia);
		chat.findViewById(R.id.chat_bar).performClick();
		assertShowsProfile(nextStarted(chat), gia);

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("notif://notification.ralnevan.com/chat/" + gia.id + "," + gia.username));
		ChatActivity linked = Robolectric.buildActivity(ChatActivity.class, link.setClass(Chats.app(), ChatActivity.class)).setup().get();
		linked.findViewById(R.id.chat_bar).performClick();
		assertShowsProfile(nextStarted(linked), gia);
		// The token must reach the list service only over HTTPS.
		TestSupport.assertTokenOnlyOverHttps("/ListMatchesInStateService", user);
		// looking at a chat partner is not a profile view
		assertFalse(store.connections.has(Connections.VIEW, user.id, gia.id));
	}
}

/*
 * Drives the chat screen end to end through Robolectric, with the partner on their own XMPP
 * client. Each test signs a user in and sets up a match with the Chats helpers. It then opens
 * ChatActivity by one route (the list's Chat button, the notification link, or a chat-now answer)
 * and checks lines going both ways. The partner is kept in a field so leaveChat can disconnect it
 * after each test, and the app's own chat login is dropped then too, so no connection carries over
 * into the next test.
 */
package com.sylevia.firstbase.chats;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static com.sylevia.firstbase.chats.Chats.bubbles;
import static com.sylevia.firstbase.chats.Chats.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.matches.MatchesPagerActivity;

import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Account;
import backend.Matches;
import backend.Store;

@RunWith(AppTestRunner.class)
public class ChatTest {

	/**
	 * Set only by tests that need the other side's client and otherwise left null, which leaveChat
	 * checks before disconnecting.
	 */
	private Chats.Partner partner;

	@After
	public void leaveChat() {
		if (partner != null) {
			partner.leave();
		}
		Chats.app().logoutOfChat();
	}

	/**
	 * Types the line into the entry box and clicks Send, the same path a user takes; delivery is
	 * checked afterwards through Partner.heard, not here.
	 */
	static void send(ChatActivity chat, String line) {
		((EditText) chat.findViewById(R.id.chat_entry)).setText(line);
		chat.findViewById(R.id.chat_send).performClick();
	}

	@Test
	public void aChatFromTheListSendsAndReceivesLinesAndShowsThemAgainWhenReopened() throws Exception {
		Account user = TestSupport.signedInUser();
		Account eve = Chats.woman("eve");
		// Both said yes five minutes ago, so about 55 minutes of the hour remain and the chat is
		// open.
		Chats.established(user, eve, 5 * 60000);
		partner = new Chats.Partner(eve);
		ChatsListActivity list = Chats.openList();

		Chats.row(list, eve.username).findViewById(R.id.chat_button).performClick();
		// The click only records a started intent; nextStarted hands it back so Robolectric can
		// build the chat it names.
		ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, nextStarted(list)).setup();
		ChatActivity chat = opened.get();
		assertEquals("Chat with " + eve.username, text(chat, R.id.chat_text));
		send(chat, "Coffee later?");
		Message heard = partner.heard();
		assertEquals("Coffee later?", heard.getBody());
		// The sender's bare JID is the user's id in lower case at localhost, the same form Partner
		// logs in with.
		assertEquals(user.id.toLowerCase() + "@localhost", heard.getFrom().asBareJid().toString());
		partner.say(user, "Sure, at five");
		// Incoming lines arrive on the connection's own thread, so the test polls until the second
		// bubble appears.
		waitFor("eve's answer", () -> bubbles(chat).size() == 2);
		assertEquals(Arrays.asList("me: Coffee later?", "them: Sure, at five"), bubbles(chat));
		// back to the chat after a look at another app: lines on screen raise no notification
		opened.pause().stop().start().resume();
		partner.say(user, "See you there");
		waitFor("eve's next line", () -> bubbles(chat).size() == 3);
		// With the chat resumed again, the third line shows as a bubble and the notification
		// manager holds nothing.
		assertEquals(0, shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		chat.finish();
		opened.pause().stop().destroy();
		Chats.row(list, eve.username).findViewById(R.id.chat_button).performClick();
		// A fresh activity built after the first was destroyed still lists all three lines in
		// order, so the history does not live only in the old screen.
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, nextStarted(list)).setup().get();
		assertEquals(Arrays.asList("me: Coffee later?", "them: Sure, at five", "them: See you there"), bubbles(again));
	}

	@Test
	public void aChatOpensFromItsNotificationLinkAndKeepsWorkingAfterARotation() throws Exception {
		Account user = TestSupport.signedInUser();
		Account fay = Chats.woman("fay");
		Chats.established(user, fay, 5 * 60000);
		partner = new Chats.Partner(fay);
		// The link's path carries the partner's id and username joined by a comma.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("notif://notification.ralnevan.com/chat/" + fay.id + "," + fay.username));
		// Checks that the manifest routes the link to ChatActivity before the test builds that
		// activity directly.
		assertEquals(ChatActivity.class.getName(),
				Chats.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		link.setClass(Chats.app(), ChatActivity.class);

		ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, link).setup();
		assertEquals("Chat with " + fay.username, text(opened.get(), R.id.chat_text));
		partner.say(user, "Saw you nearby!");
		waitFor("fay's line", () -> bubbles(opened.get()).size() == 1);
		send(opened.get(), "Hello fay");
		assertEquals("Hello fay", partner.heard().getBody());

		// recreate rebuilds the activity as a rotation would; the title, both bubbles in their
		// order and sending must all survive it.
		opened.recreate();
		ChatActivity rotated = opened.get();
		assertEquals("Chat with " + fay.username, text(rotated, R.id.chat_text));
		assertEquals(Arrays.asList("them: Saw you nearby!", "me: Hello fay"), bubbles(rotated));
		send(rotated, "Still here");
		assertEquals("Still here", partner.heard().getBody());
	}

	@Test
	public void aChatNowAnswerOpensTheChatForAnHour() throws Exception {
		Account user = TestSupport.signedInUser();
		Account kim = Chats.woman("kim");
		Store store = TestSupport.backend();
		synchronized (store) {
			// a spot of their own, where no member is introduced
			user.lat = kim.lat = 70;
			user.lon = kim.lon = 100;
			// Kim is introduced to the user and answers yes while the user has not answered, so
			// the chat-now button is what opens the chat.
			store.matches.answer(store.matches.introduce(kim, user, System.currentTimeMillis()), kim.id,
					Matches.Answer.YES, System.currentTimeMillis());
		}
		partner = new Chats.Partner(kim);
		MatchesPagerActivity matches = Robolectric.buildActivity(MatchesPagerActivity.class,
				new Intent(Chats.app(), MatchesPagerActivity.class)).setup().get();
		// The button exists only once the intro has loaded, so the wait checks that it is both
		// present and shown.
		waitFor("kim's intro", () -> matches.findViewById(R.id.chat_now_button) != null
				&& matches.findViewById(R.id.chat_now_button).isShown());

		matches.findViewById(R.id.chat_now_button).performClick();
		Intent started = nextStarted(matches);
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started).setup().get();
		assertEquals("Chat with " + kim.username, text(chat, R.id.chat_text));
		// A chat opened by the chat-now answer shows its full hour, 3600000 ms, left.
		assertEquals(3600000L, (long) chat.match.getTimeLeftInMillis());
		send(chat, "Hi kim!");
		assertEquals("Hi kim!", partner.heard().getBody());
	}
}

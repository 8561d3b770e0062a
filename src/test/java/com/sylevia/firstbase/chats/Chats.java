package com.sylevia.firstbase.chats;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Matches;
import backend.Store;

/** Chat partners on the stand-in backend and the XMPP server, and the chat screens as a user opens them. */
final class Chats {

	private Chats() {
	}

	static FirstBaseApplication app() {
		return (FirstBaseApplication) RuntimeEnvironment.getApplication();
	}

	/** A woman seeking men near the city centre (where new users start), with a photo. */
	static Account woman(String name) {
		Store store = TestSupport.backend();
		Account a = store.createAccount();
		synchronized (store) {
			a.username = name + a.id.substring(0, 4).toLowerCase();
			a.gender = "FEMALE";
			a.seekingGender = "MALE";
			a.birthday = "1-1-1992";
			a.lat += 0.01;
		}
		store.addPhoto(a, Store.solidJpeg(Color.PINK));
		return a;
	}

	/** An intro of the two that both said yes to msAgo ms ago (its chat runs an hour from then). */
	static Matches.Pair established(Account user, Account other, long msAgo) {
		Store store = TestSupport.backend();
		long then = System.currentTimeMillis() - msAgo;
		synchronized (store) {
			Matches.Pair p = store.matches.introduce(user, other, then);
			store.matches.answer(p, user.id, Matches.Answer.YES, then);
			store.matches.answer(p, other.id, Matches.Answer.YES, then);
			return p;
		}
	}

	/** The chat list as the dashboard's Chats button opens it, once its request has answered. */
	static ChatsListActivity openList() {
		Application app = RuntimeEnvironment.getApplication();
		ChatsListActivity list = Robolectric.buildActivity(ChatsListActivity.class, new Intent(app, ChatsListActivity.class))
				.setup().get();
		waitFor("the chats", () -> list.findViewById(R.id.loading_container).getVisibility() == View.GONE);
		return list;
	}

	/** The list row of the user with that name (laid out). */
	static View row(ChatsListActivity list, String username) {
		for (View row : rows(list.getListView())) {
			if (text(row, R.id.username).equals(username)) {
				return row;
			}
		}
		throw new AssertionError("no row for " + username);
	}

	/** The list's row views, laid out. */
	static List<View> rows(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** A chat opened from the list's Chat button. */
	static ChatActivity openChat(ChatsListActivity list, Account with) {
		row(list, with.username).findViewById(R.id.chat_button).performClick();
		return Robolectric.buildActivity(ChatActivity.class, TestSupport.nextStarted(list)).setup().get();
	}

	/** The chat's bubbles, "me: ..." for mine (right), "them: ..." for the other side's (left). */
	static List<String> bubbles(Activity chat) {
		ViewGroup container = (ViewGroup) chat.findViewById(R.id.chat_container);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			LinearLayout bubble = (LinearLayout) container.getChildAt(i);
			lines.add(((bubble.getGravity() & Gravity.RIGHT) == Gravity.RIGHT ? "me: " : "them: ") + text(bubble, R.id.chat_bubble));
		}
		return lines;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The other side of a chat: the member's own XMPP client, logged in with the chat login the backend provisions. */
	static final class Partner {
		final Account member;
		final XMPPTCPConnection connection;
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		Partner(Account member) throws Exception {
			this.member = member;
			String token = TestSupport.backend().newToken(member.id);
			connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
					.setHost("localhost").setPort(5322).setSecurityMode(SecurityMode.disabled).build());
			connection.addAsyncStanzaListener(s -> received.add((Message) s), MessageWithBodiesFilter.INSTANCE);
			connection.connect().login(member.id.toLowerCase(), token);
		}

		void say(Account to, String body) throws Exception {
			connection.sendStanza(connection.getStanzaFactory().buildMessageStanza()
					.to(JidCreate.entityBareFrom(to.id.toLowerCase() + "@localhost")).ofType(Message.Type.chat)
					.setBody(body).build());
		}

		/** The next line that reached this client. */
		Message heard() throws InterruptedException {
			Message m = received.poll(20, TimeUnit.SECONDS);
			assertNotNull(member.username + " heard nothing", m);
			return m;
		}

		void leave() {
			connection.disconnect();
		}
	}
}

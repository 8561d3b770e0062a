/*
 * Robolectric tests of the message thread screen, driven through an Inbox helper that holds the
 * backend store, the signed-in user and the activities it opens. Each test seeds threads, messages
 * or winks into the store, then reaches the thread either by tapping a row of the thread list or
 * by a DEEPINBOX intent. It then checks the rows, toasts, started intents and what the store holds
 * afterwards. Two tests change how the server answers /SendMessageService and undo that in a
 * finally block, because the server from BackendServer.ensureStarted is reused.
 */
package com.sylevia.firstbase.inbox;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static com.sylevia.firstbase.inbox.Inbox.rows;
import static com.sylevia.firstbase.inbox.Inbox.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.BackendServer;
import backend.Json;
import backend.MessageServices;
import backend.Messages;
import backend.Response;

@RunWith(AppTestRunner.class)
public class ThreadTest {

	/**
	 * JUnit builds a new instance for every test method, so each test gets its own Inbox, and
	 * close() below releases it.
	 */
	private final Inbox inbox = new Inbox();

	@After
	public void close() {
		// Runs after every test, whether it passed or failed, so nothing a test opened carries
		// over into the next one.
		inbox.close();
	}

	/** The thread that a tap on the thread list's only row opens, once its messages are shown. */
	private MessageListActivity openOnlyThread(int messages) {
		MessageThreadListActivity list = inbox.inboxFromDashboard();
		// The list fills asynchronously, so the tap has to wait until exactly one row exists;
		// clicking earlier would find no row to click.
		waitFor("the thread", () -> rows(list.getListView()).size() == 1);
		rows(list.getListView()).get(0).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The tap hands the row's position to the thread screen, and the only row has position 0.
		assertEquals(0, started.intent.getIntExtra("position", -1));
		// The tap only records the intent, so the thread screen is opened here from that captured
		// intent and returned once it lists the expected number of messages.
		return shown(inbox.open(MessageListActivity.class, started.intent), messages);
	}

	/** The member winks at the user, who opens that wink's thread. */
	private MessageListActivity openWinkFrom(Account member) {
		// The wink is written while holding the store's lock, as the other direct message writes
		// in these tests are.
		synchronized (inbox.store) {
			inbox.store.messages.wink(member, inbox.user, System.currentTimeMillis());
		}
		// The new thread holds one message, which is the wink itself.
		return openOnlyThread(1);
	}

	/**
	 * Polls until the list has exactly `messages` rows, so callers can index every row without
	 * racing the load.
	 */
	private static MessageListActivity shown(MessageListActivity thread, int messages) {
		waitFor("the messages", () -> rows(thread.getListView()).size() == messages);
		return thread;
	}

	@Test
	public void aThreadShowsItsMessagesOldestFirstIsReadAndTakesAReply() {
		inbox.premium();
		Account maya = inbox.member("mayaart");
		Messages.Thread t = inbox.send(maya, inbox.user, "Coffee?", "Fancy a coffee?", 10);
		synchronized (inbox.store) {
			// These two replies are stamped 5 minutes and 1 minute ago, so "Sure!" comes before
			// "Great, 5pm?" and the expected order below is maya, user, maya.
			inbox.store.messages.write(inbox.user, maya, t, null, "Sure!", null, true, System.currentTimeMillis() - 5 * Inbox.MINUTE);
			inbox.store.messages.write(maya, inbox.user, t, null, "Great, 5pm?", null, true, System.currentTimeMillis() - Inbox.MINUTE);
		}
		MessageListActivity thread = openOnlyThread(3);
		ListView list = thread.getListView();
		assertEquals("Coffee?", ((TextView) thread.findViewById(R.id.title)).getText().toString());
		String[][] expected = {{"mayaart", "Fancy a coffee?"}, {inbox.user.username, "Sure!"}, {"mayaart", "Great, 5pm?"}};
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], text(rows(list).get(i), R.id.username));
			assertEquals(expected[i][1], text(rows(list).get(i), R.id.message));
		}
		// Showing the thread marks it read for the user in the store.
		assertFalse(t.isUnreadFor(inbox.user.id));

		((EditText) thread.findViewById(R.id.message_text_area)).setText("See you there");
		// Typing into the reply box brings up the button bar that holds the send button.
		assertTrue(thread.findViewById(R.id.focused_button_bar).isShown());
		thread.findViewById(R.id.send_button).performClick();
		// The send is asynchronous; the list grows from 3 rows to 4 once the reply is stored and
		// shown.
		waitFor("the reply", () -> rows(list).size() == 4);
		assertEquals("Message successfully sent to mayaart.", ShadowToast.getTextOfLatestToast());
		assertEquals("See you there", text(rows(list).get(3), R.id.message));
		// The newest message of the store's thread is the reply: it is addressed to maya and stays
		// unread for her.
		Messages.Message reply = t.messages.get(t.messages.size() - 1);
		assertEquals("See you there", reply.body);
		assertEquals(maya.id, reply.to);
		assertTrue(t.isUnreadFor(maya.id));
		// Checks that the user's token went out only over HTTPS on both endpoints this test used.
		TestSupport.assertTokenOnlyOverHttps("/ListMessagesInThreadService", inbox.user);
		TestSupport.assertTokenOnlyOverHttps("/SendMessageService", inbox.user);
	}

	@Test
	public void aReplyWrittenAfterTheSessionRanOutIsSentOnceTheLoginIsRenewed() {
		inbox.premium();
		Account maya = inbox.member("mayaart");
		Messages.Thread t = inbox.send(maya, inbox.user, "Lunch?", "Lunch tomorrow?", 10);
		MessageListActivity thread = openOnlyThread(1);
		// The tokens expire after the thread has loaded but before the send. The reply still
		// arrives below, so the send went through once the login was renewed.
		inbox.store.expireTokens(inbox.user.id);
		((EditText) thread.findViewById(R.id.message_text_area)).setText("Yes, noon");
		thread.findViewById(R.id.send_button).performClick();
		waitFor("the reply", () -> rows(thread.getListView()).size() == 2);
		assertEquals("Yes, noon", t.messages.get(t.messages.size() - 1).body);

		// Marking the thread unread closes the screen with result code 8 and flips the store's
		// unread flag back for the user.
		thread.findViewById(R.id.mark_unread_button).performClick();
		waitFor("the thread marked unread", thread::isFinishing);
		assertEquals(8, shadowOf(thread).getResultCode());
		assertTrue(t.isUnreadFor(inbox.user.id));
		// Checks that the request to UpdateInboxThreadsService also sent the token only over
		// HTTPS.
		TestSupport.assertTokenOnlyOverHttps("/UpdateInboxThreadsService", inbox.user);
	}

	@Test
	public void aWinkIsShownAsSuchItsMessageButtonNeedsPremiumAndItsWinkBackReachesTheMember() {
		Account yogini = inbox.member("yogini");
		MessageListActivity thread = openWinkFrom(yogini);
		// A wink thread has no reply box.
		assertFalse(thread.findViewById(R.id.send_message_container).isShown());
		View wink = rows(thread.getListView()).get(0);
		assertEquals("yogini winked you to let you know that she is interested!", text(wink, R.id.message));

		// This user is not premium here, so the message action of a wink opens billing with
		// request code 9999 and origin "profile" instead of a reply.
		wink.findViewById(R.id.winkAction_sendMessage).performClick();
		ShadowActivity.IntentForResult upgrade = shadowOf(thread).getNextStartedActivityForResult();
		assertEquals(BillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		assertEquals(9999, upgrade.requestCode);
		assertEquals("profile", upgrade.intent.getStringExtra("origin"));

		// the session runs out while the wink is on screen
		inbox.store.expireTokens(inbox.user.id);
		// Winking back finishes the thread screen, even though the tokens expired just before.
		wink.findViewById(R.id.winkAction_sendWink).performClick();
		waitFor("the wink back", () -> thread.isFinishing());
		assertEquals("Wink successfully sent to yogini.", ShadowToast.getTextOfLatestToast());
		// Index 0 of the wink thread is yogini's wink and index 1 is the user's wink back, now
		// sent.
		Messages.Message back = inbox.store.messages.winkThread(inbox.user.id, yogini.id).messages.get(1);
		assertEquals(inbox.user.id, back.from);
		assertEquals(Messages.SENT, back.status);
		TestSupport.assertTokenOnlyOverHttps("/SendMessageService", inbox.user);
	}

	@Test
	public void aWinkBackIsConfirmedWhenTheServersAnswerLeavesOutTheSubject() {
		Account yogini = inbox.member("yogini");
		MessageListActivity thread = openWinkFrom(yogini);
		BackendServer server = BackendServer.ensureStarted();
		// Replaces the send handler with a fixed answer that carries an empty body and no subject
		// field, to show the confirmation does not depend on one.
		server.register("/SendMessageService", r -> Response.json(Json.obj("threadID", "t0", "messageID", 1, "type",
				"Wink", "body", "", "timestamp", System.currentTimeMillis(), "unread", false, "sentByMe", true, "status", "SENT")));
		try {
			rows(thread.getListView()).get(0).findViewById(R.id.winkAction_sendWink).performClick();
			waitFor("the wink back", () -> thread.isFinishing());
		} finally {
			// Puts the MessageServices handlers back on the shared server, even when the click or
			// the wait fails.
			MessageServices.register(server);
		}
		assertEquals("Wink successfully sent to yogini.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWinkBackThatGetsNoAnswerShowsTheErrorAndTheThreadStaysOpen() {
		Account yogini = inbox.member("yogini");
		MessageListActivity thread = openWinkFrom(yogini);
		// Makes the shared server fail /SendMessageService. The null passed in the finally block
		// below undoes this for later tests.
		BackendServer.ensureStarted().failRequests("/SendMessageService", 0);
		try {
			rows(thread.getListView()).get(0).findViewById(R.id.winkAction_sendWink).performClick();
			waitFor("the error", () -> "There was an error sending your message. Try again later."
					.equals(ShadowToast.getTextOfLatestToast()));
			// After the error toast the thread stays open, so the user can try again.
			assertFalse(thread.isFinishing());
		} finally {
			BackendServer.ensureStarted().failRequests("/SendMessageService", null);
		}
	}

	@Test
	public void specialBodiesBecomeLinksOrAWebButtonAndThreadsOpenFromTheirDeepInboxLink() throws Exception {
		Account maya = inbox.member("mayaart");
		// The body mixes placeholders: [username] is filled in, [upgradeLink] becomes a link, and
		// [hideReplyLink] is dropped and hides the reply box.
		Messages.Thread news = inbox.send(maya, inbox.user, "News", "Hi [username]! [upgradeLink] to write back.[hideReplyLink]", 2);
		Messages.Thread survey = inbox.send(maya, inbox.user, "Survey", "Tell us: [feedbacklink]", 1);
		inbox.dashboard();

		MessageListActivity thread = fromDeepLink(news);
		assertEquals("News", ((TextView) thread.findViewById(R.id.title)).getText().toString());
		assertFalse(thread.findViewById(R.id.send_message_container).isShown());
		TextView body = rows(thread.getListView()).get(0).findViewById(R.id.message);
		assertEquals("Hi " + inbox.user.username + "! upgrade your account to write back.", body.getText().toString());
		// The body carries exactly one clickable span, and it covers the text "upgrade your
		// account".
		ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		assertEquals("upgrade your account", body.getText().subSequence(((Spanned) body.getText()).getSpanStart(links[0]),
				((Spanned) body.getText()).getSpanEnd(links[0])).toString());
		// Calling the span's onClick directly, the way a tap on it would, opens billing with
		// origin "message".
		links[0].onClick(body);
		ShadowActivity.IntentForResult upgrade = shadowOf(thread).getNextStartedActivityForResult();
		assertEquals(BillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		assertEquals("message", upgrade.intent.getStringExtra("origin"));

		thread = fromDeepLink(survey);
		View row = rows(thread.getListView()).get(0);
		// A body holding [feedbacklink] is replaced by the go-to-web text formatted with the
		// username, plus a button.
		assertEquals(thread.getString(R.string.inbox_message_go_to_web, inbox.user.username), text(row, R.id.message));
		row.findViewById(R.id.go_to_web_button).performClick();
		Intent browser = nextStarted(thread);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		long id = survey.messages.get(0).id;
		// The browser URL is the landing server followed by "e/ul/", the encrypted user id, "/m/"
		// and the message id.
		assertEquals(thread.getString(R.string.landing_server) + "e/ul/" + Utils.encrypt(inbox.user.id) + "/m/" + id,
				browser.getDataString());
		// Fetches the page behind that URL; it serves the message's raw body with the placeholder
		// left as it is.
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Tell us: [feedbacklink]"));
		}
	}

	/** The thread opened by a tap on its DEEPINBOX notification, which starts the dashboard. */
	private MessageListActivity fromDeepLink(Messages.Thread t) {
		SpringboardActivity home = inbox.open(SpringboardActivity.class,
				new Intent("com.firstbase.DEEPINBOX", Uri.parse("firstbase://inbox/" + t.id)));
		return shown(inbox.open(MessageListActivity.class, nextStarted(home)), 1);
	}

	@Test
	public void theSendersPhotoOpensTheirProfileAndTheVisitIsRecorded() {
		Account maya = inbox.member("mayaart");
		inbox.send(maya, inbox.user, "Hello", "Hi there", 1);
		MessageThreadListActivity list = inbox.inboxFromDashboard();
		waitFor("the thread", () -> rows(list.getListView()).size() == 1);
		// A tap on the row's photo, not on the row itself, starts the sender's profile.
		rows(list.getListView()).get(0).findViewById(R.id.match_picture).performClick();
		ViewInboxMatchActivity profile = inbox.open(ViewInboxMatchActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent);
		assertEquals("mayaart", ((TextView) profile.findViewById(R.id.username)).getText().toString());
		// The visit is posted in the background, so the test waits for a "View" connection from
		// the user to maya in the store.
		waitFor("the visit on the server", () -> inbox.store.connections.has("View", inbox.user.id, maya.id));
		// The profile screen also counts the view once in the local stats preferences.
		assertEquals(1, Utils.getStatsPrefs(profile).getInt("Android_ViewInboxMatchActivity_VIEW", 0));
	}
}

/*
 * Robolectric tests of writing a message. From a profile, the recipient is fixed; from the inbox's
 * compose button, it is picked through the autocomplete field. A user who is not premium is sent
 * to the upgrade screen first. Each test works through an Inbox fixture that owns the Store, the
 * signed-in user and the screens it opens. Delivery is checked in the Store with inboxOf, and
 * close() pauses the opened screens after each test.
 */
package com.sylevia.firstbase.inbox;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static com.sylevia.firstbase.inbox.Inbox.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.billing.BillingActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Account;
import backend.Messages;

@RunWith(AppTestRunner.class)
public class ComposeTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own fixture and signed-in
	 * user.
	 */
	private final Inbox inbox = new Inbox();

	@After
	public void close() {
		// Pauses and stops the screens the test opened that are still running.
		inbox.close();
	}

	private static void write(ComposeMessageActivity compose, String subject, String body) {
		((EditText) compose.findViewById(R.id.subject)).setText(subject);
		((EditText) compose.findViewById(R.id.message)).setText(body);
		compose.findViewById(R.id.send_button).performClick();
	}

	/** Types the start of a name into the recipient field and picks the only suggestion. */
	private static void pick(ComposeMessageActivity compose, String start) {
		// The wait needs exactly one suggestion, so the typed start must match a single profile.
		// The popup list is measured at an exact width of 480 with an unspecified height, then
		// laid out, so that child 0 exists and can be clicked.
		AutoCompleteTextView to = compose.findViewById(R.id.autocomplete);
		to.requestFocus();
		to.setText(start);
		waitFor("the suggestion", () -> to.getAdapter().getCount() == 1);
		// the widget shows its list when the filter is done; under Robolectric it does not by itself
		to.showDropDown();
		waitFor("the suggestion shown", () -> to.isPopupShowing());
		// a tap on the first row of the shown list (laid out by hand: the popup window draws nothing here)
		ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).getListView();
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		rows.layout(0, 0, 480, rows.getMeasuredHeight());
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
	}

	/** The threads in the member's inbox: those holding a message sent to the member. */
	private List<Messages.Thread> inboxOf(Account member) {
		// Keeps only threads that are unread for the member and whose other party is the signed-in
		// user. A message that was refused leaves this list empty.
		synchronized (inbox.store) {
			List<Messages.Thread> threads = inbox.store.messages.threadsOf(member.id);
			threads.removeIf(t -> !t.isUnreadFor(member.id) || !t.otherThan(member.id).equals(inbox.user.id));
			return threads;
		}
	}

	@Test
	public void fromAWinkersProfileAPremiumUserWritesToHerAndItReachesHerInbox() {
		// A premium user opens yogini's profile from her wink. The compose screen then shows her
		// fixed recipient and hides the autocomplete field.
		inbox.premium();
		Account yogini = inbox.member("yogini");
		synchronized (inbox.store) {
			inbox.store.messages.wink(yogini, inbox.user, System.currentTimeMillis());
		}
		MessageThreadListActivity list = inbox.inboxFromDashboard();
		waitFor("the wink", () -> rows(list.getListView()).size() == 1);
		rows(list.getListView()).get(0).findViewById(R.id.match_picture).performClick();
		ViewInboxMatchActivity profile = inbox.open(ViewInboxMatchActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent);
		profile.findViewById(R.id.send_message_button).performClick();
		ComposeMessageActivity compose = inbox.open(ComposeMessageActivity.class, nextStarted(profile));
		assertTrue(compose.findViewById(R.id.user_container).isShown());
		assertFalse(compose.findViewById(R.id.autocomplete).isShown());
		assertEquals("yogini", ((TextView) compose.findViewById(R.id.username)).getText().toString());

		write(compose, "Dinner?", "Thanks for the wink! Dinner on Friday?");
		// The compose screen finishes once the send succeeds. The thread then sits in yogini's
		// inbox with the subject and body as typed.
		waitFor("the message sent", () -> compose.isFinishing());
		assertEquals("Message successfully sent to yogini.", ShadowToast.getTextOfLatestToast());
		List<Messages.Thread> hers = inboxOf(yogini);
		assertEquals(1, hers.size());
		assertEquals("Dinner?", hers.get(0).subject);
		assertEquals("Thanks for the wink! Dinner on Friday?", hers.get(0).messages.get(0).body);
		TestSupport.assertTokenOnlyOverHttps("/SendMessageService", inbox.user);
	}

	@Test
	public void theComposeButtonOffersTheLocalProfilesByNameAndSendsToThePickedOne() {
		inbox.premium();
		Account maya = inbox.member("mayaart");
		inbox.send(maya, inbox.user, "Hello", "Hi", 2);
		// Of the two local writers, only mayaart starts with "ma", so pick finds one suggestion.
		inbox.send(inbox.member("jazzhands"), inbox.user, "Hey", "Hey you", 1);
		MessageThreadListActivity list = inbox.inboxFromDashboard();
		waitFor("the threads", () -> rows(list.getListView()).size() == 2);
		list.findViewById(R.id.compose).performClick();
		ComposeMessageActivity compose = inbox.open(ComposeMessageActivity.class, nextStarted(list));
		assertFalse(compose.findViewById(R.id.user_container).isShown());

		pick(compose, "ma");
		assertTrue(compose.findViewById(R.id.user_container).isShown());
		assertEquals("mayaart", ((TextView) compose.findViewById(R.id.username)).getText().toString());

		// the session runs out while the message is written
		inbox.store.expireTokens(inbox.user.id);
		write(compose, "Again", "Another thread");
		// The send still goes through after the token expired, and it adds a single thread to
		// maya's inbox.
		waitFor("the message sent", () -> compose.isFinishing());
		List<Messages.Thread> hers = inboxOf(maya);
		assertEquals(1, hers.size());
		assertEquals("Again", hers.get(0).subject);
	}

	@Test
	public void aUserWhoIsNotPremiumIsSentToTheUpgradeAndTheServerStillRefusesUntilItKnowsOfThePurchase() {
		Account maya = inbox.member("mayaart");
		inbox.send(maya, inbox.user, "Hello", "Hi", 1);
		MessageThreadListActivity list = inbox.inboxFromDashboard();
		// Without premium, compose starts BillingActivity with origin "compose" instead of the
		// compose screen.
		list.findViewById(R.id.compose).performClick();
		ShadowActivity.IntentForResult upgrade = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(BillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		assertEquals("compose", upgrade.intent.getStringExtra("origin"));

		// The store reports a purchase (result 2); compose opens, but the server has not heard of it yet.
		shadowOf(list).receiveResult(upgrade.intent, 2, null);
		ComposeMessageActivity compose = inbox.open(ComposeMessageActivity.class, nextStarted(list));
		pick(compose, "maya");
		write(compose, "Hi", "Hello Maya");
		// The server refuses, so compose stays open, shows the error toast and delivers nothing.
		waitFor("the refusal", () -> "There was an error sending your message. Try again later."
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(compose.isFinishing());
		assertTrue(inboxOf(maya).isEmpty());
	}
}

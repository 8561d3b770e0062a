/*
 * Robolectric tests of the inbox thread list. They cover order and paging, the row for a wink,
 * marking checked threads read or deleting them, the folder dialog, and the menu's upgrade item.
 * Threads are seeded in the Store through the Inbox fixture, which opens the list from the
 * dashboard and pauses its screens after each test. Results are read back from the list's rows and
 * from the Store's thread objects.
 */
package com.sylevia.firstbase.inbox;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static com.sylevia.firstbase.inbox.Inbox.rows;
import static com.sylevia.firstbase.inbox.Inbox.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.billing.BillingActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Messages;

@RunWith(AppTestRunner.class)
public class ThreadListTest {

	/**
	 * Writers are picked by i % 4, so thread i = 1, the newest at 1 minute ago, comes from
	 * "mayaart".
	 */
	private static final String[] WRITERS = {"sunnydayz", "mayaart", "jazzhands", "lunabelle"};

	private final Inbox inbox = new Inbox();

	@After
	public void close() {
		inbox.close();
	}

	@Test
	public void theInboxShowsThreadsNewestFirstWithTheirStateAndLoadsMoreWhileScrolling() {
		Messages.Thread newest = null;
		for (int i = 1; i <= 12; i++) {
			Messages.Thread t = inbox.send(inbox.member(WRITERS[i % 4]), inbox.user, "Hello " + i, "Body " + i, i);
			// Keeps the first thread, i = 1, which is the newest and must be row 0.
			newest = newest == null ? t : newest;
		}
		synchronized (inbox.store) {
			// The wink is 30 minutes old, older than all twelve threads, so it only appears as row
			// 12 after the second page.
			inbox.store.messages.wink(inbox.member("yogini"), inbox.user, System.currentTimeMillis() - 30 * Inbox.MINUTE);
		}
		MessageThreadListActivity screen = inbox.inboxFromDashboard();
		ListView list = screen.getListView();
		waitFor("the first page", () -> rows(list).size() == 10);
		assertFalse(screen.findViewById(android.R.id.empty).isShown());
		View first = rows(list).get(0);
		assertEquals("mayaart", text(first, R.id.username));
		assertEquals("Hello 1", text(first, R.id.subject));
		assertEquals(new SimpleDateFormat("M/d/yyyy',' h:mm a").format(new Date(newest.lastUpdate)), text(first, R.id.timestamp));
		assertEquals(View.VISIBLE, first.findViewById(R.id.unread_tag).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.highlight).getVisibility());

		// Selecting row 9, the last of the first ten, makes the list load the remaining three.
		list.setSelection(9);
		waitFor("the next page", () -> rows(list).size() == 13);
		View wink = rows(list).get(12);
		assertEquals("yogini", text(wink, R.id.username));
		assertEquals("I'm interested in you!", text(wink, R.id.subject));
	}

	@Test
	public void checkedThreadsAreMarkedReadOrDeletedAndEachFolderListsItsOwnThreads() {
		Account maya = inbox.member("mayaart");
		Messages.Thread read = inbox.send(maya, inbox.user, "Coffee?", "Fancy a coffee?", 1);
		Messages.Thread deleted = inbox.send(inbox.member("jazzhands"), inbox.user, "Concert", "Tickets!", 2);
		// The thread to bbqbrian comes from me, and the one to trailmix is written with false in
		// place of true. Neither shows in the inbox, which lists only the two threads from maya
		// and jazzhands.
		inbox.send(inbox.user, inbox.member("bbqbrian"), "Hi Brian", "Hello there", 3);
		synchronized (inbox.store) {
			inbox.store.messages.write(inbox.user, inbox.member("trailmix"), null, "Unfinished", "Dear", null, false,
					System.currentTimeMillis());
		}
		MessageThreadListActivity screen = inbox.inboxFromDashboard();
		ListView list = screen.getListView();
		waitFor("the inbox", () -> rows(list).size() == 2);

		// Checking a row brings up the checkbox bar. Mark read clears the unread tag, hides the
		// bar and marks the thread read in the Store.
		rows(list).get(0).findViewById(R.id.thread_checkbox).performClick();
		assertTrue(screen.findViewById(R.id.checkbox_action_bar).isShown());
		screen.findViewById(R.id.mark_read_button).performClick();
		waitFor("the thread read", () -> rows(list).get(0).findViewById(R.id.unread_tag).getVisibility() == View.GONE);
		assertFalse(screen.findViewById(R.id.checkbox_action_bar).isShown());
		assertFalse(read.isUnreadFor(inbox.user.id));

		rows(list).get(1).findViewById(R.id.thread_checkbox).performClick();
		screen.findViewById(R.id.delete_button).performClick();
		// Deleting asks for confirmation, and the positive button carries it out. Afterwards the
		// Store's thread lists me among deletedBy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the thread gone", () -> rows(list).size() == 1);
		assertEquals("Coffee?", text(rows(list).get(0), R.id.subject));
		assertTrue(deleted.deletedBy.contains(inbox.user.id));

		// In the folder dialog, item 2 lists the thread to bbqbrian, item 1 the one to trailmix,
		// and item 0 the inbox again.
		assertEquals("[bbqbrian / Hi Brian]", folder(screen, 2).toString());
		assertEquals("[trailmix / Unfinished]", folder(screen, 1).toString());
		assertEquals("[mayaart / Coffee?]", folder(screen, 0).toString());
	}

	/** Picks the folder in the folder dialog and returns its threads as "username / subject" once loaded. */
	private static List<String> folder(MessageThreadListActivity screen, int which) {
		screen.findViewById(R.id.folder_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ListView list = screen.getListView();
		// Waits for a non-empty list as well, so the check does not run on an old or not yet
		// loaded list. A folder with no threads would never satisfy this wait.
		waitFor("the folder", () -> !screen.findViewById(R.id.loading_container).isShown() && !folder(list).isEmpty());
		return folder(list);
	}

	private static List<String> folder(ListView list) {
		List<String> threads = new java.util.ArrayList<String>();
		for (View row : rows(list)) {
			threads.add(text(row, R.id.username) + " / " + text(row, R.id.subject));
		}
		return threads;
	}

	@Test
	public void theMenusUpgradeOpensThePaywallAndRefusesAUserWhoIsAlreadyPremium() {
		MessageThreadListActivity screen = inbox.inboxFromDashboard();
		// A user who is not premium sees the upgrade item. It starts BillingActivity for a result
		// with request code 9999 and origin "menu".
		MenuItem upgrade = menu(screen).findItem(R.id.menu_upgrade);
		assertTrue(upgrade.isVisible());
		screen.onOptionsItemSelected(upgrade);
		ShadowActivity.IntentForResult paywall = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BillingActivity.class.getName(), paywall.intent.getComponent().getClassName());
		assertEquals(9999, paywall.requestCode);
		assertEquals("menu", paywall.intent.getStringExtra("origin"));

		// The list's next load brings the premium status the server now reports.
		inbox.premium();
		// The refresh's load brings the premium status, and the menu then hides the upgrade item.
		screen.findViewById(R.id.refresh).performClick();
		waitFor("the premium status", () -> !menu(screen).findItem(R.id.menu_upgrade).isVisible());
		// Drains the screens started so far, so the assertNull below only sees what the next
		// selection starts.
		while (shadowOf(screen).getNextStartedActivityForResult() != null) {
			// drops the screens started so far
		}
		// Selecting the item again starts nothing and shows a toast instead.
		screen.onOptionsItemSelected(upgrade);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertEquals("You have already upgraded.", ShadowToast.getTextOfLatestToast());
	}

	private static Menu menu(MessageThreadListActivity screen) {
		// Builds a fresh menu on each call and runs both create and prepare, so item visibility
		// reflects the screen's current state.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}
}

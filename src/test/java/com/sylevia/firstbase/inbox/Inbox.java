package com.sylevia.firstbase.inbox;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Account;
import backend.Messages;
import backend.Store;

/** A signed-in user, the members who write to them, and the inbox screens opened as the user opens them. */
final class Inbox {

	static final long MINUTE = 60 * 1000L;

	final Store store = TestSupport.backend();
	final Account user = TestSupport.signedInUser();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	Account member(String username) {
		return store.accountByUsername(username);
	}

	/** A new thread from one account to another, sent minutesAgo. */
	Messages.Thread send(Account from, Account to, String subject, String body, long minutesAgo) {
		synchronized (store) {
			return store.messages.write(from, to, null, subject, body, null, true,
					System.currentTimeMillis() - minutesAgo * MINUTE).thread;
		}
	}

	void premium() {
		store.setPremium(user.id, System.currentTimeMillis() + 30 * 24 * 60 * MINUTE);
	}

	/** The dashboard, once it has pulled the own profile. */
	SpringboardActivity dashboard() {
		TestSupport.prefs().edit().putBoolean("feature_connections", true).commit();
		SpringboardActivity home = open(SpringboardActivity.class, null);
		waitFor("the own profile", () -> home.getSharedPreferences("profile", 0).contains("u"));
		return home;
	}

	/** The thread list opened by the dashboard's Inbox button, once its first page is shown. */
	MessageThreadListActivity inboxFromDashboard() {
		SpringboardActivity home = dashboard();
		home.findViewById(R.id.inbox_button).performClick();
		MessageThreadListActivity inbox = open(MessageThreadListActivity.class, nextStarted(home));
		waitFor("the first page", () -> !inbox.findViewById(R.id.loading_container).isShown());
		return inbox;
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		if (intent != null && intent.getComponent() != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		// the screen on top has the window focus (the autocomplete's suggestions need it)
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
		opened.add(c);
		return c.get();
	}

	/** Pauses the screens the test opened (the dashboard's polling then stops). */
	void close() {
		for (ActivityController<?> c : opened) {
			if (!c.get().isFinishing()) {
				c.pause().stop();
			}
		}
	}

	/** The list's rows as its adapter binds them, without its header and footer. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int p = list.getHeaderViewsCount(); p < adapter.getCount() - list.getFooterViewsCount(); p++) {
			rows.add(adapter.getView(p, null, list));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

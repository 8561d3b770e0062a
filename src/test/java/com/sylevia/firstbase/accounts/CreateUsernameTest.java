/*
 * Checks CreateUsernameActivity against one freshly registered account in three rounds. Bad input
 * is rejected on the device with one toast per field. A username and email taken by another
 * account are rejected by the server. Valid input is written to the backend account and to
 * preferences. Toast counts build up across submits, so the waits compare against running totals.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.CreateUsernameActivity;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Store;

@RunWith(AppTestRunner.class)
public class CreateUsernameTest {

	/**
	 * All three fields are filled before each click, so every submit validates the whole form.
	 */
	private static void submit(CreateUsernameActivity screen, String username, String email, String password) {
		((EditText) screen.findViewById(R.id.username_text)).setText(username);
		((EditText) screen.findViewById(R.id.email_text)).setText(email);
		((EditText) screen.findViewById(R.id.password_text)).setText(password);
		screen.findViewById(R.id.submit).performClick();
	}

	@Test
	public void theFormIsCheckedHereAndOnTheServerThenTheLoginIsSaved() {
		Store store = TestSupport.backend();
		Account a = Users.justRegistered();
		Account other = TestSupport.accountWithLogin();
		CreateUsernameActivity screen = Robolectric.buildActivity(CreateUsernameActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateUsernameActivity.class).putExtra("move_to_back", true))
				.setup().get();

		// "abc" and "123" are 3 characters each, below both minimums of 4, and "nobody" is no
		// email address. That gives three toasts, all raised before anything reaches the server.
		submit(screen, "abc", "nobody", "123");
		assertTrue(ShadowToast.showedToast("Username must be between 4 and 16 characters long."));
		assertTrue(ShadowToast.showedToast("Password must be between 4 and 12 characters long."));
		assertTrue(ShadowToast.showedToast("The email address you entered was invalid."));
		assertEquals(3, ShadowToast.shownToastCount());

		submit(screen, other.username, other.email, "pass12");
		// The server answers asynchronously. A total of 5 is the 3 earlier toasts plus one each
		// for the taken username and email.
		TestSupport.waitFor("the server's answer", () -> ShadowToast.shownToastCount() == 5);
		assertTrue(ShadowToast.showedToast("Username is already taken."));
		assertTrue(ShadowToast.showedToast("Email is already in use."));
		assertFalse(screen.isFinishing());

		// Taking the name from the account id makes it unique per run, and at 9 characters it
		// falls inside the 4 to 16 range.
		String username = "n" + a.id.substring(0, 8).toLowerCase();
		submit(screen, username, "new.user@example.com", "pass12");
		TestSupport.waitFor("the login to be saved", screen::isFinishing);
		synchronized (store) {
			assertEquals(username, a.username);
			assertEquals("new.user@example.com", a.email);
			// The backend must hold the Utils.encrypt form of the typed password, not the plain
			// text.
			assertEquals(Utils.encrypt("pass12"), a.password);
		}
		assertEquals(username, TestSupport.prefs().getString("com.sylevia.firstbase.username", null));
		// Success must also clear the application's needUsername flag.
		assertFalse(((FirstBaseApplication) screen.getApplication()).needUsername());
	}
}

/*
 * Walks the username and password sign-in from the start screen. A wrong password must leave
 * LoginActivity open with one error toast. The right password must finish it after storing the
 * user id, token, premium status and chat key, and after authenticating the chat connection. The
 * start screen is stopped during login and restarted afterward, when it must forward to
 * SpringboardActivity.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.LoginActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Store;

@RunWith(AppTestRunner.class)
public class LoginTest {

	private static void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.username_text)).setText(username);
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/**
	 * The chat connection lives on the shared application, so logging out after the test keeps
	 * later tests from starting authenticated.
	 */
	@After
	public void leaveChat() {
		((FirstBaseApplication) RuntimeEnvironment.getApplication()).logoutOfChat();
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndTheRightOneSignsInAndOpensTheDashboard() {
		Store store = TestSupport.backend();
		Account a = TestSupport.accountWithLogin();
		store.setPremium(a.id, System.currentTimeMillis() + 86400000L);
		synchronized (store) {
			// This xid must come back in the ralnevan_user_key preference, showing that the login
			// carries it onto the device.
			a.xid = "xid-" + a.id;
		}
		ActivityController<FirstBaseStart> startController = Robolectric.buildActivity(FirstBaseStart.class).setup();
		FirstBaseStart start = startController.get();
		start.findViewById(R.id.go_login_button).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(start).getNextStartedActivity())
				.setup().get();
		// Pausing and stopping mimic the start screen going behind login, so its restart later
		// follows the path of a user returning to it.
		startController.pause().stop();

		logIn(login, a.username, "wrong1");
		// A count of exactly 1 means the wrong password produced a single error toast.
		TestSupport.waitFor("the login error", () -> ShadowToast.shownToastCount() == 1);
		assertEquals("Hmmmm, that didn't work. Please try logging in again.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		logIn(login, a.username, TestSupport.PASSWORD);
		TestSupport.waitFor("the login", login::isFinishing);
		assertEquals(a.id, TestSupport.prefs().getString(login.getString(R.string.user_id), null));
		assertTrue(TestSupport.prefs().contains(login.getString(R.string.auth_token)));
		assertTrue(Utils.isUserPremium(login));
		assertEquals("xid-" + a.id, TestSupport.prefs().getString(login.getString(R.string.ralnevan_user_key), null));
		FirstBaseApplication app = (FirstBaseApplication) login.getApplication();
		assertTrue(app.connection.isAuthenticated());

		// Restart, start and resume bring the start screen back. With a signed-in user it must now
		// start the springboard.
		startController.restart().start().resume();
		assertEquals(SpringboardActivity.class.getName(), TestSupport.nextStarted(start).getComponent().getClassName());
	}
}

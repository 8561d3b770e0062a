/*
 * Checks what happens when the backend rejects an expired auth token. With a stored username and
 * password, the app logs in again on its own: the failed save shows an error toast, the token in
 * prefs changes, chat is authenticated, and a second save succeeds. When the stored password no
 * longer matches, a "Session expired" dialog asks for it. Entering it stores the new encrypted
 * password and a fresh token, and the screen stays open. token() reads the current token from
 * prefs.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.sylevia.firstbase.AddPhotosActivity;
import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.RegAboutMeActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.tasks.SaveProfileTask;
import com.sylevia.firstbase.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Store;

@RunWith(AppTestRunner.class)
public class SessionExpiryTest {

	private static String token() {
		return TestSupport.prefs().getString(RuntimeEnvironment.getApplication().getString(R.string.auth_token), null);
	}

	@After
	public void leaveChat() {
		((FirstBaseApplication) RuntimeEnvironment.getApplication()).logoutOfChat();
	}

	@Test
	public void anExpiredTokenIsRenewedWithTheStoredLoginAndTheSaveThenGoesThrough() {
		Store store = TestSupport.backend();
		Account a = Users.justRegistered();
		synchronized (store) {
			// The username is "x" followed by the first eight characters of the id in lower case.
			a.username = "x" + a.id.substring(0, 8).toLowerCase();
			// The backend and the device prefs hold the same encrypted form of the password.
			a.password = Utils.encrypt(TestSupport.PASSWORD);
		}
		// as the username step leaves the device
		TestSupport.prefs().edit().putBoolean("needsToCreatePassword", false)
				.putString("com.sylevia.firstbase.username", a.username)
				.putString("com.sylevia.firstbase.password", a.password).commit();
		// The current token is read before expiry so that renewal can be shown by a change in
		// value.
		String expired = token();
		store.expireTokens(a.id);
		Context app = RuntimeEnvironment.getApplication();
		RegAboutMeActivity screen = Robolectric.buildActivity(RegAboutMeActivity.class,
				new Intent(app, RegAboutMeActivity.class)).setup().get();
		for (int row : new int[] { R.id.height_container, R.id.body_type_container, R.id.education_container,
				R.id.ethnicity_container }) {
			screen.findViewById(row).performClick();
			// Item 1 in each of the four rows fills every required choice.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		}

		screen.findViewById(R.id.save_profile_button).performClick();
		// The first save uses the expired token and fails with exactly one toast.
		TestSupport.waitFor("the error", () -> ShadowToast.shownToastCount() == 1);
		// The toast text is compared exactly as the app shows it.
		assertEquals("There was an error with your request. Try again shotly.", ShadowToast.getTextOfLatestToast());
		// The token was renewed even though this save failed, so the user only has to press save
		// again.
		assertNotEquals(expired, token());
		assertTrue(((FirstBaseApplication) app).connection.isAuthenticated());

		screen.findViewById(R.id.save_profile_button).performClick();
		TestSupport.waitFor("the save", screen::isFinishing);
		synchronized (store) {
			assertTrue(a.infoComplete);
		}
	}

	@Test
	public void whenTheStoredLoginFailsThePasswordDialogLogsInAgain() {
		Store store = TestSupport.backend();
		Account a = TestSupport.signedInUser();
		// the password was changed on another device and the session has run out
		synchronized (store) {
			// Only the backend's password changes, so the login the device has stored now fails.
			a.password = Utils.encrypt("changed1");
		}
		store.expireTokens(a.id);
		String expired = token();
		AddPhotosActivity screen = Robolectric.buildActivity(AddPhotosActivity.class).setup().get();

		// a request of the screen comes back with the expired-token error
		new SaveProfileTask(screen, FirstBaseActivity.ResponseType.SaveProfile).execute();
		// (the task's wait dialog shows first)
		TestSupport.waitFor("the password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Session expired".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The title check above skips the task's wait dialog, which is the latest dialog before
		// the password dialog appears.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		((EditText) dialog.findViewById(R.id.password)).setText("changed1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The new login completes in the background, and the token changing marks its end.
		TestSupport.waitFor("the new login", () -> !expired.equals(token()));
		assertEquals(Utils.encrypt("changed1"), TestSupport.prefs().getString("com.sylevia.firstbase.password", null));
		assertTrue(((FirstBaseApplication) screen.getApplication()).connection.isAuthenticated());
		// A successful login again leaves the screen open.
		assertFalse(screen.isFinishing());
	}
}

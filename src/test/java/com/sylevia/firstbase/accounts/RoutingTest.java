/*
 * Checks the order in which the start screen routes a newly registered user: username, photos when
 * flagged, then about-me, then the dashboard. Between checks the test flips the prefs flags that
 * each step clears and reads the intent the start screen starts. At the last step it also checks
 * that the start screen finishes and that the app's chat connection is signed in as the account.
 * The @After hook logs out of chat.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sylevia.firstbase.AddPhotosActivity;
import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.CreateUsernameActivity;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.RegAboutMeActivity;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Account;

@RunWith(AppTestRunner.class)
public class RoutingTest {

	private static String openedByStartScreen() {
		// A fresh start screen is built for each check, since it routes once while being set up.
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
	}

	@After
	public void leaveChat() {
		((FirstBaseApplication) RuntimeEnvironment.getApplication()).logoutOfChat();
	}

	@Test
	public void theStartScreenOpensTheFirstStepStillDueAndAtLastTheDashboard() {
		Account a = Users.justRegistered();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(CreateUsernameActivity.class.getName(), openedByStartScreen());

		TestSupport.prefs().edit().putBoolean(app.getString(R.string.need_photo), true).commit();
		// Even with the username still due, a set photo flag takes the user to the photos step
		// first.
		assertEquals(AddPhotosActivity.class.getName(), openedByStartScreen());

		// each step clears its flag under the name that step writes
		TestSupport.prefs().edit().putBoolean(app.getString(R.string.need_photo), false)
				.putBoolean(app.getString(R.string.need_username), false).putBoolean("needsToCreatePassword", false)
				.commit();
		// With the photo, username and password flags cleared, about-me comes next. Its flag is
		// cleared below under the literal key "needInfo".
		assertEquals(RegAboutMeActivity.class.getName(), openedByStartScreen());

		TestSupport.prefs().edit().putBoolean("needInfo", false).commit();
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		assertEquals(SpringboardActivity.class.getName(), TestSupport.nextStarted(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
		FirstBaseApplication fb = (FirstBaseApplication) app;
		assertTrue(fb.connection.isAuthenticated());
		// The chat user's local part is the account id in lower case.
		assertEquals(a.id.toLowerCase(), fb.connection.getUser().getLocalpart().toString());
	}
}

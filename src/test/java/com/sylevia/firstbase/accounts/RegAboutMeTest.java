/*
 * Checks the about-me step for a user who has just registered and is routed there by the start
 * screen. The step refuses to save until every choice row is set. It then saves the description
 * and attributes to the backend and to prefs, reports one completed action to the affiliate
 * tracking library, and pings the affiliate with the stored transaction id. The @Before hook
 * resets that library and sends plain HTTP traffic through the local backend server by way of the
 * proxy system properties. The @After hook clears those properties so later tests connect
 * directly.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.RegAboutMeActivity;
import com.sylevia.firstbase.TestSupport;
import com.tapjoy.TapjoyConnect;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.AdHedge;
import backend.BackendServer;
import backend.Store;

@RunWith(AppTestRunner.class)
public class RegAboutMeTest {

	/**
	 * Ethnicity is last, so the first loop can fill every row but that one.
	 */
	private static final int[] CHOICES = { R.id.height_container, R.id.body_type_container, R.id.education_container,
			R.id.ethnicity_container };

	/** Outside hosts that the code names (the affiliate ping) reach the stand-ins on this machine. */
	@Before
	public void pointOutsideHostsHere() {
		// Resetting clears actions counted in earlier tests, so exactly one can be asserted at the
		// end.
		TapjoyConnect.reset();
		System.setProperty("http.proxyHost", "localhost");
		// ensureStarted gives the running server, starting it if needed, and its port becomes the
		// proxy port.
		System.setProperty("http.proxyPort", String.valueOf(BackendServer.ensureStarted().port()));
	}

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A new user past the username step, installed from an affiliate's campaign. */
	private static RegAboutMeActivity openFromStartScreen(String transactionId) {
		Users.justRegistered();
		// Clearing needsToCreatePassword skips the password step, and transaction_id is the value
		// the affiliate ping must send.
		TestSupport.prefs().edit().putBoolean("needsToCreatePassword", false)
				.putString("transaction_id", transactionId).commit();
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		// Fails early if the start screen stops routing this user to the about-me step.
		assertEquals(RegAboutMeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(RegAboutMeActivity.class, next).setup().get();
	}

	@Test
	public void everyChoiceIsRequiredThenTheProfileIsSavedAndThePartnersAreTold() {
		Store store = TestSupport.backend();
		String transactionId = UUID.randomUUID().toString();
		RegAboutMeActivity screen = openFromStartScreen(transactionId);
		Account a = store.account(TestSupport.prefs().getString("uid", null));

		((EditText) screen.findViewById(R.id.edit_description)).setText("I like long walks.");
		// Fills every row except the last with item 2, so saving should still be refused.
		for (int i = 0; i < CHOICES.length - 1; i++) {
			screen.findViewById(CHOICES[i]).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		}
		screen.findViewById(R.id.save_profile_button).performClick();
		// One row left empty is enough to block the save.
		assertEquals("Please fill out the above profile details", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.ethnicity_container).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(((TextView) screen.findViewById(R.id.ethnicity_value)).getText().toString().isEmpty());
		screen.findViewById(R.id.save_profile_button).performClick();
		TestSupport.waitFor("the profile to be saved", screen::isFinishing);

		synchronized (store) {
			assertEquals("I like long walks.", a.description);
			assertTrue(a.infoComplete);
			for (String key : new String[] { "ph", "pb", "ped", "pet" }) {
				// Each of the four attribute keys holds a positive value, one for each row set
				// above.
				assertTrue(key, a.attributes.get(key) > 0);
			}
		}
		// The description is also kept on the device, in the "profile" prefs under "pd".
		assertEquals("I like long walks.", screen.getSharedPreferences("profile", 0).getString("pd", null));
		assertFalse(((FirstBaseApplication) screen.getApplication()).needInfo());
		assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getActionsCompleted().size());
		// The ping is sent asynchronously, so the test waits until the backend has recorded the
		// transaction id.
		TestSupport.waitFor("the affiliate ping", () -> AdHedge.transactions().contains(transactionId));
	}
}

/*
 * Drives the launch activity under Robolectric and checks three things: its first-open
 * bookkeeping, the upload of a stored campaign, and its two navigation buttons. Results are read
 * from the stats preferences, the backend account and the intents the shadow activity recorded as
 * started.
 */
package com.sylevia.firstbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.apsalar.sdk.Apsalar;
import com.sylevia.firstbase.util.Utils;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.Account;

@RunWith(AppTestRunner.class)
public class FirstBaseStartTest {

	@Before
	public void resetStandIns() {
		// Clears what Apsalar and TapjoyConnect recorded in earlier tests, so the exact size and
		// index checks below see only this test's open.
		Apsalar.reset();
		TapjoyConnect.reset();
	}

	@Test
	public void aNewInstallRecordsTheOpenAndCallsThePartnersOnce() {
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		assertEquals(1, Apsalar.getSessions().size());
		assertEquals("AppOpen", Apsalar.getEvents().get(0).name);
		assertEquals(1, Utils.getStatsPrefs(start).getInt("Android_InitialOpen", 0));
		assertEquals(1, Utils.getStatsPrefs(start).getInt("Android_AppOpen_UNIQUE", 0));
		assertTrue(TapjoyConnect.getTapjoyConnectInstance() != null);

		// Clearing the instance lets the null check below show that a second open does not connect
		// again. Meanwhile the open counter rises from 1 to 2 and the initial-open counter stays
		// at 1.
		TapjoyConnect.reset();
		Robolectric.buildActivity(FirstBaseStart.class).setup();
		assertEquals(2, Utils.getStatsPrefs(start).getInt("Android_AppOpen", 0));
		assertEquals(1, Utils.getStatsPrefs(start).getInt("Android_InitialOpen", 0));
		assertEquals(null, TapjoyConnect.getTapjoyConnectInstance());
	}

	@Test
	public void aStoredCampaignReachesTheServerWithItsValuesAsStored() {
		Account user = TestSupport.signedInUser();
		TestSupport.prefs().edit().putString("campaign", "spring sale").putString("secondary", "a&b=c").commit();
		Robolectric.buildActivity(FirstBaseStart.class).setup();
		// The sync finishes in background work, so the test polls for its flag. The values hold a
		// space and the characters '&' and '=', and both must arrive exactly as stored.
		TestSupport.waitFor("the campaign sync", () -> TestSupport.prefs().getBoolean("campaignSynced", false));
		// Reading under the store's lock keeps the check from racing a request the server is still
		// applying.
		synchronized (TestSupport.backend()) {
			assertEquals("spring sale", user.marketing.get("campaign"));
			assertEquals("a&b=c", user.marketing.get("secondary"));
		}
	}

	@Test
	public void theButtonsOpenRegistrationAndLogin() {
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		assertTrue(start.findViewById(R.id.facebook_login_button).isShown());
		assertFalse(start.isFinishing());

		start.findViewById(R.id.go_register_button).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(QuickRegistrationActivity.class.getName(), next.getComponent().getClassName());

		start.findViewById(R.id.go_login_button).performClick();
		next = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}

/*
 * Exercises the settings screen against the test backend. It covers the link preferences, saving
 * the intro radius, pausing and unpausing matches, choosing match periods, and two ways a save can
 * fail. Each test signs in a fresh user and opens the activity. It then drives preferences through
 * tap, which clicks the preference's list row as a user would, reads dialogs through
 * ShadowAlertDialog and reads the server's stored values through serverPref. Saves complete in
 * background work, so the tests poll with waitFor before comparing server values.
 */
package com.sylevia.firstbase;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralnevan.android.sdk.MainService;
import com.sylevia.firstbase.util.Utils;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.BackendServer;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Replaced before each test; serverPref reads this account's preferences map.
	 */
	private Account user;

	@Before
	public void signIn() {
		user = TestSupport.signedInUser();
	}

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the preference's row in the settings list. */
	@SuppressWarnings("deprecation")
	private static Preference tap(SettingsActivity settings, String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity with the Preference object held in the adapter. When no row
		// matches, the loop ends in the AssertionError below.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				// A freshly built row view is passed so the click goes through the list's
				// item-click path, just as a tap on the row does.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return pref;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/**
	 * Searches depth-first from view and returns the first view of the given type whose text
	 * equals text exactly, or null when none does. The cast to TextView relies on type being a
	 * TextView subclass, which CheckBox and Button both are.
	 */
	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static CheckBox findCheckBox(Activity a, String text) {
		// Searching from the decor view covers the whole window, so views can be found by their
		// label without knowing their ids.
		return (CheckBox) find(a.getWindow().getDecorView(), CheckBox.class, text);
	}

	private static Button findButton(Activity a, String text) {
		return (Button) find(a.getWindow().getDecorView(), Button.class, text);
	}

	private static AlertDialog dialog() {
		// Returns the latest dialog shown anywhere, so it must be read right after the tap that
		// opens the wanted dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private String serverPref(String key) {
		// Read under the backend's lock so the value is not taken mid-way through a request the
		// server is applying.
		synchronized (TestSupport.backend()) {
			return user.preferences.get(key);
		}
	}

	@Test
	public void locationHelpFeedbackAndManageAccountOpenTheirPages() {
		SettingsActivity settings = open();
		// Manage-account is absent for a user who is not premium; it shows up only on the premium
		// screen opened below.
		assertNull(settings.findPreference("MANAGE_ACCOUNT"));
		tap(settings, "LOCATION");
		Intent location = nextStarted(settings);
		assertEquals(com.ralnevan.android.sdk.SettingsActivity.class.getName(), location.getComponent().getClassName());
		Application app = settings.getApplication();
		// Registers a MainService instance for bindService, so the SDK activity built next finds a
		// service when it binds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				Robolectric.buildService(MainService.class).create().get().onBind(null));
		Activity sdk = Robolectric.buildActivity(com.ralnevan.android.sdk.SettingsActivity.class, location).setup().get();
		CheckBox tracking = findCheckBox(sdk, "Track my location");
		assertTrue(tracking.isChecked());
		tracking.setChecked(false);
		findButton(sdk, "Save").performClick();
		assertTrue(sdk.isFinishing());
		// The save reaches the service's preferences asynchronously. TRACK_LOCATION defaults to
		// true here, so the wait ends only once false has been written.
		waitFor("the setting in the location service", () -> !app.getSharedPreferences(MainService.PREFS_NAME, 0)
				.getBoolean("TRACK_LOCATION", true));
		// A fresh SDK activity has to read the saved value back, which shows it was persisted and
		// not merely left on the old checkbox.
		sdk = Robolectric.buildActivity(com.ralnevan.android.sdk.SettingsActivity.class, location).setup().get();
		assertFalse(findCheckBox(sdk, "Track my location").isChecked());

		tap(settings, "HELP");
		assertEquals(R.raw.help, nextStarted(settings).getIntExtra("internalPage", 0));
		tap(settings, "FEEDBACK");
		// The feedback page ends with the user id as returned by Utils.encrypt.
		assertEquals("http://localhost:8480/mmn/fb/myid/" + Utils.encrypt(user.id),
				nextStarted(settings).getStringExtra("externalPage"));

		// A new settings activity is opened after the flag is set, so the premium state is read
		// while the screen is built.
		Utils.setUserPremium(settings, true);
		SettingsActivity premium = open();
		tap(premium, "MANAGE_ACCOUNT");
		// The manage-account dialog must be confirmed with its proceed button before the browser
		// intent is sent.
		dialog().findViewById(R.id.proceed).performClick();
		Intent browser = nextStarted(premium);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Utils.getManageAccountLink(premium), browser.getDataString());
	}

	@Test
	public void theIntroRadiusIsSavedOnTheServerAndShownInTheSummary() {
		SettingsActivity settings = open();
		Preference radius = tap(settings, "NOW_RADIUS");
		// Auto is the summary while no custom radius is saved; it is read right after the tap,
		// before any save.
		assertEquals("Auto", radius.getSummary());
		AlertDialog dialog = dialog();
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(false);
		((SeekBar) dialog.findViewById(R.id.customSearchRadius)).setProgress(5);
		// With the box unchecked and the bar at 5, the save is expected to store sr as 5.0 and csr
		// as true. The summary turns to 5.0 miles only after the server answers.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the radius in the summary", () -> "5.0 miles".equals(String.valueOf(radius.getSummary())));
		assertEquals("5.0", serverPref("sr"));
		assertEquals("true", serverPref("csr"));
		TestSupport.assertTokenOnlyOverHttps("/UpdateAccountService", user);
	}

	@Test
	public void pauseMatchesUntilAPickedTimeThenUnpause() {
		SettingsActivity settings = open();
		Preference pause = tap(settings, "PAUSE_MATCHES");
		TimePicker picker = (TimePicker) dialog().findViewById(R.id.pauseTimePicker);
		// The target is two hours ahead, but the picker keeps only hour and minute, dropping the
		// seconds. The stored end therefore lies after one hour and at most two hours from now, as
		// the bounds below check.
		Calendar until = Calendar.getInstance();
		until.add(Calendar.HOUR_OF_DAY, 2);
		picker.setHour(until.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(until.get(Calendar.MINUTE));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the unpause title", () -> settings.getString(R.string.unpause_matches).equals(pause.getTitle()));
		// pe holds the pause end in epoch milliseconds.
		long pausedUntil = Long.parseLong(serverPref("pe"));
		assertTrue(pausedUntil > System.currentTimeMillis() + 3600 * 1000L);
		assertTrue(pausedUntil <= System.currentTimeMillis() + 2 * 3600 * 1000L);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Notifications paused until "));

		// Tapping again while paused unpauses with no dialog step and resets pe to 0 on the
		// server.
		tap(settings, "PAUSE_MATCHES");
		waitFor("the pause title", () -> settings.getString(R.string.pause_matches).equals(pause.getTitle()));
		assertEquals("0", serverPref("pe"));
	}

	@Test
	public void receiveMatchesNeedsOnePeriodAndSavesTheChosenOnes() {
		SettingsActivity settings = open();
		Preference receive = tap(settings, "RECEIVE_MATCHES");
		AlertDialog dialog = dialog();
		// Saving with no period selected is refused with a toast, and the dialog stays open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Please make at least one selection", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		ListView periods = dialog.getListView();
		// Rows 0 and 2 are clicked, each using its position as its id. They show as Day and Late
		// Night and are stored as the codes 10 and 30.
		for (int period : new int[] {0, 2}) {
			periods.performItemClick(periods.getAdapter().getView(period, null, periods), period, period);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the periods in the summary", () -> "Day, Late Night".equals(String.valueOf(receive.getSummary())));
		assertEquals("10,30", serverPref("rmp"));
	}

	@Test
	public void aSettingTheServerRefusesShowsTheProblemAndKeepsTheSummary() {
		SettingsActivity settings = open();
		// With the user's tokens expired the server rejects the save, so the summary stays Auto
		// and csr never reaches the preferences.
		TestSupport.backend().expireTokens(user.id);
		Preference radius = tap(settings, "NOW_RADIUS");
		((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(false);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the problem", () -> "There was a problem saving your settings".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Auto", radius.getSummary());
		assertNull(serverPref("csr"));
	}

	@Test
	public void aSettingTheServerFailsToSaveShowsTheProblemAndKeepsTheSummary() {
		SettingsActivity settings = open();
		// UpdateAccountService answers 500 for this test. The finally block passes null to restore
		// normal handling, even when an assertion fails, so later tests are unaffected.
		BackendServer.ensureStarted().failRequests("/UpdateAccountService", 500);
		try {
			Preference radius = tap(settings, "NOW_RADIUS");
			((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(false);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the problem", () -> "There was a problem saving your settings".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("Auto", radius.getSummary());
		} finally {
			BackendServer.ensureStarted().failRequests("/UpdateAccountService", null);
		}
	}
}

/*
 * Checks the options menu that the dashboard and the chats list share. It covers which items show
 * for free and premium users, and which intents the Invite, Settings, Help and Home items start.
 * It also checks that a screen needing a login finishes when nobody is signed in. Each test signs
 * a user in, builds the screen with Robolectric, reads the menu through openMenu and clicks items
 * through clickMenuItem. The @After hook stops the dashboard's count polling and leaves chat,
 * because both are held on the application rather than on one screen.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Menu;
import android.view.Window;

import com.sylevia.firstbase.AddPhotosActivity;
import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.HelpActivity;
import com.sylevia.firstbase.LoginActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SettingsActivity;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.chats.ChatsListActivity;
import com.sylevia.firstbase.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
public class OptionsMenuTest {

	@After
	public void stopTheDashboardsPollingAndLeaveChat() {
		// The flag is static, so it would stay set for later tests in the same run unless cleared
		// here.
		SpringboardActivity.sUpdateCountsThreadRunning = false;
		((FirstBaseApplication) RuntimeEnvironment.getApplication()).logoutOfChat();
	}

	/** The options menu as the window builds it when the user opens it. */
	private static Menu openMenu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		// onCreatePanelMenu must return true for the window to show a menu at all. onPreparePanel
		// then runs the screen's visibility logic, such as hiding Upgrade for premium users, so
		// reading isVisible without it would skip that step.
		assertTrue(screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static Intent clickMenuItem(Activity screen, int item) {
		// Asserts that the click was handled, then pops the next started intent. Each call
		// consumes one intent, so clicks and reads pair up one to one, and a click that starts
		// nothing yields null.
		assertTrue(shadowOf(screen).clickMenuItem(item));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void theMenuInvitesAndOpensSettingsHelpAndHomeAndOffersTheUpgradeToNonPremiumUsers() {
		TestSupport.signedInUser();
		SpringboardActivity dashboard = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
		// Discards any intent started while the dashboard was set up, so the first clickMenuItem
		// reads the invite intent and not that one.
		shadowOf(dashboard).getNextStartedActivity();
		// the dashboard's profile pull stores the server's premium flag; it must not land after ours
		TestSupport.waitFor("the profile pull", () -> TestSupport.prefs().contains("com.sylevia.firstbase.subscriber"));
		Menu menu = openMenu(dashboard);
		// A free user sees Upgrade, and Logout is hidden on this menu.
		assertTrue(menu.findItem(R.id.menu_upgrade).isVisible());
		assertFalse(menu.findItem(R.id.menu_logout).isVisible());

		Intent invite = clickMenuItem(dashboard, R.id.menu_invite);
		assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
		Intent send = invite.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Come join me"));
		assertEquals(SettingsActivity.class.getName(), clickMenuItem(dashboard, R.id.menu_settings).getComponent().getClassName());
		Intent help = clickMenuItem(dashboard, R.id.menu_help);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(R.raw.help, help.getIntExtra("internalPage", -1));
		Intent home = clickMenuItem(dashboard, R.id.menu_home);
		assertEquals(SpringboardActivity.class.getName(), home.getComponent().getClassName());
		// Home goes back to the existing dashboard by clearing the activities above it, shown by
		// the CLEAR_TOP bit in the flags.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Utils.setUserPremium(dashboard, true);
		// Visibility is decided when the menu is prepared, so a fresh openMenu is needed after
		// changing the premium flag.
		assertFalse(openMenu(dashboard).findItem(R.id.menu_upgrade).isVisible());
	}

	@Test
	public void aListScreensMenuOffersTheSameItemsAndInvitesWithTheLandingPages() {
		TestSupport.signedInUser();
		ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
		// Waits until the loading container is gone, so the chats list has finished loading before
		// its menu is read.
		TestSupport.waitFor("the chats", () -> chats.findViewById(R.id.loading_container).getVisibility() == View.GONE);
		assertTrue(openMenu(chats).findItem(R.id.menu_upgrade).isVisible());

		Intent send = clickMenuItem(chats, R.id.menu_invite).getParcelableExtra(Intent.EXTRA_INTENT);
		// The invite text carries the landing server address followed by "android".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(chats.getString(R.string.landing_server) + "android"));
		assertEquals(SettingsActivity.class.getName(), clickMenuItem(chats, R.id.menu_settings).getComponent().getClassName());
		assertEquals(R.raw.help, clickMenuItem(chats, R.id.menu_help).getIntExtra("internalPage", -1));
		assertEquals(SpringboardActivity.class.getName(), clickMenuItem(chats, R.id.menu_home).getComponent().getClassName());

		Utils.setUserPremium(chats, true);
		assertFalse(openMenu(chats).findItem(R.id.menu_upgrade).isVisible());
	}

	@Test
	public void aScreenThatNeedsALoginClosesWhenNobodyIsLoggedIn() {
		// AddPhotosActivity finishes with no one signed in while LoginActivity stays open, which
		// ties the finish to the login requirement rather than to setup itself.
		assertTrue(Robolectric.buildActivity(AddPhotosActivity.class).setup().get().isFinishing());
		assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}
}

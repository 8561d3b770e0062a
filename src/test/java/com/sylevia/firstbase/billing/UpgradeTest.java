/*
 * Exercises the upgrade flow. It covers the paywall reached from the menu, from a member's message
 * button and from the renew box, and the paywall's premium check against the backend. It also
 * covers purchases through the billing service whose answers the tests set, and the web upgrade
 * page used when store billing is off. Each test signs in, opens a screen and follows the started
 * intent through open, which checks the class and request code and records the controller in
 * opened so @After can destroy it. paywall also waits until the premium check either shows the
 * content or finishes the screen. runPageCalls repeats the upgrade page's script calls on the
 * JavaScript bridge the activity registered.
 */
package com.sylevia.firstbase.billing;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.play.billing.PlayBillingService;
import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.ViewMissedMatchActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.billing.model.CatalogEntry;
import com.sylevia.firstbase.billing.model.TransactionManager;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.inbox.ComposeMessageActivity;
import com.sylevia.firstbase.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Json;

@RunWith(AppTestRunner.class)
public class UpgradeTest {

	/**
	 * Milliseconds in a day, used to set premium end times relative to now.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Every controller built by open or by the match test, destroyed in closeScreens.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private Account user;
	private SpringboardActivity home;

	@Before
	public void signIn() {
		// Each test starts with store billing supported, and the web test turns it off.
		PlayBillingService.setBillingSupported(true);
		user = TestSupport.signedInUser();
	}

	/** Closes the screens so their billing observers go (BillingController's list outlives a test). */
	@After
	public void closeScreens() {
		for (ActivityController<?> c : opened) {
			// Steps each screen through pause, stop and destroy in lifecycle order.
			c.pause().stop().destroy();
		}
	}

	private void openHome() {
		TestSupport.prefs().edit().putBoolean("feature_connections", true).commit();
		home = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
		// Waits until the profile pull has written "u", so later checks see the backend's state.
		waitFor("the profile pull", () -> home.getSharedPreferences("profile", 0).contains("u"));
	}

	/** The options menu as the user opens it, then its Upgrade item; returns what it started, if anything. */
	private ShadowActivity.IntentForResult upgradeFromMenu() {
		MenuItem upgrade = optionsMenu().findItem(R.id.menu_upgrade);
		// Asserts the item is visible before selecting it, because onOptionsItemSelected would
		// still run for a hidden item.
		assertTrue(upgrade.isVisible());
		home.onOptionsItemSelected(upgrade);
		return shadowOf(home).getNextStartedActivityForResult();
	}

	private Menu optionsMenu() {
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// Visibility is set in prepare, so create alone would leave Upgrade as created.
		home.onPrepareOptionsMenu(menu);
		return menu;
	}

	private <T extends android.app.Activity> T open(Class<T> screen, ShadowActivity.IntentForResult started) {
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Every upgrade screen in these tests is started with request code 9999.
		assertEquals(9999, started.requestCode);
		ActivityController<T> c = Robolectric.buildActivity(screen, started.intent).setup();
		opened.add(c);
		return c.get();
	}

	private BillingActivity paywall(ShadowActivity.IntentForResult started) {
		BillingActivity paywall = open(BillingActivity.class, started);
		// The check ends one of two ways: the content is shown, or the screen finishes, as it does
		// for a premium user or when store billing is off.
		waitFor("the premium check", () -> paywall.findViewById(R.id.content).isShown() || paywall.isFinishing());
		return paywall;
	}

	private boolean premiumOnBackend() {
		// Premium has an end time, so it is checked against the current time.
		return TestSupport.backend().account(user.id).isPremium(System.currentTimeMillis());
	}

	@Test
	public void fromTheMenuAFreeUserSeesTheThreeOffersAndTheStandInStoreTakesNoPayment() {
		openHome();
		ShadowActivity.IntentForResult started = upgradeFromMenu();
		assertEquals("menu", started.intent.getStringExtra("origin"));
		BillingActivity paywall = paywall(started);
		assertFalse(paywall.isFinishing());
		int[] options = {R.id.option1, R.id.option2, R.id.option3};
		// The three options show the offer labels in catalog order.
		for (int i = 0; i < 3; i++) {
			RadioButton option = paywall.findViewById(options[i]);
			assertEquals(CatalogEntry.CONTROL_CATALOG_OFFER1.get(i).label.toString(), option.getText().toString());
		}

		paywall.findViewById(R.id.buy_button).performClick();
		// With no purchase answer set, the billing service reports a failure, which the paywall
		// shows as this toast.
		waitFor("the store's answer",
				() -> "There was an error completing your purchase.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Utils.isUserPremium(paywall));
		assertFalse(premiumOnBackend());
		assertTrue(TransactionManager.getTransactions(paywall).isEmpty());
		assertFalse(TestSupport.prefs().contains("pendingPurchase"));
		// Nothing is recorded or left pending, and the offers stay on screen for another try.
		assertTrue(paywall.findViewById(R.id.content).isShown());
	}

	@Test
	public void messagingAMemberNeedsPremiumAndAPurchaseTheStoreReportsIsRecordedAndOpensCompose() throws Exception {
		Account member = TestSupport.backend().accounts().stream().filter(a -> a.member).findFirst().get();
		// The profile is built from the backend's JSON for this member, as seen by the signed-in
		// user.
		ProfileModel profile = new ProfileModel(new JSONObject(Json.write(TestSupport.backend().profileJson(user, member))));
		ActivityController<ViewMissedMatchActivity> c = Robolectric.buildActivity(ViewMissedMatchActivity.class,
				new Intent().putExtra("match", profile)).setup();
		opened.add(c);
		ViewMissedMatchActivity match = c.get();
		match.findViewById(R.id.send_message_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(match).getNextStartedActivityForResult();
		BillingActivity paywall = paywall(started);
		assertEquals("To send a message to " + member.username + " you must become a Premium Member.",
				((TextView) paywall.findViewById(R.id.top_box_text)).getText().toString());

		// Only the next purchase request is answered as purchased.
		PlayBillingService.answerPurchasedForNextRequest();
		((RadioButton) paywall.findViewById(R.id.option3)).setChecked(true);
		paywall.findViewById(R.id.buy_button).performClick();
		waitFor("the success panel", () -> paywall.findViewById(R.id.success).isShown());
		// option3 is the third catalog entry, index 2.
		String sku = CatalogEntry.CONTROL_CATALOG_OFFER1.get(2).sku;
		assertTrue(TransactionManager.isPurchased(paywall, sku));
		assertEquals(1, TransactionManager.getTransactions(paywall).size());
		assertEquals("Your order was successful. Easy meeting.", ShadowToast.getTextOfLatestToast());
		// A successful purchase sets result code 2, which the match screen is handed below.
		assertEquals(2, shadowOf(paywall).getResultCode());
		// Premium comes from the backend, which has not heard of the order yet.
		assertFalse(Utils.isUserPremium(paywall));
		assertFalse(premiumOnBackend());

		paywall.findViewById(R.id.return_button).performClick();
		assertTrue(paywall.isFinishing());
		// Delivering result 2 makes the match screen go on to compose.
		shadowOf(match).receiveResult(started.intent, 2, null);
		Intent compose = shadowOf(match).getNextStartedActivityForResult().intent;
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());

		match.findViewById(R.id.send_message_button).performClick();
		// With the order recorded but the backend not yet premium, a second tap starts nothing and
		// shows the pending-upgrade dialog.
		assertNull(shadowOf(match).getNextStartedActivityForResult());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pending Upgrade", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aUserTheBackendReportsPremiumIsToldSoAndMarkedPremium() {
		openHome();
		// Set after openHome, so the dashboard still shows Upgrade, and only the paywall's check
		// sees the premium state.
		TestSupport.backend().setPremium(user.id, System.currentTimeMillis() + 30 * DAY);
		ShadowActivity.IntentForResult started = upgradeFromMenu();
		BillingActivity paywall = paywall(started);
		assertTrue(paywall.isFinishing());
		// An already premium user gets result 1, and handling it on the dashboard shows the toast
		// and marks the user premium.
		assertEquals(1, shadowOf(paywall).getResultCode());

		shadowOf(home).receiveResult(started.intent, 1, null);
		assertEquals("You're already a Premium Member! Enjoy!", ShadowToast.getTextOfLatestToast());
		assertTrue(Utils.isUserPremium(home));
		assertFalse(optionsMenu().findItem(R.id.menu_upgrade).isVisible());
	}

	@Test
	public void aMemberWhosePremiumEndsThisWeekIsOfferedTheRenewal() {
		// Set before openHome so the profile pull sees an end three days away, inside the window
		// for the renew box.
		TestSupport.backend().setPremium(user.id, System.currentTimeMillis() + 3 * DAY);
		openHome();
		View box = home.findViewById(R.id.renew_box);
		waitFor("the renew box", () -> box.isShown());
		box.performClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertTrue(started.intent.getBooleanExtra("resubscribe", false));
		BillingActivity paywall = paywall(started);
		assertFalse(paywall.isFinishing());
		assertEquals(paywall.getString(R.string.billing_renewal_top_box_text),
				((TextView) paywall.findViewById(R.id.top_box_text)).getText().toString());
		assertEquals("Meet More with Premium", ((TextView) paywall.findViewById(R.id.upgrade_now_text)).getText().toString());
	}

	@Test
	public void thePaywallShowsTheOffersWhenThePremiumCheckFails() {
		openHome();
		ShadowActivity.IntentForResult started = upgradeFromMenu();
		// Tokens expire after the menu click but before the paywall is built, so its premium check
		// fails.
		TestSupport.backend().expireTokens(user.id);
		BillingActivity paywall = paywall(started);
		assertFalse(paywall.isFinishing());
		// A failed check still shows the offers and the buy button.
		assertTrue(paywall.findViewById(R.id.buy_button).isShown());
	}

	@Test
	public void withoutStoreBillingTheUpgradeOpensTheWebPageWhichTakesNoPayment() throws Exception {
		PlayBillingService.setBillingSupported(false);
		openHome();
		BillingActivity paywall = paywall(upgradeFromMenu());
		// Without store billing, the paywall finishes with this toast, and the next menu click
		// opens the web page instead.
		assertTrue(paywall.isFinishing());
		assertEquals("Google Checkout is currently unavailable. Please try again using Credit Card.",
				ShadowToast.getTextOfLatestToast());

		BillingWebActivity web = open(BillingWebActivity.class, upgradeFromMenu());
		WebView view = web.findViewById(R.id.webview);
		String url = shadowOf(view).getLastLoadedUrl();
		// The URL is the landing server, then "appupgrade/uid/", the encrypted user id and
		// "/o/menu?", where menu is the origin.
		assertTrue(url, url.startsWith(web.getString(R.string.landing_server) + "appupgrade/uid/"
				+ Utils.encrypt(user.id) + "/o/menu?"));
		String html = fetch(url);
		assertTrue(html, html.contains("It takes no payment"));
		// Cuts out the advance function up to its first "}\n", so its calls can run separately,
		// after the button click.
		int start = html.indexOf("function advance()");
		String advance = html.substring(start, html.indexOf("}\n", start));

		// The bridge the activity registered under the name "android".
		Object bridge = shadowOf(view).getJavascriptInterface("android");
		// Runs every bridge call in the page except those inside advance, after which the button
		// reads "Close" and is enabled.
		runPageCalls(bridge, html.replace(advance, ""));
		Button next = web.findViewById(R.id.continue_button);
		assertTrue(view.isShown());
		assertTrue(next.isEnabled());
		assertEquals("Close", next.getText().toString());

		next.performClick();
		// The click loads a javascript URL ending in "advance();", which the test then carries out
		// by running advance's calls itself.
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("advance();"));
		runPageCalls(bridge, advance);
		assertTrue(web.isFinishing());
		// The page closes the screen with result 0 and no premium on the device or the backend.
		assertEquals(0, shadowOf(web).getResultCode());
		assertFalse(Utils.isUserPremium(web));
		assertFalse(premiumOnBackend());
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Makes the calls the page's script makes (window.android.name('arg')) on the bridge the activity registered. */
	private static void runPageCalls(Object bridge, String script) throws Exception {
		// Captures the method name and the raw argument text up to the first ')'. For example,
		// "window.android.f('x')" gives the name f and the argument text 'x'.
		Matcher call = Pattern.compile("window\\.android\\.(\\w+)\\(([^)]*)\\)").matcher(script);
		while (call.find()) {
			// Empty argument text gives no arguments. Anything else becomes a single string
			// argument with every single quote removed, so 'x' becomes "x".
			Object[] args = call.group(2).isEmpty() ? new Object[0] : new Object[] {call.group(2).replace("'", "")};
			Method method = null;
			for (Method m : bridge.getClass().getDeclaredMethods()) {
				// Matches by name and argument count only, and the last match found wins.
				if (m.getName().equals(call.group(1)) && m.getParameterCount() == args.length) {
					method = m;
				}
			}
			// A method without @JavascriptInterface is not reachable from a page, so the test
			// fails on it.
			if (method == null || !method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
				fail("the page calls " + call.group(1) + ", which the bridge does not offer to pages");
			}
			// setAccessible lets the call go through even when the bridge class or method is not
			// public.
			method.setAccessible(true);
			method.invoke(bridge, args);
			// Runs any UI work the bridge method posted before the next call.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

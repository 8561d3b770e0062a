package com.sylevia.firstbase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sylevia.firstbase.util.Utils;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import backend.Account;
import backend.BackendServer;
import backend.Store;

/** Shared by the tests: the stand-in servers, a signed-in user, waiting for the app's background work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The stand-in backend (and the XMPP server), started once per run. */
	public static Store backend() {
		return BackendServer.store();
	}

	/** Fails when the app has sent one of the user's auth tokens to this service path over plain http. */
	public static void assertTokenOnlyOverHttps(String path, Account user) {
		assertFalse("auth token sent to " + path + " over plain http",
				BackendServer.ensureStarted().tokenSentInCleartext(path, user.id));
	}

	/** The password of the accounts made here. */
	public static final String PASSWORD = "secret1";

	/** A new account on the backend with a username, email, PASSWORD, a full profile and a photo. */
	public static Account accountWithLogin() {
		Store store = backend();
		Account a = store.createAccount();
		synchronized (store) {
			a.username = "user" + a.id.substring(0, 8).toLowerCase();
			a.password = Utils.encrypt(PASSWORD);
			a.email = a.username + "@example.com";
			a.gender = "MALE";
			a.seekingGender = "FEMALE";
			a.birthday = "5-17-1990";
			a.infoComplete = true;
			for (String key : Account.ATTRIBUTE_KEYS) {
				a.attributes.put(key, 1);
			}
		}
		store.addPhoto(a, Store.solidJpeg(java.awt.Color.BLUE));
		return a;
	}

	/** accountWithLogin(), signed in on this device as LoginActivity leaves it. */
	public static Account signedInUser() {
		Account a = accountWithLogin();
		String token = backend().newToken(a.id);
		Context app = RuntimeEnvironment.getApplication();
		((FirstBaseApplication) app).setAuthTokenAndAccountInfoFlag(token, a.id, false, false, false);
		prefs().edit()
				.putString("com.sylevia.firstbase.username", a.username)
				.putString("com.sylevia.firstbase.password", a.password)
				.commit();
		return a;
	}

	public static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.pref_file), Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (the app's tasks and threads work meanwhile). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until the newest screen started (for a result or not) is the given one. Earlier starts
	 * stay recorded, so waiting for any start at all may find an old one.
	 */
	public static void waitForStart(Activity activity, Class<? extends Activity> screen) {
		waitFor(screen.getSimpleName() + " started", () -> {
			IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
			return next != null && screen.getName().equals(next.intent.getComponent().getClassName());
		});
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor("an activity started from " + activity.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}
}

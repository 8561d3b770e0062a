package com.sylevia.firstbase.accounts;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.util.Utils;

import java.awt.Color;

import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Store;

/** Accounts on the stand-in backend in the states the account jobs start from. */
final class Users {

	static final String PASSWORD = "secret1";

	private Users() {
	}

	/**
	 * An account as the registration form leaves it (no username yet, the about-me step due),
	 * signed in on the device as QuickRegistrationActivity leaves it.
	 */
	static Account justRegistered() {
		Store store = TestSupport.backend();
		Account a = store.createAccount();
		synchronized (store) {
			a.gender = "FEMALE";
			a.seekingGender = "MALE";
			a.birthday = "4-12-1990";
		}
		store.addPhoto(a, Store.solidJpeg(Color.GREEN));
		Context app = RuntimeEnvironment.getApplication();
		((FirstBaseApplication) app).setAuthTokenAndAccountInfoFlag(store.newToken(a.id), a.id, true, false, true);
		TestSupport.prefs().edit()
				.putBoolean(app.getString(R.string.need_photo), false)
				.putBoolean("needsToCreatePassword", true)
				.commit();
		return a;
	}

	/** An account with a username, the password PASSWORD and a full profile, not signed in here. */
	static Account withLogin() {
		Store store = TestSupport.backend();
		Account a = store.createAccount();
		synchronized (store) {
			a.username = "u" + a.id.substring(0, 8).toLowerCase();
			a.password = Utils.encrypt(PASSWORD);
			a.gender = "MALE";
			a.seekingGender = "FEMALE";
			a.birthday = "5-17-1990";
			a.infoComplete = true;
			for (String key : Account.ATTRIBUTE_KEYS) {
				a.attributes.put(key, 1);
			}
		}
		store.addPhoto(a, Store.solidJpeg(Color.BLUE));
		return a;
	}
}

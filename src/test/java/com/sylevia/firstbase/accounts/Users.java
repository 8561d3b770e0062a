package com.sylevia.firstbase.accounts;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;

import java.awt.Color;

import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Store;

/** Accounts on the stand-in backend in the states the account jobs start from. */
final class Users {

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
}

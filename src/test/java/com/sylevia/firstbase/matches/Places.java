package com.sylevia.firstbase.matches;

import android.app.Application;
import android.content.Intent;

import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.util.Utils;

import java.awt.Color;
import java.util.Calendar;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Json;
import backend.Store;

/**
 * A signed-in user (a man seeking women, born 1990) at a spot on the map that no other test uses, and
 * members placed around it: the matches jobs then see only what their test put there.
 */
final class Places {

	final Store store = TestSupport.backend();
	final double lat;
	final double lon;
	final Account user;

	Places() {
		// spots 10 degrees apart in the Pacific: more than 400 miles from each other and the city
		int spot = Integer.getInteger("matches.spot", 0);
		System.setProperty("matches.spot", String.valueOf(spot + 1));
		lat = -40 + 10 * (spot % 9);
		lon = -180 + 10 * (spot / 9 % 6);
		user = TestSupport.signedInUser();
		synchronized (store) {
			user.lat = lat;
			user.lon = lon;
		}
		pullProfile();
	}

	/** The own profile in the "profile" prefs, as the dashboard's PullProfileTask leaves it. */
	void pullProfile() {
		try {
			synchronized (store) {
				Utils.saveProfile(RuntimeEnvironment.getApplication(), new JSONObject(Json.write(store.ownProfileJson(user))));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A woman seeking men of 18 to 99, aged age, milesNorth of the spot, last active hoursAgo,
	 * with photos photos and the given attribute codes ("pet", 10, ...).
	 */
	Account woman(String name, int age, double milesNorth, int hoursAgo, int photos, Object... attributes) {
		Account a = store.createAccount();
		synchronized (store) {
			a.username = name;
			a.gender = "FEMALE";
			a.seekingGender = "MALE";
			a.birthday = "1-1-" + (Calendar.getInstance().get(Calendar.YEAR) - age);
			a.lat = lat + milesNorth / 69.0;
			a.lon = lon;
			a.lastActive = System.currentTimeMillis() - hoursAgo * 3600000L;
			for (int i = 0; i + 1 < attributes.length; i += 2) {
				a.attributes.put((String) attributes[i], (Integer) attributes[i + 1]);
			}
		}
		for (int i = 0; i < photos; i++) {
			store.addPhoto(a, Store.solidJpeg(new Color(40 * i, 90, 160)));
		}
		return a;
	}

	/** Whether the backend holds the condition (read under the backend's lock). */
	boolean backendHas(Predicate<Store> condition) {
		synchronized (store) {
			return condition.test(store);
		}
	}

	/** The Matches screen as the dashboard's Now button opens it. */
	static MatchesPagerActivity openMatches() {
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(MatchesPagerActivity.class, new Intent(app, MatchesPagerActivity.class)).setup().get();
	}
}

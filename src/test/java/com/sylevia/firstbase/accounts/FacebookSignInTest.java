/*
 * Presses the Facebook login button on the start screen under a chosen Facebook identity. If the
 * Facebook id belongs to a backend account, the user is signed straight in. If the id is unknown,
 * the registration form opens prefilled from the profile. The identity is static and the chat
 * connection lives on the application, so the @After hook resets both to keep tests independent.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.QuickRegistrationActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.cropimage.CropImage;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.BackendServer;
import backend.Store;

@RunWith(AppTestRunner.class)
public class FacebookSignInTest {

	@After
	public void defaultIdentityAndLeaveChat() {
		Facebook.setIdentity(null);
		((FirstBaseApplication) RuntimeEnvironment.getApplication()).logoutOfChat();
	}

	/** Signs in to the Facebook stand-in as a person with this id, from the start screen's button. */
	private static FirstBaseStart signInAs(String fbid) throws Exception {
		// These profile fields are what the registration test checks: gender "female",
		// interested_in ["male"] and birthday "04/12/1990". The picture URL points at the local
		// backend.
		Facebook.setIdentity(new JSONObject().put("id", fbid).put("name", "Jamie Rivera")
				.put("email", "jamie." + fbid + "@example.com").put("gender", "female").put("birthday", "04/12/1990")
				.put("interested_in", new JSONArray().put("male")).put("relationship_status", "Single")
				.put("picture", BackendServer.ensureStarted().baseUrl() + "photos/facebook_identity.jpg"));
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		// Sign-in finishes asynchronously, so callers wait for the next started activity instead
		// of reading it at once.
		start.findViewById(R.id.facebook_login_button).performClick();
		return start;
	}

	@Test
	public void aFacebookIdWithAnAccountLogsIntoIt() throws Exception {
		Store store = TestSupport.backend();
		Account a = TestSupport.accountWithLogin();
		// nanoTime makes the id new on each run, so no account left earlier in the once-per-run
		// store can match it.
		String fbid = "fb" + System.nanoTime();
		synchronized (store) {
			a.fbid = fbid;
		}
		// 86400000 ms is 24 hours, so premium runs a day past now and isUserPremium must be true
		// after sign-in.
		store.setPremium(a.id, System.currentTimeMillis() + 86400000L);
		FirstBaseStart start = signInAs(fbid);

		Intent next = TestSupport.nextStarted(start);
		assertEquals(SpringboardActivity.class.getName(), next.getComponent().getClassName());
		// Besides routing to the springboard, sign-in must leave the user id in preferences,
		// premium status, an authenticated chat connection and a restorable Facebook session.
		assertEquals(a.id, TestSupport.prefs().getString(start.getString(R.string.user_id), null));
		assertTrue(Utils.isUserPremium(start));
		assertTrue(((FirstBaseApplication) start.getApplication()).connection.isAuthenticated());
		assertTrue(SessionStore.restore(new Facebook(FirstBaseStart.APP_ID), start));
	}

	@Test
	public void aFacebookIdWithoutAnAccountOpensRegistrationFilledInFromTheProfile() throws Exception {
		Store store = TestSupport.backend();
		String fbid = "fb" + System.nanoTime();
		FirstBaseStart start = signInAs(fbid);

		Intent next = TestSupport.nextStarted(start);
		assertEquals(QuickRegistrationActivity.class.getName(), next.getComponent().getClassName());
		QuickRegistrationActivity reg = Robolectric.buildActivity(QuickRegistrationActivity.class, next).setup().get();
		// "female" must select the female radio button, and interested_in ["male"] must check only
		// the male seeking box.
		assertTrue(((RadioButton) reg.findViewById(R.id.gender_female)).isChecked());
		assertTrue(((CheckBox) reg.findViewById(R.id.seeking_gender_male)).isChecked());
		assertFalse(((CheckBox) reg.findViewById(R.id.seeking_gender_female)).isChecked());
		// The form shows the birthday exactly as given. The account later stores it as
		// "4-12-1990", without the leading zero.
		assertEquals("04/12/1990", ((TextView) reg.findViewById(R.id.birthday_text)).getText().toString());

		// the Facebook picture is fetched and cropped, so only the terms are left to agree to
		TestSupport.waitForStart(reg, CropImage.class);
		// Cropping supplies the profile photo, so the new account ends with exactly one photo.
		Photos.cropAndSave(reg);
		reg.findViewById(R.id.terms_checkbox).performClick();
		reg.findViewById(R.id.register_button).performClick();
		TestSupport.waitFor("the registration", reg::isFinishing);
		// Finding the account by fbid proves the registration linked it to the Facebook id.
		Account a = store.accountByFbid(fbid);
		synchronized (store) {
			assertEquals("FEMALE", a.gender);
			assertEquals("4-12-1990", a.birthday);
			assertEquals(1, a.photos.size());
		}
	}
}

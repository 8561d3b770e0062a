/*
 * Drives the quick registration screen from the start screen through the test backend: form
 * checks, list and date pickers, a camera or gallery photo, cropping and the register call. fillIn
 * leaves a valid form. The tests then check the toasts for each missing field, the account the
 * backend stores and the flags the app keeps for the remaining steps. They also cover the terms
 * and privacy links, the under-18 refusal that closes the app, and a retry after the backend
 * refuses. Backend account fields are only read or written inside synchronized(store) blocks.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.QuickRegistrationActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TermsActivity;
import com.sylevia.firstbase.TestSupport;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Store;

@RunWith(AppTestRunner.class)
public class QuickRegistrationTest {

	/**
	 * Reaches the screen the way a user does: it clicks register on the start screen and builds
	 * the activity from the intent that screen started, so any extras the start screen adds are
	 * present.
	 */
	private static QuickRegistrationActivity openFromStartScreen() {
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		start.findViewById(R.id.go_register_button).performClick();
		return Robolectric.buildActivity(QuickRegistrationActivity.class, shadowOf(start).getNextStartedActivity())
				.setup().get();
	}

	private static void pickListItem(QuickRegistrationActivity reg, int viewId, int item) {
		// Clicking the field opens a list dialog, and clickOnItem picks an entry by its zero-based
		// index.
		reg.findViewById(viewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Fills in a valid form: a man seeking women of 25 to 40, born 17 May 1990, terms agreed. */
	private static void fillIn(QuickRegistrationActivity reg) {
		reg.findViewById(R.id.gender_male).performClick();
		reg.findViewById(R.id.seeking_gender_female).performClick();
		// Each index is the age minus 18. Min gets 40 (index 22) and max gets 25 (index 7), yet
		// the account checked later holds 25 to 40, so the saved bounds come out ordered.
		pickListItem(reg, R.id.age_min, 40 - 18);
		pickListItem(reg, R.id.age_max, 25 - 18);
		reg.findViewById(R.id.birthday_text).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May, which the field shows as "5-17-1990 ".
		date.updateDate(1990, 4, 17);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the dialog's button run before the form is
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		reg.findViewById(R.id.terms_checkbox).performClick();
	}

	@Test
	public void registerChecksTheFormTakesACameraPhotoAndCreatesTheAccount() throws Exception {
		Store store = TestSupport.backend();
		QuickRegistrationActivity reg = openFromStartScreen();

		// Submitting the empty form shows one toast per missing field: gender, seeking gender,
		// birthday, then terms.
		reg.findViewById(R.id.register_button).performClick();
		assertTrue(ShadowToast.showedToast("Hey good-looking, are you a lady or a gent? Please select your gender."));
		assertTrue(ShadowToast.showedToast("Don't forget to select which gender you're interested in."));
		assertTrue(ShadowToast.showedToast("Don't forget to enter your birthday."));
		assertTrue(ShadowToast.showedToast(reg.getString(R.string.error_terms_not_agreed)));

		fillIn(reg);
		// The field text ends with a space, while the account at the end stores "5-17-1990"
		// without it.
		assertEquals("5-17-1990 ", ((android.widget.TextView) reg.findViewById(R.id.birthday_text)).getText().toString());
		reg.findViewById(R.id.register_button).performClick();
		// With every field valid, the photo is the only thing still missing.
		assertEquals("Are you ready for your close-up? Please upload a photo.", ShadowToast.getTextOfLatestToast());

		reg.findViewById(R.id.photo_container).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(QuickRegistrationActivity.TAKE_NEW_PHOTO);
		IntentForResult camera = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names an output file in EXTRA_OUTPUT. The test writes the JPEG there
		// itself and returns RESULT_OK with no data intent, so the screen must read the photo from
		// that file.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), Store.solidJpeg(Color.ORANGE));
		shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Photos.cropAndSave(reg);
		// Once the crop is saved, the "add a photo" hint is no longer shown.
		assertFalse(reg.findViewById(R.id.photo_text).isShown());

		reg.findViewById(R.id.register_button).performClick();
		// Registration finishes in the background, and the screen finishing marks its end.
		TestSupport.waitFor("the registration", reg::isFinishing);

		SharedPreferences prefs = TestSupport.prefs();
		// The new account is found through the user id the app saved in prefs.
		Account a = store.account(prefs.getString(reg.getString(R.string.user_id), null));
		synchronized (store) {
			assertEquals("MALE", a.gender);
			assertEquals("FEMALE", a.seekingGender);
			assertEquals("5-17-1990", a.birthday);
			assertEquals(25, a.seekingMinAge);
			assertEquals(40, a.seekingMaxAge);
			// Exactly one photo, the cropped one, reached the account.
			assertEquals(1, a.photos.size());
		}
		assertTrue(prefs.contains(reg.getString(R.string.auth_token)));
		FirstBaseApplication app = (FirstBaseApplication) reg.getApplication();
		// After registration the photo step is done, while the username and info steps are still
		// due.
		assertFalse(app.needPhoto());
		assertTrue(app.needUsername());
		assertTrue(app.needInfo());
	}

	@Test
	public void theTermsAndPrivacyLinksOpenTheirPages() {
		QuickRegistrationActivity reg = openFromStartScreen();
		reg.findViewById(R.id.terms).performClick();
		Intent terms = shadowOf(reg).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.getBooleanExtra("terms", false));
		reg.findViewById(R.id.privacy).performClick();
		Intent privacy = shadowOf(reg).getNextStartedActivity();
		assertTrue(privacy.getBooleanExtra("privacy", false));
		// Terms and privacy start the same activity, told apart only by which boolean extra is
		// set.
		assertFalse(privacy.getBooleanExtra("terms", false));
	}

	@Test
	public void anUnder18BirthdayIsRefusedAndClosesTheApp() {
		QuickRegistrationActivity reg = openFromStartScreen();
		fillIn(reg);
		reg.findViewById(R.id.birthday_text).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A 1 January birthday seventeen years back makes the user 17 on every day of the current
		// year, so the check refuses it whatever today's date is.
		date.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 17, 0, 1);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		reg.findViewById(R.id.register_button).performClick();

		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can we see some I.D.? You must be over 18 to join SyleVia.", shadowOf(refusal).getMessage().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the refusal starts the start screen with the action "finish". Building that
		// screen from the intent makes it finish at once, which closes the app.
		Intent close = shadowOf(reg).getNextStartedActivity();
		assertEquals(FirstBaseStart.class.getName(), close.getComponent().getClassName());
		assertEquals("finish", close.getAction());
		assertTrue(Robolectric.buildActivity(FirstBaseStart.class, close).setup().get().isFinishing());
	}

	@Test
	public void aRefusedRegistrationOffersARetryThatSendsItAgain() {
		Store store = TestSupport.backend();
		// Another account already holds this id, so the registration that carries it is refused by
		// the backend.
		Account other = store.createAccount();
		String fbid = "fb" + System.nanoTime();
		synchronized (store) {
			other.fbid = fbid;
		}
		// Built directly with the id under the extra key the screen reads, so the registration
		// request carries it.
		QuickRegistrationActivity reg = Robolectric.buildActivity(QuickRegistrationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), QuickRegistrationActivity.class)
						.putExtra("com.sylevia.firstbase.fbid", fbid)).setup().get();
		fillIn(reg);
		reg.findViewById(R.id.photo_container).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(QuickRegistrationActivity.PICK_FROM_GALLERY);
		Photos.pickFromGallery(reg, Color.CYAN);
		Photos.cropAndSave(reg);

		reg.findViewById(R.id.register_button).performClick();
		// The title is checked because the latest dialog may still be a different one, such as a
		// progress dialog, before the error arrives.
		TestSupport.waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Registration error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// A refused registration leaves the screen open so the user can retry.
		assertFalse(reg.isFinishing());

		// the other profile lets go of the Facebook id; Retry now goes through
		synchronized (store) {
			// Freeing the id on the other account lets the same form, resent by Retry, succeed.
			other.fbid = null;
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("the registration", reg::isFinishing);
		// The account found by the id now exists with the one photo the form uploaded.
		assertEquals(1, store.accountByFbid(fbid).photos.size());
	}
}

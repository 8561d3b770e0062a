/*
 * Drives the add-photo step end to end. A signed-in user with the need-photo preference set opens
 * the start screen, which must route to AddPhotosActivity. The test then supplies a photo from the
 * gallery or from a Facebook profile picture, crops it, and checks the backend account and the
 * app's state. signedInUser already gives the account one photo, so one successful upload makes
 * the count 2.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.sylevia.firstbase.AddPhotosActivity;
import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.cropimage.CropImage;
import com.sylevia.firstbase.facebook.SessionStore;

import java.awt.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.BackendServer;
import backend.Store;

@RunWith(AppTestRunner.class)
public class AddPhotosTest {

	/** A signed-in user whose photo is due: the start screen opens the add-photo step. */
	private static AddPhotosActivity openFromStartScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// The flag is committed synchronously before setup() runs, so the start screen sees it and
		// opens the add-photo step.
		TestSupport.prefs().edit().putBoolean(app.getString(R.string.need_photo), true).commit();
		FirstBaseStart start = Robolectric.buildActivity(FirstBaseStart.class).setup().get();
		// The forwarded intent is checked and then reused, so any extras the start screen adds
		// reach AddPhotosActivity.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(AddPhotosActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AddPhotosActivity.class, next).setup().get();
	}

	@Test
	public void anExistingImageIsCroppedUploadedAndTheStepIsDone() {
		Store store = TestSupport.backend();
		Account a = TestSupport.signedInUser();
		AddPhotosActivity screen = openFromStartScreen();
		// This user has no saved Facebook session, and the screen hides the Facebook option.
		assertFalse(screen.findViewById(R.id.add_photo_facebook).isShown());

		screen.findViewById(R.id.add_photo_existing).performClick();
		Photos.pickFromGallery(screen, Color.RED);
		Photos.cropAndSave(screen);

		assertTrue(screen.isFinishing());
		FirstBaseApplication app = (FirstBaseApplication) screen.getApplication();
		// Account fields are read under the store's lock, the same one TestSupport holds when
		// writing them.
		synchronized (store) {
			assertEquals(2, a.photos.size());
			// Index 1 is the new photo after the existing one, and its id must be the last entry
			// the app recorded.
			assertEquals(a.photos.get(1).id, app.photosUploaded.get(app.photosUploaded.size() - 1));
		}
		assertFalse(app.needPhoto());
	}

	@Test
	public void theFacebookPictureIsFetchedCroppedAndUploaded() {
		Store store = TestSupport.backend();
		Account a = TestSupport.signedInUser();
		Context app = RuntimeEnvironment.getApplication();
		// as a Facebook sign-in leaves the device
		Facebook facebook = new Facebook(FirstBaseStart.APP_ID);
		// A saved access token plus a stored profile-picture URL on the local backend reproduce
		// the device state after a Facebook sign-in.
		facebook.setAccessToken("local-token");
		SessionStore.save(facebook, app);
		TestSupport.prefs().edit().putString("com.sylevia.firstbase.fbprofilepicture",
				BackendServer.ensureStarted().baseUrl() + "photos/facebook_identity.jpg").commit();
		AddPhotosActivity screen = openFromStartScreen();

		screen.findViewById(R.id.add_photo_facebook).performClick();
		// The picture is fetched in the background, so the test waits until CropImage is the
		// newest started screen before cropping.
		TestSupport.waitForStart(screen, CropImage.class);
		Photos.cropAndSave(screen);

		assertTrue(screen.isFinishing());
		synchronized (store) {
			assertEquals(2, a.photos.size());
		}
	}
}

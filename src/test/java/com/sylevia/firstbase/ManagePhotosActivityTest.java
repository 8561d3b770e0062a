/*
 * Walks the photo manager from the profile editor. It seeds two solid-colour photos for a
 * signed-in user, opens the manager with the intent the editor started for a result, then refuses
 * actions on the primary, deletes a photo, picks a new primary and hands the result back to the
 * editor. Loading happens in background work, so each step waits with waitFor until a view shows
 * the expected colour or count. A pair of latches holds the store's lock to show that the
 * set-primary tap returns without waiting for the server.
 */
package com.sylevia.firstbase;

import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import java.awt.Color;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Photo;
import backend.Store;

@RunWith(AppTestRunner.class)
public class ManagePhotosActivityTest {

	@After
	public void endPolling() {
		// Ends any dashboard count polling still running, so it cannot do work during later tests.
		SpringboardActivityTest.stopCountPolling();
	}

	/**
	 * Samples only the centre pixel and accepts each channel within less than 30 of the expected
	 * value, which tolerates small colour shifts from encoding. A drawable that is not a bitmap,
	 * as before a photo has loaded, counts as not shown.
	 */
	private static boolean shows(ImageView view, int rgb) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// java.awt.Color only splits the expected 0xRRGGBB value into channels, while
		// android.graphics.Color splits the sampled pixel.
		return Math.abs(android.graphics.Color.red(pixel) - new Color(rgb).getRed()) < 30
				&& Math.abs(android.graphics.Color.green(pixel) - new Color(rgb).getGreen()) < 30
				&& Math.abs(android.graphics.Color.blue(pixel) - new Color(rgb).getBlue()) < 30;
	}

	@Test
	public void photosAreListedOneIsMadePrimaryAnotherDeletedAndTheEditorShowsThePrimary() throws Exception {
		Account user = TestSupport.signedInUser();
		Store store = TestSupport.backend();
		Photo red = store.addPhoto(user, Store.solidJpeg(Color.RED));
		Photo green = store.addPhoto(user, Store.solidJpeg(Color.GREEN));
		EditFullProfileActivity editor = EditFullProfileActivityTest.openEditor(user);
		editor.findViewById(R.id.manage_photos_button).performClick();
		IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
		ManagePhotosActivity photos = Robolectric.buildActivity(ManagePhotosActivity.class, open.intent).setup().get();
		Gallery gallery = (Gallery) photos.findViewById(R.id.gallery);
		// Three entries for two added photos: the user starts with one more, the blue photo that
		// is waited for next as the primary.
		waitFor("the photo list", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3);
		ImageView large = (ImageView) photos.findViewById(R.id.photo);
		waitFor("the primary photo", () -> shows(large, Color.BLUE.getRGB()));

		// The blue primary is selected at first, so both buttons refuse with a toast and change
		// nothing.
		photos.findViewById(R.id.delete_photo).performClick();
		assertEquals("You cannot delete your primary photo!", ShadowToast.getTextOfLatestToast());
		photos.findViewById(R.id.set_primary_photo).performClick();
		assertEquals("This is already your primary photo!", ShadowToast.getTextOfLatestToast());

		// Position 1 holds the red photo, as the wait that follows shows.
		gallery.performItemClick(null, 1, 1);
		waitFor("the red photo", () -> shows(large, Color.RED.getRGB()));
		photos.findViewById(R.id.delete_photo).performClick();
		// After red is deleted the gallery drops to two entries, and the selection moves on to
		// green.
		waitFor("the delete", () -> gallery.getAdapter().getCount() == 2);
		assertFalse(user.photos.contains(red));

		waitFor("the green photo", () -> shows(large, Color.GREEN.getRGB()));
		// While the server holds the request, the tap has already returned: it does not wait for the answer.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// This thread takes the store's lock and holds it for up to 5 seconds, so the server's
		// handling stalls until release counts down. Awaiting held makes sure the lock is taken
		// before the tap.
		new Thread(() -> {
			synchronized (store) {
				held.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// let the server go on
				}
			}
		}).start();
		held.await();
		photos.findViewById(R.id.set_primary_photo).performClick();
		// The tap has returned while the server is blocked, so the primary id is still the old one
		// here.
		assertFalse(green.id.equals(user.primaryPhotoId));
		release.countDown();
		// Once released, the server answers and the activity sets RESULT_OK with the new primary's
		// URL as an extra.
		waitFor("the new primary", () -> shadowOf(photos).getResultCode() == Activity.RESULT_OK);
		assertEquals(green.id, user.primaryPhotoId);
		assertEquals("You've successfully changed your primary photo", ShadowToast.getTextOfLatestToast());
		String url = store.photoUrl(green);
		assertEquals(url, shadowOf(photos).getResultIntent().getStringExtra("primaryPhotoUrl"));

		// The two activities were built separately, so the manager's result is passed to the
		// editor by hand through its shadow.
		shadowOf(editor).receiveResult(open.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		assertEquals(url, editor.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("photo", null));
		ImageView editorPhoto = (ImageView) editor.findViewById(R.id.photo);
		waitFor("the primary in the editor", () -> shows(editorPhoto, Color.GREEN.getRGB()));
		assertTrue(editorPhoto.isShown());
		TestSupport.assertTokenOnlyOverHttps("/ListPicturesService", user);
		TestSupport.assertTokenOnlyOverHttps("/UploadPhotoService", user);
	}
}

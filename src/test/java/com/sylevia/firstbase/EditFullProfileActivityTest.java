/*
 * Robolectric tests that drive the profile editor through the running app against the test backend
 * server, with AppTestRunner keeping that server shared across the test classes of a run. Each
 * test starts from a signed-in account whose attributes signIn resets, opens
 * EditFullProfileActivity the way the dashboard's Profile button does (openEditor), and works it
 * with clicks, text and list-dialog choices (choose). Results are checked in three places: the
 * backend Account objects, read under the TestSupport.backend() lock, the app's shared prefs, and
 * the latest toast. Because saving, password changes and uploads finish asynchronously, the tests
 * poll with waitFor rather than asserting right after a click.
 */
package com.sylevia.firstbase;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.prefs;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.sylevia.firstbase.cropimage.CropImage;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.misc.MyViewFlipper;
import com.sylevia.firstbase.util.Utils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.BackendServer;
import backend.Store;

@RunWith(AppTestRunner.class)
public class EditFullProfileActivityTest {

	/**
	 * The signed-in account for the current test; its attributes and preferences are read and
	 * changed only inside blocks synchronized on TestSupport.backend().
	 */
	private Account user;

	/**
	 * Runs after each test to stop the count polling left by the SpringboardActivity that
	 * openEditor builds.
	 */
	@After
	public void endPolling() {
		SpringboardActivityTest.stopCountPolling();
	}

	@Before
	public void signIn() {
		user = TestSupport.signedInUser();
		// Every attribute key is first set to 0, then ph and pb are set; the first test reads ph
		// 100 back as "5 ft 8 in (173 cm)", pb 20 as "Athletic", and the 0 religion as "None
		// Specified".
		synchronized (TestSupport.backend()) {
			for (String key : Account.ATTRIBUTE_KEYS) {
				user.attributes.put(key, 0);
			}
			user.attributes.put("ph", 100);
			user.attributes.put("pb", 20);
		}
	}

	/** The editor as the dashboard's Profile button opens it, once the own profile is pulled. */
	static EditFullProfileActivity openEditor(Account user) {
		// Committed before SpringboardActivity is built, so the dashboard starts with the flag
		// already set.
		prefs().edit().putBoolean("feature_connections", true).commit();
		SpringboardActivity home = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
		// The editor is opened only once the "profile" prefs hold this user's username under "u",
		// which shows that the dashboard's profile pull has been stored.
		waitFor("the own profile", () -> user.username.equals(RuntimeEnvironment.getApplication()
				.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("u", null)));
		home.findViewById(R.id.profile_button).performClick();
		// The intent the Profile button started is replayed into a real editor; the rest of the
		// dashboard's start queue is cleared so that later checks of started activities do not see
		// it.
		Intent edit = nextStarted(home);
		shadowOf(home).clearNextStartedActivities();
		return Robolectric.buildActivity(EditFullProfileActivity.class, edit).setup().get();
	}

	/** Picks the item with this label in the latest list dialog. */
	static void choose(String label) {
		// Items are matched by String.valueOf of each adapter entry, and the click is made through
		// performItemClick with a freshly built row view.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// A label that is not in the list fails the test here instead of leaving the dialog
		// unanswered.
		throw new AssertionError("no item " + label);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theProfileAndPreferenceTabsAreFilledEditedAndSaved() {
		EditFullProfileActivity editor = openEditor(user);
		assertEquals(user.username, text(editor, R.id.edit_username));
		assertEquals(user.email, text(editor, R.id.edit_email));
		assertEquals("5-17-1990", text(editor, R.id.edit_birthday));
		assertEquals("5 ft 8 in (173 cm)", text(editor, R.id.height_value));
		assertEquals("Athletic", text(editor, R.id.body_type_value));
		assertEquals("None Specified", text(editor, R.id.religion_value));
		assertTrue(((CheckBox) editor.findViewById(R.id.seeking_gender_female_option)).isChecked());

		((EditText) editor.findViewById(R.id.edit_description)).setText("Hiker and cook");
		editor.findViewById(R.id.gender_female_option).performClick();
		editor.findViewById(R.id.religion_container).performClick();
		choose("Buddhist");
		editor.findViewById(R.id.edit_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1985, 2, 2);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the date dialog's button posted, so the birthday is set before the
		// tab changes.
		shadowOf(Looper.getMainLooper()).idle();

		MyViewFlipper flipper = (MyViewFlipper) editor.findViewById(R.id.flipper);
		editor.findViewById(R.id.preferences_button).performClick();
		// Switching tabs slides the preferences page in and disables the button of the tab now
		// shown.
		assertEquals(EditFullProfileActivity.PREFERENCES_TAB, flipper.getDisplayedChild());
		assertTrue(flipper.getInAnimation() instanceof TranslateAnimation);
		assertFalse(editor.findViewById(R.id.preferences_button).isEnabled());
		editor.findViewById(R.id.age_min).performClick();
		choose("25");
		editor.findViewById(R.id.height_min).performClick();
		choose("5 ft 4 in (163 cm)");
		editor.findViewById(R.id.height_max).performClick();
		choose("6 ft 2 in (188 cm)");
		((CheckBox) ((LinearLayout) editor.findViewById(R.id.seeking_ethnicity_box)).getChildAt(0)).setChecked(false);
		// The two height choices, 5 ft 4 in and 6 ft 2 in, are saved as "sh" "60,160", and
		// unchecking the first ethnicity box leaves the other codes in "set".
		editor.findViewById(R.id.save_preferences_button).performClick();

		// The save goes to the server, so the test waits for the editor to finish and return
		// RESULT_OK.
		waitFor("the saved profile", editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(editor.getString(R.string.profile_info_saved), ShadowToast.getTextOfLatestToast());
		synchronized (TestSupport.backend()) {
			assertEquals("Hiker and cook", user.description);
			assertEquals("FEMALE", user.gender);
			assertEquals("3-2-1985", user.birthday);
			// Choosing "Buddhist" is stored as pr 30, while the height attribute keeps its value
			// of 100.
			assertEquals(Integer.valueOf(30), user.attributes.get("pr"));
			assertEquals(Integer.valueOf(100), user.attributes.get("ph"));
			assertEquals(25, user.seekingMinAge);
			assertEquals("60,160", user.preferences.get("sh"));
			assertEquals("20,30,40,50,60", user.preferences.get("set"));
			assertEquals("0", user.preferences.get("sb"));
		}
		assertEquals("Hiker and cook", editor.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("pd", null));

		// Opening the editor again pulls the saved profile, so the new religion and the unchecked
		// box must come back.
		EditFullProfileActivity back = openEditor(user);
		assertEquals("Buddhist", text(back, R.id.religion_value));
		assertFalse(((CheckBox) ((LinearLayout) back.findViewById(R.id.seeking_ethnicity_box)).getChildAt(0)).isChecked());
	}

	@Test
	public void saveShowsAFormErrorAndTheServersError() {
		EditFullProfileActivity editor = openEditor(user);
		((EditText) editor.findViewById(R.id.edit_email)).setText("");
		editor.findViewById(R.id.save_profile_button).performClick();
		// An empty email is refused by a toast as soon as Save is clicked, with no wait.
		assertEquals("Please enter an email address.", ShadowToast.getTextOfLatestToast());

		// The first account of the backend; using its username must be rejected by the server.
		String taken = TestSupport.backend().accounts().get(0).username;
		((EditText) editor.findViewById(R.id.edit_email)).setText(user.email);
		((EditText) editor.findViewById(R.id.edit_username)).setText(taken);
		editor.findViewById(R.id.save_profile_button).performClick();
		// The server's message arrives asynchronously as a toast; the editor stays open and the
		// account keeps its own username.
		waitFor("the server's error", () -> "is already taken.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(editor.isFinishing());
		assertFalse(taken.equals(user.username));
	}

	@Test
	public void aMaximumAgeBelowTheMinimumIsRefused() {
		EditFullProfileActivity editor = openEditor(user);
		editor.findViewById(R.id.age_min).performClick();
		choose("30");
		editor.findViewById(R.id.age_max).performClick();
		choose("25");
		// The later maximum of 25 is below the minimum of 30, so it is refused and the maximum
		// stays at its previous value of 99; a valid 40 is then accepted.
		assertEquals("The maximum age must be more than the minimum age!", ShadowToast.getTextOfLatestToast());
		assertEquals("99", text(editor, R.id.age_max));
		editor.findViewById(R.id.age_max).performClick();
		choose("40");
		assertEquals("40", text(editor, R.id.age_max));
	}

	@Test
	public void aMinimumHeightCanBeChangedWhenOnlyAMinimumIsStored() {
		synchronized (TestSupport.backend()) {
			// A stored "sh" with only a minimum and no comma must still display and let the
			// minimum be changed.
			user.preferences.put("sh", "60");
		}
		EditFullProfileActivity editor = openEditor(user);
		editor.findViewById(R.id.preferences_button).performClick();
		assertEquals("5 ft 4 in", text(editor, R.id.height_min));
		editor.findViewById(R.id.height_min).performClick();
		choose("5 ft 8 in (173 cm)");
		assertEquals("5 ft 8 in", text(editor, R.id.height_min));
	}

	@Test
	public void thePasswordIsCheckedThenChangedAndCanBeCreated() {
		EditFullProfileActivity editor = openEditor(user);
		assertEquals("Change Password", text(editor, R.id.password_label));
		editor.findViewById(R.id.password_container).performClick();
		AlertDialog change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.current_password)).setText("wrong");
		((EditText) change.findViewById(R.id.password)).setText("newpass1");
		((EditText) change.findViewById(R.id.password_confirm)).setText("newpass1");
		change.findViewById(R.id.ok_button).performClick();
		// The toast is asserted right after the click, so the wrong current password is refused
		// before any request can return.
		assertEquals("The password you entered is incorrect", ShadowToast.getTextOfLatestToast());
		((EditText) change.findViewById(R.id.current_password)).setText("secret1");
		change.findViewById(R.id.ok_button).performClick();
		// The server and the app prefs both hold Utils.encrypt of the new password, its URL-safe
		// Base64, and the "profile" prefs gain no "p" key.
		waitFor("the new password", () -> Utils.encrypt("newpass1").equals(user.password));
		waitFor("the dialog to close", () -> !change.isShowing());
		assertFalse(editor.isFinishing());
		assertEquals(Utils.encrypt("newpass1"), prefs().getString("com.sylevia.firstbase.password", null));
		assertFalse(editor.getSharedPreferences("profile", Context.MODE_PRIVATE).contains("p"));

		// With needsToCreatePassword set, the label reads "CREATE PASSWORD" and the dialog is
		// filled without a current password; a successful create clears the flag and restores the
		// label.
		prefs().edit().putBoolean("needsToCreatePassword", true).commit();
		EditFullProfileActivity creating = openEditor(user);
		assertEquals("CREATE PASSWORD", text(creating, R.id.password_label));
		creating.findViewById(R.id.password_container).performClick();
		AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.password)).setText("made4me");
		((EditText) create.findViewById(R.id.password_confirm)).setText("made4you");
		create.findViewById(R.id.ok_button).performClick();
		assertEquals("The new passwords you entered don't match!", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.password_confirm)).setText("made4me");
		create.findViewById(R.id.ok_button).performClick();
		waitFor("the created password", () -> Utils.encrypt("made4me").equals(user.password));
		waitFor("the label", () -> "Change Password".equals(text(creating, R.id.password_label)));
		assertFalse(prefs().getBoolean("needsToCreatePassword", true));
	}

	/** Crops the photo that the editor handed to CropImage, lets it upload and returns its result. */
	private static void cropAndUpload(EditFullProfileActivity editor) {
		IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		CropImage screen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		screen.findViewById(R.id.cropsave).performClick();
		waitFor("the upload", screen::isFinishing);
		// CropImage's result code and intent are handed back to the editor, which must then open
		// ManagePhotosActivity.
		shadowOf(editor).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(ManagePhotosActivity.class.getName(),
				shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aPhotoFromTheCameraTheGalleryOrFacebookIsCroppedAndUploaded() throws Exception {
		// A saved Facebook session that expires an hour from now, plus a stored picture URL
		// pointing at the user's first photo, make the Facebook option usable.
		Facebook facebook = new Facebook("app");
		facebook.setAccessToken("fb-token");
		facebook.setAccessExpires(System.currentTimeMillis() + 3600 * 1000L);
		SessionStore.save(facebook, RuntimeEnvironment.getApplication());
		prefs().edit().putString("com.sylevia.firstbase.fbprofilepicture",
				TestSupport.backend().photoUrl(user.photos.get(0))).commit();
		EditFullProfileActivity editor = openEditor(user);
		FirstBaseApplication app = (FirstBaseApplication) editor.getApplication();

		editor.findViewById(R.id.add_photos_button).performClick();
		choose("Take a New Photo");
		IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The camera's part is played by writing a red JPEG to the EXTRA_OUTPUT path that the
		// editor requested.
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			out.write(Store.solidJpeg(Color.RED));
		}
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		cropAndUpload(editor);

		editor.findViewById(R.id.add_photos_button).performClick();
		choose("Choose Existing Photo");
		IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] green = Store.solidJpeg(Color.GREEN);
		// The shadow content resolver serves green JPEG bytes for the picked gallery URI.
		shadowOf(editor.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(green));
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		cropAndUpload(editor);

		editor.findViewById(R.id.add_photos_button).performClick();
		choose("Upload from Facebook");
		// The Facebook picture is fetched before CropImage starts, so the test waits for that
		// start.
		TestSupport.waitForStart(editor, CropImage.class);
		cropAndUpload(editor);

		synchronized (TestSupport.backend()) {
			// Three uploads added to the existing photo give four; app.photosUploaded lists the
			// uploaded ids in order, the first being user.photos.get(1).
			assertEquals(4, user.photos.size());
			assertEquals(3, app.photosUploaded.size());
			assertEquals(user.photos.get(1).id, app.photosUploaded.get(0));
		}
		// Checks that the auth token went to /UploadPhotoService only over https.
		TestSupport.assertTokenOnlyOverHttps("/UploadPhotoService", user);

		// a Facebook picture that cannot be fetched is not cropped
		prefs().edit().putString("com.sylevia.firstbase.fbprofilepicture", BackendServer.ensureStarted().baseUrl() + "photos/missing.jpg").commit();
		editor.findViewById(R.id.add_photos_button).performClick();
		choose("Upload from Facebook");
		// An unfetchable picture URL ends with the error toast, and no crop screen is started.
		waitFor("the error", () -> "There was an error pulling your picture from Facebook.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(editor).getNextStartedActivityForResult());
	}
}

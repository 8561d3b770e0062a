/*
 * Lets a signed-in user edit their own profile and their partner-search preferences on two pages
 * of a view flipper, starting from a JSON profile passed in the launching intent. Single-choice
 * attributes are edited through list dialogs driven by radioTupleMap, and multi-choice preferences
 * through checkbox containers driven by seekingCheckboxOptions. Saving reads the form into a
 * ProfileDetailModel, validates it, sends it with SaveProfileTask, and handles the answer in
 * handleUrlSuccess or handleUrlError. Photos go from a source dialog (camera, gallery or Facebook)
 * through CropImage and then to ManagePhotosActivity. The create-password and change-password
 * dialogs reuse the same save path but keep the screen open afterwards.
 */
package com.sylevia.firstbase;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.cropimage.CropImage;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.misc.MyViewFlipper;
import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.models.ProfileDetailModel.ProfileOptionCodes;
import com.sylevia.firstbase.models.ProfileDetailModel.ProfileOptionTypes;
import com.sylevia.firstbase.tasks.SaveProfileTask;
import com.sylevia.firstbase.util.AnimationHelper;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every tab button, field, save button and attribute
 * row, so one onClick dispatches all of them by view id.
 */
public class EditFullProfileActivity extends AbstractFirstBaseActivity implements View.OnClickListener
{
	/**
	 * Called when the birthday picker is confirmed. monthOfYear is zero-based, as in the picker,
	 * so mMonth keeps that base and updateDisplay adds one back when it shows the date.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};
		
		protected LayoutInflater inflater;
		/**
		 * Maps each single-choice attribute to its row views, dialog title, JSON key and code
		 * table. It must be filled before the views are wired, because setUpResponseHandlers,
		 * onClick and fillInValues all iterate over it.
		 */
		protected Map<ProfileDetailModel.ProfileOptionTypes, RadioTuple> radioTupleMap = new HashMap<ProfileOptionTypes,
		RadioTuple>();
		/**
		 * Maps each multi-choice preference to its checkbox container. After fillInValues has run,
		 * each entry also holds a code-to-checkbox map that setCheckboxesFromJSONResponse uses to
		 * tick the boxes.
		 */
		Map<ProfileDetailModel.ProfileOptionTypes, CheckboxContainerTuple> seekingCheckboxOptions = new HashMap<ProfileOptionTypes,
		CheckboxContainerTuple>();
		
		/**
		 * Birthday parts used to seed the date picker. They are set either by getBirthdateFromJSON
		 * or by the picker listener, and the month is zero-based.
		 */
		protected int mYear;
		protected int mMonth;
		protected int mDay;

		private static final int BIRTHDAY_DIALOG = 0;

		public static final int PROFILE_TAB = 0;
		public static final int PREFERENCES_TAB = 1;

		/**
		 * Values 0 to 2 are item positions in the photo source dialog and must match the order of
		 * the items built in showPhotoSourceDialog. PICK_FROM_GALLERY is also reused as the
		 * request code for the gallery intent, and 3 to 6 are request codes only.
		 */
		public static final int TAKE_NEW_PHOTO = 0;
		public static final int PICK_FROM_GALLERY = 1;
		public static final int UPLOAD_FROM_FACEBOOK = 2;
		public static final int CAMERA_ACTIVITY = 3;
		public static final int MANAGE_PHOTOS_ACTIVITY = 4;
		private static final int CAMERA_ACTIVITY_NATIVE = 5;
		private static final int CROP_IMAGE_ACTIVITY = 6;

		/**
		 * Loaded from preferences in fillInValues and cleared after a successful password save. It
		 * decides whether a click on the password row opens the create dialog or the change
		 * dialog.
		 */
		boolean needsToCreatePassword = false;

		public class CheckboxContainerTuple
		{
			public final int checkboxContainer;
			public Map<Integer, CheckBox> codeToCheckboxMap = null;

			public CheckboxContainerTuple(int checkboxContainer)
			{
				this.checkboxContainer = checkboxContainer;
			}
		}

		// View elements
		private ImageView photo;
		private View pictureLoading;
		private EditText usernameEdit;
		private EditText emailEdit;
		private RadioGroup genderGroup;
		private RadioButton profileButton;
		private RadioButton preferencesButton;
		private EditText birthdayEdit;
		private EditText descriptionEdit;
		private RelativeLayout passwordContainer;
		private TextView passwordLabel;
		private View profileView;
		private View preferencesView;
		protected EditText minAgeValue;
		protected EditText maxAgeValue;
		protected EditText minHeightValue;
		protected EditText maxHeightValue;
		protected CheckBox seekingGenderMale;
		protected CheckBox seekingGenderFemale;
		private Button saveProfileButton;
		private Button savePreferencesButton;
		private Button addPhotosButton;
		private Button managePhotosButton;
		private InputMethodManager keyboardHider;
		/**
		 * Height bounds as option codes, where 0 means no bound. fillInValues, buildHeightDialog
		 * and createProfileFromForm all share these fields, and the dialog compares each new
		 * choice against them.
		 */
		private Integer minHeightCode;
		private Integer maxHeightCode;
		// End view elements

		private MyViewFlipper flipper;
		private Animation slideLeftIn;
		private Animation slideLeftOut;
		private Animation slideRightIn;
		private Animation slideRightOut;

		/**
		 * Holds the profile parsed from the intent's "json" extra. It is used only to fill the
		 * form.
		 */
		private JSONObject jsonProfile;

		/**
		 * The model most recently built, either by submit or by a password dialog.
		 * handleSaveProfileSuccess reads its username and password, so it must be assigned before
		 * saveUserProfile runs.
		 */
		private ProfileDetailModel profile;
		/**
		 * True for ordinary saves, which close the screen on success. The password dialogs set it
		 * to false so the screen stays open, and both result handlers set it back to true.
		 */
		private boolean finishAfterSave = true;
		/**
		 * The last password dialog shown. It is dismissed when a save succeeds or fails.
		 */
		private Dialog passwordDialog;

		private Facebook mFacebook;

		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// have to creat these since the super.onCreate will run with these settings
			// (for creating the radio buttons etc on the form).
			populateSelfDescriptionRadioGroups();
			populateOtherOptionControlSets();
			super.onCreate(savedInstanceState);

			// Tab selection below relies on the views cached during super.onCreate. An intent
			// whose extras set neither "profile" nor "preferences" to true opens the profile tab,
			// because getBoolean returns false for a missing key.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			slideLeftIn = AnimationHelper.inFromRightAnimation();
			slideLeftOut = AnimationHelper.outToLeftAnimation();
			slideRightIn = AnimationHelper.inFromLeftAnimation();
			slideRightOut = AnimationHelper.outToRightAnimation();
			if (getIntent().getExtras().getBoolean("profile")) {
				addView("EditProf");
				flipper.setDisplayedChild(PROFILE_TAB);
			}
			else if (getIntent().getExtras().getBoolean("preferences")) {
				addView("EditPrefs");
				flipper.setDisplayedChild(PREFERENCES_TAB);
			} else {
				addView("EditProf");
				flipper.setDisplayedChild(PROFILE_TAB);
			}
			updateButtonBar(); // This makes sure the correct button is disabled, because the above line of code doesn't trigger the switch.
			// Runs after the tab is chosen, since it needs profileView and preferencesView as
			// cached from the flipper children.
			fillInValues();
			keyboardHider = (InputMethodManager) EditFullProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			addView();
			FlurryAgent.onPageView();
		}

		@Override
		protected int getViewId()
		{
			return R.layout.editfullprofile;
		}

		@Override
		protected boolean needToBeLoggedIn()
		{
			return true;
		}

		@Override
		protected void cacheViewHandles()
		{
			// Flipper children 0 and 1 correspond to PROFILE_TAB and PREFERENCES_TAB. Each widget
			// is looked up inside the page it belongs to, so a widget placed on the other page
			// would come back null here.
			super.cacheViewHandles();
			profileButton = (RadioButton) findViewById(R.id.profile_button);
			preferencesButton = (RadioButton) findViewById(R.id.preferences_button);
			flipper = (MyViewFlipper) findViewById(R.id.flipper);
			profileView = flipper.getChildAt(PROFILE_TAB);
			preferencesView = flipper.getChildAt(PREFERENCES_TAB);
			photo = (ImageView) profileView.findViewById(R.id.photo);
			pictureLoading = profileView.findViewById(R.id.picture_loading);
			usernameEdit = (EditText) profileView.findViewById(R.id.edit_username);
			emailEdit = (EditText) profileView.findViewById(R.id.edit_email);
			genderGroup = (RadioGroup) profileView.findViewById(R.id.gender_group);
			birthdayEdit = (EditText) profileView.findViewById(R.id.edit_birthday);
			descriptionEdit = (EditText) profileView.findViewById(R.id.edit_description);
			passwordContainer = (RelativeLayout) profileView.findViewById(R.id.password_container);
			passwordLabel = (TextView) profileView.findViewById(R.id.password_label);
			seekingGenderMale = (CheckBox) preferencesView.findViewById(R.id.seeking_gender_male_option);
			seekingGenderFemale = (CheckBox) preferencesView.findViewById(R.id.seeking_gender_female_option);
			minAgeValue = (EditText) preferencesView.findViewById(R.id.age_min);
			maxAgeValue = (EditText) preferencesView.findViewById(R.id.age_max);
			minHeightValue = (EditText) preferencesView.findViewById(R.id.height_min);
			maxHeightValue = (EditText) preferencesView.findViewById(R.id.height_max);
			saveProfileButton = (Button) profileView.findViewById(R.id.save_profile_button);
			savePreferencesButton = (Button) preferencesView.findViewById(R.id.save_preferences_button);
			addPhotosButton = (Button) profileView.findViewById(R.id.add_photos_button);
			managePhotosButton = (Button) profileView.findViewById(R.id.manage_photos_button);
		}

		@Override
		protected void setUpResponseHandlers()
		{
			super.setUpResponseHandlers();
			profileButton.setOnClickListener(this);
			preferencesButton.setOnClickListener(this);
			birthdayEdit.setOnClickListener(this);
			passwordContainer.setOnClickListener(this);
			// Wires every attribute row so that a click reaches onClick, where the loop after the
			// switch matches the row's id against the tuples.
			for (ProfileOptionTypes key : radioTupleMap.keySet()) {
				if (radioTupleMap.containsKey(key)) {
					profileView.findViewById(radioTupleMap.get(key).clickableRelativeLayout).setOnClickListener(this);
				}
			}

			// Clicks on these fields open pickers. Their text is later parsed or stored as a code
			// by createProfileFromForm.
			minAgeValue.setOnClickListener(this);
			maxAgeValue.setOnClickListener(this);
			minHeightValue.setOnClickListener(this);
			maxHeightValue.setOnClickListener(this);

			saveProfileButton.setOnClickListener(this);
			savePreferencesButton.setOnClickListener(this);
			addPhotosButton.setOnClickListener(this);
			managePhotosButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// Profile and preferences saves both go through submit. That builds and sends the
			// whole form whichever tab is showing.
			switch (v.getId())
			{

			case R.id.save_profile_button : 
				addClick("SaveProf");
				submit();
				break;

			case R.id.profile_button :
				profileButtonClicked();
				break;

			case R.id.preferences_button :
				addClick("EditPrefs");
				preferencesButtonClicked();
				break;

			case R.id.edit_birthday :
				showDialog(BIRTHDAY_DIALOG);
				break;

			case R.id.password_container :
				if (needsToCreatePassword) {
					showCreatePasswordDialog();
				}
				else {
					showChangePasswordDialog();
				}
				break;

			case R.id.age_min :
				buildAgeDialog("Minimum Age", minAgeValue, 0);
				break;

			case R.id.age_max :
				buildAgeDialog("Maximum Age", maxAgeValue, 1);
				break;

			case R.id.height_min :
				buildHeightDialog(this.getString(R.string.min_height_label), minHeightValue);
				break;

			case R.id.height_max :
				buildHeightDialog(this.getString(R.string.max_height_label), maxHeightValue);
				break;

			case R.id.add_photos_button :
				showPhotoSourceDialog();
				break;

			case R.id.manage_photos_button :
				addClick("ManagePhotos");
				managePhotos(null);
				break;

			case R.id.save_preferences_button :
				addClick("SavePrefs");
				submit();
				break;

			}
			// These are the new Dialogs for the non-Checkbox questions.
			for (ProfileOptionTypes key : radioTupleMap.keySet()) {
				RadioTuple tuple = radioTupleMap.get(key);
				TextView value = (TextView) profileView.findViewById(tuple.value);
				if (v.getId() == tuple.clickableRelativeLayout) {
					buildRadioDialog(key, tuple.title, value);
					break;
				}
			}
		}

		private void submit()
		{
			// Builds the model from the current form and stores it in the field, because the
			// success handler reads it later.
			profile = createProfileFromForm();

			// Before any message is shown, the page holding the problem is brought forward. An
			// invalid seeking minimum age or email leads to the profile tab; otherwise invalid
			// checkboxes lead to the preferences tab.
			if (!profile.isSeekingMinAgeValid() || !profile.isEmailValid()) {
				profileButtonClicked();
			} else if(!profile.areCheckboxesValid()) {
				preferencesButtonClicked();
			}
			 
			// A non-empty error map stops the save. One toast is shown per error key, carrying
			// only the first message in that key's list.
			Map<String, List<String>> errorMessages = profile.getErrorMessageMap();

			// make sure that the profile is valid
			if (errorMessages != null && !errorMessages.isEmpty())
			{
				for (String errorKey : errorMessages.keySet())
				{
					Toast.makeText(mContext, errorMessages.get(errorKey).get(0), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				saveUserProfile();
			}
		}

		private void profileButtonClicked()
		{
			// Animates only when leaving the preferences tab, so a click while already on the
			// profile tab just refreshes the button states.
			if (flipper.getDisplayedChild() == PREFERENCES_TAB) {
				flipper.setInAnimation(slideRightIn);
				flipper.setOutAnimation(slideRightOut);
				flipper.showPrevious();
				addView("EditProf");
			}
			updateButtonBar();
		}

		private void preferencesButtonClicked()
		{
			// The mirror image of profileButtonClicked: it slides forward only when coming from
			// the profile tab.
			if (flipper.getDisplayedChild() == PROFILE_TAB) {
				flipper.setInAnimation(slideLeftIn);
				flipper.setOutAnimation(slideLeftOut);
				flipper.showNext();
				addView("EditPrefs");
			}
			updateButtonBar();
		}

		private void updateButtonBar()
		{
			// Disables the button of the tab being shown, so it can't be pressed again. Both
			// buttons stay unchanged if the flipper shows any other child.
			if (flipper.getDisplayedChild() == PROFILE_TAB) {
				profileButton.setEnabled(false);
				preferencesButton.setEnabled(true);
			}
			else if (flipper.getDisplayedChild() == PREFERENCES_TAB) {
				profileButton.setEnabled(true);
				preferencesButton.setEnabled(false);
			}
		}

		private void fillInValues()
		{
			try {
				// The photo is hidden and the loading indicator shown until either showPhoto has
				// been handed both views or the no-photo branch below swaps them back.
				photo.setVisibility(View.INVISIBLE);
				pictureLoading.setVisibility(View.VISIBLE);

				// A missing or malformed "json" extra throws a JSONException that is caught at the
				// end of this method, leaving every field below it unfilled.
				String jsonResponse = getIntent().getStringExtra("json");
				jsonProfile = new JSONObject(jsonResponse);

				// getString throws when "g" is absent, which also ends the fill early. The
				// comparisons ignore case, so "male" and "FEMALE" both match.
				String gender = jsonProfile.getString("g");
				if ("Male".equalsIgnoreCase(gender))
				{
					genderGroup.check(R.id.gender_male_option);
				}
				else if ("FeMale".equalsIgnoreCase(gender))
				{
					genderGroup.check(R.id.gender_female_option);
				}

				setTextFromJSONObjectIfNotNull(jsonProfile, "u", usernameEdit);
				setTextFromJSONObjectIfNotNull(jsonProfile, "e", emailEdit);
				usernameEdit.setEnabled(true);
				emailEdit.setEnabled(true);

				setTextFromJSONObjectIfNotNull(jsonProfile, "pd", descriptionEdit);

				//date stuff
				birthdayEdit.setText(getBirthdateFromJSON(jsonProfile));

				// The password state comes from the pref_file preferences, which
				// handleSaveProfileSuccess updates, and not from the "profile" preferences.
				SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
				needsToCreatePassword = prefs.getBoolean("needsToCreatePassword", false);

				passwordLabel.setText(needsToCreatePassword ? "CREATE PASSWORD" : "Change Password");

				for (ProfileOptionTypes key : radioTupleMap.keySet())
				{
					RadioTuple tuple = radioTupleMap.get(key);
					TextView value = (TextView) profileView.findViewById(tuple.value);
					// Each attribute is filled separately, so one bad value is logged and the rest
					// still fill in.
					try
					{
						value.setText(getRadioHeaderLabel(jsonProfile, tuple));
					}
					catch (JSONException e)
					{
						MyLogger.error(getLogTag(), e.toString(), e);
					}
				}

				// With no photo URL the indicator is hidden at once. Otherwise the photo cache
				// gets the indicator so it can handle it when the image arrives.
				if (!jsonProfile.isNull("photo"))
				{
					showPhoto(jsonProfile.getString("photo"));
				}
				else
				{
					pictureLoading.setVisibility(View.GONE);
					photo.setVisibility(View.VISIBLE);
				}

				//Populate the values for the "other stuff" checkbox containers
				//First, fill in the containers with checkboxes and values
				for (ProfileDetailModel.ProfileOptionTypes key : seekingCheckboxOptions.keySet()) {
					MyLogger.debug(getLogTag(), "*** Filling in values for " + key.name);
					fillCheckBoxContainerWithValues((LinearLayout) preferencesView.findViewById(seekingCheckboxOptions.get(key).checkboxContainer), key);
				}

				//Second, check the values that are specified in
				// the jsonResponse)
				setCheckboxesFromJSONResponse(jsonProfile, ProfileDetailModel.ProfileOptionTypes.ETHNICITY, "set");
				setCheckboxesFromJSONResponse(jsonProfile, ProfileDetailModel.ProfileOptionTypes.EDUCATION, "sed");
				setCheckboxesFromJSONResponse(jsonProfile, ProfileDetailModel.ProfileOptionTypes.BODYTYPES, "sb");

				// Parses "sh" as "min,max". For example "120,180" gives 120 and 180, ",180" gives
				// 0 and 180 because the empty first part is skipped, and "120" or "120," gives 120
				// and 0, since split drops trailing empty parts.
				Integer minHeightCode = 0;
				Integer maxHeightCode = 0;
				if (jsonProfile.isNull("sh") == false) {
					String[] heights = jsonProfile.getString("sh").split(",");
					if (1 == heights.length) {
						minHeightCode = Integer.parseInt(heights[0]);
					} else {
						if (!"".equals(heights[0])) {
							minHeightCode = Integer.parseInt(heights[0]);	
						}
						maxHeightCode = Integer.parseInt(heights[1]);
					}
					MyLogger.debug(getLogTag(), "Fill in: MinHeight: "+minHeightCode+"  MaxHeight: "+maxHeightCode);
				}
				// The parsed codes are copied into the fields, so the height dialog starts from
				// what the server sent, with 0 meaning no bound.
				this.minHeightCode = minHeightCode;
				this.maxHeightCode = maxHeightCode;
				String temp = "";
				
				if (minHeightCode != 0) {
					temp = ProfileOptionCodes.HEIGHT.codes.get(minHeightCode);
					// Shows only the label text before '(' and drops the character just before it
					// as well. When a bound is 0, the label for code 10 or code 260 is shown
					// instead, while the stored code stays 0.
					minHeightValue.setText(temp.substring(0, temp.indexOf('(')-1));
				} else { 
					temp = ProfileOptionCodes.HEIGHT.codes.get(10);
					minHeightValue.setText(temp.substring(0, temp.indexOf('(')-1));
				}
				
				if (maxHeightCode != 0) {
					temp = ProfileOptionCodes.HEIGHT.codes.get(maxHeightCode);
					maxHeightValue.setText(temp.substring(0, temp.indexOf('(')-1));
				} else {
					temp = ProfileOptionCodes.HEIGHT.codes.get(260);
					maxHeightValue.setText(temp.substring(0, temp.indexOf('(')-1));
				}
				
				//set Seeking Gender
				if (jsonProfile.isNull("sg") == false) {
					String seekingGender = jsonProfile.getString("sg");
					MyLogger.debug(seekingGender);
					if ("Male".equalsIgnoreCase(seekingGender.toUpperCase()))
					{
						MyLogger.debug("Seeking Male");
						seekingGenderMale.setChecked(true);
						seekingGenderFemale.setChecked(false);
					}
					else if ("FEMALE".equalsIgnoreCase(seekingGender.toUpperCase()))
					{
						MyLogger.debug("Seeking Female");
						seekingGenderMale.setChecked(false);
						seekingGenderFemale.setChecked(true);
					}
					else if ("ALL".equalsIgnoreCase(seekingGender.toUpperCase())
							|| "BOTH".equalsIgnoreCase(seekingGender.toUpperCase()))
					{
						MyLogger.debug("Seeking Both");
						seekingGenderMale.setChecked(true);
						seekingGenderFemale.setChecked(true);
					}

				}

				//set Seeking Age
				Integer minAge = 18;
				Integer maxAge = 99;
				if (jsonProfile.isNull("sa") == false) {
					String[] ages = jsonProfile.getString("sa").split(",");
					if (ages.length > 0) {
						if (1 < ages.length) {
							maxAge = Integer.parseInt(ages[1]);
						}
						minAge = Integer.parseInt(ages[0]);
						minAge = Math.max(minAge, 18);
					}
				}
				minAgeValue.setText(""+minAge);
				maxAgeValue.setText(""+maxAge);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		protected void showPhoto(String photoUrl)
		{
			// A null or empty URL shows the bundled silhouette instead of asking the photo cache.
			if ( photoUrl != null && photoUrl.length() != 0 ) {
				mApp.photoCache.populateImageViewFromUri( photoUrl, photo, pictureLoading );
			} else {
				photo.setImageDrawable(getResources().getDrawable( R.drawable.silhouette_male ));
			}
		}

		protected void populateSelfDescriptionRadioGroups()
		{
			// Each entry ties an attribute to its value view, its clickable row, its dialog title,
			// its JSON key and its code table. A new attribute needs an entry here and a matching
			// setter call in createProfileFromForm.
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.HEIGHT,
					new RadioTuple(R.id.height_value, R.id.height_container, getString(R.string.height_label),  "ph", ProfileDetailModel.ProfileOptionCodes.HEIGHT));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.BODYTYPES,
					new RadioTuple(R.id.body_type_value, R.id.body_type_container, getString(R.string.body_type_label),  "pb", ProfileDetailModel.ProfileOptionCodes.BODYTYPES));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.EDUCATION,
					new RadioTuple(R.id.education_value, R.id.education_container, getString(R.string.education_label),  "ped" , ProfileDetailModel.ProfileOptionCodes.EDUCATION));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.RELIGION,
					new RadioTuple(R.id.religion_value, R.id.religion_container, getString(R.string.religion_label),  "pr", ProfileDetailModel.ProfileOptionCodes.RELIGION));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.INCOME,
					new RadioTuple(R.id.income_value, R.id.income_container, getString(R.string.income_label),  "pi", ProfileDetailModel.ProfileOptionCodes.INCOME));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.ETHNICITY,
					new RadioTuple(R.id.ethnicity_value, R.id.ethnicity_container, getString(R.string.ethnicity_label),  "pet", ProfileDetailModel.ProfileOptionCodes.ETHNICITY));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.SMOKE, 
					new RadioTuple(R.id.smoke_value, R.id.smoke_container, getString(R.string.smoke_label),  "ps", ProfileDetailModel.ProfileOptionCodes.SMOKE));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.DRINK,
					new RadioTuple(R.id.drink_value, R.id.drink_container, getString(R.string.drink_label),  "pdr", ProfileDetailModel.ProfileOptionCodes.DRINK));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.MUSIC,
					new RadioTuple(R.id.music_value, R.id.music_container, getString(R.string.music_label),  "pm", ProfileDetailModel.ProfileOptionCodes.MUSIC));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.POLITICS,
					new RadioTuple(R.id.politics_value, R.id.politics_container, getString(R.string.politics_label),  "pp", ProfileDetailModel.ProfileOptionCodes.POLITICS));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.PERSONALITY,
					new RadioTuple(R.id.personality_value, R.id.personality_container, getString(R.string.personality_label),  "ppe", ProfileDetailModel.ProfileOptionCodes.PERSONALITY));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.MARITALSTATUS,
					new RadioTuple(R.id.marital_status_value, R.id.marital_status_container, getString(R.string.marital_status_label),  "pms", ProfileDetailModel.ProfileOptionCodes.MARITALSTATUS));
			radioTupleMap.put(ProfileDetailModel.ProfileOptionTypes.CHILDREN,
					new RadioTuple(R.id.children_value, R.id.children_container, getString(R.string.children_label),  "pc", ProfileDetailModel.ProfileOptionCodes.CHILDREN));
		}

		// Shows the options of the given type and writes the chosen one into the value view.
		protected void buildRadioDialog(final ProfileOptionTypes option, final String title, final TextView value) {

			MyLogger.info("radio", ""+value.requestFocus());
			value.requestFocus();

			// The dialog lists the keys of the option type's label-to-code map. The chosen label
			// is written into the value view as it is, and getCodeForRadioDialogValue maps it back
			// to a code when the form is saved.
			Set<String> keySet = option.options.keySet();
			final String[] items = keySet.toArray(new String[0]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					value.setText(items[item]);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		protected ProfileDetailModel createProfileFromForm() {
			// Reads every field of both tabs into a fresh model. Validation happens later, when
			// submit asks the model for its checks and error map.
			ProfileDetailModel profile = new ProfileDetailModel(this);

			SharedPreferences prefs = getSharedPreferences("profile", MODE_PRIVATE);

			String newUsername = usernameEdit.getText().toString().trim();
			String newEmail = emailEdit.getText().toString().trim();


			// The username is put on the model only when it differs from the value stored under
			// "u" in the "profile" preferences, so an unchanged name is left unset on the model.
			String username = prefs.getString("u", "");
			prefs.getString("e", "");

			if (!(username.equals(newUsername))) {
				//... Then we are changing username, and we need to check if this is possible...
				profile.setUsername(newUsername);
				profile.isUsernameValid();
			}
			profile.setEmail(newEmail);

			profile.setGender(getGenderFromForm());
			profile.setBirthdate(birthdayEdit.getText().toString().trim());
			profile.setDescription(descriptionEdit.getText().toString());

			profile.setHeight(getCodeForRadioDialogValue(ProfileOptionTypes.HEIGHT));
			profile.setBodyType(getCodeForRadioDialogValue(ProfileOptionTypes.BODYTYPES));
			profile.setEducation(getCodeForRadioDialogValue(ProfileOptionTypes.EDUCATION));
			profile.setReligion(getCodeForRadioDialogValue(ProfileOptionTypes.RELIGION));
			profile.setIncome(getCodeForRadioDialogValue(ProfileOptionTypes.INCOME));
			profile.setEthnicity(getCodeForRadioDialogValue(ProfileOptionTypes.ETHNICITY));
			profile.setSmoke(getCodeForRadioDialogValue(ProfileOptionTypes.SMOKE));
			profile.setDrink(getCodeForRadioDialogValue(ProfileOptionTypes.DRINK));
			profile.setMusic(getCodeForRadioDialogValue(ProfileOptionTypes.MUSIC));
			profile.setPolitics(getCodeForRadioDialogValue(ProfileOptionTypes.POLITICS));
			profile.setPersonality(getCodeForRadioDialogValue(ProfileOptionTypes.PERSONALITY));
			profile.setMaritalStatus(getCodeForRadioDialogValue(ProfileOptionTypes.MARITALSTATUS));
			profile.setChildren(getCodeForRadioDialogValue(ProfileOptionTypes.CHILDREN));
			profile.setSeekingGender(getSeekingGender());
			// These fields only ever receive digits, either from fillInValues or from the age
			// dialog, so parseInt gets a number here.
			profile.setSeekingMinAge(Integer.parseInt(minAgeValue.getText().toString()));
			profile.setSeekingMaxAge(Integer.parseInt(maxAgeValue.getText().toString()));

			//Fill in the information in these fields using whatever were stored from the dialogs
			profile.setSeekingMaxHeightInches(maxHeightCode);
			profile.setSeekingMinHeightInches(minHeightCode);

			//Fill in the information for the Checkbox options.
			profile.setSeekingEthnicity(retrieveCheckedValues(ProfileOptionTypes.ETHNICITY));
			profile.setSeekingEducation(retrieveCheckedValues(ProfileOptionTypes.EDUCATION));
			profile.setSeekingBodyType(retrieveCheckedValues(ProfileOptionTypes.BODYTYPES));

			return profile;
		}

		//New method so that the view will pick the string in the view and return the associated Integer code when requested.
		protected Integer getCodeForRadioDialogValue(ProfileOptionTypes profileOptions)
		{
			Integer returnCode;

			// The displayed label is turned back into a code through the option type's map. An
			// empty field gives 0.
			RadioTuple tuple = radioTupleMap.get(profileOptions);
			TextView value = (TextView) profileView.findViewById(tuple.value);

			if (value.getText().equals("") || value.getText() == null){
				returnCode = 0;
			} else {
				String valueStr = value.getText().toString();
				returnCode = profileOptions.options.get(valueStr);
			}
			return returnCode;
		}

		protected void setTextFromJSONObjectIfNotNull(JSONObject jsonProfile, String key, TextView textView) throws JSONException {
			// An absent key or a JSON null leaves the view's current text in place.
			if (jsonProfile.has(key) && !jsonProfile.isNull(key)) {
				textView.setText(jsonProfile.getString(key));
			}
		}

		private String getBirthdateFromJSON(JSONObject json)
		{
			try {
				// Expects "b" in month-day-year order separated by hyphens. The first part minus
				// one becomes mMonth, to suit the zero-based picker. A parse failure is logged,
				// and the field then reads "Not specified".
				if (json.has("b")) {
					String birthdate = json.getString("b");

					String[] bdayArr = birthdate.split("-");

					mMonth = Integer.parseInt(bdayArr[0]) - 1;
					mDay = Integer.parseInt(bdayArr[1]);
					mYear = Integer.parseInt(bdayArr[2]);
					return birthdate;
				}

			} catch (Exception e) {
				MyLogger.warn(getLogTag(), e.toString(), e);
			}

			return "Not specified";
		}

		protected String getRadioHeaderLabel(JSONObject jsonProfile, RadioTuple tuple) throws JSONException
		{
			Integer code = 0;
			// isNull is true for an absent key as well as for a JSON null, so either one gives
			// code 0 and the label "None Specified". A non-numeric value makes getInt throw, and
			// fillInValues catches that for each tuple.
			if (!jsonProfile.isNull(tuple.param)) {
				code = jsonProfile.getInt(tuple.param);

			}
			if (code == 0)
			{
				return "None Specified";
			}

			return tuple.codes.codes.get(code);
		}

		private ProfileDetailModel.Gender getGenderFromForm() {
			ProfileDetailModel.Gender gender;

			// Returns null when neither gender option is checked.
			switch (genderGroup.getCheckedRadioButtonId()) {
			case R.id.gender_male_option :
				gender = ProfileDetailModel.Gender.MALE;
				break;

			case R.id.gender_female_option :
				gender = ProfileDetailModel.Gender.FEMALE;
				break;

			default :
				gender = null;
			}
			return gender;
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			// showDialog creates this dialog only the first time and reuses it after that, so the
			// picker is seeded with the values mYear, mMonth and mDay hold at that first show.
			switch (id) {
			case BIRTHDAY_DIALOG :
				dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				break;
			}

			return dialog;
		}

		private void updateDisplay() {
			// Writes the date in the same month-day-year order that getBirthdateFromJSON parses.
			// createProfileFromForm trims the trailing space off before the value is used.
			birthdayEdit.setText(
					new StringBuilder()
					// Month is 0 based so add 1
					.append(mMonth + 1).append("-").append(mDay).append("-").append(mYear).append(" "));
		}

		//Contains  the checkboxes that are used to select their desired partner info.
		protected void populateOtherOptionControlSets() {
			// The three containers here match the three setCheckboxesFromJSONResponse calls and
			// the three retrieveCheckedValues calls.
			seekingCheckboxOptions.put(ProfileOptionTypes.ETHNICITY, new CheckboxContainerTuple(R.id.seeking_ethnicity_box));
			seekingCheckboxOptions.put(ProfileOptionTypes.EDUCATION, new CheckboxContainerTuple(R.id.seeking_education_box));
			seekingCheckboxOptions.put(ProfileOptionTypes.BODYTYPES, new CheckboxContainerTuple(R.id.seeking_body_type_box));
		}

		private void fillCheckBoxContainerWithValues(LinearLayout checkBoxContainer, ProfileDetailModel.ProfileOptionTypes optionList) {
			// Adds one checkbox per option whose code is not 0, with each one checked by default.
			// The views are appended to the container, so this runs only once per container, from
			// fillInValues.
			Map<Integer, CheckBox> codeToCheckboxMap = new HashMap<Integer, CheckBox>();

			int count = 0;
			for (String key : optionList.options.keySet()) {
				if (optionList.options.get(key) != 0) {
					CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.preference_checkbox, null, false);
					checkbox.setChecked(true);
					checkbox.setText(key);
					checkBoxContainer.addView(checkbox);

					codeToCheckboxMap.put(optionList.options.get(key), checkbox);
					count++;
				}
			}
			// Stores the code-to-checkbox map on the tuple. Until this runs that map is null, and
			// setCheckboxesFromJSONResponse depends on it.
			seekingCheckboxOptions.get(optionList).codeToCheckboxMap = codeToCheckboxMap;
		}


		protected void buildAgeDialog(String title, final TextView value, final int mode) {
			// Lists the ages 18 to 99, which is 82 entries, so index i shows age i + 18.
			String[] items = new String[82];
			for (int i = 0; i <= 81; i++) {
				items[i] = i+18+"";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Mode 0 edits the minimum and mode 1 the maximum. Comparing strings works
					// here because every listed age has two digits; for example "25" compared with
					// "40" orders the same way as the numbers do. A choice equal to the other
					// bound is accepted.
					if (mode == 0) {
						if (items[item].compareTo(maxAgeValue.getText().toString()) > 0) {
							Toast.makeText(mContext, "The minimum age must be less than the maximum age!", Toast.LENGTH_SHORT).show();
							return;
						} else {
							value.setText(items[item]);
						}
					}
					else if (mode == 1)
						if (items[item].compareTo(minAgeValue.getText().toString()) < 0) {
							Toast.makeText(mContext, "The maximum age must be more than the minimum age!", Toast.LENGTH_SHORT).show();
							return;
						} else {
							value.setText(items[item]);
						}
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		protected void buildHeightDialog(String title,  final TextView value) {
			// The height options are listed in the order of the HEIGHT map's keys. Each chosen
			// label's code is checked against the other bound before it is stored.
			Set<String> keySet = ProfileOptionTypes.HEIGHT.options.keySet();
			final String[] items = keySet.toArray(new String[0]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String temp = "";
					int thisCode = ProfileOptionTypes.HEIGHT.options.get(items[item]);
					
					//UGLY HACK TO FIX THE MIN AND MAX HEIGHT VALUES!!!!!!
					if (value.getId() == R.id.height_max) {
						// With no maximum set yet, any choice is accepted. Otherwise it must be
						// strictly above minHeightCode; for example, with a minimum of 120,
						// choosing 120 as the maximum shows the toast and changes nothing.
						if (EditFullProfileActivity.this.maxHeightCode == null || EditFullProfileActivity.this.maxHeightCode == 0) {
							temp = items[item];
							value.setText(temp.substring(0, temp.indexOf('(')-1));
							EditFullProfileActivity.this.maxHeightCode = thisCode;
							
						} else {
							if (thisCode <= EditFullProfileActivity.this.minHeightCode) {
								Toast.makeText(mContext, "The maximum height must be more than the minimum height!", Toast.LENGTH_SHORT).show();
								return;
							} else {
								temp = items[item];
								value.setText(temp.substring(0, temp.indexOf('(')-1));
								EditFullProfileActivity.this.maxHeightCode = thisCode;
							}
						}
					} else if (value.getId() == R.id.height_min) {
						// The minimum side mirrors the maximum branch above. The choice is checked
						// against maxHeightCode only once a minimum code is already set, and only
						// when a maximum is set (a code of 0 means none).
						if (EditFullProfileActivity.this.minHeightCode == null || EditFullProfileActivity.this.minHeightCode == 0 ) {
							temp = items[item];
							value.setText(temp.substring(0, temp.indexOf('(')-1));
							EditFullProfileActivity.this.minHeightCode = thisCode;
						} else {
							if (EditFullProfileActivity.this.maxHeightCode != 0 && thisCode >= EditFullProfileActivity.this.maxHeightCode) {
								Toast.makeText(mContext, "The minumum height must be less than the maximum height!", Toast.LENGTH_SHORT).show();
								return;
							} else {
								temp = items[item];
								value.setText(temp.substring(0, temp.indexOf('(')-1));
								EditFullProfileActivity.this.minHeightCode = thisCode;
							}
						}
					}
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		// Iterates through the checkboxes of the given option's container and returns the codes of all
		// checked options as used by the backend, or just 0 when every option is checked.
		protected List<Integer> retrieveCheckedValues(ProfileDetailModel.ProfileOptionTypes options) {
			List<Integer> selections = new ArrayList<Integer>();
			// Each checkbox's text is looked up as a key of the options map.
			// fillCheckBoxContainerWithValues set those texts from the same keys.
			boolean useAllChosen = true;
			CheckboxContainerTuple tuple = seekingCheckboxOptions.get(options);
			LinearLayout container = (LinearLayout) preferencesView.findViewById(tuple.checkboxContainer);

			//Look up each value and add the appropriate checked value to the list
			for (int i = 0; i < container.getChildCount(); i++) {
				if (container.getChildAt(i) instanceof CheckBox) {
					CheckBox checkbox = (CheckBox) container.getChildAt(i);
					if (checkbox.isChecked()) {
						selections.add(options.options.get(checkbox.getText()));
					} else {
						useAllChosen = false;
					}
				}
			}
			// If no box is unchecked, the list becomes the single code 0, the same form
			// setCheckboxesFromJSONResponse reads as "all". If no box at all is checked, the list
			// comes back empty.
			if (useAllChosen) {
				selections = Arrays.asList(new Integer[]{0});
			}
			return selections;
		}

		private void setCheckboxesFromJSONResponse(JSONObject jsonProfile, ProfileDetailModel.ProfileOptionTypes optionKey, String key) throws JSONException {
			// Expects a comma-separated list of codes under the key. For example "2,5" ticks only
			// the boxes for codes 2 and 5, "0" ticks every box, and an absent or null key also
			// ticks every box.
			boolean checkThemAll = false;

			//Build a list of the JSON Response's checked boxes
			Set<Integer> activeCodes = new HashSet<Integer>();
			if (jsonProfile.has(key) && !jsonProfile.isNull(key)) {
				String[] codes = jsonProfile.getString(key).split(",");
				if (codes.length == 1 && codes[0].equals("0")) {
					checkThemAll = true;
				}
				for (String code : codes) {
					try {
						// A part that isn't a number is logged and skipped, so the other codes in
						// the list still apply.
						activeCodes.add(Integer.parseInt(code));	
					} catch (NumberFormatException e) {
						MyLogger.warn(getLogTag(), e.getMessage(), e);
					}
				}
			}

			// Only options that got a checkbox are touched, so a code of 0 has no box and is
			// skipped here.
			for (String codeKey : optionKey.options.keySet()) {
				Integer codeForThisOption = optionKey.options.get(codeKey);
				CheckBox checkbox = seekingCheckboxOptions.get(optionKey).codeToCheckboxMap.get(codeForThisOption);

				if (checkbox != null) {
					boolean codeIsActive = activeCodes.contains(codeForThisOption)
							|| !(jsonProfile.has(key) && !jsonProfile.isNull(key));
					checkbox.setChecked(codeIsActive || checkThemAll);
				}
			}
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		private ProfileDetailModel.SeekingGender getSeekingGender() {
			// Both boxes give BOTH, one box gives MEN or WOMEN, and neither box gives null.
			return (seekingGenderMale.isChecked() && seekingGenderFemale.isChecked()
					? ProfileDetailModel.SeekingGender.BOTH
							: seekingGenderMale.isChecked()
							? ProfileDetailModel.SeekingGender.MEN
									: seekingGenderFemale.isChecked()
									? ProfileDetailModel.SeekingGender.WOMEN
											: null);
		}

		protected void saveUserProfile() {
			// The reply arrives in handleUrlSuccess or handleUrlError tagged SaveProfile. The
			// "xid" argument is added from preferences on top of the model's own arguments, with
			// an empty string when it is missing.
			SaveProfileTask saveProfile = new SaveProfileTask(this, FirstBaseActivity.ResponseType.SaveProfile);
			SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);

			Map<String, String> args = profile.getWebRequestArgs();
			args.put("xid", sharedPrefs.getString(getString(R.string.ralnevan_user_key), ""));

			saveProfile.addAllArgs( args );
			saveProfile.setLoadingMessage("Saving...");
			saveProfile.execute();
		}

		@Override
		public void handleUrlError(String jsonResponse, int errorCode, FirstBaseActivity.ResponseType response)
		{
			// Only SaveProfile replies are handled here, and any other response type is ignored.
			switch (response) {
			case SaveProfile:
				handleSaveProfileError(jsonResponse, errorCode);
				break;
			}
		}

		@Override
		public void handleUrlSuccess(String jsonResponse, FirstBaseActivity.ResponseType response)
		{
			switch (response) {
			case SaveProfile:
				handleSaveProfileSuccess(jsonResponse);
				break;
			}
		}

		private void handleSaveProfileSuccess(String jsonResponse)
		{
			// The username and password are stored only when the model holds them. A password-only
			// save therefore leaves the stored username alone.
			SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEdit = sharedPrefs.edit();

			if (profile.getUsername() != null) {
				sharedPrefEdit
				.putBoolean(getString(R.string.need_username),false)
				.putString("com.sylevia.firstbase.username", profile.getUsername());
			}
			if (profile.getPassword() != null) {
				sharedPrefEdit
				.putString("com.sylevia.firstbase.password", profile.getPassword());
			}
			sharedPrefEdit.commit();

			// Runs after the commit above. It passes the model, with whatever fields it holds, to
			// its own preference saving.
			profile.saveToPreferences(this);

			Toast toast = Toast.makeText(mContext, R.string.profile_info_saved, Toast.LENGTH_SHORT);
			toast.show();
			
			// Once the profile is saved, clear out the photos the user has uploaded.
			FirstBaseApplication app = (FirstBaseApplication) getApplication();
			app.clearPhotosUploaded();

			// An ordinary save closes the screen with RESULT_OK. A password save stays open,
			// dismisses the wait and password dialogs, records that no password needs creating,
			// and relabels the row so the next click opens the change dialog.
			if (finishAfterSave) {
				setResult(RESULT_OK);
				finish();
			}
			else {
				mWaitDialog.dismiss();
				if (passwordDialog != null) {
					passwordDialog.dismiss();
				}
				finishAfterSave = true;
				needsToCreatePassword = false;
				getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE).edit().putBoolean("needsToCreatePassword", needsToCreatePassword).commit();
				passwordLabel.setText(needsToCreatePassword ? "CREATE PASSWORD" : "Change Password");
			}
		}

		private void handleSaveProfileError(String jsonResponse, int httpErrorCode)
		{
			// The password dialog is closed on any failure, and the flag is reset so the next
			// ordinary save closes the screen again.
			if (passwordDialog != null) {
				passwordDialog.dismiss();
			}
			finishAfterSave = true;
			// For status 400 the body's errorCode decides the action: 1404 or 1406 starts
			// re-authentication, and 1401 shows the first error message from the "errors" array.
			// Any other status shows the generic save-problem message.
			if (httpErrorCode == 400) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					int errorCode = json.getInt("errorCode");
					if (errorCode == 1404 || errorCode == 1406) {
						mApp.reauthAndLoginToXMPPSafe(mContext);
					} else if (errorCode == 1401) {
						try {
							String error = json.getJSONArray("errors").getJSONObject(0).getString("errorMessage");
							Toast.makeText(mContext, error + ".", Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast toast = Toast.makeText(mContext, R.string.problem_saving_profile, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		private void managePhotos(String firstPhoto) {
			System.gc();
			MyLogger.info(getLogTag(), "manage photo method");
			Intent intent = new Intent(this, ManagePhotosActivity.class);
			// The "newPhotoGUID" extra is added only for a non-null argument. Both calls in this
			// class pass null.
			if (firstPhoto != null) {
				intent.putExtra("newPhotoGUID", firstPhoto);
			}
			startActivityForResult(intent, MANAGE_PHOTOS_ACTIVITY);
		}

		@Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) { 
			// Results other than RESULT_OK are ignored, except for the crop screen's load error,
			// which gets its own toast.
			if ( resultCode == RESULT_OK )
			{
				switch( requestCode )
				{
				case MANAGE_PHOTOS_ACTIVITY :
					// The primary photo URL returned by the photo manager is saved to the
					// "profile" preferences and shown right away.
					String primaryPhotoUrl = data.getExtras().getString("primaryPhotoUrl");
					SharedPreferences profile = getSharedPreferences("profile", MODE_PRIVATE);
					profile.edit().putString("photo", primaryPhotoUrl).commit();
					showPhoto(primaryPhotoUrl);
					break;

				case CAMERA_ACTIVITY :
					MyLogger.info(getLogTag(), "Camera_Activity Result");
					// CAMERA_ACTIVITY is the request code every crop screen is started with, so
					// each photo path ends at the photo manager.
					managePhotos(null);
					break;

				case CAMERA_ACTIVITY_NATIVE :
					System.gc();

					// The camera was told to write to this same temp file, so the crop screen
					// reads from it and writes back to the same path.
					File temp = getTempFile(mContext);

					Intent i = new Intent(this, CropImage.class);
					i.putExtra("image-path", temp.getPath());
					i.putExtra("from camera", true);
					i.putExtra("toUpload", true);

					i.setData(Uri.fromFile(temp));
					startActivityForResult(i, CAMERA_ACTIVITY);
					break;

				case PICK_FROM_GALLERY :
				{
					// The gallery result gives a content Uri. The crop screen reads from it and
					// uses the temp file's path for its output.
					Uri selectedImage = data.getData();

					Intent uploadIntent = new Intent(this, CropImage.class);
					uploadIntent.putExtra("image-path", getTempFile(mContext).getPath());
					uploadIntent.putExtra("from camera", false);
					uploadIntent.putExtra("toUpload", true);
					uploadIntent.setData(selectedImage);

					startActivityForResult(uploadIntent, CAMERA_ACTIVITY); 
				}
				break;

				default :
				break;
				}
			}
			else if ( resultCode == CropImage.RESULT_LOAD_ERROR )
				{
				Toast.makeText(this, "There was an error loading the selected image.", Toast.LENGTH_LONG).show();
				}
		}

		
	/**
	 * The which argument is the position of the item tapped in the photo source dialog. The cases
	 * compare it with the constants, which must match the item order given in
	 * showPhotoSourceDialog.
	 */
	DialogInterface.OnClickListener photoSourceDialogListener = new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int which ) 
        {
            switch( which )
            {
                case TAKE_NEW_PHOTO :
                {
            		MyLogger.info("Cropping image", "photo take new0");
            		addClick("AddPhotos_New");
        			MyLogger.info("Photo", "Take a new photo");

					System.gc();

					// the image file must be stored publicly so that the camera app can write to it
					photoUri = Uri.fromFile(getTempFile(mContext));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

    
					// The camera's reply returns as CAMERA_ACTIVITY_NATIVE, and onActivityResult
					// then passes the same temp file to the crop screen.
					startActivityForResult(intent, CAMERA_ACTIVITY_NATIVE);

                    break;
                }
                
                case PICK_FROM_GALLERY :
                {
            		addClick("AddPhoto_Existing");
        			MyLogger.info("Photo", "Choose existing photo");

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_FROM_GALLERY);

                    break;
                }
                
                case UPLOAD_FROM_FACEBOOK :
                {
            		addClick("AddPhoto_Facebook");
        			MyLogger.info("Photo", "Upload from Facebook");
                    retrieveFromFacebook();
                    break;
                }
            }
        }
	};
	
    
    public void retrieveFromFacebook() 
    {
    	// Uses the profile picture URL stored under the fbprofilepicture key. When none is stored,
    	// a toast appears and nothing is downloaded.
    	String picUrl = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE).getString("com.sylevia.firstbase.fbprofilepicture", null);
        if (picUrl != null) {
            MyLogger.debug(getLogTag(), "^^^ trying to show loading dialog");
            new PullFacebookPhotoTask(picUrl).execute();
        } else {
            Toast.makeText(mContext, "There was an error pulling your picture from Facebook.", Toast.LENGTH_SHORT).show();
        }
    }	
    /**
     * Downloads the Facebook picture on a worker thread, stores it as a local file, and then opens
     * the crop screen on that file.
     */
    private class PullFacebookPhotoTask extends AsyncTask<Void, Void, String>
    {
    	private String pictureUrl;

    	PullFacebookPhotoTask(String pictureUrl)
    	{
    		this.pictureUrl = pictureUrl;
    	}
    	
    	@Override
    	protected String doInBackground(Void... params)
    	{
    		// Returns null on success, or the message to show if either the URL or the stream
    		// fails.
    		String error = "There was an error pulling your picture from Facebook.";
    		try {
    			InputStream in = Util.getPhotoInputStream(pictureUrl);
    			Utils.storeImage(mContext, in, 100, "SyleViaPhoto");
    			error = null;
    		} catch (MalformedURLException mue) {	
    		} catch (IOException ie) {	
    		}
    		return error;
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// The wait dialog is kept in the shared mWaitDialog field and dismissed in
    		// onPostExecute, whether or not the download worked.
    		mWaitDialog = new ProgressDialog(mContext);
    		mWaitDialog.setMessage("Retrieving photo from Facebook...");
    		mWaitDialog.show();
    	}
    	
    	@Override
    	protected void onPostExecute(String error)
    	{
 			System.gc();
			MyLogger.info("FacebookCrop", "post execution");
			// The temp file becomes the crop screen's data Uri, while its input path points to the
			// stored picture.
			File temp = getTempFile(mContext);
            Intent i = new Intent(mContext, CropImage.class);
            // The crop screen is given the file that storeImage wrote as its input.
            i.putExtra("image-path", getFilesDir() + "/SyleViaPhoto.jpg");
            i.putExtra("from camera", true);
            i.putExtra("toUpload", true);
            i.setData(Uri.fromFile(temp));
            // The crop screen opens only on a picture that was stored just now.
            if (error == null) {
                startActivityForResult(i, CAMERA_ACTIVITY);
            }
           	mWaitDialog.dismiss();
           	if (error != null) { // if there was an error, notify user
           		Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
           	}
    	}
    }

    private void showPhotoSourceDialog()
    {
		// The Facebook item appears only when the restored session is valid, so position 2 can be
		// tapped only in that case. The other two items stay at positions 0 and 1 in both lists.
		addClick("AddPhotos");
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        SessionStore.restore(mFacebook, EditFullProfileActivity.this);
        CharSequence[] items;
        if (mFacebook.isSessionValid()) {
            items = new CharSequence[]{"Take a New Photo", "Choose Existing Photo", "Upload from Facebook"};
        } else {
            items = new CharSequence[]{"Take a New Photo", "Choose Existing Photo"};
        }
        Utils.showPhotoSourceDialog(mContext, items, photoSourceDialogListener);    	
    }
    
	private Uri photoUri = null; 
    private File getTempFile(Context context) {
        //it will be placed in sdcard/[package_name]/sylevia_img.tmp
    	File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) {
            path.mkdir();
        }
        return new File(path, "sylevia_img.tmp");
    }
    
    private void showCreatePasswordDialog()
    {
    	// Both fields are required, must match, and must be at least 4 characters long. Only a
    	// valid entry is saved, as a fresh model holding just the encrypted password, with
    	// finishAfterSave set to false so the screen stays open.
    	View layout = inflater.inflate(R.layout.create_password_dialog, null);
        final EditText password = (EditText) layout.findViewById(R.id.password);
        final EditText passwordConfirm = (EditText) layout.findViewById(R.id.password_confirm);
        Button button = (Button) layout.findViewById(R.id.ok_button);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String passwordStr = password.getText().toString().trim();
				String passwordConfirmStr = passwordConfirm.getText().toString();
				
				getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
				if (!(passwordStr.length() == 0 || passwordConfirmStr.length() == 0)) {
					if( !passwordStr.equals( passwordConfirmStr )) {
						Toast.makeText(mContext, "The new passwords you entered don't match!", Toast.LENGTH_SHORT).show();
					} else if (passwordStr.length() < 4) {
						Toast.makeText(mContext, "Passwords must be at least 4 characters", Toast.LENGTH_SHORT).show();
					} else {
						profile = new ProfileDetailModel(mContext);
						profile.setPassword(Utils.encrypt(passwordStr));
						finishAfterSave = false;
						saveUserProfile();
					}
				} else {
					Toast.makeText(mContext, "Required fields are missing", Toast.LENGTH_SHORT).show();
				}
			}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Create Your Password")
        .setMessage("To login to syleVia's online service, you must first create a password.")
        .setView(layout);
        passwordDialog = builder.show();
    }
    
    private void showChangePasswordDialog()
    {
    	View layout = inflater.inflate(R.layout.change_password_dialog, null);
        final EditText currentPassword = (EditText) layout.findViewById(R.id.current_password);
        final EditText password = (EditText) layout.findViewById(R.id.password);
        final EditText passwordConfirm = (EditText) layout.findViewById(R.id.password_confirm);
        Button button = (Button) layout.findViewById(R.id.ok_button);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String currentPasswordStr = currentPassword.getText().toString().trim();
				String passwordStr = password.getText().toString().trim();
				String passwordConfirmStr = passwordConfirm.getText().toString();
				
				SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
				// The current password is encrypted and compared with the value that
				// handleSaveProfileSuccess stores under the password key. With nothing stored
				// there, it is compared with an empty string.
				if (!Utils.encrypt(currentPasswordStr).equals(prefs.getString("com.sylevia.firstbase.password", ""))) {
					Toast.makeText(mContext, "The password you entered is incorrect", Toast.LENGTH_SHORT).show();
				} else {
					if (!(passwordStr.length() == 0 || passwordConfirmStr.length() == 0)) {
						if( !passwordStr.equals( passwordConfirmStr )) {
							Toast.makeText(mContext, "The new passwords you entered don't match!", Toast.LENGTH_SHORT).show();
						} else if (passwordStr.length() < 4) {
							Toast.makeText(mContext, "Passwords must be at least 4 characters", Toast.LENGTH_SHORT).show();
						} else {
							// As in the create dialog, the model is replaced by one holding only
							// the new encrypted password, and the screen stays open after the
							// save.
							profile = new ProfileDetailModel(mContext);
							profile.setPassword(Utils.encrypt(passwordStr));
							finishAfterSave = false;
							saveUserProfile();
						}
					} else {
						Toast.makeText(mContext, "Required fields are missing", Toast.LENGTH_SHORT).show();
					}
				}
			}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Your Password")
        .setMessage("Enter your current password, then enter and confirm your new password.")
        .setView(layout);
        passwordDialog = builder.show();
    }

    /**
     * value is the id of the TextView showing the chosen label, clickableRelativeLayout is the id
     * of the row that opens the dialog, param is the JSON key, and codes turns a stored code back
     * into its label.
     */
    protected class RadioTuple
    {
        public int value;
        public int clickableRelativeLayout;
        public final String title;
        public final String param;
        public final ProfileDetailModel.ProfileOptionCodes codes;

        public RadioTuple(int value, int clickableRelativeLayout, String title, String param, ProfileDetailModel.ProfileOptionCodes codes) {
            this.value = value;
            this.clickableRelativeLayout = clickableRelativeLayout;
            this.title = title;
            this.param = param;
            this.codes = codes;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public String getPath( Uri uri )
	{
		// Looks up the file path behind a media Uri by reading the DATA column of the first row
		// the query returns.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery( uri, projection, null, null, null );
		int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
		cursor.moveToFirst( );
		return cursor.getString( column_index );
	}

public Bitmap getBitmap(Uri uri) {
	  // Decodes the image at the path that getPath resolves, using default decoding options.
	  String imagePath = getPath(uri);
	  BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
	  
	  return BitmapFactory.decodeFile(imagePath, bitmapFactoryOptions);
	 }
}

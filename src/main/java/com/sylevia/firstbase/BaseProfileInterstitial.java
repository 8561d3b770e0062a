/*
 * Base screen for editing profile details: a free-text description plus four coded choices
 * (height, body type, education, ethnicity), each picked from a list dialog. radioTupleMap ties
 * each option type to its value TextView, its tappable container, its dialog title, its
 * preference/JSON key and its code table, and most methods here loop over it. Saved values are
 * loaded from the "profile" preferences; on Save the form becomes a ProfileDetailModel, is
 * validated and is posted to UpdateAccountService. On success the profile is stored locally and
 * the matches pager opens. Subclasses implement saveUserProfile() and may override setHeaderCopy
 * and getProgressDialogMessage.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.models.ProfileDetailModel.ProfileOptionCodes;
import com.sylevia.firstbase.models.ProfileDetailModel.ProfileOptionTypes;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProfileInterstitial extends AbstractFirstBaseActivity
		implements View.OnClickListener {

	/**
	 * Passed to saveToPreferences in handleSaveSuccess.
	 */
	protected Activity activity = this;

	protected TextView headerCopy;

	private EditText descriptionEdit;

	private Button saveProfileButton;

	protected ProfileDetailModel profile;

	/**
	 * A HashMap, so the loops over its keys visit the options in no set order.
	 */
	protected Map<ProfileOptionTypes, RadioTuple> radioTupleMap = new HashMap<ProfileOptionTypes, RadioTuple>();

	/**
	 * value and clickableRelativeLayout are view ids, param is the key of the stored value, and
	 * codes maps each stored integer to its label.
	 */
	protected class RadioTuple {

		public int value;

		public int clickableRelativeLayout;

		public final String title;

		public final String param;

		public final ProfileOptionCodes codes;

		public RadioTuple(int value, int clickableRelativeLayout,
				String title, String param, ProfileOptionCodes codes) {
			this.value = value;
			this.clickableRelativeLayout = clickableRelativeLayout;
			this.title = title;
			this.param = param;
			this.codes = codes;
		}

	}

	/**
	 * Holds every entry of the "profile" preferences as one JSON object.
	 */
	private JSONObject jsonProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map is filled before super.onCreate, so it is ready if setUpResponseHandlers runs
		// during that call.
		populateSelfDescriptionRadioGroups();
		super.onCreate(savedInstanceState);
		setHeaderCopy();
		fillInValues();
		FlurryAgent.onPageView();
	}

	private void fillInValues() {
		try {
			SharedPreferences prefs = getSharedPreferences("profile",
					Context.MODE_PRIVATE);
			// Each preference entry becomes a JSON key, such as "pd" for the description and "ph"
			// for height.
			jsonProfile = new JSONObject(prefs.getAll());
			setTextFromJSONObjectIfNotNull(jsonProfile, "pd", descriptionEdit);
			for (ProfileOptionTypes key : radioTupleMap.keySet()) {
				RadioTuple radioTuple = radioTupleMap.get(key);
				TextView text = ((TextView) findViewById(radioTuple.value));
				try {
					// A JSONException here is logged per option, so the remaining options are
					// still filled.
					text.setText(getRadioHeaderLabel(jsonProfile, radioTuple));
				} catch (JSONException ex) {
					MyLogger.error(getLogTag(), ex.toString(), ex);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void populateSelfDescriptionRadioGroups() {
		radioTupleMap.put(ProfileOptionTypes.HEIGHT, new RadioTuple(
				R.id.height_value, R.id.height_container,
				getString(R.string.height_label), "ph",
				ProfileDetailModel.ProfileOptionCodes.HEIGHT));
		radioTupleMap.put(ProfileOptionTypes.BODYTYPES, new RadioTuple(
				R.id.body_type_value, R.id.body_type_container,
				getString(R.string.body_type_label), "pb",
				ProfileDetailModel.ProfileOptionCodes.BODYTYPES));
		radioTupleMap.put(ProfileOptionTypes.EDUCATION, new RadioTuple(
				R.id.education_value, R.id.education_container,
				getString(R.string.education_label), "ped",
				ProfileDetailModel.ProfileOptionCodes.EDUCATION));
		radioTupleMap.put(ProfileOptionTypes.ETHNICITY, new RadioTuple(
				R.id.ethnicity_value, R.id.ethnicity_container,
				getString(R.string.ethnicity_label), "pet",
				ProfileDetailModel.ProfileOptionCodes.ETHNICITY));
	}

	protected void buildRadioDialog(ProfileOptionTypes option, String title,
			final TextView value) {
		value.requestFocus();
		// Keys are the display labels. With keys [None, Short, Tall], the dialog lists Short and
		// Tall, because the first key is dropped.
		Set<String> keySet = option.options.keySet();
		String[] allItems = keySet.toArray(new String[] {});
		// The first option is left out of the choices.
		final String[] items = new String[allItems.length - 1];
		for (int i = 1; i < allItems.length; i++) {
			items[i - 1] = allItems[i];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The tapped index maps back into items, so the TextView shows the label;
				// getCodeForRadioDialogValue later turns that label back into a code.
				value.setText(items[item]);
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	protected ProfileDetailModel createProfileFromForm() {
		// Validation problems are read later through getErrorMessageMap.
		ProfileDetailModel profile = new ProfileDetailModel(this);

		profile.setDescription(descriptionEdit.getText().toString());
		profile
				.setHeight(getCodeForRadioDialogValue(ProfileOptionTypes.HEIGHT));
		profile.setBodyType(getCodeForRadioDialogValue(ProfileOptionTypes.BODYTYPES));
		profile
				.setEducation(getCodeForRadioDialogValue(ProfileOptionTypes.EDUCATION));
		profile
				.setEthnicity(getCodeForRadioDialogValue(ProfileOptionTypes.ETHNICITY));

		return profile;
	}

	/**
	 * Empty text gives 0; otherwise the label is looked up in options, and text that is not a key
	 * (for example "None Specified", unless the map holds it) gives null. saveUserProfile treats
	 * both 0 and null as not filled in.
	 */
	protected Integer getCodeForRadioDialogValue(
			ProfileOptionTypes profileOptions) {
		RadioTuple radioTuple = radioTupleMap.get(profileOptions);
		Integer value = 0;
		TextView tv = ((TextView) findViewById(radioTuple.value));
		if (tv.getText().equals("") || tv.getText() == null)
			return value;

		String valueStr = tv.getText().toString();
		value = profileOptions.options.get(valueStr);
		return value;
	}

	protected void setTextFromJSONObjectIfNotNull(JSONObject object, String key,
			TextView textView) throws JSONException {
		if (object.has(key) && !object.isNull(key)) {
			textView.setText(object.getString(key));
		}
	}

	/**
	 * JSONObject.isNull is also true for an absent key, so a missing or null value gives code 0
	 * and "None Specified". For example, "ph" stored as 5 gives codes.get(5).
	 */
	protected String getRadioHeaderLabel(JSONObject object, RadioTuple radio)
			throws JSONException {
		Integer code = 0;
		if (!object.isNull(radio.param)) {
			code = object.getInt(radio.param);
		}
		if (code == 0) {
			return "None Specified";
		} else {
			return radio.codes.codes.get(code);
		}
	}

	@Override
	protected void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		// Each option's container gets this activity as its click listener; onClick maps the view
		// id back to its tuple.
		for (ProfileOptionTypes key : radioTupleMap.keySet()) {
			if (radioTupleMap.containsKey(key)) {
				findViewById(radioTupleMap.get(key).clickableRelativeLayout)
						.setOnClickListener(this);
			}
		}
		saveProfileButton.setOnClickListener(this);
	}

	private class SaveProfileTask extends AbstractWebRequestTask {

		public SaveProfileTask(String urlStub, Map<String, String> args) {
			super(urlStub, args, true);
		}

		@Override
		protected void handleSuccess(String result) {
			handleSaveSuccess();
		}

		@Override
		protected void handleError(String jsonResponse, int httpErrorCode) {
			// The wait dialog is dismissed before any branch runs. A 400 always shows the retry
			// toast, and error codes 1404 or 1406 also trigger a re-login first. Any other status
			// shows problem_saving_profile. A 400 body that does not parse only prints a stack
			// trace.
			mWaitDialog.dismiss();
			if (httpErrorCode == 400) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					int errorCode = json.getInt("errorCode");

					if (errorCode == 1404 || errorCode == 1406) {
						mApp.reauthAndLoginToXMPPSafe(mContext);
					}
					Toast toast = Toast
							.makeText(
									mContext,
									"There was an error with your request. Try again shotly.",
									Toast.LENGTH_LONG);
					toast.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast toast = Toast.makeText(mContext,
						R.string.problem_saving_profile, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Save builds and validates the profile; each error key shows a toast with its first
		// message, and only an empty map leads to saving.
		switch (v.getId()) {
		case R.id.save_profile_button:

			profile = createProfileFromForm();

			if (profile.getErrorMessageMap() != null
					&& !profile.getErrorMessageMap().isEmpty()) {
				for (String errorKey : profile.getErrorMessageMap().keySet()) {
					Toast.makeText(mContext,
							profile.getErrorMessageMap().get(errorKey).get(0),
							Toast.LENGTH_LONG).show();
				}

			} else {
				MyLogger.info(getLogTag(), "It's valid!");
				saveUserProfile();
			}
			break;
		}

		// This runs after the switch for every click; the first tuple whose container id matches
		// opens its dialog.
		for (ProfileOptionTypes key : radioTupleMap.keySet()) {
			RadioTuple tuple = radioTupleMap.get(key);
			final TextView value = ((TextView) findViewById(tuple.value));
			if (v.getId() == tuple.clickableRelativeLayout) {
				buildRadioDialog(key, tuple.title, value);
				break;
			}

		}

	}

	protected void saveUserProfile(boolean completeReg) {

		// All four codes must be non-null and non-zero; the description is not checked here.
		if (profile == null
				|| profile.getHeight() == null
				|| profile.getHeight() == 0
				|| profile.getEducation() == null
				|| profile.getEducation() == 0
				|| profile.getBodyType() == null
				|| profile.getBodyType() == 0
				|| profile.getEthnicity() == null
				|| profile.getEthnicity() == 0) {
			Toast toast = Toast.makeText(mContext,
					"Please fill out the above profile details",
					Toast.LENGTH_LONG);
			toast.show();
		} else {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(getProgressDialogMessage());
			mWaitDialog.show();
			String apiServer = getString(R.string.api_server);
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.pref_file), Context.MODE_PRIVATE);
			Map<String, String> args = profile.getWebRequestArgs();
			MyLogger.info(getLogTag(), args.size() + "");
			// The token and user id default to "NULL" and the xid defaults to "" when they are
			// missing from the preferences.
			args.put("tok", settings.getString(getString(R.string.auth_token),
					"NULL"));
			args.put("uid", settings.getString(getString(R.string.user_id),
					"NULL"));
			args.put("aid", mApp.APP_API_ID);
			args.put("rf", "JSON");
			args.put("xid", settings.getString(
					getString(R.string.ralnevan_user_key), ""));
			args.put("sync", "true");
			// Sent as the string "true" or "false".
			args.put("complete", completeReg + "");

			new SaveProfileTask("https://" + apiServer + "/UpdateAccountService",
					args).execute();
		}

	}

	/**
	 * Stores the profile, closes this screen and opens MatchesPagerActivity on page 1.
	 */
	protected void handleSaveSuccess() {
		profile.saveToPreferences(activity);

		Toast toast = Toast.makeText(mContext, R.string.profile_info_saved,
				Toast.LENGTH_SHORT);
		toast.show();
		finish();

		Intent intent = new Intent(mContext, MatchesPagerActivity.class);
		intent.putExtra("page", 1);
		startActivity(intent);
	}

	@Override
	protected void cacheViewHandles() {
		super.cacheViewHandles();
		headerCopy = (TextView) findViewById(R.id.header_text);

		descriptionEdit = (EditText) findViewById(R.id.edit_description);

		saveProfileButton = (Button) findViewById(R.id.save_profile_button);
	}

	@Override
	protected int getViewId() {
		return R.layout.profile_interstitial;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}

	/**
	 * Called by the Save button once validation passes; subclasses decide how to call the boolean
	 * overload.
	 */
	public abstract void saveUserProfile();

	/**
	 * An empty hook, called after super.onCreate so that headerCopy can already be set.
	 */
	protected void setHeaderCopy() {

	}

	protected String getProgressDialogMessage() {
		return "Saving...";
	}

}

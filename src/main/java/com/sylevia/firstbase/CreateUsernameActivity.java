/*
 * Runs the sign-up form: it checks the username, password and email on the device, then sends them
 * with SaveProfileTask, tagged ResponseType.SaveProfile. The task's outcome returns through
 * handleUrlSuccess or handleUrlError, which switch on that tag. On success it stores the login
 * flags and credentials in shared preferences and closes the screen. On failure it shows toasts or
 * starts re-authentication. submitButton stays null until cacheViewHandles runs, so
 * setUpResponseHandlers depends on that call coming first.
 */
package com.sylevia.firstbase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.tasks.SaveProfileTask;
import com.sylevia.firstbase.util.ApsalarUtils;
import com.sylevia.firstbase.util.Utils;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create a new username/email/password
 */
public class CreateUsernameActivity extends AbstractFirstBaseActivity implements View.OnClickListener {

	private Button submitButton;

	private EditText usernameEdit;

	private EditText passwordEdit;

	private EditText emailEdit;

	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApsalarUtils.regPage2View(mContext);

		addView();
	}

	@Override
	protected int getViewId() {
		return R.layout.create_username;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return false;
	}

	@Override
	protected void cacheViewHandles() {
		super.cacheViewHandles();
		usernameEdit = (EditText) findViewById(R.id.username_text);
		passwordEdit = (EditText) findViewById(R.id.password_text);
		emailEdit = (EditText) findViewById(R.id.email_text);
		submitButton = (Button) findViewById(R.id.submit);
		
	}

	@Override
	protected void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		submitButton.setOnClickListener(this);
	}

	// for android.view.View.OnClickListener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			addClick("Submit");
			// isFormValid shows its own toasts, so an invalid form just returns without sending
			// anything.
			if (isFormValid()) {
				ProfileDetailModel profile = createProfile();
				submitProfile(profile);
			}
			break;
		}
	}

	private void submitProfile(ProfileDetailModel profile) {
		SaveProfileTask saveProfile = new SaveProfileTask(this, ResponseType.SaveProfile);
		SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		Map<String, String> args = profile.getWebRequestArgs();
		// If no user key is saved, xid is sent as an empty string.
		args.put("xid", sharedPrefs.getString(getString(R.string.ralnevan_user_key), ""));
		saveProfile.addAllArgs(args);
		saveProfile.setLoadingMessage("Easy meeting you...");
		saveProfile.execute();
	}

	// for FirstBaseActivity
	@Override
	public void handleUrlError(String jsonResponse, int errorCode,
			ResponseType response) {
		switch (response) {
		case SaveProfile:
			handleSaveProfileError(jsonResponse, errorCode);
			break;
		}
	}

	// for FirstBaseActivity
	@Override
	public void handleUrlSuccess(String jsonResponse, ResponseType response) {
		switch (response) {
		case SaveProfile:
			handleSaveProfileSuccess(jsonResponse);
			break;
		}
	}

	private void handleSaveProfileError(String jsonResponse, int errorCode) {
		ApsalarUtils.regPage2Error(mContext);
		// A 400 response carries a JSON body that is parsed here. Any other status gets one
		// generic toast.
		if (errorCode == 400) { //bad request
			try {
				JSONObject json = new JSONObject(jsonResponse);
				// If the body is not JSON or has no errorCode, the JSONException is caught below
				// and no message is shown. A 400 with any other code is also ignored silently.
				int jsonErrorCode = json.getInt("errorCode");
				if (jsonErrorCode == 1404 || jsonErrorCode == 1406) {
					mApp.reauthAndLoginToXMPPSafe(mContext);
					
				} else if (jsonErrorCode == 1401) {
					// Shows one toast per entry in "errors", using only the first listed field for
					// the prefix. For example, field "e" with message "is taken" shows "Email is
					// taken.", and an unknown field gets no prefix.
					try {
						JSONArray jsonArr = json.getJSONArray("errors");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonError = jsonArr.getJSONObject(i);
							String error = jsonError.getString("errorMessage");
							String prepend = "";
							String errorField = jsonError.
									getJSONArray("fields").getString(0);
							if (errorField.equals("u")) {
								prepend = "Username ";
							} else if (errorField.equals("e")) {
								prepend = "Email ";
							}
							Toast.makeText(mContext, prepend + error + ".", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast toast = Toast.makeText(mContext, R.string.problem_saving_profile, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	private void handleSaveProfileSuccess(String jsonResponse) {
		ApsalarUtils.regPage2Success(mContext);
		// The username and encrypted password are read from the edit fields when the response
		// arrives, not when the form was sent. commit() writes to storage before finish() runs.
		getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE)
				.edit()
				.putBoolean(getString(R.string.need_username), false)
				.putBoolean("needsToCreatePassword", false)
				.putString("com.sylevia.firstbase.username", usernameEdit.getText().toString().trim())
				.putString("com.sylevia.firstbase.password", Utils.encrypt(passwordEdit.getText().toString().trim()))
				.commit();
		
		Toast toast = Toast.makeText(mContext, R.string.profile_info_saved, Toast.LENGTH_SHORT);
		toast.show();

		finish();
	}

	/**
	 * Every check runs, even after one fails, so the user sees all problems at once. Lengths are
	 * measured after trimming: "  abc " counts as 3 and fails the 4–16 username rule.
	 */
	private boolean isFormValid() {
		String uname = usernameEdit.getText().toString().trim(), passwd = passwordEdit.getText()
				.toString().trim(), email = emailEdit.getText().toString().trim();
		boolean isValid = true;
		// valid username
		if (uname.length() < 4 || uname.length() > 16) {
			Toast.makeText(mContext, "Username must be between 4 and 16 characters long.",
					Toast.LENGTH_LONG).show();
			isValid = false;
		}
		if (passwd.length() < 4 || passwd.length() > 12) {
			Toast.makeText(mContext, "Password must be between 4 and 12 characters long.",
					Toast.LENGTH_LONG).show();
			isValid = false;
		}
		if (email.length() == 0) {
			Toast.makeText(mContext, "Please enter an email address.", Toast.LENGTH_LONG).show();
			isValid = false;
		} else if (email.length() < 4 || !EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
			Toast.makeText(mContext, "The email address you entered was invalid.",
					Toast.LENGTH_LONG).show();
			isValid = false;
		}
		return isValid;
	}

	private ProfileDetailModel createProfile() {
		ProfileDetailModel profile = new ProfileDetailModel(this);
		profile.setUsername(usernameEdit.getText().toString().trim());
		// The password is passed through Utils.encrypt before it is sent, in the same way it is
		// later stored.
		profile.setPassword(Utils.encrypt(passwordEdit.getText().toString().trim()));
		profile.setEmail(emailEdit.getText().toString().trim());
		return createDefaultProfile(profile);
	}

	/**
	 * Returns the same instance unchanged.
	 */
	private ProfileDetailModel createDefaultProfile(ProfileDetailModel profile) {
		return profile;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean result = true;
            // Back sends the whole task to the background instead of finishing this screen, and
            // the key is consumed by returning true.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                    moveTaskToBack(true);
            } else {
                    result = super.onKeyDown(keyCode, event);
            }
            return result;
    }

}

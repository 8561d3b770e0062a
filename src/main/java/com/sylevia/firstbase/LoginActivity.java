/*
 * Signs the user in from a username and password form, which is the one screen that does not
 * require an existing login. Tapping the login button checks that both fields are non-blank and
 * then starts a LoginTask tagged with the Login response type. The task's outcome comes back
 * through handleUrlSuccess or handleUrlError, which switch on that same type. On success the
 * credentials are stored in private preferences, the token and user ID from the JSON reply are
 * handed to the application object, and the activity finishes.
 */
package com.sylevia.firstbase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylevia.firstbase.tasks.LoginTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AbstractFirstBaseActivity implements
        View.OnClickListener {

    /**
     * Shown as a long toast both when the server reports an error and when the success reply
     * cannot be parsed.
     */
    private static final String LOGIN_ERROR = "Hmmmm, that didn't work. Please try logging in again.";
    
    private EditText usernameText;
    private EditText passwordText;
    private View loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addView();
    }

    @Override
    protected int getViewId() {
        return R.layout.login;
    }

    @Override
    protected void cacheViewHandles() {
        usernameText = (EditText) findViewById(R.id.username_text);
        passwordText = (EditText) findViewById(R.id.password_text);
    }

    @Override
    protected void setUpResponseHandlers() {
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
    }

    @Override
    protected boolean needToBeLoggedIn() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the login button is handled; taps from any other view fall through the switch.
        switch (v.getId()) {
        case R.id.login_button:
            addClick("Submit");
            // A blank field stops here with no message and no request.
            if (checkUsernameAndPasswordExist()) {
                attemptLogin();
            }
            break;
        }
    }

    private void attemptLogin() {
        // The Login type given here is the value the two URL handlers below switch on.
        LoginTask login = new LoginTask(this, FirstBaseActivity.ResponseType.Login);
        login.setUsername(usernameText.getText().toString().trim());
        // The same trimmed-then-encrypted password is written to preferences in loginSuccess.
        login.setPassword(Utils.encrypt(passwordText.getText().toString().trim()));
        login.execute();
    }

    @Override
    public void handleUrlSuccess(String jsonResponse, FirstBaseActivity.ResponseType response) {
        switch (response) {
        case Login:
            loginSuccess(jsonResponse);
            break;
        default:
            // do nothing
        }
    }

    @Override
    public void handleUrlError(String jsonResponse, int errorCode,
            FirstBaseActivity.ResponseType response) {

        switch (response) {
        case Login:
            addStat("Submit_ERROR");
            Toast.makeText(mContext, LOGIN_ERROR, Toast.LENGTH_LONG).show();
            break;
        default:
            // do nothing
        }

    }

    private void loginSuccess(String jsonResponse) {
        try {

            SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file),
                    MODE_PRIVATE);
            // Preferences are committed before the JSON is parsed, so they are written even when
            // parsing later fails.
            sharedPrefs.edit()
                .putString("com.sylevia.firstbase.username", usernameText.getText().toString().trim())
                .putString("com.sylevia.firstbase.password",Utils.encrypt(passwordText.getText().toString().trim()))
                .commit();

            JSONObject authObject = new JSONObject(jsonResponse);
            // the response carries the auth token, so it is not logged
            MyLogger.info(getLogTag(), "login response received");

            // Reads the token and user ID by key; if either key is missing, getString throws and
            // the catch below shows the error toast.
            mApp.setAuthTokenAndAccountInfoFlag(authObject.getString("authenticationToken"),
                authObject.getString("userID"),
                false,
                false,
                false);
            
            
            // The premium flag is optional and is only written when the reply carries it.
            if (authObject.has("ctl_premium")) {
                Utils.setUserPremium(mContext,
                        authObject.getBoolean("ctl_premium"));
            }
            // Stays null when xid is absent, empty or the literal text "null", so mApp.login gets
            // null rather than that text.
            String xid = null;
            if (authObject.has("xid") && 
                    !authObject.getString("xid").equals("") &&
                    !authObject.getString("xid").equals("null")) {
                xid = authObject.getString("xid");
            }
            mApp.login(authObject.getString("userID"),
                    authObject.getString("authenticationToken"),
                    xid,
                    LoginActivity.this);
            // back to the start screen, which routes the logged-in user on
            finish();

        } catch (JSONException e) {
        	Toast.makeText(LoginActivity.this, LOGIN_ERROR, Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkUsernameAndPasswordExist() {
        // Blank after trimming counts as empty, so a field holding only "  " fails this check.
        return usernameText.getText().toString().trim().length() != 0
                && passwordText.getText().toString().trim().length() != 0;
    }

}

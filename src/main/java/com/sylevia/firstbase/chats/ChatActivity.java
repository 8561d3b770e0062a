/*
 * Runs a one-to-one XMPP chat with a single match through the shared application object. onCreate
 * finds the chat partner in one of three places: saved state, the launching intent's "match"
 * extra, or a notification Uri. It then builds a ChatSession and registers it as the application's
 * current chat. onStart registers a fresh session again, and onStop re-enables push notifications
 * and clears the chat only when finishing. Sending reconnects first if the connection is down.
 * Tapping the chat bar opens the partner's profile, fetching it in ViewProfileTask when only a
 * user id and alias came from a Uri.
 */
package com.sylevia.firstbase.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.DbHelper;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.YelpTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AbstractFirstBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Request code checked in onActivityResult; an OK result with this code puts its "message"
     * extra into the entry box.
     */
    public static final int YELP_CODE = 0;
    
    TextView chatText;
    EditText chatMessageForSend;
    Button chatSendButton;
    /**
     * Set when the chat comes from a parcelled match; otherwise it stays null and the partner is
     * known only by userId and alias parsed from the Uri.
     */
    NowMatchModel match;
    String userId;
    String alias;
    
    @Override
    protected void cacheViewHandles() {
        super.cacheViewHandles();
        
        chatText = (TextView)findViewById(R.id.chat_text);
        chatMessageForSend = (EditText)findViewById(R.id.chat_entry);
        chatSendButton = (Button)findViewById(R.id.chat_send);
    }
    
    @Override
    protected int getViewId() {
        return R.layout.chat;
    }
    
    @Override
    protected boolean needToBeLoggedIn() {
        return true;
    }

    @Override
    protected void setUpResponseHandlers() {
        super.setUpResponseHandlers();
        findViewById(R.id.chat_bar).setOnClickListener(this);
        chatSendButton.setOnClickListener(this);
        chatMessageForSend.setOnEditorActionListener(this);
        findViewById(R.id.yelp_bar_click).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is cleared here and in onStart and set again in onStop, so it is off only while
        // this activity is started.
        mApp.setShowXMPPPushNotification(false);
        
        // Restored state wins over the intent. The saved match's remaining time is reduced by the
        // time since onSaveInstanceState stamped timePaused, e.g. saved at 1,000,000 ms and
        // restored at 1,030,000 ms takes 30,000 ms off.
        if (savedInstanceState != null && savedInstanceState.getParcelable("match") != null) {
            match = savedInstanceState.getParcelable("match");
            chatText.setText("Chat with " + match.getProfile().getUsername());
            MyLogger.info(getLogTag(), Utils.expiryStringFromTimeLeft(match.getTimeLeftInMillis()) + "left before adjusting");
            long timePaused = savedInstanceState.getLong("timePaused");
            long elapsed = System.currentTimeMillis() - timePaused;
            MyLogger.info(getLogTag(), "Away from ChatActivity for " + elapsed);
            match.decrementTimeLeft(elapsed);
            MyLogger.info(getLogTag(), Utils.expiryStringFromTimeLeft(match.getTimeLeftInMillis()) + "left after adjusting");
        } else if (getIntent().hasExtra("match")) {
            match = getIntent().getParcelableExtra("match");
            chatText.setText("Chat with " + match.getProfile().getUsername());
        }
        else
        // Check if accessed by Uri.
        {
            // This branch is reached when neither saved state nor the intent carries a match, and
            // it expects the intent to carry a data Uri.
            MyLogger.info("ChatURI", "before decode " + getIntent().getData().toString());
            String data = decodeUriData(getIntent().getData());
            MyLogger.info("ChatURI", "after decode " + data);

            if (data != null) {
                loginToXMPP();
                MyLogger.info("CUSTOM DATA", data);
                // The last path segment holds "userId,alias": for a decoded string "chat/abc,Sam"
                // the split on "/" leaves "abc,Sam", and the split on "," gives userId "abc" and
                // alias "Sam".
                String[] dataArr = data.split("/");
                dataArr = dataArr[dataArr.length - 1].split(",");
                userId = dataArr[0];
                alias = dataArr[1];
                chatText.setText("Chat with " + alias);
            }
        }

        // enableSend defaults to true; when false the send controls are hidden.
        boolean enableSend = getIntent().getBooleanExtra("enableSend", true);
        findViewById(R.id.chat_button_container).setVisibility(enableSend ? View.VISIBLE : View.GONE);
        
        // A match's user id is lower-cased before it names the session and the stored messages,
        // while a Uri-supplied userId is used as given.
        String id = match != null ? match.getProfile().getUserID().toLowerCase() : userId;
        String username = match != null ? match.getProfile().getUsername() : alias;
        FirstBaseApplication.ChatSession newChat = new FirstBaseApplication.ChatSession(this, id, username, (ScrollView)findViewById(R.id.chat_scroll));
        MyLogger.info("ChatActivity onCreate()", (newChat == null) + "");

        if (enableSend) {
            // Old messages are deleted only when sending is enabled, so a read-only view leaves
            // stored messages alone.
            DbHelper mDbHelper = new DbHelper(this);
            mDbHelper.deleteOldMessagesByUser(id);
        }
        
        // Registered here with true; onStart, which runs after onCreate, registers a second
        // session for the same partner with false.
        mApp.setCurrentChat(newChat, true);
        addView();
        
        // Flurry page view
        FlurryAgent.onPageView();
        
    }

    /* Handles uri from ralnevan. */
    public String decodeUriData(Uri uri) {
        // Strips the notification scheme and host prefix, leaving the path; a Uri without that
        // prefix comes back whole.
        return uri.toString().replace("notif://notification.ralnevan.com/", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mApp.setShowXMPPPushNotification(false);
        String id = match != null ? match.getProfile().getUserID().toLowerCase() : userId;
        String username = match != null ? match.getProfile().getUsername() : alias;
        
        FirstBaseApplication.ChatSession newChat = new FirstBaseApplication.ChatSession(this, id, username, (ScrollView)findViewById(R.id.chat_scroll));
        MyLogger.info("ChatActivity onStart()", (newChat == null) + "");

        mApp.setCurrentChat(newChat, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mApp.setShowXMPPPushNotification(true);
        
        // The current chat is cleared only when the activity is finishing, so a stop caused by
        // another screen covering this one keeps it registered.
        if( isFinishing() ) {
            MyLogger.info(getLogTag(), "isFinishing()");
            mApp.clearCurrentChat();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send:
                sendChat();
                break;
            case R.id.chat_bar:
                Intent i = new Intent(this, ViewChatMatchActivity.class);
                // REORDER_TO_FRONT brings an existing ViewChatMatchActivity instance forward
                // instead of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if(match != null) {
                    i.putExtra("match", match);
                    startActivity(i);
                } else {
                    // Without a parcelled match, the profile is fetched in the background, and the
                    // target class is passed so the task can start it once found.
                    ViewProfileTask vpt = new ViewProfileTask(this);
                    vpt.execute(ViewChatMatchActivity.class);
                }
                
                break;
            case R.id.yelp_bar_click:
                    // The workflow id is passed only when a match is known; otherwise YelpTask
                    // gets null.
                    new YelpTask(this, match != null ? match.getWorkflowID() : null).execute();
                break;
            default:
                break;
        }
    }

    private void sendChat() {
        // The stat is recorded before any connection or empty-text check, so every send attempt
        // counts.
        addRawStatWithUnique("ChatSent");
        
        // When the connection is missing, dropped or unauthenticated, it reauthenticates, tries a
        // login and shows the reconnect dialog if loginToXMPP returns false.
        if (mApp.connection == null || !mApp.connection.isConnected() || !mApp.connection.isAuthenticated()) {
            mApp.reauthAndLoginToXMPPSafe(this);
            if (!mApp.loginToXMPP(this, 0)) {
                mApp.showReconnectDialog(this);
            }
        }

        // The state is checked again after the reconnect attempt, so sending happens only on a
        // connected, authenticated connection.
        if (mApp.connection.isConnected() && mApp.connection.isAuthenticated()) {
            MyLogger.info("chatapp", "Connection is good, sending chat");
            String msgBody = chatMessageForSend.getText().toString().trim();
            // The box is cleared even when the trimmed text is empty; only non-empty text goes to
            // sendChatMessage.
            chatMessageForSend.setText("");
            MyLogger.info(getLogTag(), "sending... " + msgBody);
            if (msgBody.length() > 0) {
                MyLogger.info("chatSession is null?", (mApp.currentChatSession == null) + "");
                mApp.sendChatMessage(msgBody);
            }
        }
    }

    // Sending chat through keyboard
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (R.id.chat_entry == textView.getId()) {
            // KEYCODE_UNKNOWN is 0, the same value as EditorInfo.IME_NULL, which Android reports
            // for the Enter key together with its KeyEvent; only the key-down half sends, so one
            // press sends once.
            if (actionId == KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                MyLogger.debug(getLogTag(), "### sending chat based on editor action");
                sendChat();
            }
        }
        // Returning false leaves the action to the default handling as well.
        return false;
    }
    
    private void loginToXMPP() {
        MyLogger.info(getLogTag(), "logging in now");

        // The stored user id serves as the XMPP username and the auth token as the password; any
        // existing chat login is logged out first.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
        String usernameIsUserGUID = prefs.getString(getString(R.string.user_id), "");
        String passwordIsAuthToken = prefs.getString(getString(R.string.auth_token), "");
        MyLogger.info(getLogTag(), "HERE 1");
        mApp.logoutOfChat();

        // A failed connection and a failed login show different toasts, and any exception is only
        // printed.
        try {
            boolean connected = mApp.connectToXMPPServer();
            if (connected) {
                // Connected, now authenticate
                if (!mApp.loginToChat(usernameIsUserGUID, passwordIsAuthToken)) {
                    Toast.makeText(this, "There was an error connecting to the XMPP server. Reconnecting...", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "There was an error connecting to the XMPP server. ", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK with YELP_CODE is acted on; other OK request codes are dropped, and any
        // other result code goes to the superclass.
        switch (resultCode) {
        case Activity.RESULT_OK: {
            switch (requestCode) {
            case YELP_CODE:
                String yelpUrl = data.getStringExtra("message");
                chatMessageForSend.setText(yelpUrl);
                break;
            }
            break;
        }
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;

        }

    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // timePaused is read back in onCreate to take the time spent away off the match's
        // countdown; a null match is saved too, and onCreate then falls through to the intent.
        savedInstanceState.putLong("timePaused", System.currentTimeMillis());
        savedInstanceState.putParcelable("match", match);
        if (match != null) MyLogger.info(getLogTag(), Utils.expiryStringFromTimeLeft(match.getTimeLeftInMillis()) + "left when pausing");
    }

    /**
     * Fetches ESTABLISHED and EXPIRED matches from ListMatchesInStateService. It looks for
     * profiles whose username equals alias and starts the activity class given as the first
     * parameter with that ProfileModel.
     */
    protected class ViewProfileTask extends AsyncTask<Class<?>, Void, Void> {
        private Context context;

        public ViewProfileTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Class<?>... params) {
            doPullProfile(params);
            return null;
        }

        @SuppressWarnings("deprecation")
        private void doPullProfile(Class<?>... params) {
            final StringBuilder urlBuilder = new StringBuilder();
            // The host comes from the api_server string resource; the token and user id fall back
            // to the text NULL when absent.
            urlBuilder.append("https://").append(getString(R.string.api_server)).append("/ListMatchesInStateService");
            SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
            urlBuilder.append("?s=ESTABLISHED,EXPIRED")
                .append("&size=LARGE")
                .append("&tok=").append(prefs.getString(getString(R.string.auth_token), "NULL"))
                .append("&uid=").append(prefs.getString(getString(R.string.user_id), "NULL"))
                .append("&aid=").append(mApp.APP_API_ID)
                .append("&rf=").append("JSON");

            // The URL carries the auth token, so it is not logged
            MyLogger.debug(getLogTag(), "Getting current user's profile");

            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
            final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            final HttpGet request = new HttpGet(urlBuilder.toString());
            String value = "";
            try {
                final HttpResponse response = httpClient.execute(request);
                final BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String input;
                // The body is read line by line and joined without line breaks, which JSON parsing
                // tolerates.
                while ((input = in.readLine()) != null) {
                    value += input;
                }
                
                // Only status 400 is treated as an error; any other status is parsed as an object
                // with a "matches" array, and a network or top-level parse failure lands in the
                // outer catch.
                if (response.getStatusLine().getStatusCode() == 400) {
                    mWaitDialog.dismiss();
                    Toast.makeText(context, "There was an error getting your profile.", Toast.LENGTH_LONG).show();
                } else {
                    // Parsing JSON into ProfileModel
                    final JSONArray receivedArray = new JSONObject(value).getJSONArray("matches");
                    for (int i = 0; i < receivedArray.length(); i++)
                    {  // For each entry
                        MyLogger.debug(getLogTag(), String.format("*** entry %d", i));
                        MyLogger.debug(getLogTag(), receivedArray.getString(i));
                        
                        // Each entry is parsed on its own, so a bad entry is logged and skipped;
                        // every entry whose "u" equals alias starts the target activity.
                        try {
                            JSONObject profileJson = new JSONObject(receivedArray.getString(i)).getJSONObject("profile");
                            if (profileJson.getString("u").equals(alias)) {
                                ProfileModel match = new ProfileModel(profileJson);
                                Intent intent = new Intent(context, params[0]);
                                intent.putExtra("match", match);
                                startActivity(intent);
                                mWaitDialog.dismiss();
                            }

                        } catch (JSONException e) {
                            MyLogger.debug(getLogTag(), "Error handling individual match entry:");
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures are ignored
            }
        }
    }
}

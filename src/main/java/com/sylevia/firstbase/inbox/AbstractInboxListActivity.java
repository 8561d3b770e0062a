/*
 * Base for inbox list screens that sends winks and runs thread updates as background web requests,
 * reporting the results back on the UI thread. sendWink gathers the action, recipient, stored
 * credentials and app ID into a parameter map and starts a SendWinkTask against the message
 * service. UpdateThreadsTask is built with a caller's URL and parameters. When the server confirms
 * an action, it calls the abstract deleteThreads, markThreadsRead or markThreadsUnread with its
 * folder. Both tasks share the activity's single wait dialog, showing it before the request and
 * dismissing it afterwards, and both send the same auth error codes into a reauthentication
 * attempt.
 */
package com.sylevia.firstbase.inbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractFirstBaseListActivity;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractInboxListActivity extends
    AbstractFirstBaseListActivity {

  protected void sendWink(ProfileModel recipient) {
    String apiServer = getString(R.string.api_server);
    SharedPreferences prefs = getSharedPreferences(
        getString(R.string.pref_file), Activity.MODE_PRIVATE);
    Map<String, String> args = new HashMap<String, String>();
    args.put("a", FirstBaseActivity.ActionType.SEND.toString());
    args.put("to", recipient.getUserID());
    args.put("type", "Wink");
    // Token and user ID come from the private preference file; when either is absent, the literal
    // "NULL" is sent rather than leaving the key out.
    args.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
    args.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
    args.put("aid", mApp.APP_API_ID);
    args.put("rf", "JSON");
    // The URL is always HTTPS on the configured API server; execute is asynchronous, so this
    // returns before the server answers.
    new SendWinkTask("https://" + apiServer + "/SendMessageService", args,
        recipient).execute();
  }

  /**
   * Subclasses update their local thread list for the given folder once UpdateThreadsTask reports
   * a confirmed action; folder is -1 when the task was built without one.
   */
  protected abstract void deleteThreads(int folder);

  protected abstract void markThreadsRead(int folder);

  protected abstract void markThreadsUnread(int folder);

  protected class SendWinkTask extends AbstractWebRequestTask {

    /**
     * Status codes handed through publishProgress to onProgressUpdate, which runs on the UI
     * thread, so every toast and dialog is driven by these values.
     */
    private static final int SUCCESS = 1;
    private static final int SHOW_BAD_PHOTO = 0;
    private static final int ERROR = 3;
    private static final int SHOW_PASSWORD_DIALOG = 2;

    private MessageModel resultMessage;
    private ProfileModel recipient;

    public SendWinkTask(String urlStub, Map<String, String> args,
        ProfileModel recipient) {
      super(urlStub, args);
      this.recipient = recipient;
    }

    @Override
    protected void handleError(String jsonResponse, int responseCode) {
      // Only a 400 response is inspected for an error code; any other status, or a 400 body that
      // is not JSON or lacks errorCode, falls through to ERROR.
      if (responseCode == 400) {
        try {
          JSONObject errorResponse = new JSONObject(jsonResponse);
          int errorCode = errorResponse.getInt("errorCode");
          // On these auth error codes, try to reauthenticate
          if (errorCode == 1404 || errorCode == 1406) {
            // After a successful reauthentication the wink is sent again through sendWink, which
            // builds a new task and rereads the token and user ID from preferences; this task then
            // publishes nothing, so no error toast appears.
            if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
              MyLogger.info(getLogTag(), "reauthenticating...");
              sendWink(recipient);
            } else {
              MyLogger.info(getLogTag(), "showing bad password dialog");
              publishProgress(SHOW_PASSWORD_DIALOG);
            }
            return;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      publishProgress(ERROR);
    }

    @Override
    protected void handleSuccess(String jsonResponse) {
      try {
        // If the body doesn't parse, resultMessage stays null and the SUCCESS update below shows
        // nothing and leaves the activity open.
        resultMessage = new MessageModel(new JSONObject(jsonResponse), recipient);
      } catch (JSONException e) {
        MyLogger.error(getLogTag(), "Error parsing json response");
      }

      // Check if we've been cancelled
      if (!isCancelled()) {
        publishProgress(SUCCESS);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      switch (values[0]) {
      case SUCCESS:
        if (resultMessage != null) {
          // A "DRAFT" status, in any letter case, gets the draft toast and skips the stat; either
          // path closes this activity.
          if (resultMessage.getStatus().equalsIgnoreCase("DRAFT")) {
            Toast.makeText(mContext, "Draft saved.", Toast.LENGTH_LONG).show();
            finish();
          } else {
            addRawStatWithUnique("WinkSent");
            Toast.makeText(mContext,
                "Wink successfully sent to " + recipient.getUsername() + ".",
                Toast.LENGTH_LONG).show();
            finish();
          }
        }
        break;
      case SHOW_BAD_PHOTO:
        break;
      case SHOW_PASSWORD_DIALOG:
        Utils.showPasswordDialog((Activity) mContext);
        break;
      case ERROR:
        Toast.makeText(mContext,
            "There was an error sending your message. Try again later.",
            Toast.LENGTH_LONG).show();
        break;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The wait dialog belongs to the activity, is created once and is reused by later tasks; its
      // message is set on every run because another task may have left different text.
      if (mWaitDialog == null) {
        mWaitDialog = new ProgressDialog(mContext);
        mWaitDialog.setIndeterminate(true);
      }
      mWaitDialog.setMessage("Sending wink...");
      mWaitDialog.show();
    }

    @Override
    protected void onPostExecute(Integer response) {
      super.onPostExecute(response);
      // Dismissed after every request, whatever the outcome, relying on onPreExecute having
      // created it.
      mWaitDialog.dismiss();
    }

  }

  protected class UpdateThreadsTask extends AbstractWebRequestTask {
    private static final int SUCCESS = 1;
    private static final int SHOW_BAD_PHOTO = 0;
    private static final int ERROR = 3;
    private static final int SHOW_PASSWORD_DIALOG = 2;

    /**
     * Action codes read from the response's actionType field and matched in a switch nested inside
     * SUCCESS, so sharing numbers with the status codes above causes no clash.
     */
    private static final int MARK_READ = 0;
    private static final int MARK_UNREAD = 1;
    private static final int DELETE = 2;

    private String message;
    private int folder = -1;

    public UpdateThreadsTask(String urlStub, Map<String, String> args,
        String message) {
      // Without a folder the task keeps -1, which is passed unchanged to the abstract thread
      // callbacks.
      this(urlStub, args, -1, message);
    }
    
    public UpdateThreadsTask(String urlStub, Map<String, String> args, int folder, String message) {
      super(urlStub, args);
      this.folder = folder;
      this.message = message;
    }

    @Override
    protected void handleError(String jsonResponse, int responseCode) {
      if (responseCode == 400) {
        try {
          JSONObject errorResponse = new JSONObject(jsonResponse);
          int errorCode = errorResponse.getInt("errorCode");
          // On these auth error codes, try to reauthenticate
          if (errorCode == 1404 || errorCode == 1406) {
            // Unlike the wink task, a successful reauthentication does not retry the update and
            // publishes no progress, so the user sees neither a result nor an error.
            if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
              MyLogger.info(getLogTag(), "reauthenticating...");
            } else {
              MyLogger.info(getLogTag(), "showing bad password dialog");
              publishProgress(SHOW_PASSWORD_DIALOG);
            }
            return;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      publishProgress(ERROR);
    }

    @Override
    protected void handleSuccess(String jsonResponse) {
      try {
        JSONObject json = new JSONObject(jsonResponse);
        // Check if we've been cancelled
        if (!isCancelled()) {
          // Publishes three values: the SUCCESS code, the server's actionType and count; bad JSON
          // or a missing key throws into the catch below, so no update is shown at all.
          publishProgress(SUCCESS, json.getInt("actionType"), json
              .getInt("count"));
        }
      } catch (Exception e) {
        // Malformed responses are ignored
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      switch (values[0]) {
      case SUCCESS:
        Integer type = values[1];
        // An actionType other than 0, 1 or 2 matches no case and changes nothing.
        switch (type) {
        case MARK_READ:
          markThreadsRead(folder);
          break;
        case MARK_UNREAD:
          markThreadsUnread(folder);
          break;
        case DELETE:
          deleteThreads(folder);
          break;
        }
        break;
      case SHOW_BAD_PHOTO:
        break;
      case SHOW_PASSWORD_DIALOG:
        setEmptyView();
        Utils.showPasswordDialog((Activity) mContext);
        break;
      case ERROR:
        // The empty view replaces the list only while it is still loading; the toast appears only
        // while this window has focus.
        if (mState == LOADING) {
          setEmptyView();
        }
        if (hasWindowFocus()) {
          Toast.makeText(mContext, "There was an error getting your messages :'(",
              Toast.LENGTH_SHORT).show();
        }
        break;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (mWaitDialog == null) {
        mWaitDialog = new ProgressDialog(mContext);
        mWaitDialog.setIndeterminate(true);
      }
      mWaitDialog.setMessage(message);
      mWaitDialog.show();
    }

    @Override
    protected void onPostExecute(Integer response) {
      super.onPostExecute(response);
      mWaitDialog.dismiss();
    }

  }

}

/*
 * Screen for writing an offline message to one profile and either sending it or saving it as a
 * draft through the message service. The recipient is fixed when the launching intent carries a
 * "match" profile. Otherwise the user picks one from an autocomplete list backed by stored
 * profiles, and the same header view then replaces the picker. The discard, draft and send buttons
 * all go through onClick. Drafts and sends build a MessageModel from the form, validate it and
 * post it with SendNewMessageTask, whose result either closes the screen with a toast or reports
 * an error. View handles are looked up in cacheViewHandles and listeners attached in
 * setUpResponseHandlers.
 */
package com.sylevia.firstbase.inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComposeMessageActivity extends AbstractFirstBaseActivity implements
		View.OnClickListener {

	private ProfileModel match;
	private View userContainer;
	private ImageView photo;
	private TextView username;
	private AutoCompleteTextView usernameAutoComplete;
	private EditText subject;
	private EditText messageBody;
	private Button discardButton;
	private Button saveAsDraftButton;
	private Button sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A "match" extra skips the picker entirely: the header shows that profile's photo and
		// username, and tapping it opens the profile.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("match")) {
			match = extras.getParcelable("match");
			userContainer.setVisibility(View.VISIBLE);
			usernameAutoComplete.setVisibility(View.GONE);
			fillInMatch();
		} else {
			Cursor c = mApp.mDbHelper.getProfileCursor();
			// startManagingCursor ties the unfiltered cursor's lifecycle to this activity, so it
			// is deactivated and requeried along with it.
			startManagingCursor(c);
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext,
					R.layout.compose_message_autocomplete_list_item, c,
					new String[] { "username" },
					new int[] { R.id.autocomplete_username });
			// The string returned here is what the text field shows once a suggestion is chosen,
			// here the username column of the selected row.
			adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
				public CharSequence convertToString(Cursor cursor) {
					final int columnIndex = cursor
							.getColumnIndexOrThrow("username");
					return cursor.getString(columnIndex);
				}
			});
			// Each change to the typed text runs a fresh database query with that text as the
			// filter, and the adapter swaps in the returned cursor.
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					MyLogger.info("Querying for: " + constraint);
					Cursor c = mApp.mDbHelper
							.getProfileCursor(constraint.toString());
					MyLogger.info("Total Count: " + c.getCount());
					return c;
				}
			});
			usernameAutoComplete
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long rowId) {
							// rowId is the row ID of the tapped cursor entry; if the lookup
							// returns null, match becomes null and the picker stays visible, so
							// sending then stops at the choose-a-user validation message.
							match = mApp.mDbHelper.getProfileByRowID(rowId);
							if (match != null) {
								userContainer.setVisibility(View.VISIBLE);
								usernameAutoComplete.setVisibility(View.GONE);
								fillInMatch();
							}
						}
					});
			usernameAutoComplete.setAdapter(adapter);
			userContainer.setVisibility(View.GONE);
			usernameAutoComplete.setVisibility(View.VISIBLE);
		}
	}

	private void fillInMatch() {
		// Requires match to be non-null; the photo is loaded through the app's shared photo cache.
		mApp.photoCache.populateImageViewFromUri(match.getPhotoURI(), photo);
		username.setText(match.getUsername());
	}

	@Override
	protected int getViewId() {
		return R.layout.compose_message;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}

	@Override
	public void cacheViewHandles() {
		super.cacheViewHandles();
		userContainer = findViewById(R.id.user_container);
		photo = (ImageView) findViewById(R.id.photo);
		username = (TextView) findViewById(R.id.username);
		usernameAutoComplete = (AutoCompleteTextView) findViewById(R.id.autocomplete);
		subject = (EditText) findViewById(R.id.subject);
		messageBody = (EditText) findViewById(R.id.message);
		discardButton = (Button) findViewById(R.id.discard_button);
		saveAsDraftButton = (Button) findViewById(R.id.save_as_draft_button);
		sendButton = (Button) findViewById(R.id.send_button);
	}

	@Override
	public void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		userContainer.setOnClickListener(this);
		discardButton.setOnClickListener(this);
		saveAsDraftButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_container:
			viewProfile();
			break;
		case R.id.discard_button:
			discardMessage();
			break;
		case R.id.save_as_draft_button:
			// Drafts and sends share one path; only the action sent to the server and the wait
			// dialog text differ.
			sendMessage(FirstBaseActivity.ActionType.DRAFT);
			break;
		case R.id.send_button:
			sendMessage(FirstBaseActivity.ActionType.SEND);
			break;
		}
	}

	private void viewProfile() {
		Intent intent = new Intent(mContext, ViewInboxMatchActivity.class);
		intent.putExtra("match", match);
		startActivity(intent);
	}

	private MessageModel buildMessageFromForm() {
		MessageModel message = new MessageModel();
		// Body and subject are trimmed, so text made only of spaces counts as empty: a subject of
		// "   " becomes "" and getErrors asks for a subject.
		message.setBody(messageBody.getText().toString().trim());
		message.setProfile(match);
		message.setType("OfflineMessage");
		message.setSubject(subject.getText().toString().trim());
		return message;
	}

	private void sendMessage(FirstBaseActivity.ActionType action) {
		MessageModel toSend = buildMessageFromForm();
		// Each validation message gets its own long toast, and nothing is sent while any remain;
		// with no recipient, no subject and no body, three toasts appear.
		List<String> errors = toSend.getErrors();
		if (!errors.isEmpty()) {
			for (String msg : errors) {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			sendMessageImpl(toSend, action);
		}
	}

	private void sendMessageImpl(MessageModel toSend, FirstBaseActivity.ActionType action) {
		String apiServer = getString(R.string.api_server);
		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.pref_file), Activity.MODE_PRIVATE);
		Map<String, String> args = new HashMap<String, String>();
		// The action's toString goes in "a", the only parameter that differs between sending and
		// saving a draft; token and user ID fall back to the literal "NULL" when not stored.
		args.put("a", action.toString());
		args.put("b", toSend.getBody());
		args.put("to", toSend.getProfile().getUserID());
		args.put("type", toSend.getType());
		args.put("s", toSend.getSubject());
		args.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
		args.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
		args.put("aid", mApp.APP_API_ID);
		args.put("rf", "JSON");
		new SendNewMessageTask("https://" + apiServer + "/SendMessageService",
				args, action).execute();

	}

	private void discardMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you really want to discard this message?");
		builder.setTitle("Discard message?");
		builder.setPositiveButton("Yes, discard it",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Discarding only closes the screen; nothing is sent to the server and the
						// typed text is dropped.
						finish();
						Toast.makeText(mContext, "Message discarded",
								Toast.LENGTH_LONG).show();
					}
				});
		// A null listener on the negative button just dismisses the dialog and keeps the form.
		builder.setNegativeButton("No, my bad", null);
		builder.show();
	}

	private class SendNewMessageTask extends AbstractWebRequestTask {

		private static final int SUCCESS = 1;
		private static final int SHOW_BAD_PHOTO = 0;
		private static final int ERROR = 3;
		private static final int SHOW_PASSWORD_DIALOG = 2;

		private MessageModel resultMessage;
		private FirstBaseActivity.ActionType action;

		public SendNewMessageTask(String urlStub, Map<String, String> args,
				FirstBaseActivity.ActionType action) {
			super(urlStub, args);
			this.action = action;
		}

		@Override
		protected void handleError(String jsonResponse, int responseCode) {
			if (responseCode == 400) {
				try {
					JSONObject errorResponse = new JSONObject(jsonResponse);
					int errorCode = errorResponse.getInt("errorCode");
					// On these auth error codes, try to reauthenticate
					if (errorCode == 1404 || errorCode == 1406) {
						if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
							MyLogger.info(getLogTag(), "reauthenticating...");
							// The retry goes through sendMessage, so the message is rebuilt from
							// the current form fields, validated again and sent with credentials
							// reread from preferences.
							sendMessage(action);
						} else {
							MyLogger.info(getLogTag(),
									"showing bad password dialog");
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
				// The parsed reply is attached to the screen's current match profile.
				resultMessage = new MessageModel(new JSONObject(jsonResponse),
						match);
			} catch (JSONException e) {
				MyLogger.error(getLogTag(), "Error parsing json response");
			}

			// Check if we've been cancelled
			if (!isCancelled()) {
				// Unlike the wink task, a reply that fails to parse is reported as ERROR instead
				// of a SUCCESS that shows nothing.
				publishProgress(resultMessage != null ? SUCCESS : ERROR);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SUCCESS:
				if (resultMessage != null) {
					// A "DRAFT" status, in any letter case, gets the draft toast; any other status
					// counts as sent, records the MessageSent stat and names the recipient; both
					// paths close the screen.
					if (resultMessage.getStatus().equalsIgnoreCase("DRAFT")) {
						Toast.makeText(mContext, "Draft saved.",
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						addRawStatWithUnique("MessageSent");
						Toast.makeText(
								mContext,
								"Message successfully sent to "
										+ match.getUsername() + ".",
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
			if (mWaitDialog == null) {
				mWaitDialog = new ProgressDialog(mContext);
				mWaitDialog.setIndeterminate(true);
			}
			// Any action other than SEND or DRAFT shows the discarding text, though this task is
			// only started with the action chosen by the draft or send button.
			if (action == FirstBaseActivity.ActionType.SEND) {
				mWaitDialog.setMessage("Sending message...");
			} else if (action == FirstBaseActivity.ActionType.DRAFT) {
				mWaitDialog.setMessage("Saving draft...");
			} else {
				mWaitDialog.setMessage("Discarding message...");
			}
			mWaitDialog.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);
			mWaitDialog.dismiss();
		}

	}

}

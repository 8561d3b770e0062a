/*
 * Sends one answer about a now match to the update service and applies the server's reply to the
 * screen. Both outcomes first re-enable the three answer buttons and close the progress dialog the
 * profile view opened. On success the returned workflow status is copied onto the shared
 * NowMatchModel. The task then shows the message for that status, adjusts the springboard callout
 * counters and removes the match from the pager's list. An HTTP 400 error is routed by the
 * errorCode field in its JSON body.
 */
package com.sylevia.firstbase.matches.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.chats.ChatActivity;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.ApsalarUtils;
import com.sylevia.firstbase.util.FirstBaseConstants;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YesOrNoTask extends AbstractWebRequestTask {

	/**
	 * Shared with the profile view; handleSuccess overwrites its workflow status in place.
	 */
	private NowMatchModel match;
	private NowMatchProfileView profileView;
	private int index;

	private Activity mContext;
	private FirstBaseApplication mApp;
	private String action;
	private boolean goStraightToChat;

	/**
	 * The activity is read from the view at construction, so the view must already hold its
	 * context.
	 */
	public YesOrNoTask(String url, Map<String, String> args, NowMatchModel match, NowMatchProfileView profileView, String action, boolean goStraightToChat, int index) {

		super(url, args);

		this.match = match;
		this.profileView = profileView;
		this.action = action;
		this.goStraightToChat = goStraightToChat;
		this.index = index;
		mContext = profileView.getActivity();

		mApp = (FirstBaseApplication) mContext.getApplication();
	}

	@Override
	protected void handleError(String jsonResponse, int errorCode) {

		// The buttons and modal are restored before the body is parsed, so they recover even when
		// parsing fails or the status is not 400.
		profileView.enableButtons(true, true, true);
		profileView.hideLoadingModal();
		try {

			// Only HTTP 400 bodies are read; any other error code only restores the buttons.
			if (errorCode == 400) {
				JSONObject response = new JSONObject(jsonResponse);
				int jsonErrorCode = response.getInt("errorCode");

				// 1404 and 1406 share the re-login path, 1409 swaps the loading spinner for a
				// gender silhouette, 1417 drops the match with a toast, and other codes do
				// nothing.
				switch (jsonErrorCode) {

				case 1404:
				case 1406:
					mApp.reauthAndLoginToXMPPSafe(mContext);
					break;

				case 1409:
					profileView.findViewById(R.id.picture_loading).setVisibility(View.GONE);
					profileView.getPhoto().setVisibility(View.VISIBLE);

					if (match.getProfile().isMale()) {
						profileView.getPhoto().setImageDrawable(mContext.getResources().getDrawable(R.drawable.silhouette_male));
					}
					else {
						profileView.getPhoto().setImageDrawable(mContext.getResources().getDrawable(R.drawable.silhouette_female));
					}
					break;

				case 1417:
					advanceToNextMatch();
					// Uses "your match" instead when the gender is null.
					String matchName = (match.getProfile().getGender() != null) ? match.getProfile().getHeOrShe().toLowerCase() : "your match";
					Toast.makeText(mContext, "Sorry, " + matchName + " already said no to you.", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		}
		catch (JSONException e) {
			// A body that is not JSON or has no errorCode is only printed.
			e.printStackTrace();
		}
	}

	@Override
	protected void handleSuccess(String jsonResponse) {
		
		((MatchesPagerActivity) mContext).addRawStatWithUnique("NowResponse");

		profileView.hideLoadingModal();
		profileView.enableButtons(true, true, true);
		// Captured before the update so the analytics calls can report which status the answer
		// came from.
		String oldWorkflowStatus = match.getWorkflowStatus();

		// Updates local match model.
		try {
			JSONObject response = new JSONObject(jsonResponse);
			JSONArray matches = response.getJSONArray("matches");
			// Only the first element of "matches" is read. On a parse error the old status stays
			// and the branches below run on it.
			JSONObject jsonMatch = matches.getJSONObject(0);
			match.setWorkflowStatus(jsonMatch.getString("workflowStatus"));
		}
		catch (JSONException e) {

			MyLogger.error("ERROR", e.toString(), e);
		}

		if (match != null) {

			String gender;
			// Any gender other than exactly "Male", or none, reads as "she".
			if ("Male".equals(match.getProfile().getGender())) {
				gender = "he";
			}
			else {
				gender = "she";
			}

			MyLogger.info(((MatchesPagerActivity) mContext).getLogTag(), "WORKFLOW STATUS = " + match.getWorkflowStatus());

			// Any other status shows no message but still falls through to the counter update and
			// removal below.
			if (match.getWorkflowStatus().equals("IM_WAITING")) {

				ApsalarUtils.yesResponse(mContext, match.getProfile().getUserID(), oldWorkflowStatus);
				Toast.makeText(mContext, "You said 'Yes'.", Toast.LENGTH_LONG).show();
				Utils.showInfoDialog(mContext, "You said 'Yes'!", "Now we're just waiting for " + match.getProfile().getUsername() + " to respond - we'll let you know if " + gender
						+ " is available to chat.", "OK", "now_yes_dialog", false);

			}
			else if (match.getWorkflowStatus().equals("ESTABLISHED")) {

				ApsalarUtils.yesResponse(mContext, match.getProfile().getUserID(), oldWorkflowStatus);
				Toast.makeText(mContext, "You both said 'Yes'.", Toast.LENGTH_LONG).show();

				SpringboardActivity.mChatsCalloutCount++;

				// Only the chat now button sets this, so only that path skips the confirmation
				// dialog.
				if (goStraightToChat) {

					goToChat(match, null);
				}
				else {

					final NowMatchModel currentMatch = match;
					// Choosing "Not now" only closes the dialog and opens no chat; the match is
					// still removed below.
					new AlertDialog.Builder(mContext).setIcon(R.drawable.launch_icon).setTitle("Chat with " + match.getProfile().getUsername() + "?")
							.setMessage(match.getProfile().getUsername() + " agreed to chat with you. Are you ready?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {

									goToChat(currentMatch, dialog);
								}

							}).setNegativeButton("Not now", null).show();
				}

			}
			else if (match.getWorkflowStatus().equals("REJECTOR")) {

				ApsalarUtils.notNowResponse(mContext, match.getProfile().getUserID(), oldWorkflowStatus);
				Toast.makeText(mContext, "You said 'Not Now'.", Toast.LENGTH_LONG).show();
				Utils.showInfoDialog(mContext, "You said 'Not now'", "That's okay. We'll let you know next time " + match.getProfile().getHeOrShe().toLowerCase() + " is nearby.", "OK",
						"not_now_dialog", false);

			}
			else if (match.getWorkflowStatus().equals("BLOCKER")) {

				ApsalarUtils.neverResponse(mContext, match.getProfile().getUserID(), oldWorkflowStatus);
				Toast.makeText(mContext, "You said 'Never'.", Toast.LENGTH_LONG).show();
				Utils.showInfoDialog(mContext, "You said 'Never'", "You will no longer be introduced to this person. "
						+ match.getProfile().getHeOrShe().toLowerCase() + " will also be prevented from viewing your profile and from any further contact with you.", "OK", "never_dialog",
						false);

			}

			// Runs for every status, including unrecognised ones, so each successful answer lowers
			// the callout count and removes the match.
			SpringboardActivity.mMatchesCalloutCount--;
			SpringboardActivity.updateCalloutResultsInUi(mContext);
			advanceToNextMatch();
		}
	}

	protected void goToChat(final NowMatchModel currentMatch, DialogInterface dialog) {

		// Re-login if the XMPP connection is not usable.
		if (!(mApp.connection != null && mApp.connection.isAuthenticated() && mApp.connection.isConnected())) {

			mApp.reauthAndLoginToXMPPSafe(mContext);

			if (!mApp.loginToXMPP(mContext, 0)) {
				mApp.showReconnectDialog(mContext);
			}
		}

		Intent i = new Intent(mContext, ChatActivity.class);
		// The match's time left is reset to one hour before it goes into the intent.
		currentMatch.setTimeLeftInMillis(FirstBaseConstants.ONE_HOUR);
		i.putExtra("match", currentMatch);
		if (dialog != null) {
			dialog.dismiss();
		}
		mContext.startActivity(i);
	}

	private void advanceToNextMatch() {

		MatchesPagerActivity matchesActivity = (MatchesPagerActivity) mContext;
		
		// Only the adapter's list changes here; no page is selected.
		matchesActivity.getNowMatchesItem().getAdapterHelper().remove(match);		
		List<NowMatchModel> matches = matchesActivity.getNowMatchesItem().getAdapterHelper().getMatches();
		
		// The no-matches screen appears only when the list is now empty and mState is not 1.
		if (matches.isEmpty() && matchesActivity.getNowMatchesItem().mState != 1) {			
			matchesActivity.getNowMatchesItem().setNoMatchesToMatchHistory();			
			matchesActivity.getNowMatchesItem().setEmptyView(matchesActivity.getNowMatchesItem().mNoMatchesScreen);
		}
	}
}

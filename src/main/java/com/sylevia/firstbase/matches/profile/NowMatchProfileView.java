/*
 * Shows one pending now match as a full profile page in the matches pager, with an expiry
 * countdown and buttons to answer yes, not now, never or chat now. The constructor reads the
 * match, its position and the list size from a Bundle. init then inflates the layout, caches view
 * handles, wires click handlers and calls showMatch, in that order, because each step uses views
 * the earlier step found. Each answer opens a modal progress dialog and hands the match's workflow
 * ID and the stored credentials to a YesOrNoTask. That task later closes the dialog and reaches
 * back through enableButtons, getActivity and getPhoto. Paging goes through the hosting
 * MatchesPagerActivity, and the countdown runs between turnOnTimer in showMatch and turnOffTimer
 * on detach.
 */
package com.sylevia.firstbase.matches.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.HelpActivity;
import com.sylevia.firstbase.ProfileViewLarge;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;
import com.sylevia.firstbase.viewphoto.ViewPhotoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowMatchProfileView extends ProfileViewLarge {

	protected Button yesButton;
	protected Button neverButton;
	protected Button notNowButton;
	protected View chatNowContainer;
	protected Button chatNowButton;
	protected TextView expiresAt;
	protected TextView saidYes;
	protected Button reportButton;

	private TextView username;
	private TextView matchCount;
	private Button prevMatch;
	private Button nextMatch;
	private boolean timerHidden = false;

	private ProgressDialog waitDialog;
	/**
	 * The match shown here is the same object handed to YesOrNoTask, which rewrites its workflow
	 * status in place, and updateText counts its remaining time down.
	 */
	private NowMatchModel currentWorkflow;

	/**
	 * Zero-based position of this match in the pager list, read from the Bundle together with the
	 * list size; both drive the "(n of m)" label and which arrows show.
	 */
	private int index;
	private int total;

	/**
	 * The Bundle must carry a parcelable "match" plus "index" and "total", and the context must be
	 * a MatchesPagerActivity because the click handlers cast it.
	 */
	public NowMatchProfileView(Activity context, Bundle args) {
		super(context);

		currentWorkflow = args.getParcelable("match");
		currentlyShownMatch = currentWorkflow.getProfile();
		mContext = context;

		index = args.getInt("index");
		total = args.getInt("total");

		// The fields are set before init because its showMatch reads currentWorkflow, index and
		// total.
		mApp = (FirstBaseApplication) mContext.getApplication();
		init();
	}

	@Override
	public void init() {

		// Attaching the layout to this view lets cacheViewHandles search this view directly.
		LayoutInflater.from(mContext).inflate(R.layout.now_profile, this, true);
		cacheViewHandles(this);

		setUpResponseHandlers();
		showMatch();
	}

	@Override
	protected void hideViews() {

		findViewById(R.id.favorite_button).setVisibility(View.GONE);
		blockButton.setVisibility(View.GONE);
	}

	@Override
	public void cacheViewHandles(View v) {

		super.cacheViewHandles(v);

		expiresAt = (TextView) v.findViewById(R.id.expires_at);
		yesButton = (Button) v.findViewById(R.id.yes_button);
		neverButton = (Button) v.findViewById(R.id.never_button);
		notNowButton = (Button) v.findViewById(R.id.not_now_button);
		chatNowButton = (Button) v.findViewById(R.id.chat_now_button);
		chatNowContainer = v.findViewById(R.id.chat_now_container);
		saidYes = (TextView) v.findViewById(R.id.said_yes);
		username = (TextView) v.findViewById(R.id.username);
		matchCount = (TextView) v.findViewById(R.id.match_count);
		prevMatch = (Button) v.findViewById(R.id.match_prev);
		nextMatch = (Button) v.findViewById(R.id.match_next);
		reportButton = (Button) v.findViewById(R.id.report_button);
	}

	@Override
	public void setUpResponseHandlers() {

		super.setUpResponseHandlers();

		// The answer, report and paging buttons all route to onClick, which dispatches on the view
		// ID.
		yesButton.setOnClickListener(this);
		neverButton.setOnClickListener(this);
		notNowButton.setOnClickListener(this);
		chatNowButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		
		prevMatch.setOnClickListener(this);
		nextMatch.setOnClickListener(this);
	}

	// enables or disables the "YES" "NOT NOW" and "NEVER" buttons
	public void enableButtons(boolean yesEnabled, boolean notNowEnabled, boolean neverEnabled) {
		// YesOrNoTask calls this with all three true after every reply, whether it succeeded or
		// failed.
		yesButton.setEnabled(yesEnabled);
		notNowButton.setEnabled(notNowEnabled);
		neverButton.setEnabled(neverEnabled);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.match_prev:
			MyLogger.info("PAGEBUTTONS", "prev clicked");
			((MatchesPagerActivity) mContext).getNowMatchesItem().prevClicked();
			break;
		case R.id.match_next:
			MyLogger.info("PAGEBUTTONS", "next clicked");
			((MatchesPagerActivity) mContext).getNowMatchesItem().nextClicked();
			break;
		case R.id.photo_gallery:
			// Opens the gallery with the profile's photo list, which handlePhotoSuccess orders
			// with the primary photo first; the request code is 0.
			Intent i = new Intent(mContext, ViewPhotoActivity.class);
			i.putStringArrayListExtra("photos", this.getProfile().getPhotoList());
			mContext.startActivityForResult(i, 0);
			break;
		case R.id.chat_now_button:
			chatNowClicked();
			break;

		case R.id.yes_button:
			yesClick();
			break;

		case R.id.not_now_button:
			notNowClicked();
			break;

		case R.id.never_button:
			neverClicked();
			break;
			
		case R.id.report_button:
		    Intent helpIntent = new Intent(mContext, HelpActivity.class);
		    // The help page URL is the landing server, a fixed path, the encrypted own user ID,
		    // "/id/", then the encrypted ID of the shown profile. The own ID comes from the
		    // preferences file and is null if it was never stored.
		    StringBuilder builder = new StringBuilder(mContext.getString(R.string.landing_server) + "mmn/ru/myid/" );
		    SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.pref_file), Context.MODE_PRIVATE);
			final String userId = sharedPrefs.getString(mContext.getString(R.string.user_id), null);
			builder.append(Utils.encrypt(userId));
			builder.append("/id/");
			builder.append(Utils.encrypt(getProfile().getUserID()));
		    
		    helpIntent.putExtra("externalPage", builder.toString());
		    mContext.startActivity(helpIntent);
			break;
		}
	}

	protected void showMatch() {

		MyLogger.info("asdf", "Turning on timer...");
		// The countdown stays hidden until setExpiredText first writes a value, so an empty label
		// never shows.
		hideTimer();
		turnOnTimer();

		super.showMatch();
		// The chat-now row shows only when the workflow status equals "waiting_on_me", ignoring
		// case.
		chatNowContainer.setVisibility(currentWorkflow.getWorkflowStatus().equalsIgnoreCase("waiting_on_me") ? View.VISIBLE : View.GONE);

		saidYes.setText(getProfile().getHeOrShe() + " wants to chat.");
		username.setText(getProfile().getUsername() + "?");
		// Example: index 2 and total 3 give "(3 of 3)", show the previous arrow and hide the next
		// arrow.
		matchCount.setText(String.format("(%d of %d)", (index + 1), total));
		
		// At either end of the list the arrows are disabled as well as hidden, so no click can
		// page past it.
		prevMatch.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
		prevMatch.setEnabled(index != 0);
		nextMatch.setVisibility(index + 1 != total ? View.VISIBLE : View.GONE);		
		nextMatch.setEnabled(index + 1 != total);

	}

	private void chatNowClicked() {
		
		// Does nothing when the pager's match list is empty. Otherwise it sends "Approve" with
		// goStraightToChat true, so an established match opens chat with no confirmation dialog.
		if (((MatchesPagerActivity) mContext).getNowMatchesItem().getAdapterHelper().getMatches().size() != 0) {
			showLoadingModal();
			updateMatch("Approve", true);
		}
	}

	@Override
	protected void setExpiredText() {

		// Writes the remaining time, then reveals the label. timerHidden stays true after the
		// first reveal, so showTimer runs on every call.
		expiresAt.setText(Utils.expiryStringFromTimeLeft(currentWorkflow.getTimeLeftInMillis()));
		if (timerHidden) {
			showTimer();
		}
	}

	@Override
	protected void updateText() {

		// Decrements the time held on the model itself, which setExpiredText formats from.
		currentWorkflow.decrementTimeLeft();
	}

	@Override
	protected void onDetachedFromWindow() {
		// A page the pager drops stops counting down its match.
		super.onDetachedFromWindow();
		turnOffTimer();
	}

	private void hideTimer() {

		timerHidden = true;
		expiresAt.setVisibility(View.GONE);
	}

	private void showTimer() {

		expiresAt.setVisibility(View.VISIBLE);
	}

	private void yesClick() {

		// Unlike chat now and not now, yes is sent without checking the pager's list.
		showLoadingModal();
		updateMatch("APPROVE", false);
	}

	private void notNowClicked() {
		
		if (((MatchesPagerActivity) mContext).getNowMatchesItem().getAdapterHelper().getMatches().size() != 0) {
			showLoadingModal();
			updateMatch("REJECT", false);
		}
	}

	private void neverClicked() {
		// Define "Yes" response
		DialogInterface.OnClickListener blockYesListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				MyLogger.debug("NowMatchProfileView", "YES");
				dialog.dismiss();

				showLoadingModal();
				neverMatch();
			}
		};

		// Define "No" response
		DialogInterface.OnClickListener blockNoListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				MyLogger.debug("NowMatchProfileView", "NO");
				dialog.dismiss();
			}
		};

		String message = "If you choose to block " + currentWorkflow.getProfile().getUsername() + ", " +
			"you won't be able to chat with " + currentWorkflow.getProfile().getHimOrHer() + " in the future. " +
			currentWorkflow.getProfile().getHeOrShe() +
			" will also be prevented from viewing your profile and from any further contact with you.";
		
		AlertDialog blockYesNo = new AlertDialog.Builder(mContext)
				.setTitle("Are you sure you want to block " + currentWorkflow.getProfile().getUsername() + "?")
				.setMessage(message)
				.setIcon(R.drawable.launch_icon)
				.setPositiveButton("Block", blockYesListener)
				.setNegativeButton("Cancel", blockNoListener).create();
		blockYesNo.show();

	}

	private void neverMatch() {
	
		updateMatch("BLOCK", false);
	}

	/**
	 * @param action
	 *            "Approve", "APPROVE", "REJECT" or "BLOCK"
	 */
	private void updateMatch(String action, boolean goStraightToChat) {

		String apiServer = mApp.getString(R.string.api_server);
		SharedPreferences sharedPref = mApp.getSharedPreferences(mApp.getString(R.string.pref_file), Context.MODE_PRIVATE);
		// Request parameters are the action, the workflow ID, the stored auth token and user ID
		// (each the literal "NULL" when absent), the API ID and the JSON response format.
		Map<String, String> args = new HashMap<String, String>();

		args.put("a", action);
		args.put("wid", currentWorkflow.getWorkflowID());
		args.put("tok", sharedPref.getString(mApp.getString(R.string.auth_token), "NULL"));
		args.put("uid", sharedPref.getString(mApp.getString(R.string.user_id), "NULL"));
		args.put("aid", mApp.APP_API_ID);
		args.put("rf", "JSON");

		// Passes this view so the task can re-enable the buttons, close the modal and reach the
		// activity when the reply arrives.
		new YesOrNoTask("https://" + apiServer + "/" + "UpdateMatchService", args, currentWorkflow, this, action,
				goStraightToChat, index).execute();
	}

	public void showLoadingModal() {
		// Each call makes a new dialog and replaces the reference, so hideLoadingModal closes only
		// the latest one. It also needs this method to have run first, since waitDialog starts
		// null.
		waitDialog = new ProgressDialog(mContext);
		waitDialog.setIndeterminate(true);
		waitDialog.setMessage("Loading...");
		waitDialog.show();
	}

	public void hideLoadingModal() {
		waitDialog.dismiss();
	}
	
	public void handlePhotoSuccess(String jsonResponse) {

		JSONArray photoURLArray;
		// A reply that is not JSON, or that has no "image" array, leaves the profile and buttons
		// unchanged.
		try {
			JSONObject response = new JSONObject(jsonResponse);
			photoURLArray = response.getJSONArray("image");
		}
		catch (JSONException e) {
			return;
		}

		ArrayList<String> photos = new ArrayList<String>(photoURLArray.length());
		String photoURL;

		for (int i = 0; i < photoURLArray.length(); i++) {
			// An entry missing imageURL or primary is skipped without stopping the loop; a missing
			// primary flag drops even a readable URL.
			try {
				JSONObject photoEntry = photoURLArray.getJSONObject(i);
				photoURL = photoEntry.getString("imageURL");

				// Populate the profile list first
				if (photoEntry.getBoolean("primary")) {
					// The primary photo goes to the front and loads into the main photo view,
					// while the others are appended and only cached. Example: [B, A primary, C]
					// becomes [A, B, C].
					photos.add(0, photoURL);
					mApp.photoCache.populateImageViewFromUri(photoURL, photo, findViewById(R.id.picture_loading));
					MyLogger.info("HEY", "primary added");
				}
				else {
					photos.add(photoURL);
					mApp.photoCache.cachePhoto(photoURL);
					MyLogger.info("HEY", "other photo added");
				}
			}
			catch (JSONException e) {

			}
		}

		// Stores the ordered list on the profile and persists it before the gallery button is
		// enabled.
		getProfile().setPhotoList(photos);
		ProfileFacade.commit(mContext, getProfile());

		photoGalleryButton.setEnabled(true);
		MyLogger.info("HEY", "after for loop");
		showPhotoButton();
	}

	/**
	 * YesOrNoTask uses this to reach the hosting activity and the application.
	 */
	public Activity getActivity() {

		return mContext;
	}

	/**
	 * YesOrNoTask uses this to show a silhouette when the server returns error 1409.
	 */
	public ImageView getPhoto() {

		return photo;
	}
}

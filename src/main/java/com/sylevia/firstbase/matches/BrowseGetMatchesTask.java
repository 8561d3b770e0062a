/*
 * Fetches one page of browse matches and feeds it into the browse screen. handleBackgroundSuccess
 * parses the response, stores each profile, prefetches its photo and collects both the models and
 * their raw JSON. handleSuccess then sets the browse flags, writes the raw JSON to the matches
 * cache, appends the models to the adapter and picks the content or empty view. It reads what
 * handleBackgroundSuccess collected, so that step must come first. Errors are passed to
 * onProgressUpdate through publishProgress codes.
 */
package com.sylevia.firstbase.matches;

import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseGetMatchesTask extends AbstractWebRequestTask {

	private MatchesPagerActivity mContext;
	private FirstBaseApplication mApp;
	private BrowseMatchesPagerItem mBrowse;
	private List<ProfileModel> matchesToAdd = new ArrayList<ProfileModel>();
	/**
	 * The raw JSON of each parsed match, each one followed by a comma, trailing comma included;
	 * this text is what gets stored in the cache row.
	 */
	final StringBuilder cacheUpdate = new StringBuilder("");

	/**
	 * These codes travel through publishProgress to onProgressUpdate.
	 */
	private static final int ERROR = 3;
	private static final int SHOW_PASSWORD_DIALOG = 2;

	public BrowseGetMatchesTask(String urlStub, Map<String, String> args,
			MatchesPagerActivity mContext, BrowseMatchesPagerItem mBrowse) {
		super(urlStub, args);
		this.mContext = mContext;
		mApp = (FirstBaseApplication) mContext.getApplication();
		this.mBrowse = mBrowse;
	}

	@Override
	protected void handleSuccess(String jsonResponse) {

		/*
		 * Set values of reachedEndOfMatches and canLoadMore.
		 */
		mBrowse.reachedEndOfMatches = matchesToAdd.isEmpty();
		mBrowse.canLoadMore = !mBrowse.reachedEndOfMatches;

		// When the task is cancelled, the cache is left alone but the adapter is still updated
		// below. A cacheID of -1 means this sort has no cache row yet, so one is inserted and the
		// scroll resets; otherwise the existing row gets this page and the end flag.
		if (!isCancelled()) {
			if (mBrowse.cacheID == -1) {
				mBrowse.resetCurrentScroll();
				mBrowse.cacheID = mApp.mDbHelper.insertMatchesCache(
						mBrowse.mCurrentSort, cacheUpdate.toString());
			} else {
				mApp.mDbHelper.updateLatestCache(mBrowse.cacheID,
						cacheUpdate.toString(), mBrowse.reachedEndOfMatches);
			}
		}

		// An empty page leaves the page number unchanged and drops cacheID to -1, so the next
		// successful load inserts a fresh cache row.
		if (!matchesToAdd.isEmpty()) {
			mBrowse.setPageNumber(mBrowse.getPageNumber() + 1);
			mBrowse.getBrowsingAdapter().appendMatches(matchesToAdd);
		} else {
			mBrowse.cacheID = -1;
		}
		mBrowse.getBrowsingAdapter().notifyDataSetChanged();
		mBrowse.hideLoading();
		mBrowse.resetCache = false;
		// If the adapter is still empty after this page, it is reset and the empty view is shown.
		if (mBrowse.getBrowsingAdapter().getListSize() == 0) {
			mBrowse.setPageNumber(0);
			mBrowse.getBrowsingAdapter().clearMatches();
			mBrowse.setEmptyView();
		} else {
			mBrowse.setShowContentView();
		}
		
		if (mBrowse.getBrowsingAdapter().getListSize() >= MatchesPagerActivity.MAX_LIST_SIZE) {
			mBrowse.showNextButtonFooter();
		} else {
			mBrowse.hideFooter();
		}
	}

	@Override
	protected void handleBackgroundSuccess(String jsonResponse) {
		try {
			JSONObject json = new JSONObject(jsonResponse);
			// update premium status
			if (json.has("ctl_premium")) {
				Utils.setUserPremium(mContext, json.getBoolean("ctl_premium"));
			}
			JSONArray jsonMatches = json.getJSONArray("matches");
			// For two matches, cacheUpdate ends up as "{...},{...},".
			for (int i = 0; i < jsonMatches.length(); i++) {
				JSONObject jsonMatch = jsonMatches.getJSONObject(i);
				MyLogger.info("adding json match", jsonMatch.toString());
				cacheUpdate.append(jsonMatch.toString()).append(",");
				ProfileModel matchModel = new ProfileModel(jsonMatch);
				matchesToAdd.add(matchModel);
				ProfileFacade.commit(mContext, matchModel);
				mApp.photoCache.cachePhoto(matchModel.getPhotoURI());
			}
		} catch (Exception e) {
			// Any parse or storage failure stops the loop, and matches handled before it stay in
			// matchesToAdd and cacheUpdate.
			MyLogger.info("HEY", "problem with json");
		}
	}

	@Override
	protected void handleError(String jsonResponse, int errorCode) {
		// Only a 400 response whose API code is 1404 or 1406 counts as a lost session. A
		// successful reauthentication starts the fetch again; otherwise the password dialog is
		// requested. Every other error, including a body that cannot be parsed, reports ERROR.
		if (errorCode == 400) {
			try {
				JSONObject json = new JSONObject(jsonResponse);
				int apiErrorCode = json.getInt("errorCode");
				if (apiErrorCode == 1404
						|| apiErrorCode == 1406) {
					// connection becomes lost and loading matches will
					// call us here.
					// need to see if we can reauthenticate and stay logged in
					if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
						MyLogger.info(mContext.getLogTag(),
								"reauthenticating...");
						mBrowse.getMatchData();
						return;
					}
					MyLogger.info(mContext.getLogTag(),
							"showing bad password dialog");
					publishProgress(SHOW_PASSWORD_DIALOG);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		publishProgress(ERROR);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int progress = values[0];
		switch (progress) {
		case SHOW_PASSWORD_DIALOG:
			mBrowse.setEmptyView();
			Utils.showPasswordDialog(mContext);
			break;
		case ERROR:
			mBrowse.hideLoading();
			// The empty view replaces the list only when the browse state is 0, and the toast
			// appears only while the window has focus.
			if (mBrowse.getState() == 0) {
				mBrowse.setEmptyView();
			}
			if (mContext.hasWindowFocus()) {
				Toast.makeText(mContext, "There was an error getting your matches",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onPreExecute() {
		// canLoadMore stays false for the whole request; handleSuccess sets it again from whether
		// the page came back empty.
		mBrowse.canLoadMore = false;
		super.onPreExecute();
		mBrowse.showLoading();
		mBrowse.showFooter();
	}

}

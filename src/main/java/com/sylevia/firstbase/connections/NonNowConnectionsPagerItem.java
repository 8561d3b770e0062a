/*
 * Loads connection lists of one toggle type from ListConnectionsService, storing each parsed
 * connection in the local database and prefetching its photo. When the toggle changes, the adapter
 * is filled from that database first, and the server is asked only when nothing is stored. Opening
 * a profile passes the profile and the displayed list to ViewConnectionActivity, and the result
 * reloads the list from the database. A refresh deletes the stored connections of the toggle.
 */
package com.sylevia.firstbase.connections;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.db.ConnectionModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class NonNowConnectionsPagerItem extends
		ConnectionsPagerItem<ConnectionModel> {

	public NonNowConnectionsPagerItem(ConnectionsPagerActivity context,
			BaseConnectionsPagerAdapter<ConnectionModel> adapter, int layoutID) {
		super(context, adapter, layoutID);

	}

	@Override
	public void createLongClickMenu(ContextMenu menu) {

	}

	@Override
	public ConnectionModel handleSingleEntry(String entry) throws Exception {
		// each model has a connection and profile associated with it

		JSONObject matchWrapper = new JSONObject(entry);
		ConnectionModel matchModel = new ConnectionModel(matchWrapper);
		// The connection is saved before the adapter sees it, so later toggle changes can read it
		// back from the database.
		ConnectionFacade.commit(mContext, matchModel);
		mApp.photoCache.cachePhoto(matchModel
				.getProfile().getPhotoURI());

		return matchModel;
	}

	@Override
	public boolean onLongClickItemSelected(MenuItem menuItem, int position) {
		return false;
	}

	@Override
	public void notifyToggleChanged() {
		super.notifyToggleChanged();

		// get matches from local database and set in adapter
		canLoadMore = false;
		if (getAdapter().getCount() == 0) {
			List<ConnectionModel> matches = ConnectionFacade
					.findByType(mContext, toggle);
			if (matches == null || matches.isEmpty()) {

				// fetch from server
				getMatchData();
				setLoadingView();

			} else {
				// set pageNum properly and set in adapter
				setPageNum((matches.size() + NUM_MATCHES_PER_PAGE - 1) / NUM_MATCHES_PER_PAGE);

				getAdapter().setMatches(matches, toggle);
				getAdapter().notifyDataSetChanged();
			}
		} else {
			// The adapter already has rows, so the list is reloaded from the database for this
			// toggle.
			List<ConnectionModel> matches = ConnectionFacade.findByType(
					mContext, toggle);
			getAdapter().setMatches(matches, toggle);
			getAdapter().notifyDataSetChanged();
		}
		canLoadMore = true;
		handlePremium(Utils.isUserPremium(mContext),
				getAdapter().getRealCount() > NUM_TO_SHOW_UPSELL);

	}

	@Override
	public void viewProfile(int position) {

		Intent intent = new Intent(mContext, ViewConnectionActivity.class);
		intent.putExtra("position", position);
		final ConnectionModel match = getAdapter().getMatchAtPosition(position);
		// The profile is refreshed from the local store, so the viewer gets the latest saved
		// version.
		ProfileModel updatedProfile = ProfileFacade.findByUserID(mContext, match
				.getProfile().getUserID());
		if (updatedProfile != null) {
			match.setProfile(updatedProfile);
		}

		intent.putExtra("match", match.getProfile());
		intent.putParcelableArrayListExtra("matches", getAdapter()
				.getDisplayedList());
		if(toggle!=null){
			intent.putExtra("statKey", toggle.toString());
		}
		// The result comes back under VIEW_PROFILE_RESULT, and handleViewProfileResult then
		// reloads the list from the database.
		mContext.startActivityForResult(intent, ConnectionsPagerActivity.VIEW_PROFILE_RESULT);

	}

	@Override
	public String getJsonProfileKey() {
		return "connections";
	}

	  @Override
	  public void onShowTab() {
		  super.onShowTab();
	  }

	@Override
	public void getMatchData(Integer numMatches, Integer offset,
			boolean appendMatches,boolean pullRefresh) {
		super.getMatchData(numMatches, offset,
				appendMatches,pullRefresh);
		StringBuilder url = new StringBuilder();
		url.append("https://");
		url.append(mContext.getString(R.string.api_server));
		url.append("/ListConnectionsService");

		SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getString(R.string.pref_file),
				Context.MODE_PRIVATE);

		// When no value is stored, the literal string "NULL" is sent.
		String authToken = prefs.getString(
				mContext.getString(R.string.auth_token), "NULL");
		String userID = prefs.getString(
				mContext.getString(R.string.user_id), "NULL");
		String apiID = mApp.APP_API_ID;
		Map<String, String> requestArgs = new HashMap<String, String>();
		requestArgs.put("tok", authToken);
		requestArgs.put("uid", userID);
		requestArgs.put("aid", apiID);
		requestArgs.put("rf", "JSON");
		requestArgs.put("type", toggle.toString());

		// lim and off are sent only when given, so a first-page request has no off.
		if (numMatches != null) {
			requestArgs.put("lim", numMatches.toString());
		}
		if (offset != null) {
			requestArgs.put("off", offset.toString());
		}

		if (task != null) {
			// AsyncTask delivers onCancelled instead of onPostExecute for a cancelled task, so the
			// new task is the one that sets canLoadMore again.
			task.cancel(true);
		}
		task = new GetMatchesTask(url.toString(), requestArgs, appendMatches,
				toggle,pullRefresh);
		task.execute();

	}

	@Override
	public void handleViewProfileResult() {
		 List<ConnectionModel> matches = ConnectionFacade.findByType(
		 mContext, toggle);
		 adapter.setMatches(matches, toggle);
		notifyDataSetChangedWithEmptyView(toggle.getView(mContext, layout));
	}
	
	@Override
	protected void onRefresh() {

		// Runs after refresh has started the fetch; this toggle's stored rows are removed, and
		// handleSingleEntry saves the new ones as they are parsed.
		ConnectionFacade.deleteConnectionsOfType(mContext, toggle);

	}

}

/*
 * Drives the connections page of past "now" matches, with Recent and All toggles that pick which
 * workflow statuses are requested from ListMatchesInStateService. A radio click sets the toggle
 * and calls notifyToggleChanged, which refreshes when the adapter has nothing to show.
 * getMatchData builds the request, cancels any running task and starts a new one, and
 * handleSingleEntry turns each returned JSON entry into a stored NowMatchModel. updateMatch sends
 * an action to UpdateMatchService through RemoveMatchTask, which closes the wait dialog and, on
 * success, drops the match from the list. Each ToggleType inflates its own empty-state panel, with
 * a button that opens profile browsing.
 */
package com.sylevia.firstbase.connections;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.NowMatchFacade;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NowHistoryPagerItem extends ConnectionsPagerItem<NowMatchModel> {
	/**
	 * Reports its outcome through publishProgress, so that dialog and list changes happen in
	 * onProgressUpdate.
	 */
	private class RemoveMatchTask extends AbstractWebRequestTask {

		private static final int SUCCESS = 0;

		private static final int ERROR = 1;

		private NowMatchModel matchToRemove;

		public RemoveMatchTask(String urlStub, Map<String, String> mapParams, NowMatchModel match) {
			super(urlStub, mapParams);
			matchToRemove = match;
		}

		@Override
		protected void handleError(String responseString, int responseCode) {

			// Only a 400 body is parsed for an API errorCode. Every path, a JSON parse failure
			// included, still ends with the ERROR update below, so the wait dialog is closed.
			if (400 == responseCode) {
				try {
					JSONObject response = new JSONObject(responseString);

					int errorCode = response.getInt("errorCode");

					// these API error codes require reauthentication
					if (errorCode == 1404
							|| errorCode == 1406) {
						// reauth and login to xmpp
						mApp.reauthAndLoginToXMPPSafe(mContext);

					}else if(errorCode==1409) {
					mContext.findViewById(R.id.picture_loading).setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			this.publishProgress(ERROR);
		}

		@Override
		protected void handleSuccess(String response) {
			this.publishProgress(SUCCESS);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Dismissed before the switch so that both outcomes close the dialog opened by
			// updateMatch.
			mContext.mWaitDialog.dismiss();

			switch (values[0]) {
			case SUCCESS:
				// Uses the toggle current when the response arrives. If the match is not in that
				// list, remove changes nothing and the list is only stored again and redrawn.
				List<NowMatchModel> list = getAdapter().getMatches(getToggleType());
				list.remove(matchToRemove);
				getAdapter().setMatches(list, getToggleType());
				getAdapter().notifyDataSetChanged();
				break;
			case ERROR:
				Toast.makeText(mContext, "There was an error deleting the match", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}
	/**
	 * Each constant gives the status filter sent as the "s" parameter and the ids of its own
	 * empty-state ViewStub.
	 */
	enum ToggleType implements IToggleType {
		Recent() {
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_recent;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_recent_stub;
			}

			@Override
			public String getStatusString() {
				// Recent asks only for EXPIRED matches.
				return "EXPIRED";
			}

			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				Button browseButton = (Button) importPanel.findViewById(R.id.browse_button);
				browseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						browseProfiles(context);
					}
				});

				return importPanel;
			}
		},
		All() {
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_all;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_all_stub;
			}

			@Override
			public String getStatusString() {
				// A comma-separated list of statuses, sent as one parameter value.
				return "IM_WAITING,REJECTED,EXPIRED_NEARBY,IM_UNANSWERED," +
						"REJECTOR,YOURE_UNANSWERED,BLOCKER,UNBLOCKER," +
						"UNBLOCKED,BLOCKED,EXPIRED";
			}

			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				Button browseButton = (Button) importPanel.findViewById(R.id.browse_button);
				browseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						browseProfiles(context);
					}
				});
				return importPanel;
			}
		};
		public abstract String getStatusString();
		/**
		 * The stub id finds the ViewStub only before its first inflate; after that the stub is
		 * gone and the panel is found by its inflated id. The other toggle's panel is then hidden
		 * so that one empty state shows at a time.
		 */
		public View inflateViewStubOrGetView(View parent) {
			View importPanel;
			if(parent.findViewById(getViewStubId()) != null) {
				importPanel = ((ViewStub)parent.findViewById(getViewStubId())).inflate();
			} else {
				importPanel = parent.findViewById(getInflatedViewStubId());
			}
			hideOtherViews(parent);
			return importPanel;
		}

		public void browseProfiles(Activity context) {
			Intent i = new Intent(context, MatchesPagerActivity.class);
			i.putExtra("page", 1);
			// The result comes back to the activity under BROWSE_PROFILES_RESULT.
			context.startActivityForResult(i, ConnectionsPagerActivity.BROWSE_PROFILES_RESULT);
		}

		@Override
		public void hideOtherViews(View parent) {
			for(NowHistoryPagerItem.ToggleType t:NowHistoryPagerItem.ToggleType.values()) {
				if(this != t) {
					View v = parent.findViewById(t.getInflatedViewStubId());
					if(v != null) {
						v.setVisibility(View.GONE);
					}
				}
			}
		}

		/**
		 * The key comes from the constant name, e.g. "Connections_NoMatches_Recent_CLICK" plus
		 * "Connections_NoMatches_Recent_CLICK_UNIQUE", and both are recorded on every click.
		 */
		public void addClickStat(Activity context) {
			String key = "Connections_NoMatches_"+this.toString()+"_CLICK";
			StatsHelper.addStat(context, key);
			StatsHelper.addStat(context, key+"_UNIQUE");
		}
	}
	private static final int CONTEXT_MENU_VIEW_PROFILE = 0;
	private RadioButton recentToggle;
	private RadioButton allToggle;
	public NowHistoryPagerItem(ConnectionsPagerActivity mContext) {
		super(mContext, new NowHistoryAdapter(mContext), R.layout.connections_now_history_item);
		// toggleContainer must already be set by the superclass constructor for these lookups to
		// work.
		recentToggle = (RadioButton) toggleContainer.findViewById(R.id.recent_toggle_button);
		allToggle = (RadioButton) toggleContainer.findViewById(R.id.all_toggle_button);
		recentToggle.setOnClickListener(this);
		allToggle.setOnClickListener(this);
		// Recent is the toggle shown by default.
		toggle = ToggleType.Recent;
	}

	@Override
	public void getMatchData(Integer qty, Integer offset, boolean shouldAppend,
			boolean isRefresh) {
		super.getMatchData(qty, offset, shouldAppend, isRefresh);
		StringBuilder urlStub = new StringBuilder("https://");
		urlStub.append(mContext.getString(R.string.api_server));
		urlStub.append("/ListMatchesInStateService");

		SharedPreferences settings = mContext.getSharedPreferences( mContext.getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String,String> params = new HashMap<String,String>();
		params.put("s", ((ToggleType)toggle).getStatusString());
		params.put("size", "LARGE");
		// Missing stored credentials are sent as the literal string "NULL".
		params.put("tok", settings.getString(mContext.getString(R.string.auth_token), "NULL"));
		params.put("uid", settings.getString(mContext.getString(R.string.user_id), "NULL"));
		params.put("aid", mApp.APP_API_ID);
		params.put("rf", "JSON");
		params.put("sorttype", getParamForSortMode());

		// Page size and offset are optional and are left out of the request when null.
		if(qty != null) {
			params.put("n", qty.toString());
		}

		if(offset != null) {
			params.put("skip", offset.toString());
		}

		// Only the latest request's task is kept, and any earlier one still running is cancelled.
		if(task != null) {
			task.cancel(true);
		}
		task = new GetMatchesTask(urlStub.toString(), params, shouldAppend, toggle, isRefresh);
		task.execute();
	}

	@Override
	public void createLongClickMenu(ContextMenu menu) {
		menu.add(0, CONTEXT_MENU_VIEW_PROFILE, 0, "View Profile");
	}

	@Override
	public boolean onLongClickItemSelected(MenuItem item, int position) {
		boolean returnVal = false;

		switch(item.getItemId()) {
		case CONTEXT_MENU_VIEW_PROFILE:
			mContext.viewProfile(position);
			returnVal = true;
			break;
		}

		return returnVal;
	}

	@Override
	public void viewProfile(int position) {
		Intent viewProfileIntent = new Intent(mContext, ViewNowConnectionActivity.class);
		viewProfileIntent.putExtra("position", position);
		NowMatchModel m = getAdapter().getMatchAtPosition(position);
		long start = System.currentTimeMillis();
		// Reloads the profile from local storage by user ID so the viewer gets the stored copy. If
		// none is found, the match keeps its own profile. The lookup time is logged.
		ProfileModel pModel = ProfileFacade.findByUserID(mContext, m.getProfile().getUserID());
		if(pModel != null) {
			m.setProfile(pModel);
		}
		MyLogger.info("time taken to refresh profile: "+(System.currentTimeMillis()-start));
		viewProfileIntent.putExtra("match", m);
		// The viewer also gets the displayed list, plus the toggle name as its stat key.
		viewProfileIntent.putParcelableArrayListExtra("matches", getAdapter().getDisplayedList());
		if(toggle != null) {
			viewProfileIntent.putExtra("statKey", toggle.toString());
		}
		mContext.startActivityForResult(viewProfileIntent, ConnectionsPagerActivity.VIEW_PROFILE_RESULT);
	}

	@Override
	public NowMatchModel handleSingleEntry(String jsonStr) throws Exception {
		JSONObject jObj = new JSONObject(jsonStr);
		NowMatchModel match = new NowMatchModel(jObj);
		NowMatchFacade.commit(mContext, match);
		mApp.photoCache.cachePhoto(match.getProfile().getPhotoURI());
		return match;
	}

	@Override
	public void onClick(View v) {
		if(v.equals(allToggle)) {
			toggle = ToggleType.All;
		} else if(v.equals(recentToggle)) {
			toggle = ToggleType.Recent;
		}
		// The scroll listener is detached while the toggle change updates the list and attached
		// again afterwards.
		listView.setOnScrollListener(null);
		notifyToggleChanged();
		listView.setOnScrollListener(this);
	}

	@Override
	public void updateMatch(Object matchObject, String action) {
		NowMatchModel match = (NowMatchModel)matchObject;
		String urlStub = mContext.getString(R.string.api_server);
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String,String> params = new HashMap<String,String>();
		params.put("a", action);
		params.put("wid", match.getWorkflowID());
		params.put("tok", settings.getString(mContext.getString(R.string.auth_token), "NULL"));
		params.put("uid", settings.getString(mContext.getString(R.string.user_id), "NULL"));
		params.put("aid", mApp.APP_API_ID);
		params.put("rf", "JSON");
		// The dialog says "Removing" whatever action is passed, and RemoveMatchTask dismisses it.
		mContext.showWaitingDialog("Removing match "+match.getProfile().getUsername()+"...");
		new RemoveMatchTask("https://" + urlStub + "/UpdateMatchService", params, match).execute();
	}

	@Override
	public String getJsonProfileKey() {
		return "matches";
	}

	@Override
	public void notifyToggleChanged() {
		super.notifyToggleChanged();
		if(getAdapter().getCount() == 0) {
			refresh();
		}
	}

	@Override
	public void onShowTab() {
		super.onShowTab();
	}
}

/*
 * Shows the Browse tab's list of matches, ten per page, sorted one of four ways. At startup and on
 * a sort change it first tries a cached list from the database for the current sort. With no
 * cached list it asks the list service for a page, using the static pageNumber to build the skip
 * value. onScroll fetches further pages when the user nears the end, and the first visible row is
 * stored per sort in shared preferences so it can be restored. A manual location grab registers a
 * listener whose update is sent to the server; a success or failure reply removes the listener,
 * and a success also reloads the list.
 */
package com.sylevia.firstbase.matches;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.browsing.BrowsingFilterActivity;
import com.sylevia.firstbase.browsing.MatchCacheModel;
import com.sylevia.firstbase.browsing.ViewBrowsableMatchActivity;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.UpdateLocationTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseMatchesPagerItem extends MatchesPagerItem {

	/**
	 * Sort constants run 0 to 3 and serve both as sortTypeMap keys and as item indexes in the sort
	 * dialog, so a dialog choice can be stored straight into mCurrentSort.
	 */
	public static final int BEST_SORT = 0;
	public static final int NEAR_SORT = BEST_SORT + 1;
	public static final int NEW_SORT = NEAR_SORT + 1;
	public static final int LAST_ACTIVE_SORT = NEW_SORT + 1;
	/**
	 * A TreeMap iterates in key order, so getSortTypeNameArray lists names in constant order. Each
	 * tuple holds the searchType value sent to the service, the dialog label and the HTML button
	 * label.
	 */
	private static final TreeMap<Integer, SortTuple> sortTypeMap = new TreeMap<Integer, SortTuple>() {{
		put(BEST_SORT, new SortTuple("Best", "Best Matches", "<font color='#BCBBC0'>Sort:</font> Best"));
		put(NEAR_SORT, new SortTuple("Near", "Nearest to Me", "<font color='#BCBBC0'>Sort:</font> Near"));
		put(NEW_SORT, new SortTuple("New", "Most Recently Joined", "<font color='#BCBBC0'>Sort:</font> New"));
		put(LAST_ACTIVE_SORT, new SortTuple("LastActive", "Most Recently Active", "<font color='#BCBBC0'>Sort:</font> Recently Active"));
	}};

	/**
	 * Sent as the n argument and used to turn a page number into a skip count, e.g. page 3 skips
	 * 30 matches.
	 */
	private static final int NUM_MATCHES_PER_PAGE = 10;

	// Code to help with caching
	private static volatile int pageNumber = 0;

	// Enclosing context
	private MatchesPagerActivity mContext;

	// Adapters
	private BrowseBaseAdapter browsingAdapter;

	// Sort active
	int mCurrentSort;

	/**
	 * Stays -1 while no cached row backs the list; it is set from a loaded cache and set back to
	 * -1 on a sort change or full reload.
	 */
	long cacheID = -1;
	/**
	 * Loaded from the cached row and cleared by resetMatchesAndReload; while true, onScroll
	 * fetches nothing more.
	 */
	boolean reachedEndOfMatches = false;

	private Button sortButton;
	private Button filterButton;
	private ProgressBar inlineLoading;

	// Views and layouts
	private Button footerLoadMore;
	private Button updateLocationButton;
	private View footer;
	private ListView mListView;
	/**
	 * onScroll only fetches when this is true, and this file sets it only after a cached list has
	 * been shown.
	 */
	boolean canLoadMore = false;

	// Location task
	private LocationManager locManager;
	/**
	 * Sent as the reset argument of each request; doFilterResult sets it to true.
	 */
	boolean resetCache = false;

	/**
	 * Latest fetch task; the sort dialog cancels it before loading another sort.
	 */
	private BrowseGetMatchesTask currentTask;
	private boolean isFilterDefault;

	// 0 = loading, 1 = empty, 2 = showing content
	private int mState = 0;

	/**
	 * Order matters here: handlers and the footer need the cached views. The footer is added
	 * before setAdapter, which older Android versions require for list footers. The fetch starts
	 * only after the adapter is attached.
	 */
	BrowseMatchesPagerItem(final MatchesPagerActivity context) {
		super(context, R.layout.matches_browse);
		mContext = context;
		if (browsingAdapter == null) browsingAdapter = 
				new BrowseBaseAdapter(mContext, this);
		locManager = (LocationManager) 
				mContext.getSystemService(Context.LOCATION_SERVICE);

		mContext.addRawStatWithUnique("Browse");
		isFilterDefault = Utils.isFilterDefault(mContext);
		changeFilterButtonString();
		if(isFilterDefault) {
			mContext.addView("Default_Filter");
		} else {
			mContext.addView("Custom_Filter");
		}
		setUpResponseHandlers();

		// The constructor loads data itself, so the activity need not refresh again on resume.
		mContext.refreshMatchesOnResume = false;
		mListView.addFooterView(footer);
		mListView.setAdapter(browsingAdapter);
		hideFooter();
		getCachedOrNewMatches();
		mApp.photoCache.clear();
	}

	@Override
	public void onStop() {
		// Stores the first visible row under the current sort's key so restoreCurrentScroll can
		// return to it.
		saveCurrentScroll();
	}
	
	@Override
	public void onResume() {
		// The filter may have been changed in another activity, so the label is recomputed on each
		// resume.
		isFilterDefault = Utils.isFilterDefault(mContext);
		changeFilterButtonString();
	}

	public int getPageNumber() { return pageNumber; }
	public void setPageNumber(final int n) { pageNumber = n; }
	public BrowseBaseAdapter getBrowsingAdapter() { return browsingAdapter; }
	public int getState() { return mState; }

	@Override
	public void cacheViews() {
		emptyContainer = layout.findViewById(R.id.browse_empty_container);
		emptyContainer.setVisibility(View.GONE);
		loadingContainer = layout.findViewById(R.id.browse_loading_container);
		contentContainer = layout.findViewById(R.id.browse_content_container);
		// The content container is itself the ListView.
		mListView = (ListView) layout.findViewById(R.id.browse_content_container);
		inlineLoading = (ProgressBar) layout.findViewById(R.id.inline_loading);
		footer = mInflater.inflate(R.layout.browsing_footer, null);
		footerLoadMore = (Button) footer.findViewById(R.id.load_more_button);
		updateLocationButton = (Button) layout.findViewById(R.id.update_location_button);
		sortButton = (Button)layout.findViewById(R.id.sort_button);
		filterButton = (Button)layout.findViewById(R.id.filter_button);	

		// mCurrentSort starts at 0, so the button first shows the Best label and padding.
		sortButton.setText(Html.fromHtml(sortTypeMap.get(mCurrentSort).buttonString));
		sortButton.setPadding(sortTypeMap.get(mCurrentSort).padding, 0, sortTypeMap.get(mCurrentSort).padding, 0);
	}

	public void setUpResponseHandlers() {
		// This item is itself the scroll and click listener; onClick tells the buttons apart by
		// view id.
		mListView.setOnScrollListener(this);
		sortButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		footerLoadMore.setOnClickListener(this);
		updateLocationButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.load_more_button:
			loadMoreMatchesButtonClicked();
			break;
		case R.id.sort_button:
			mContext.addClick("SortButton");
			sortButtonClicked();
			break;
		case R.id.filter_button:
			mContext.addClick("FilterButton");
			filterButtonClicked();
			break;
		case R.id.update_location_button:
			tryToGrabLocation();
			break;
		}
	}

	@Override
	public void refresh() {
		// Captured first because setLoadingView resets mState to 0.
		final int prevState = mState;
		setLoadingView();
		// If content was showing, the list is cleared and fetched again. Otherwise the fetch is
		// posted to the handler and uses the current pageNumber, without clearing anything.
		if(prevState == 2) {
			MyLogger.info("REFRESH","here");
			resetMatchesAndReload();
		} else
		mContext.mHandler.post(new Runnable() {		
			public void run() {
				getMatchData();
			}
		});
		mContext.refreshMatchesOnResume = false;
	}

	@Override
	public void setLoadingView() {
		super.setLoadingView();
		// mState codes: 0 loading, 1 empty, 2 content; showTab and refresh branch on them.
		mState = 0;
	}

	@Override 
	public void setShowContentView() {
		super.setShowContentView();
		mState = 2;
	}

	@Override
	public void setEmptyView() {
		super.setEmptyView();
		mState = 1;
	}

	private void sortButtonClicked() {
		// Dialog index i maps to sort constant i, because the names come from the TreeMap in key
		// order.
		final String choices[] = getSortTypeNameArray();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Choose sort:");
		builder.setSingleChoiceItems(choices, mCurrentSort, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				addStat(which);
				// Picking the sort already in use only closes the dialog.
				if(which == mCurrentSort) {
					dialog.dismiss();
					return;
				} else {
					// The scroll is saved before mCurrentSort changes, so the offset is stored
					// under the old sort's key.
					cacheID = -1;
					browsingAdapter.clearMatches();
					saveCurrentScroll();
					mCurrentSort = which;
					if(currentTask != null) {
						currentTask.cancel(true);
					}
					// Loads the new sort from cache if possible, otherwise from page 0.
					getCachedOrNewMatches();
					sortButton.setText(Html.fromHtml(sortTypeMap.get(which).buttonString));
					sortButton.setPadding(sortTypeMap.get(which).padding, 0, sortTypeMap.get(which).padding, 0);
					System.gc();
					mApp.photoCache.clearMemoryCache();
					dialog.dismiss();
				}
			}
			
			 private void addStat(int which) {
				if(which == BEST_SORT) {
						mContext.addClick("Sort_Best");
					} else if(which == NEAR_SORT) {
						mContext.addClick("Sort_Near");
					} else if(which == NEW_SORT) {
						mContext.addClick("Sort_New");
					} else if(which == LAST_ACTIVE_SORT) {
						mContext.addClick("Sort_Active");
					}
			}			
		});
		builder.show();
	}

	private final void filterButtonClicked() {	
		final Intent i = new Intent(mContext, BrowsingFilterActivity.class);
		// The result comes back to the activity's onActivityResult with the BROWSING_FILTER_RESULT
		// request code.
		mContext.startActivityForResult(i, MatchesPagerActivity.BROWSING_FILTER_RESULT);
	}

	private void loadMoreMatchesButtonClicked() {
		getMatchData();
	}

	/**
	 * Full reset: logs the filter view, clears photos and matches, drops the cache id and end
	 * flag, zeroes the saved scroll, then fetches.
	 */
	private void resetMatchesAndReload() {

		final boolean isFilterDefault = Utils.isFilterDefault(mContext);
		if(isFilterDefault) {
			mContext.addView("Default_Filter");
		} else {
			mContext.addView("Custom_Filter");
		}

		mApp.photoCache.clear();
		browsingAdapter.clearMatches();
		cacheID = -1;
		reachedEndOfMatches = false;
		resetCurrentScroll();
		setLoadingView();
		getMatchData();
	}

	private final void tryToGrabLocation() {
		mContext.addRawStatWithUnique("Browsing_MANUAL_LOC_GRAB");
		final Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Only enabled providers are considered.
		String provider = locManager.getBestProvider(criteria, true);
		// getBestProvider with enabledOnly true returns null when no enabled provider meets coarse
		// accuracy. The tab then keeps what it shows.
		if(provider == null){
			Toast.makeText(mContext, "Sorry, we were unable to identify" +
					" your location.", Toast.LENGTH_LONG).show();
		} else {
			setLoadingView();
			// Asks for updates at most every 6,000,000 ms (100 minutes) and 1000 m. The listener
			// is removed after the first update succeeds or fails in handleUrlSuccess or
			// handleUrlError, or when the provider reports it cannot give one.
			locManager.requestLocationUpdates(provider, 
					6000000,  // every 100 minutes
					1000, locationListener);
		}
	}

	private void updateUIForFailedLocUpdate() {
		setEmptyView();
		Toast.makeText(mContext, "We were unable to find your location. Try again shortly.",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Two-argument constructor names the entry apiParam + " Matches", e.g. "Best Matches".
	 * scrollParam, e.g. "NearScroll", is the preferences key for that sort's saved offset. padding
	 * is applied to the left and right of the sort button.
	 */
	private static class SortTuple {
		String name;
		String buttonString;
		String apiParam;
		String scrollParam;
		int padding;
		SortTuple(String apiParam, String buttonString) {
			this(apiParam, apiParam + " Matches", buttonString);
		}
		SortTuple(String apiParam, String name, String buttonString) {
			this.apiParam = apiParam;
			this.name = name;
			this.buttonString = buttonString;
			this.scrollParam = apiParam + "Scroll";
			this.padding = apiParam == "LastActive" ? 10: 30;
		}
	}

	/**
	 * Returns dialog labels in key order: Best Matches, Nearest to Me, Most Recently Joined, Most
	 * Recently Active.
	 */
	public final static String[] getSortTypeNameArray() {
		String[] arr = new String[sortTypeMap.size()];

		int i = 0;
		for(Map.Entry<Integer, SortTuple> entry: sortTypeMap.entrySet()) {
			arr[i++] = entry.getValue().name;
		}
		return arr;
	}

	/** 
	 * Start ViewBrowsableMatchActivity which shows detailed match info 
	 */
	public final void viewProfile(final ProfileModel match, final int position) {
		// When match is null, the profile is looked up by position. The whole list and the
		// position are passed on, and hidePrev/hideNext are set at the first and last entries.
		final Intent intent = new Intent(mContext, ViewBrowsableMatchActivity.class);
		if(match != null) {
			intent.putExtra("match", 
					match);
		} else {
			intent.putExtra("match", 
					browsingAdapter.getMatchAtPosition(position));
		}
		if(position == 0) intent.putExtra("hidePrev", true);
		if(position == browsingAdapter.getListSize() - 1) intent.putExtra("hideNext", true);
		intent.putParcelableArrayListExtra("matches", (ArrayList<? extends Parcelable>) browsingAdapter.getMatches());
		intent.putExtra("position", position);
		mContext.startActivityForResult(intent, MatchesPagerActivity.VIEW_PROFILE_RESULT);
	}

	/**
	 * Spinner shown; the button turns INVISIBLE, so it keeps its space and the footer height
	 * holds.
	 */
	public void showFooter() {
		footer.findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
		footer.findViewById(R.id.load_more_button).setVisibility(View.INVISIBLE);
	}

	/**
	 * Both footer parts are GONE, so the footer takes no height.
	 */
	public void hideFooter() {
		footer.findViewById(R.id.loading_container).setVisibility(View.GONE);
		footer.findViewById(R.id.load_more_button).setVisibility(View.GONE);
	}

	/**
	 * Load-more button shown; the spinner keeps its space.
	 */
	public void showNextButtonFooter() {
		footer.findViewById(R.id.loading_container).setVisibility(View.INVISIBLE);
		footer.findViewById(R.id.load_more_button).setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		inlineLoading.setVisibility(View.GONE);
	}

	public void showLoading() {
		inlineLoading.setVisibility(View.VISIBLE);
	}

	public void doFilterResult() {
		// Set before the reload so the request sends reset=true; the label is then refreshed from
		// the new filter.
		resetCache = true;
		resetMatchesAndReload();
		this.isFilterDefault = Utils.isFilterDefault(mContext);
		changeFilterButtonString();
	}

	private void changeFilterButtonString() {
		if(this.isFilterDefault) {
			filterButton.setText(Html.fromHtml("<font color='#BCBBC0'>Filter:</font> Default"));
		} else {
			filterButton.setText(Html.fromHtml("<font color='#BCBBC0'>Filter:</font> Custom"));	
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//   Cache and Match Data
	///////////////////////////////////////////////////////////////////////////////////////////////

	private void getCachedOrNewMatches() {

		// The database read runs in doInBackground, off the UI thread; onPostExecute applies the
		// result on the UI thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private MatchCacheModel cachedMatches;

			@Override
			protected Void doInBackground(Void... params) {
				cachedMatches = mApp.mDbHelper.getCachedMatches(mCurrentSort);
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				super.onPostExecute(result);
				// A cache row with empty JSON counts as no cache.
				if(cachedMatches != null 
						&& cachedMatches.getJson().length() != 0) {
					MyLogger.info("loading", "Loading cached matches");
					cacheID = cachedMatches.getId();
					reachedEndOfMatches = cachedMatches.getReachedEndOfMatches();
					browsingAdapter.setMatches(getMatchesFromJsonString(cachedMatches.getJson()));
					// paging continues after the cached pages
					pageNumber = (browsingAdapter.getListSize() + NUM_MATCHES_PER_PAGE - 1) / NUM_MATCHES_PER_PAGE;
					browsingAdapter.notifyDataSetChanged();
					canLoadMore = true;
					hideLoading();
					// Returns to the row saved for this sort.
					restoreCurrentScroll();
					setShowContentView();
				} else {
					setLoadingView();
					// Without a cache, paging starts from the first page.
					pageNumber = 0;
					getMatchData();
				}
			}
		};
		task.execute();
	}

	/**
	 * Gets match data from server
	 */
	protected void getMatchData() {

		final StringBuilder urlBuilder = new StringBuilder("https://");
		urlBuilder.append(mContext.getString(R.string.api_server));
		urlBuilder.append("/ListBrowsableMatchesService");

		final SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getString(R.string.pref_file), 0);

		// E.g. pageNumber 2 gives skip 20. This method reads pageNumber but does not advance it.
		final int skip = pageNumber 
				* NUM_MATCHES_PER_PAGE;


		final Map<String, String> args = new HashMap<String, String>();
		args.put("searchType", sortTypeMap.get(mCurrentSort).apiParam);
		// The literal "NULL" is sent when no token or user id is stored.
		args.put("tok", prefs.getString(
				mContext.getString(R.string.auth_token), 
				"NULL"));
		args.put("uid", prefs.getString(
				mContext.getString(R.string.user_id), 
				"NULL"));
		args.put("aid", mApp.APP_API_ID);
		args.put("rf", "JSON");
		args.put("n", "" + NUM_MATCHES_PER_PAGE);
		args.put("skip", "" + skip);
		args.put("reset", "" + resetCache);
		args.put("photo", "NMEDIUM");

		// Each call builds and starts a new task and stores it in currentTask.
		if(currentTask != null) {
			currentTask = new BrowseGetMatchesTask(urlBuilder.toString(), 
					args, mContext, this);
			currentTask.execute();
		} else {
			currentTask = new BrowseGetMatchesTask(urlBuilder.toString(), 
					args, mContext, this);
			currentTask.execute();
		}
	}

	/**
	 * Cached JSON is a run of comma-separated objects, possibly with a trailing comma, e.g.
	 * {a},{b}, which becomes [{a},{b}]. On a parse error it logs and returns the matches parsed so
	 * far.
	 */
	private ArrayList<ProfileModel> getMatchesFromJsonString(final String jsonString) {
		ArrayList<ProfileModel> matchesToAdd = new ArrayList<ProfileModel>();

		String trimmedJson = jsonString;
		MyLogger.info("JSON", jsonString);
		if(trimmedJson.length() != 0 && trimmedJson.endsWith(",")) {
			trimmedJson = jsonString.substring(0, jsonString.length() - 1);
		}

		try {
			final JSONArray jsonArr = new JSONArray("[" + trimmedJson + "]");

			for(int i = 0; i < jsonArr.length(); i++) {
				final JSONObject jsonMatch = jsonArr.getJSONObject(i);
				matchesToAdd.add(new ProfileModel(jsonMatch));
			}
		} catch(Exception e) {
			MyLogger.error("HEY", "problem with json", e);
		}

		return matchesToAdd;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer. With 30 matches, total 31 gives a threshold of
		// 31-10-6 = 15, so a fetch starts once rows up to index 15 are in view.
		if (firstVisibleItem + visibleItemCount >= totalItemCount-NUM_MATCHES_PER_PAGE-6) {
			if(canLoadMore && 
					!reachedEndOfMatches && 
					browsingAdapter.getListSize() < MatchesPagerActivity.MAX_LIST_SIZE &&
					firstVisibleItem != previousFirstItem) {
				previousFirstItem = firstVisibleItem;
				getMatchData();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}


	private void saveCurrentScroll() {
		final SharedPreferences prefs =
				mContext.getSharedPreferences(mContext.getString(R.string.pref_file), 0);
		final int offset = mListView.getFirstVisiblePosition();
		MyLogger.info("Browse", "saving offset = " + offset + " for type = " + mCurrentSort);
		// commit writes synchronously, so the offset is stored before the sort changes or the item
		// stops.
		prefs.edit().putInt(sortTypeMap.get(mCurrentSort).scrollParam, offset).commit();
	}

	public void resetCurrentScroll() {
		final SharedPreferences prefs =
				mContext.getSharedPreferences(mContext.getString(R.string.pref_file), 0);
		prefs.edit().putInt(sortTypeMap.get(mCurrentSort).scrollParam, 0).commit();
		MyLogger.info("Browse", "resetting scroll for type = " + mCurrentSort);
	}

	private void restoreCurrentScroll() {
		final SharedPreferences prefs =
				mContext.getSharedPreferences(mContext.getString(R.string.pref_file), 0);
		final int offset = prefs.getInt(sortTypeMap.get(mCurrentSort).scrollParam, 0);

		// Posted so the selection runs after the current message, once the adapter change above
		// has been applied.
		mContext.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(offset);				
			}
		});

	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//   Location manager, response handler, and other handlers
	///////////////////////////////////////////////////////////////////////////////////////////////

	private final LocationListener locationListener = new LocationListener() {
		// If the provider goes out of service or becomes unavailable, the tab shows its empty view
		// with a toast and stops listening.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			MyLogger.info("Status Changed: " + provider + ", " + status);
			if(status == LocationProvider.OUT_OF_SERVICE ||
					status == LocationProvider.TEMPORARILY_UNAVAILABLE ) {
				updateUIForFailedLocUpdate();
				locManager.removeUpdates(this);
			}
		}
		public void onProviderEnabled(String provider) {
			MyLogger.info("Provider Enabled: " + provider);
		}
		public void onProviderDisabled(String provider) {
			MyLogger.info("Provider Disabled: " + provider);
		}
		public void onLocationChanged(Location location) {
			MyLogger.info("Location Changed");
			// Sends the new coordinates to the server with the UpdateLocation response type; the
			// listener stays registered until that reply arrives.
			UpdateLocationTask task = new UpdateLocationTask(
					mContext, FirstBaseActivity.ResponseType.UpdateLocation);
			task.setLocation(location.getLatitude(), location.getLongitude());
			task.setSynchronousCacheUpdate(true);
			task.execute();
		}
	};

	@Override
	public boolean handleUrlSuccess(final String jsonResponse, final FirstBaseActivity.ResponseType responseType) {
		// Only location replies are handled; false for other types leaves them to the caller.
		if(responseType == FirstBaseActivity.ResponseType.UpdateLocation) {
			MyLogger.info("Location update successful, grabbing matches");
			resetMatchesAndReload();
			locManager.removeUpdates(locationListener); 
			return true;
		} else {
			return false;
		}  
	}

	@Override
	public boolean handleUrlError(final String jsonResponse, 
			final int errorCode, 
			final FirstBaseActivity.ResponseType responseType) {
		if(responseType == FirstBaseActivity.ResponseType.UpdateLocation) {
			updateUIForFailedLocUpdate();
			locManager.removeUpdates(locationListener);         
			return true;
		} else {
			return false;
		}  
	}

	/**
	 * Last firstVisibleItem that triggered a fetch in onScroll; -1 lets the first trigger through.
	 */
	private int previousFirstItem = -1;

	@Override
	public void showTab() {
		super.showTab();
		mContext.addRawStatWithUnique("Browse");
		// Only an empty tab retries when shown; loading and content states are left alone.
		if(mState == 1) {
			setLoadingView();
			getMatchData();
		}
	}
}

/*
 * Drives one tab of the connections pager: a list of matches loaded from the server in pages of
 * ten, with a loading footer, an upsell footer and an empty view for each toggle. Subclasses start
 * a GetMatchesTask from getMatchData. Its handleBackgroundSuccess parses each JSON entry through
 * handleSingleEntry, then handleSuccess puts the results into the adapter and decides whether more
 * pages exist. Scroll handling and the task share pageNumberMap, canLoadMore and task: canLoadMore
 * is cleared when a load starts and set again in onPostExecute, and a page count of -1 stops
 * onScroll from asking for more.
 */
package com.sylevia.firstbase.connections;

import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionsPagerItem<T> implements AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * Once the adapter holds this many matches, handleSuccess marks the toggle's paging as ended,
	 * even when the last page was full.
	 */
	public static final int MAX_NUM_MATCHES = 50;
	/**
	 * Page size and offset step, so page 2 starts at offset 20; a result shorter than this ends
	 * paging.
	 */
	protected static final int NUM_MATCHES_PER_PAGE = 10;

	protected LayoutInflater mInflater;

	/**
	 * True while the full-screen loading view is up; handleError shows its toast only in that
	 * state.
	 */
	protected boolean isLoading = false;

	protected ConnectionsPagerActivity mContext;

	protected View layout;

	protected ListView listView;
	private View tabContainer;
	protected View toggleContainer;
	protected BaseConnectionsPagerAdapter<T> adapter;
	/**
	 * Latest request; onScroll starts no load while this task is running for the current toggle.
	 */
	protected GetMatchesTask task;
	private View loadingFooter;
	private View upsellFooter;
	private View loadingContainer;
	private View emptyContainer;

	/**
	 * Pages loaded for each toggle. A missing entry reads as 0, and -1 means the last page has
	 * been reached, so scrolling stops loading. Tasks write it from their worker threads.
	 */
	private Map<IToggleType, Integer> pageNumberMap = Collections.synchronizedMap(new HashMap<IToggleType, Integer>());

	/**
	 * Cleared by getMatchData and set again when the task finishes, so scrolling cannot start a
	 * second load in between.
	 */
	protected boolean canLoadMore = true;

	/**
	 * Keys pageNumberMap and is handed to each new task, so results go to the toggle that asked
	 * for them.
	 */
	protected IToggleType toggle;

	protected Button subscribeButton;

	protected FirstBaseApplication mApp;

	 /**
	  * enoughResults is true only when the results number more than this, so four or more.
	  */
	 protected int NUM_TO_SHOW_UPSELL = 3;
	 private static final int LAST_UPDATE_SORT = 0;
	 private static final int ALPHA_SORT = 1;
	 private static final int NUM_SORT_MODES = 2;
	 /**
	  * Read modulo NUM_SORT_MODES by getParamForSortMode.
	  */
	 private int sortMode;

	ConnectionsPagerItem(ConnectionsPagerActivity context, BaseConnectionsPagerAdapter<T> adapter, int layoutID) {
		mContext = context;
		mApp=(FirstBaseApplication) context.getApplication();
		mInflater = LayoutInflater.from(mContext);
		layout = mInflater.inflate(layoutID, null);
		emptyContainer = layout.findViewById(R.id.empty_container);
		emptyContainer.setVisibility(View.GONE);
		loadingContainer = layout.findViewById(R.id.loading_container);
		tabContainer = layout.findViewById(R.id.tab_container);
		toggleContainer = layout.findViewById(R.id.toggle_container);
		listView = (ListView) layout.findViewById(R.id.list);
		// Row clicks go to the activity, which receives the row position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {

				mContext.viewProfile(position);

			}
		});

		// The activity builds the long-press menu for this list.
		listView.setOnCreateContextMenuListener(mContext);
		mContext.registerForContextMenu(listView);

		loadingFooter = View.inflate(mContext, R.layout.history_footer, null);
		// Footers are added as non-selectable, so tapping them raises no item click; the loading
		// footer sits above the upsell footer.
		listView.addFooterView(loadingFooter, null, false);

		upsellFooter = View.inflate(mContext,
				R.layout.connections_upsell_footer, null);
		subscribeButton = (Button) upsellFooter
				.findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(this);
		
		listView.addFooterView(upsellFooter, null, false);
			// Stays hidden until handlePremium runs setUpsellFooter.
			hideUpsellFooter();

		// Initial empty view; notifyToggleChanged and handleSuccess later swap in the toggle's own
		// view.
		listView.setEmptyView(emptyContainer);
		this.adapter = adapter;
		listView.setAdapter(adapter);

		listView.setOnScrollListener(this);
	}

	public View getLayout() {
		return layout;
	}

	public BaseConnectionsPagerAdapter<T> getAdapter() {
		return adapter;
	}

	public ConnectionsPagerActivity getContext() {
		return mContext;
	}

	public FirstBaseApplication getApp(){
		return mApp;
	}
	/**
	 * Clearing isLoading means later load errors no longer raise a toast.
	 */
	public void setShowContentView() {
		MyLogger.info("SETTING CONTENT");
		loadingContainer.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.VISIBLE);
		isLoading = false;
	}

	public void setLoadingView() {
		loadingContainer.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);
		isLoading = true;
	}

	public void getMatchData() {
		getMatchData(NUM_MATCHES_PER_PAGE, null, false, false);
	}

	/**
	 * Same first-page load, but flagged pullRefresh, so handleSuccess replaces matches from index
	 * 0.
	 */
	public void getMatchDataFromPull() {
		getMatchData(NUM_MATCHES_PER_PAGE, null, false, true);
	}

	/**
	 * Logs the calling stack and blocks scroll loads; subclasses call this first and then start
	 * the request. A null offset means the first page.
	 */
	public void getMatchData(Integer numMatches, Integer offset,
			boolean appendMatches,boolean pullRefresh) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (StackTraceElement el : stack) {
			MyLogger.info(el.toString());
		}
		canLoadMore = false;
	}
	
	/**
	 * Example: sortMode 3 gives 3 % 2 = 1, so "alpha"; a negative odd mode gives -1 and falls
	 * through to "lastupdate".
	 */
	protected String getParamForSortMode(){
		String param ="lastupdate";
		if(sortMode % NUM_SORT_MODES == LAST_UPDATE_SORT){
			param = "lastupdate";
		}else if(sortMode % NUM_SORT_MODES == ALPHA_SORT){
			param = "alpha";
		}else{
			param ="lastupdate";
		}
		return param;
	}
	/**
	 * Order: show the spinner, reset this toggle's page count to 0 so scroll paging starts over,
	 * start the fetch through refresh, then run the onRefresh hook.
	 */
	void refreshButtonPressed() {
		setLoadingView();
		pageNumberMap.put(toggle, 0);
		this.refresh();
		onRefresh();
	}

	protected void onRefresh() {

	}

	protected final void refresh() {
		// The spinner shows only when the list is empty or the activity asked for a reload on
		// resume; otherwise old rows stay visible during the fetch.
		if (getAdapter().getCount() == 0
				|| mContext.isRefreshMatchesOnResume()) {
			setLoadingView();
		}
		getMatchData();
		mContext.setRefreshMatchesOnResume(false);
	}

	public IToggleType getToggleType() {
		return toggle;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		int pageNumber = getPageNum();
		int headCount = 0;
		// Example: with 11 rows in total, the first visible at 5 and 6 visible, 5 + 6 >= 11, so
		// the end is reached; headCount 0 means no header rows are allowed for.
		boolean loadMore = (firstVisibleItem + visibleItemCount) >= (totalItemCount + headCount)
				&& totalItemCount != 0;
		// Also needs fewer than 200 adapter items, paging not ended (-1), and no running task for
		// this toggle. The offset is page × 10, so after 2 pages it asks for lim 10, off 20.
		if (loadMore && adapter.getCount() < 200
				&& pageNumber != -1
				&& (task == null || task.getStatus() != AsyncTask.Status.RUNNING
						|| toggle != task.getToggle()) && canLoadMore) {
			MyLogger.info("GETTING MORE MATCHES");
			getMatchData(Integer.valueOf(NUM_MATCHES_PER_PAGE),
					Integer.valueOf(pageNumber * NUM_MATCHES_PER_PAGE), true,
					false);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public int getPageNum() {
		return getPageNum(toggle);
	}

	public int getPageNum(IToggleType toggle) {
		Integer num = pageNumberMap.get(toggle);

		return num != null ? num : 0;
	}

	public void setPageNum(int pageNum) {
		setPageNum(toggle, pageNum);
	}

	public void setPageNum(IToggleType toggle, int pageNum) {
		pageNumberMap.put(toggle, pageNum);
	}

	public abstract void viewProfile(int position);

	public void updateMatch(Object match, String action) {

	}

	public abstract void createLongClickMenu(ContextMenu menu);

	public abstract boolean onLongClickItemSelected(MenuItem menuItem,
			int position);

	public abstract T handleSingleEntry(String entry) throws Exception;

	public abstract String getJsonProfileKey();

	public void handleViewProfileResult() {

	}

	/**
	 * Logs a unique view stat, points the adapter at the toggle, swaps the empty view and
	 * re-checks the upsell footer against the real count.
	 */
	protected void notifyToggleChanged() {
		
		if(toggle!=null){
			mContext.addRawStatWithUnique("Connections_Tab_"+toggle.toString()+"_VIEW");
		}
		
		getAdapter().setToggle(toggle);
		notifyDataSetChangedWithEmptyView(toggle.getView(mContext, layout));

		handlePremium(Utils.isUserPremium(mContext),
				getAdapter().getRealCount() > NUM_TO_SHOW_UPSELL);

		// -1 means there are no further pages, so the footer spinner is hidden.
		if (getPageNum() == -1) {
			hideLoadingFooter();
		} else {
			showLoadingFooter();
		}
	}

	protected void notifyDataSetChangedWithEmptyView(View v) {
		listView.setEmptyView(v);
		adapter.notifyDataSetChanged();
	}

	public final void showTab() {
		layout.setVisibility(View.VISIBLE);
		// Showing a tab re-applies its toggle state; hideTab only hides the layout.
		onShowTab();
	}

	public final void hideTab() {
		layout.setVisibility(View.GONE);
	}

	public void onShowTab() {
		notifyToggleChanged();
		getAdapter().notifyDataSetChanged();
	}

	protected final void hideLoadingFooter() {
		loadingFooter.findViewById(R.id.loading_container).setVisibility(
				View.GONE);
		loadingFooter.findViewById(R.id.load_more_button).setVisibility(
				View.GONE);
	}

	protected final void showLoadingFooter() {
		loadingFooter.findViewById(R.id.loading_container).setVisibility(
				View.VISIBLE);
		// The load-more button stays hidden in both footer states; only the spinner changes.
		loadingFooter.findViewById(R.id.load_more_button).setVisibility(
				View.GONE);
	}

	protected final void hideUpsellFooter() {
		upsellFooter.findViewById(R.id.wrapper).setVisibility(View.GONE);
	}

	protected final void showUpsellFooter() {
		upsellFooter.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows or hides the upsell footer; hidden by default.
	 * 
	 * @param isPremium
	 * @param enoughResults
	 */
	protected void setUpsellFooter(boolean isPremium, boolean enoughResults) {
		hideUpsellFooter();
	}

	protected void handlePremium(boolean isPremium, boolean enoughResults) {
		MyLogger.info("premium : " + isPremium);
		MyLogger.info("enoughResults : " + enoughResults);

		setUpsellFooter(isPremium, enoughResults);

	}

	/**
	 * One request for one toggle. The background step fills matches and records the premium flag
	 * and any parse failure, and handleSuccess applies them.
	 */
	class GetMatchesTask extends AbstractWebRequestTask {

		List<T> matches;
		protected IToggleType toggleType;
		protected boolean appendMatches = false;
		protected boolean pullRefresh=false;
		/**
		 * Stays false when the response has no "ctl_premium", and handleSuccess stores that false
		 * value.
		 */
		boolean hasPremium=false;
		/**
		 * Lets handleSuccess send a background parse failure down the error path.
		 */
		boolean parseFailed=false;

		public GetMatchesTask(String serviceName, Map<String, String> args,
				boolean appendMatches, IToggleType toggle,boolean pullRefresh) {
			super(serviceName, args);
			this.toggleType = toggle;
			this.appendMatches = appendMatches;
			this.pullRefresh=pullRefresh;
			matches = new ArrayList<T>();
		}

		public IToggleType getToggle() {
			return toggleType;
		}

		@SuppressWarnings("cast")
		@Override
		protected void handleBackgroundSuccess(String jsonResponse) {
			super.handleBackgroundSuccess(jsonResponse);
			JSONObject root;
			try {
				// The page counter advances before parsing. If parsing then throws, the page is
				// taken back and handleSuccess reports the error.
				int pageNumber = getPageNum(toggleType) + 1;
				// Example: after one page the counter goes from 1 to 2; a counter already at -1
				// becomes 0, so paging opens again.
				pageNumberMap.put(toggleType, pageNumber);
				System.gc();

				root = new JSONObject(jsonResponse);
				JSONArray responseArr = root.getJSONArray(getJsonProfileKey());
				if(root.has("ctl_premium")){
					hasPremium = root.getBoolean("ctl_premium");
				}
				
				MyLogger.debug(mContext.getLogTag(),
						String.format(
								"Last24 matches response array contains %d entries",
								responseArr.length()));
				for (int i = 0; i < responseArr.length(); i++) {
					MyLogger.debug(mContext.getLogTag(), "Handling entry:\n"
							+ responseArr.getString(i));
					// A null model skips only that entry; an exception drops the whole page into
					// the catch.
					T matchModel = handleSingleEntry(responseArr.getString(i));
					if (matchModel != null) {
						matches.add(matchModel);
					}
				}

				MyLogger.debug("tag", responseArr.length() + "");
			} catch (Exception e) {
				// Takes the early advance back, for example 2 back to 1.
				pageNumberMap.put(toggleType, getPageNum(toggleType) - 1);
				parseFailed = true;
			}

		}

		@Override
		protected void handleSuccess(String jsonResponse) {
			// A parse failure reports status 200, so it skips the 400 re-login branch and at most
			// shows the toast.
			if (parseFailed) {
				handleError(jsonResponse, 200);
				return;
			}

			try{
				Utils.setUserPremium(mContext, hasPremium);
				adapter.setPremium(hasPremium);
				handlePremium(hasPremium, matches.size() > NUM_TO_SHOW_UPSELL);
				
				// Example: 7 results are fewer than 10, so the server has no more, and the toggle
				// is marked -1.
				if (matches.size() < NUM_MATCHES_PER_PAGE
						|| getPageNum(toggleType) == -1) {
					hideLoadingFooter();
					pageNumberMap.put(toggleType, -1);
				} else {
					showLoadingFooter();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Pull loads pass appendMatches as false, so setMatches also runs after this replace.
			if(pullRefresh){
				getAdapter().replaceMatches(matches,toggleType,0);
			}
			if (appendMatches) {
				getAdapter().addMatches(matches, toggleType);
			} else {
				getAdapter().setMatches(matches, toggleType);
			}
			setShowContentView();
			notifyDataSetChangedWithEmptyView(toggleType.getView(mContext,
					layout));

			if (getAdapter().getCount() >= MAX_NUM_MATCHES) {
				hideLoadingFooter();
				pageNumberMap.put(toggleType, -1);
			

			}

		}

		@Override
		protected void handleError(String jsonResponse, int statusCode) {

			// Only a 400 response whose errorCode is 1404 or 1406 leads to re-login; a successful
			// re-login reloads the first page and skips the toast.
			if (statusCode == 400) {
				try {
					JSONObject responseObj = new JSONObject(jsonResponse);
					int errorCode = responseObj.getInt("errorCode");
					if (errorCode == 1404 || errorCode == 1406) {

						if (mApp
								.reauthAndLoginToXMPPSafe(mContext)) {
							MyLogger.info(mContext.getLogTag(),
									"reauthenticating...");
							getMatchData();
							return;
						} else {
							MyLogger.info(mContext.getLogTag(),
									"showing bad password dialog");
							Utils.showPasswordDialog(mContext);
							return;
						}

					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}

			// A failed scroll load, with the list already showing, fails silently.
			if (isLoading) {
				Toast.makeText(mContext,
						"There was an error getting your matches :'(",
						Toast.LENGTH_SHORT).show();
				setShowContentView();
			}
		}

		@Override
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);
			// Scroll loading opens again only after this task has fully finished.
			canLoadMore = true;
		}
	}

}

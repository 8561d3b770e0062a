/*
 * Activity that stacks three connection pages in one container and switches between them with
 * radio-button tabs, plus a refresh button. onCreate builds the pages in initContainer, which
 * needs the container handle from cacheViewHandles to be set first, and then shows page 0. The
 * order in which pages are added to pageList fixes the indexes 0, 1 and 2 that onClick,
 * changeToPage and updateTabResources use, so these must stay in step. Clicks, context menus,
 * profile-view results and match updates are all forwarded to whichever page getCurrentItem
 * returns.
 */
package com.sylevia.firstbase.connections;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;

public class ConnectionsPagerActivity extends AbstractFirstBaseActivity
		implements View.OnClickListener {

	public static final int VIEW_PROFILE_RESULT = 0;
	public static final int EDIT_PREF_OR_PROF_RESULT = 1;
	public static final int BROWSE_PROFILES_RESULT = 2;

	public Handler mHandler;

	/**
	 * Starts true; only read and written through the accessors below.
	 */
	protected boolean refreshMatchesOnResume = true;
	private RelativeLayout container;
	private Button refreshButton;
	private NowHistoryPagerItem nowHistoryPage;
	private VisitorsPagerItem visitorsPage;
	private VisitedPagerItem visitedPage;
	/**
	 * Index 0 is now/history, 1 visitors, 2 visited, set by the add order in initContainer;
	 * currentPage indexes this list.
	 */
	private ArrayList<ConnectionsPagerItem<?>> pageList = new ArrayList<ConnectionsPagerItem<?>>();
	private int currentPage;
	private RadioGroup tabs;
	private RadioButton nowHistoryTab;
	private RadioButton visitedTab;
	private RadioButton visitorsTab;
	/**
	 * Row position saved in onCreateContextMenu for onContextItemSelected; it stays -1 until a
	 * menu opens on the now/history page and keeps its last value when a menu opens on another
	 * page.
	 */
	private int contextMenuMatchPosition = -1;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addRawStatWithUnique("Connections_VIEW");
		mHandler = new Handler();
		initContainer();
		// Showing page 0 right away hides the other two pages and styles the tabs to match.
		changeToPage(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes a wait dialog still showing from showWaitingDialog when the activity comes back
		// to the foreground.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	public ConnectionsPagerItem<?> getCurrentItem() {
		return pageList.get(currentPage);
	}

	/**
	 * All three layouts sit in the same RelativeLayout; only showTab and hideTab decide which one
	 * is visible.
	 */
	private void initContainer() {
		nowHistoryPage = new NowHistoryPagerItem(this);
		pageList.add(nowHistoryPage);
		container.addView(nowHistoryPage.getLayout());

		visitorsPage = new VisitorsPagerItem(this);
		pageList.add(visitorsPage);
		container.addView(visitorsPage.getLayout());

		visitedPage = new VisitedPagerItem(this);
		pageList.add(visitedPage);
		container.addView(visitedPage.getLayout());
	}

	@Override
	protected int getViewId() {
		return R.layout.connections_pager;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}

	@Override
	public void cacheViewHandles() {
		super.cacheViewHandles();
		container = (RelativeLayout) findViewById(R.id.list_container);
		refreshButton = (Button) findViewById(R.id.refresh);
		tabs = (RadioGroup) findViewById(R.id.tab_container);
		nowHistoryTab = (RadioButton) findViewById(R.id.now_tab_button);
		visitedTab = (RadioButton) findViewById(R.id.visited_tab_button);
		visitorsTab = (RadioButton) findViewById(R.id.visitors_tab_button);
	}

	@Override
	public void setUpResponseHandlers() {
		refreshButton.setOnClickListener(this);
		nowHistoryTab.setOnClickListener(this);
		visitedTab.setOnClickListener(this);
		visitorsTab.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case VIEW_PROFILE_RESULT:
			// Let the current page handle the result of viewing a profile
			getCurrentItem().handleViewProfileResult();
			break;
		default:
			break;
		}

		// Checked after the switch, independent of it; any resultCode other than 1 or 2 does
		// nothing here.
		if (requestCode == 9999) {
			if (resultCode == 1) {
				// This user is already a premium member so we should make sure
				// they know
				Utils.setUserPremium(mContext, true);
				Toast.makeText(mContext, "You're already a Premium Member! Enjoy!",
						Toast.LENGTH_LONG).show();
			} else if (resultCode == 2){
				// This user is NOT premium so we should reset the views
				visitorsPage.clearMatches();
				visitorsPage.setLoadingView();
				visitorsPage.refresh();
			}
		}
	}

	protected void showWaitingDialog(String message) {
		// The dialog is created once and reused, so later calls only change its message.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(mContext);
			mWaitDialog.setIndeterminate(true);
		}
		mWaitDialog.setMessage(message);
		mWaitDialog.show();
	}

	protected void showWaitingDialog() {
		showWaitingDialog("Loading...");
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Only the now/history adapter's items are read for a username header; other pages just
		// add their own entries below.
		if (getCurrentItem() instanceof NowHistoryPagerItem) {
			contextMenuMatchPosition = info.position;
			contextMenu.setHeaderTitle(((NowHistoryPagerItem) getCurrentItem())
					.getAdapter().getMatchAtPosition(contextMenuMatchPosition)
					.getProfile().getUsername());
		}

		getCurrentItem().createLongClickMenu(contextMenu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Passes the position saved when the menu was created, since the selected item alone does
		// not carry it.
		return getCurrentItem().onLongClickItemSelected(item,
				contextMenuMatchPosition);
	}

	void viewProfile(int position) {
		getCurrentItem().viewProfile(position);
	}

	/**
	 * Tab ids map to pageList indexes 0, 1 and 2; refresh logs a click stat, then lets the current
	 * page decide what refreshing means.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.now_tab_button:
			changeToPage(0);
			break;
		case R.id.visitors_tab_button:
			changeToPage(1);
			break;
		case R.id.visited_tab_button:
			changeToPage(2);
			break;
		case R.id.refresh:
			addClick("Refresh");
			getCurrentItem().refreshButtonPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Exactly one page is shown and all others hidden, then the tab styling is redrawn from the
	 * new currentPage.
	 */
	private void changeToPage(int pageNumber) {
		MyLogger.info("Changing to page: " + pageNumber);
		this.currentPage = pageNumber;
		for (int i = 0; i < pageList.size(); i++) {
			if (i == pageNumber) {
				pageList.get(i).showTab();
			} else {
				pageList.get(i).hideTab();
			}
		}
		updateTabResources();
	}

	/**
	 * A currentPage outside 0 to 2 leaves every tab's style unchanged.
	 */
	private void updateTabResources() {
		if (currentPage == 0) {
			setOn(nowHistoryTab);
			setOff(visitorsTab);
			setOff(visitedTab);
		} else if (currentPage == 1) {
			setOff(nowHistoryTab);
			setOn(visitorsTab);
			setOff(visitedTab);
		} else if (currentPage == 2) {
			setOff(nowHistoryTab);
			setOff(visitorsTab);
			setOn(visitedTab);
		}
	}

	/**
	 * Active tab: on background with white text; setOff uses the off background with grey text.
	 */
	private void setOn(Button button) {
		button.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_tab_on));
		button.setTextColor(Color.parseColor("#FFFFFF"));

	}

	private void setOff(Button button) {
		button.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_tab_off));
		button.setTextColor(Color.parseColor("#999999"));

	}

	public boolean isRefreshMatchesOnResume() {
		return refreshMatchesOnResume;
	}

	public void setRefreshMatchesOnResume(boolean refreshMatchesOnResume) {
		this.refreshMatchesOnResume = refreshMatchesOnResume;
	}

	/**
	 * Refreshes the fields of the provided match in the item's current list, if
	 * available.
	 * 
	 * @param match
	 * @param action
	 *            what are we trying to update
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void updateMatch(Object match, String action) {
		// Only the current page is asked to update; other pages keep their stored copy of the
		// match.
		getCurrentItem().updateMatch(match, action);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
}

/*
 * Runs the two-tab matches screen, with a "now" page and a "browse" page, each a MatchesPagerItem
 * whose layout sits in one shared container and is shown or hidden by visibility. The launch extra
 * and tab clicks both go through changeToPage, which may first send the user to an interstitial
 * and then switch to browse when it returns OK. Resume, stop and refresh calls are passed on to
 * the pages. Network responses are offered to each page in list order before the base activity
 * sees them.
 */
package com.sylevia.firstbase.matches;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.browsing.BrowsingProfileInterstitialActivity;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;

public class MatchesPagerActivity extends AbstractFirstBaseActivity implements
		View.OnClickListener {

	/**
	 * Page indices. They must match the order pages are added to pageList in initContainer,
	 * because pages are looked up by these values.
	 */
	public static final int NOW_PAGE = 0;
	public static final int BROWSE_PAGE = 1;

	/**
	 * Request codes for startActivityForResult. Only BROWSING_FILTER_RESULT and
	 * RESULT_INTERSTITIAL get a reaction in onActivityResult.
	 */
	public static final int EDIT_PREF_OR_PROF_RESULT = 1;
	public static final int BROWSE_PROFILES_RESULT = 2;
	public static final int BROWSING_FILTER_RESULT = 3;
	public static final int VIEW_PROFILE_RESULT = 0;
	public static final int RESULT_INTERSTITIAL = 4;

	// Page content containers
	private RadioGroup tabs;
	private RadioButton nowTab;
	private RadioButton browseTab;
	private RelativeLayout container;
	/**
	 * Filled once by initContainer, with the now page at index 0 and the browse page at index 1.
	 */
	private ArrayList<MatchesPagerItem> pageList = new ArrayList<MatchesPagerItem>();

	// Refresh button
	private Button refreshButton;

	public static final int MAX_LIST_SIZE = 200;

	public Handler mHandler;
	protected boolean refreshMatchesOnResume = true;

	/**
	 * Index into pageList of the visible page. It starts at 0 (NOW_PAGE) and changes only when
	 * changeToPage actually switches pages.
	 */
	private int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addRawStatWithUnique("Matches_VIEW");

		mHandler = new Handler();

		// Callers pick the first page with the "page" int extra; without it the now page opens.
		int gotopage = getIntent().getIntExtra("page", NOW_PAGE);

		// initContainer adds views to container, so the view handles must already be cached before
		// this call.
		initContainer();
		changeToPage(gotopage);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes any wait dialog still showing, then lets each page react to the resume.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
		for (MatchesPagerItem item : pageList) {
			item.onResume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		for (MatchesPagerItem item : pageList) {
			item.onStop();
		}
	}

	public MatchesPagerItem getCurrentItem() {
		return pageList.get(currentPage);
	}

	/**
	 * Both page layouts go into the same container; only the visibility set by showTab or hideTab
	 * decides which one the user sees.
	 */
	private void initContainer() {
		NowMatchAdapterHelper helper = new NowMatchAdapterHelper(
				getSupportFragmentManager());

		MatchesPagerItem nowPage = new NowMatchesProfileItem(this, helper);
		pageList.add(nowPage);
		container.addView(nowPage.getLayout());

		MatchesPagerItem browsePage = new BrowseMatchesPagerItem(this);
		pageList.add(browsePage);
		container.addView(browsePage.getLayout());
	}

	/**
	 * Returns the first now-style page in the list, or null if there is none.
	 */
	public NowMatchesProfileItem getNowMatchesItem() {
		for (MatchesPagerItem pages : pageList) {
			if (pages instanceof NowMatchesProfileItem) {
				return (NowMatchesProfileItem) pages;
			}
		}
		return null;
	}

	@Override
	public void cacheViewHandles() {
		super.cacheViewHandles();
		tabs = (RadioGroup) findViewById(R.id.tab_container);
		nowTab = (RadioButton) findViewById(R.id.now_tab_button);
		browseTab = (RadioButton) findViewById(R.id.browse_tab_button);
		container = (RelativeLayout) findViewById(R.id.pager_content_container);
		refreshButton = (Button) findViewById(R.id.refresh);
	}

	@Override
	public void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		nowTab.setOnClickListener(this);
		browseTab.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	@Override
	protected int getViewId() {
		return R.layout.matches_pager;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.now_tab_button:
			addClick("Now Tab");
			changeToPage(NOW_PAGE);
			break;
		case R.id.browse_tab_button:
			addClick("Browse Tab");
			changeToPage(BROWSE_PAGE);
			break;
		case R.id.refresh:
			addClick("Matches Refresh");
			// Refresh goes only to the page currently shown.
			pageList.get(currentPage).refresh();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public void changeToPage(int pageNumber) {
		MyLogger.info("Changing to page: " + pageNumber);
		// Browse is shown directly only when Utils.shouldSeeBrowseInterstitial returns true.
		// Otherwise the interstitial starts and currentPage keeps its old value.
		if (pageNumber != BROWSE_PAGE
				|| Utils.shouldSeeBrowseInterstitial(this)) {
			currentPage = pageNumber;
			// Exactly one page ends up visible; for example, pageNumber 1 shows the browse layout
			// and hides the now layout.
			for (int i = 0; i < pageList.size(); i++) {
				if (i == pageNumber) {
					pageList.get(i).showTab();
				} else {
					pageList.get(i).hideTab();
				}
			}
			updateTabResources();
		} else {
			Intent intent = new Intent(this,
					BrowsingProfileInterstitialActivity.class);
			startActivityForResult(intent, RESULT_INTERSTITIAL);
		}
	}

	/**
	 * A currentPage other than the two constants leaves both tab styles as they were.
	 */
	private void updateTabResources() {
		if (currentPage == NOW_PAGE) {
			setOn(nowTab);
			setOff(browseTab);
		} else if (currentPage == BROWSE_PAGE) {
			setOff(nowTab);
			setOn(browseTab);
		}
	}

	/**
	 * Selected style is the "on" background with white text; setOff uses the "off" background with
	 * grey text.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MatchesPagerActivity.BROWSING_FILTER_RESULT:
			// The cache deletion is posted to the handler, so it runs on a later pass of the main
			// looper, after doFilterResult has already been called here. The cast relies on the
			// browse page sitting at index BROWSE_PAGE.
			if (resultCode == RESULT_OK) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						MatchesPagerActivity.mApp.mDbHelper
								.deleteAllMatchCache();
					}
				});
				((BrowseMatchesPagerItem) pageList.get(BROWSE_PAGE))
						.doFilterResult();
			}
			break;
		case MatchesPagerActivity.RESULT_INTERSTITIAL:
			if (resultCode == RESULT_OK) {
				// This runs the interstitial check in changeToPage again; if
				// shouldSeeBrowseInterstitial still returns false, the interstitial starts once
				// more.
				changeToPage(BROWSE_PAGE);
			}
			break;
		}
	}

	@Override
	public void handleUrlSuccess(String jsonResponse, FirstBaseActivity.ResponseType response) {
		// The first page that returns true claims the response and later pages are not asked; the
		// base activity handles it only if no page did.
		boolean successhandled = false;
		for (MatchesPagerItem page : pageList) {
			if (!successhandled) {
				successhandled = page.handleUrlSuccess(jsonResponse, response);
			}
		}
		if (!successhandled)
			super.handleUrlSuccess(jsonResponse, response);
	}

	@Override
	public void handleUrlError(String jsonResponse, int errorCode,
			FirstBaseActivity.ResponseType response) {
		// Uses the same first-claim order as handleUrlSuccess, here for errors.
		boolean errorhandled = false;
		for (MatchesPagerItem page : pageList) {
			if (!errorhandled) {
				errorhandled = page.handleUrlError(jsonResponse, errorCode,
						response);
			}
		}
		if (!errorhandled)
			super.handleUrlError(jsonResponse, errorCode, response);
	}
}

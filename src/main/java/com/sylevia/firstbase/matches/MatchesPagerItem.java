/*
 * Base for one page of the matches screen. The constructor inflates the page layout and calls the
 * cacheViews and setupClickListeners hooks. Subclasses override refresh, the lifecycle hooks and
 * the response handlers that the activity forwards to them. Each page switches among loading,
 * empty and content views, and the visibility of its root layout is what shows or hides it as a
 * tab.
 */
package com.sylevia.firstbase.matches;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.FirstBaseApplication;

public abstract class MatchesPagerItem implements View.OnClickListener,
		AbsListView.OnScrollListener {

	protected FirstBaseApplication mApp;

	protected MatchesPagerActivity mContext;
	protected LayoutInflater mInflater;
	protected View layout;

	protected boolean isLoading = false;
	protected View loadingContainer;
	protected View emptyContainer;
	protected View contentContainer;

	/**
	 * Inflates with no parent; the activity adds the layout to its container later. The hooks run
	 * inside this constructor, before a subclass's own field initializers and constructor body, so
	 * overrides cannot rely on fields set there.
	 */
	MatchesPagerItem(MatchesPagerActivity context, int layoutID) {
		mContext = context;
		mApp = (FirstBaseApplication) context.getApplication();
		mInflater = LayoutInflater.from(mContext);
		layout = mInflater.inflate(layoutID, null);

		cacheViews();
		setupClickListeners();
	}

	public void onStop() {

	};

	public void onResume() {

	};

	public View getLayout() {
		return layout;
	}

	public MatchesPagerActivity getContext() {
		return mContext;
	}

	public FirstBaseApplication getApp() {
		return mApp;
	}

	/**
	 * These three setters keep exactly one of the loading, empty and content views visible, and
	 * isLoading is true only in the loading state. All three containers must be assigned, normally
	 * in cacheViews, before any setter is called.
	 */
	public void setShowContentView() {
		loadingContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);
		contentContainer.setVisibility(View.VISIBLE);
		isLoading = false;
	}

	public void setLoadingView() {
		loadingContainer.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.GONE);
		contentContainer.setVisibility(View.GONE);
		isLoading = true;
	}

	public void setEmptyView() {
		loadingContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.VISIBLE);
		contentContainer.setVisibility(View.GONE);
		isLoading = false;
	}

	/**
	 * Hiding uses GONE rather than INVISIBLE, so a hidden page takes no space in the shared
	 * container.
	 */
	public void showTab() {
		getLayout().setVisibility(View.VISIBLE);
	}

	public void hideTab() {
		getLayout().setVisibility(View.GONE);
	}

	public void getMatches() {

	}

	/** Override */
	public void cacheViews() {

	}

	/** Override */
	public void setupClickListeners() {

	}

	/** Override */
	public void refresh() {

	}

	/** Override */
	public boolean handleUrlSuccess(String jsonResponse,
			FirstBaseActivity.ResponseType response) {
		// Returning false leaves the response unclaimed, so the activity offers it to the next
		// page and then to its base class.
		return false;
	}

	/** Override */
	public boolean handleUrlError(String jsonResponse, int errorCode,
			FirstBaseActivity.ResponseType response) {
		return false;
	}

}

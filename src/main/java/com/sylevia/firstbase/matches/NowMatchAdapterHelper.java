/*
 * Holds the list of now matches that both a pager adapter and a list adapter read through
 * getMatches; both adapters are built here around this helper. remove notifies both adapters
 * together, while other changes leave notification to the caller.
 */
package com.sylevia.firstbase.matches;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.widget.BaseAdapter;

import com.sylevia.firstbase.db.NowMatchModel;

import java.util.ArrayList;
import java.util.List;

public class NowMatchAdapterHelper {

	private PagerAdapter pagerAdapter;
	private BaseAdapter listAdapter;

	/**
	 * getMatches returns this live list, not a copy, so edits made through it are seen by both
	 * adapters.
	 */
	private List<NowMatchModel> nowMatches = new ArrayList<NowMatchModel>();

	public NowMatchAdapterHelper(FragmentManager fm) {
		pagerAdapter = new NowMatchPagerAdapter(this, fm);
		listAdapter = new NowMatchListAdapter(this);
	}

	/**
	 * Does not notify the adapters; call notifyDataSetChanged afterwards.
	 */
	public void clear() {
		nowMatches.clear();
	}

	public List<NowMatchModel> getMatches() {
		return nowMatches;
	}

	/**
	 * Replaces the list reference without notifying the adapters.
	 */
	public void setMatches(List<NowMatchModel> nowMatches) {
		this.nowMatches = nowMatches;
	}

	public PagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	public void setPagerAdapter(PagerAdapter pagerAdapter) {
		this.pagerAdapter = pagerAdapter;
	}

	public BaseAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(BaseAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	/**
	 * List.remove drops the first element equal to match and then refreshes both views; a match
	 * not in the list still triggers the refresh.
	 */
	public void remove(NowMatchModel match) {
		nowMatches.remove(match);
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		pagerAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
	}

}

/*
 * Abstract list adapter that keeps a separate list of matches for each toggle key and shows only
 * the list for the toggle currently set. Every mutator ends in setMatches, which stores the list
 * and calls notifyDataSetChanged so the attached view redraws. getRealCount creates an empty list
 * for the current toggle on demand, getCount caps that size, and getDisplayedList copies the first
 * getCount entries. Subclasses supply getView and can use the inflater, activity, application and
 * premium flag set up in the constructor.
 */
package com.sylevia.firstbase.connections;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class BaseConnectionsPagerAdapter<T> extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected ConnectionsPagerActivity mContext;
	protected FirstBaseApplication mApp;
	protected boolean isPremium;

	public BaseConnectionsPagerAdapter(ConnectionsPagerActivity context) {
		mContext = context;
		mApp = ((FirstBaseApplication) context.getApplication());
		mInflater = LayoutInflater.from(mContext);
		isPremium = Utils.isUserPremium(mContext);
	}

	/**
	 * Keyed by toggle; each value is the full, uncapped list for that toggle, and addMatches and
	 * replaceMatches change these lists in place.
	 */
	private Map<IToggleType, List<T>> matches = new HashMap<IToggleType, List<T>>();

	
	public List<T> getMatches(IToggleType toggle) {
		return matches.get(toggle);
	}

	public void setMatches(List<T> matches, IToggleType toggle) {
		this.matches.put(toggle, matches);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the stored list itself, then re-stores it only so the view gets notified.
	 */
	public void addMatches(List<T> matches, IToggleType toggle) {
		List<T> baseList = getMatches(toggle);
		baseList.addAll(matches);
		setMatches(baseList, toggle);
	}

	/**
	 * Overwrites entries from startIndex on, e.g. startIndex 10 with 3 matches replaces positions
	 * 10, 11 and 12; List.set does not grow a list, so that range must already exist.
	 */
	public void replaceMatches(List<T> matches, IToggleType toggle, int startIndex) {
		List<T> baseList = getMatches(toggle);
		for (int i = 0; i < matches.size(); i++) {
			baseList.set(startIndex + i, matches.get(i));
		}
		setMatches(baseList, toggle);
		
	}
	
	public void clearMatches(IToggleType toggle) {
		setMatches(new ArrayList<T>(), toggle);
	}
	
	/**
	 * Chooses which stored list the counts and position lookups read; setting it does not notify
	 * the view.
	 */
	protected IToggleType toggle;
	public void setToggle(IToggleType toggle) {
		this.toggle = toggle;
	}
	
	public void setPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}

	/**
	 * Number of matches shown for the current toggle, capped at 50.
	 */
	public int getCount() {
		return Math.min(getRealCount(), ConnectionsPagerItem.MAX_NUM_MATCHES);
	}
	
	/**
	 * Size before the cap, or 0 with no toggle set; storing an empty list here means later lookups
	 * for this toggle find a list instead of null.
	 */
	public int getRealCount() {
		int i;
		if (toggle == null) {
			i = 0;
		} else {
			List<T> list = matches.get(toggle);
			if (list == null) {
				list = new ArrayList<T>();
				matches.put(toggle, list);
			}
			i = list.size();
		}
		return i;
	}
	

	public Object getItem(int position) {
		return getMatchAtPosition(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable across list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the match at the position in the current toggle's list.
	 */
	public T getMatchAtPosition(int position) {
		return matches.get(toggle).get(position);
	}

	public Object getMatchWithID(String properID) {
		return null;
	}
	
	public void setMatchWithID(Object match, String properID) {
	}
	
	/**
	 * Gives a list of the matches actually being displayed at the moment
	 */
	public ArrayList<T> getDisplayedList() {
		// Uses the capped count, so with 70 stored matches only the first MAX_NUM_MATCHES are
		// copied.
		int count = getCount();
		ArrayList<T> displayedList = new ArrayList<T>(count);
		for (int i = 0; i < count; i++) {
			displayedList.add(getMatchAtPosition(i));
		}
		return displayedList;
	}
}

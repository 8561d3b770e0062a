/*
 * Feeds the match list to a ViewPager, creating a ViewMatchFragment for a position when the pager
 * asks for it.
 */
package com.sylevia.firstbase.viewmatch;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sylevia.firstbase.db.IProfileModel;

import java.util.ArrayList;
import java.util.List;

public class ViewMatchPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<IProfileModel> matches;
	
	public ViewMatchPagerAdapter(FragmentManager fm, ArrayList<IProfileModel> matches) {
		super(fm);
		// The list is kept by reference, not copied, so changes to the caller's list change the
		// pages and the count.
		this.matches = matches;
	}

	@Override
	public Fragment getItem(int position) {
		return ViewMatchFragment.newInstance(matches.get(position), position, matches.size());
	}

	@Override
	public int getCount() {
		return matches.size();
	}
	
	@Override
	 public int getItemPosition(Object object) {
	     return POSITION_NONE;
	 }
	
	public List<IProfileModel> getMatches() {
		return this.matches;
	}
	
	public IProfileModel getMatch(int index) {
		return this.matches.get(index);
	}
}

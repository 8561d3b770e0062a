/*
 * Pages through the helper's match list, creating for each position a profile fragment that gets
 * the match, its index and the current total.
 */
package com.sylevia.firstbase.matches;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.sylevia.firstbase.db.NowMatchModel;

public class NowMatchPagerAdapter extends FragmentStatePagerAdapter {

	private NowMatchAdapterHelper parent;

	public NowMatchPagerAdapter(NowMatchAdapterHelper parent, FragmentManager fm) {
		super(fm);
		this.parent = parent;
	}

	@Override
	public Fragment getItem(int position) {
		return NowMatchProfileFragment.newInstance(parent.getMatches().get(position), position, parent.getMatches().size(),
				parent);
	}

	@Override
	public int getCount() {
		return parent.getMatches().size();
	}

	/**
	 * POSITION_NONE makes every existing page rebuild on notifyDataSetChanged. So after one of 3
	 * matches is removed, the remaining fragments are recreated with total 2 and updated indices.
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}

}

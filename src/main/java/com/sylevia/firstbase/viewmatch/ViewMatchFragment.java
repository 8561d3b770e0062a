/*
 * Wraps one match as a pager page: the match travels as a parcelable argument, is reloaded when
 * the fragment is created, supplies its own scrollable view, and is committed back when that view
 * is torn down.
 */
package com.sylevia.firstbase.viewmatch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.db.IProfileModel;

public class ViewMatchFragment extends Fragment {

	private IProfileModel match;

	/**
	 * Create a new instance of ViewMatchFragment, providing the match as an
	 * argument.
	 */
	static ViewMatchFragment newInstance(IProfileModel match, int index,
			int total) {
		ViewMatchFragment f = new ViewMatchFragment();

		// Supply the match as an argument.
		Bundle args = new Bundle();
		args.putParcelable("match", match);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			this.match = getArguments().getParcelable("match");
			// Swaps the parcelled copy for the one returned by getFreshMatch, so the page shows
			// the match as currently loaded rather than as it was when the list was parcelled.
			this.match = this.match.getFreshMatch(this.getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity must be an AbstractViewMatchActivity, or this cast fails.
		return this.match
				.getScrollableView((AbstractViewMatchActivity) this
						.getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Saves the match each time the page's view is destroyed, as happens when the pager drops
		// pages that have scrolled away.
		match.commit(this.getActivity());
	}
}

/*
 * Shows one match as a page. newInstance packs the match, its index and the total into the
 * fragment arguments, and onCreateView builds a NowMatchProfileView from that bundle.
 */
package com.sylevia.firstbase.matches;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.matches.profile.NowMatchProfileView;

public class NowMatchProfileFragment extends Fragment {

	private NowMatchModel match;
	private int index;
	private int total;
	private Bundle args;

	static NowMatchProfileFragment newInstance(NowMatchModel match, int index,
			int total, NowMatchAdapterHelper helper) {
		NowMatchProfileFragment frag = new NowMatchProfileFragment();
		Bundle args = new Bundle();
		// The framework restores arguments set through setArguments when it recreates the
		// fragment, so the page state lives in this bundle.
		args.putParcelable("match", match);
		args.putInt("index", index);
		args.putInt("total", total);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, args stays null and match, index and total keep their defaults of
		// null, 0 and 0.
		args = getArguments();
		if (getArguments() != null) {
			match = getArguments().getParcelable("match");
			index = getArguments().getInt("index");
			total = getArguments().getInt("total");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view receives the whole arguments bundle, not the unpacked fields.
		return new NowMatchProfileView(getActivity(), args);
	}

}

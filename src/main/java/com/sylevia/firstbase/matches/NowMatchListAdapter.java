package com.sylevia.firstbase.matches;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylevia.firstbase.db.NowMatchModel;

/**
 * List view of the helper's match list, one row per match showing the username. It reads the
 * helper's live list, so it shows whatever the pager shows.
 */
public class NowMatchListAdapter extends BaseAdapter {

	private NowMatchAdapterHelper parent;

	public NowMatchListAdapter(NowMatchAdapterHelper parent) {
		this.parent = parent;
	}

	@Override
	public int getCount() {
		return parent.getMatches().size();
	}

	@Override
	public NowMatchModel getItem(int position) {
		return parent.getMatches().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(container.getContext());
		}
		row.setText(getItem(position).getProfile().getUsername());
		return row;
	}

}

/*
 * Adapter for the people who viewed or favorited the user. It limits non-premium users to three
 * rows and labels each row's time according to its connection type.
 */
package com.sylevia.firstbase.connections;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ConnectionModel;

import java.util.Date;

public class VisitorsAdapter extends NonNowConnectionsAdapter {

	public VisitorsAdapter(ConnectionsPagerActivity context) {
		super(context);
	}
	
	@Override
	public int getCount() {
		int listSize = super.getCount();
		// isPremium comes from the superclass; for example, 10 rows give a non-premium count of 3,
		// while 2 rows stay 2.
		if (!isPremium) listSize = Math.min(3, listSize);
		return listSize;
	}
	
	@Override
	public int getListLayoutId() {
		return R.layout.connections_visitors_list_item;
	}

	@Override
	public void setTimestamp(ConnectionModel match, ViewHolder holder) {
		Date timestamp = new Date(match.getTimestamp());
		// Timestamps below this fixed cutoff show only a word instead of a date. Types other than
		// ViewedMe and FavoritedMe leave match_time unchanged.
		if (match.getTimestamp() < 946702800000L) {
			if (match.getType().equalsIgnoreCase("ViewedMe")) {
				holder.match_time.setText("Viewed");
			} else if (match.getType().equalsIgnoreCase("FavoritedMe")) {
				holder.match_time.setText("Favorited");
			}
		} else {
			if (match.getType().equalsIgnoreCase("ViewedMe")) {
				holder.match_time.setText(viewFormat.format(timestamp));
			} else if (match.getType().equalsIgnoreCase("FavoritedMe")) {
				holder.match_time.setText(favoriteFormat.format(timestamp));
			}
		}
	}
}

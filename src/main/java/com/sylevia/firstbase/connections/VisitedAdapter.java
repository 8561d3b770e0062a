/*
 * Adapter for visited connections: it supplies its own row layout and writes each row's time label
 * from the connection's timestamp and type.
 */
package com.sylevia.firstbase.connections;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ConnectionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitedAdapter extends NonNowConnectionsAdapter {

	public VisitedAdapter(ConnectionsPagerActivity context) {
		super(context);
	}

	@Override
	public int getListLayoutId() {
		return R.layout.connections_visited_list_item;
	}

	/**
	 * Prefixes the date with the literal word "Blocked"; the viewed and favorited formats come
	 * from the superclass.
	 */
	private final static SimpleDateFormat blockFormat= new SimpleDateFormat("'Blocked' M/d/yyyy',' h:mm a");

	@Override
	public void setTimestamp(ConnectionModel model, ViewHolder holder) {
		// timestamps before the year 2000 count as unset; show the type instead
		if(model.getTimestamp() < 946702800000L) {
			holder.match_time.setText(model.getType());
		} else {
			Date time = new Date(model.getTimestamp());
			if(model.getType().equalsIgnoreCase("Viewed")) {
				holder.match_time.setText(viewFormat.format(time));
			} else if(model.getType().equalsIgnoreCase("Favorited")) {
				holder.match_time.setText(favoriteFormat.format(time));
			} else if(model.getType().equalsIgnoreCase("Blocked")) {
				holder.match_time.setText(blockFormat .format(time));
			}
		}
	}



}

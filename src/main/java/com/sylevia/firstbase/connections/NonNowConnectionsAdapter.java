/*
 * Renders ConnectionModel rows as photo, username and timestamp, with subclasses choosing the row
 * layout through getListLayoutId and filling the time field through setTimestamp. Rows are
 * recycled through a ViewHolder kept as the row's tag, and the photo view's own tag holds the URI
 * it last requested.
 */
package com.sylevia.firstbase.connections;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ConnectionModel;
import com.sylevia.firstbase.util.Utils;

import java.text.SimpleDateFormat;

public abstract class NonNowConnectionsAdapter extends
		BaseConnectionsPagerAdapter<ConnectionModel> {

	public NonNowConnectionsAdapter(ConnectionsPagerActivity context) {
		super(context);
	}

	/**
	 * Quoted parts are literal text, so a row reads "Viewed" or "Favorited", then month/day/year
	 * and a 12-hour time with AM or PM.
	 */
	protected static final SimpleDateFormat viewFormat=new SimpleDateFormat("'Viewed' M/d/yyyy',' h:mm a");
	protected static final SimpleDateFormat favoriteFormat=new SimpleDateFormat("'Favorited' M/d/yyyy',' h:mm a");
	protected class ViewHolder {
		ImageView photo;
		TextView username;
		TextView match_time;

	}

	public abstract int getListLayoutId();
	public abstract void setTimestamp(ConnectionModel match, ViewHolder holder);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ConnectionModel match = getMatchAtPosition(position);

		ViewHolder holder = null;
		// New rows inflate the subclass layout and keep their view lookups in a holder; recycled
		// rows reuse that holder.
		if (convertView == null) {
			convertView = mInflater.inflate(getListLayoutId(), null);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView
					.findViewById(R.id.match_picture);
			holder.username = (TextView) convertView
					.findViewById(R.id.username);
			holder.match_time = (TextView) convertView
					.findViewById(R.id.match_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object holderTag = holder.photo.getTag();

		// When a recycled row last showed a different URI, its old picture is cleared so it does
		// not stay visible while the new one loads.
		if (holderTag == null
				|| !((String) holderTag).equals(match.getProfile()
						.getPhotoURI())) {
			holder.photo.setImageDrawable(null);

		}
		holder.username.setText(match.getProfile().getUsername());
		if (Utils.isPhotoUriOk(match.getProfile().getPhotoURI())) {

			holder.photo.setTag(match.getProfile().getPhotoURI());
			mApp.photoCache.DisplayImage(match.getProfile()
					.getPhotoURI(), mContext, holder.photo, false);
		} else {
			// Any gender other than "MALE", in any letter case, gets the female silhouette.
			if (match.getProfile().getGender().equalsIgnoreCase("MALE")) {
				holder.photo.setImageResource(R.drawable.silhouette_male);
			} else {
				holder.photo.setImageResource(R.drawable.silhouette_female);
			}
		}

		// Tapping the photo opens the same profile as tapping the row.
		holder.photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.viewProfile(position);

			}
		});


		setTimestamp(match, holder);

		return convertView;
	}
}

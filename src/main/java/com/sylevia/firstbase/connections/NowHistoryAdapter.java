/*
 * Renders each NowMatchModel row of the connections history list, reusing row views through a
 * ViewHolder kept as the view's tag. getView fills in the username, a status sentence picked by
 * setMatchInfo from the workflow status, the photo (a cached image or a gender silhouette) and a
 * last-update time. getMatchWithID and setMatchWithID find and replace a match by workflow ID,
 * searching only the list picked by the inherited toggle field.
 */
package com.sylevia.firstbase.connections;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.NowMatchModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NowHistoryAdapter extends BaseConnectionsPagerAdapter<NowMatchModel> {
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		ImageView photo;
		TextView username;
		TextView status;
		TextView match_time;
	}

	/**
	 * The quoted 'Updated' and ',' are printed as literal text in front of the date and time.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("'Updated' M/d/yyyy',' h:mm a");

	public NowHistoryAdapter(ConnectionsPagerActivity context) {
		super(context);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NowMatchModel match = getMatchAtPosition(position);
		ViewHolder holder;

		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.connections_now_history_list_item, null);
			holder = new ViewHolder();

			holder.photo = (ImageView) convertView.findViewById(R.id.match_picture);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.match_time = (TextView) convertView.findViewById(R.id.match_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The image is cleared only when the row last showed a different URI (or none). A recycled
		// row then never briefly shows another match's photo, and a row bound again to the same
		// URI keeps its image.
		if (holder.photo.getTag() == null || !((String) holder.photo.getTag()).equals(match.getProfile().getPhotoURI())) {
			holder.photo.setImageDrawable(null);
		}

		holder.username.setText(match.getProfile().getUsername());
		setMatchInfo(match, holder.status);
		if(match.getProfile().getPhotoURI() != null) {
			// Records which URI this ImageView should show, for the check above on the next bind.
			holder.photo.setTag(match.getProfile().getPhotoURI());
			mApp.photoCache.DisplayImage(match.getProfile().getPhotoURI(), mContext, holder.photo, false);
		} else if(match.getProfile().getGender().equalsIgnoreCase("MALE")){
			holder.photo.setImageResource(R.drawable.silhouette_male);
		} else {
			holder.photo.setImageResource(R.drawable.silhouette_female);
		}

		// The listener is set again on every bind so the captured position belongs to the row's
		// current match.
		holder.photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.viewProfile(position);
			}
		});

		// -1 means no update time is known.
		if (match.getLastUpdate() != -1) {
			holder.match_time.setText(format.format(new Date(match.getLastUpdate())));
		} else {
			holder.match_time.setText("Updated some time ago...");
		}

		return convertView;
	}

	/**
	 * Unknown statuses set empty text, so a recycled row does not keep the previous match's
	 * status. "he" is the profile's own pronoun from getHeOrShe and starts most sentences.
	 */
	private void setMatchInfo(NowMatchModel match, TextView text) {
		String status = match.getWorkflowStatus();
		String he = match.getProfile().getHeOrShe();

		if(status.equalsIgnoreCase("IM_WAITING")) {
			text.setText(he+" hasn't responded yet.");
		} else if(status.equalsIgnoreCase("REJECTED")) {
			text.setText(he+" said 'Not now'.");
		} else if(status.equalsIgnoreCase("MISSED")) {
			text.setText("You missed each other.");
		} else if(status.equalsIgnoreCase("EXPIRED_NEARBY")) {
			text.setText("Neither of you responded.");
		} else if(status.equalsIgnoreCase("IM_UNANSWERED")) {
			text.setText(he+" didn't respond in time.");
		} else if(status.equalsIgnoreCase("REJECTOR")) {
			text.setText("You said 'Not now'.");
		} else if(status.equalsIgnoreCase("YOURE_UNANSWERED")) {
			text.setText("You didn't respond in time.");
		} else if(status.equalsIgnoreCase("BLOCKER")) {
			text.setText("You said 'Never'.");
		} else if(status.equalsIgnoreCase("BLOCKED")) {
			text.setText(he+" said 'Never'.");
		} else if(status.equalsIgnoreCase("UNBLOCKED")) {
			text.setText(he+" unblocked you.");
		} else if(status.equalsIgnoreCase("UNBLOCKER")) {
			text.setText("You unblocked "+match.getProfile().getHimOrHer()+".");
		} else if(status.equalsIgnoreCase("EXPIRED")) {
			text.setText("Your chat session expired.");
		} else if(status.equalsIgnoreCase("ESTABLISHED")) {
			text.setText("You both said YES! Chat now!");
		} else {
			text.setText("");
		}
	}

	@Override
	public NowMatchModel getMatchWithID(String wid) {
		List<NowMatchModel> matches = getMatches(toggle);
		for(NowMatchModel m:matches) {
			if(m.getWorkflowID().equalsIgnoreCase(wid)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public void setMatchWithID(Object mObj, String wid) {
		List<NowMatchModel> list = getMatches(toggle);
		NowMatchModel match = getMatchWithID(wid);
		int loc = list.indexOf(match);
		list.set(loc, (NowMatchModel) mObj);
	}
}

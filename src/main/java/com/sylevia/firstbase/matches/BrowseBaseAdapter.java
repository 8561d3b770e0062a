/*
 * Lists browse profiles two to a row: getCount reports half the profile count rounded up, and
 * getView maps row n to profile indices 2n and 2n+1. The backing list is replaced, extended or
 * cleared from outside, and the setter and the clearer also tell the owning BrowseMatchesPagerItem
 * to show the footer or reset its page number. Each cell is bound by populateContainer, and
 * tapping a cell hands its profile and list index back to viewProfile.
 */
package com.sylevia.firstbase.matches;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BrowseBaseAdapter extends BaseAdapter {

	/**
	 * setMatches stores the caller's list itself, so later appendMatches and clearMatches calls
	 * change that same list.
	 */
	private List<ProfileModel> matches = new ArrayList<ProfileModel>();
	private MatchesPagerActivity mContext;
	private FirstBaseApplication mApp;
	private LayoutInflater mInflater;
	private BrowseMatchesPagerItem mBrowse;

	public BrowseBaseAdapter(MatchesPagerActivity context,
			BrowseMatchesPagerItem browseItemContext) {
		mContext = context;
		mApp = (FirstBaseApplication) context.getApplication();
		mInflater = LayoutInflater.from(mContext);
		mBrowse = browseItemContext;
	}

	public List<ProfileModel> getMatches() {
		return matches;
	}

	public void setMatches(List<ProfileModel> matches) {
		this.matches = matches;
		// The footer is shown only when at least a full page is held; a shorter list leaves the
		// footer state as it was.
		if (matches.size() >= MatchesPagerActivity.MAX_LIST_SIZE) {
			mBrowse.showNextButtonFooter();
		}
	}

	public void appendMatches(List<ProfileModel> matches) {
		this.matches.addAll(matches);
	}

	public void clearMatches() {
		this.matches.clear();
		// Besides emptying the list, the page counter goes back to zero.
		mBrowse.setPageNumber(0);
	}

	/**
	 * Rows are the profile count halved and rounded up: 5 profiles give 2 + 1 = 3 rows, 4 give 2,
	 * and 0 give 0.
	 */
	public int getCount() {
		return (matches.size() / 2)
				+ (matches.size() % 2 == 0 ? 0 : 1);
	}

	public int getListSize() {
		return matches.size();
	}

	/**
	 * Unlike getView, position here is an index into the profile list, not a row number.
	 */
	public Object getItem(int position) {
		return matches.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public ProfileModel getMatchAtPosition(int position) {
		return matches.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos1 = position * 2;
		// The clamp keeps pos2 in range on a short last row: with 5 profiles, row 2 gives pos1 = 4
		// and pos2 = min(5, 4) = 4, so pos1 == pos2 marks a single-profile row.
		final int pos2 = Math.min(pos1 + 1,
				getListSize() - 1);

		ProfileModel match1 = getMatchAtPosition(pos1);
		ProfileModel match2 = getMatchAtPosition(pos2);

		// Here we use a view holder pattern
		ViewHolderTuple holder;
		// Views are inflated and looked up once, then the holder is kept in the tag and reused
		// when the row is recycled.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.browse_matches_list_item, null);

			holder = new ViewHolderTuple();
			holder.match1 = new ViewHolder();
			holder.match2 = new ViewHolder();

			View container1 = convertView.findViewById(R.id.match1);
			View container2 = convertView.findViewById(R.id.match2);

			holder.match1.container = container1;
			holder.match1.photo = (ImageView) container1.findViewById(R.id.photo);
			holder.match1.username = (TextView) container1
					.findViewById(R.id.username);
			holder.match1.distance = (TextView) container1
					.findViewById(R.id.distance);
			holder.match1.age = (TextView) container1.findViewById(R.id.age);
			holder.match1.lastActive = (TextView) container1
					.findViewById(R.id.last_active);
			holder.match1.distanceLabel = (TextView) container1
					.findViewById(R.id.distance_label);
			holder.match1.lastActiveLabel = (TextView) container1
					.findViewById(R.id.last_active_label);

			holder.match2.container = container2;
			holder.match2.photo = (ImageView) container2.findViewById(R.id.photo);
			holder.match2.username = (TextView) container2
					.findViewById(R.id.username);
			holder.match2.distance = (TextView) container2
					.findViewById(R.id.distance);
			holder.match2.age = (TextView) container2.findViewById(R.id.age);
			holder.match2.lastActive = (TextView) container2
					.findViewById(R.id.last_active);
			holder.match2.distanceLabel = (TextView) container2
					.findViewById(R.id.distance_label);
			holder.match2.lastActiveLabel = (TextView) container2
					.findViewById(R.id.last_active_label);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolderTuple) convertView.getTag();
		}
		
		populateContainer(holder.match1, match1, pos1);

		// A recycled row may have had its second cell hidden, so it must be made visible again
		// before it is filled. INVISIBLE keeps the hidden cell's layout space, unlike GONE.
		if (pos1 != pos2) {
			holder.match2.container.setVisibility(View.VISIBLE);
			populateContainer(holder.match2, match2, pos2);
		} else {
			holder.match2.container.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	private void populateContainer(ViewHolder holder, final ProfileModel match,
			final int position) {
		// The photo view's tag holds the URL it last displayed. The image is cleared only when
		// that URL differs, so a recycled cell does not keep showing another profile's photo while
		// the new one loads.
		String capturedPhotoUrl = (String) holder.photo.getTag();
		if (capturedPhotoUrl == null || !capturedPhotoUrl.equals(match.getPhotoURI())) {
			holder.photo.setImageDrawable(null);
		}
		holder.username.setText(match.getUsername());
		holder.distance.setText(match.getDisplayDistance());
		holder.age.setText(match.getAge().toString());

		// A null last-active string hides both the label and the value, and their space is
		// removed.
		String lastActiveText = match.getLastActiveString();
		if (lastActiveText != null) {
			// set view to visible
			holder.lastActiveLabel.setVisibility(View.VISIBLE);
			holder.lastActive.setVisibility(View.VISIBLE);
			holder.lastActive.setText(lastActiveText);
		} else {
			// nothing. set views to gone
			holder.lastActiveLabel.setVisibility(View.GONE);
			holder.lastActive.setVisibility(View.GONE);
		}
		
		// Both a null URI and the literal text "null" count as having no photo. In that case a
		// silhouette is shown, the male one only for gender "MALE" in any case and the female one
		// otherwise.
		if (match.getPhotoURI() != null && !"null".equalsIgnoreCase(match.getPhotoURI())) {
			holder.photo.setTag(match.getPhotoURI());
			mApp.photoCache.DisplayImage(match.getPhotoURI(),
					mContext, holder.photo, true);
		} else {
			if (match.getGender().equalsIgnoreCase("MALE")) {
				holder.photo.setImageResource(R.drawable.silhouette_male);
			} else {
				holder.photo.setImageResource(R.drawable.silhouette_female);
			}
		}
		// A new listener is set on every bind, so a recycled container opens the profile and index
		// it shows now, not the ones it showed before.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBrowse.viewProfile(match, position);
			}
		});
		
		holder.distanceLabel.setText(Utils.getDistanceOrLocationStr(
				match.getDisplayDistance()) + ":");
	}

	/**
	 * Holds the two cells of one row so that recycled rows skip the view lookups.
	 */
	private class ViewHolderTuple {
		ViewHolder match1;
		ViewHolder match2;
	}

	private class ViewHolder {
		View container;
		ImageView photo;
		TextView username;
		TextView distance;
		TextView age;
		TextView lastActive;
		TextView distanceLabel;
		TextView lastActiveLabel;
	}

}

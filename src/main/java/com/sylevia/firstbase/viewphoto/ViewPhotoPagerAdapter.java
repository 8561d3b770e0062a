package com.sylevia.firstbase.viewphoto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One ViewPhotoFragment per photo URL. The list is the same object the activity passes in, not a
 * copy.
 */
public class ViewPhotoPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<String> photos;

	public ViewPhotoPagerAdapter(FragmentManager fm, ArrayList<String> photos) {
		super(fm);
		this.photos = photos;
	}

	@Override
	public Fragment getItem(int position) {
		return ViewPhotoFragment.newInstance(photos.get(position));
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	/**
	 * One pager page: a ViewPhotoView for the URL in its "url" argument.
	 */
	public static class ViewPhotoFragment extends Fragment {

		static ViewPhotoFragment newInstance(String url) {
			ViewPhotoFragment f = new ViewPhotoFragment();
			Bundle args = new Bundle();
			args.putString("url", url);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return new ViewPhotoView(getActivity(), getArguments());
		}
	}
}

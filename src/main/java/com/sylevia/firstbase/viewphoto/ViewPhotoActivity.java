/*
 * Shows a list of photo URLs from the "photos" intent extra in a ViewPager, with previous and next
 * buttons and an "n of m" label. Each page change reaches showPhoto through onPageSelected, which
 * records the position and updates the label and the buttons. The only assignment to pager is in
 * cacheViewHandles, so that method must have run by the time onCreate uses pager after
 * super.onCreate.
 */
package com.sylevia.firstbase.viewphoto;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.R;

import java.util.ArrayList;

public class ViewPhotoActivity extends AbstractFirstBaseActivity implements View.OnClickListener {
	private ViewPhotoPagerAdapter adapter;
	private ViewPager pager;
	private Button prevPhoto, nextPhoto;
	private TextView exit, photoCount;
	/**
	 * Position last shown. prevPhoto and nextPhoto move relative to it.
	 */
	private int currentPhoto = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras()!=null && getIntent().hasExtra("photos")) {
			ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
			// Without the extra, adapter stays null, and showPhoto is not called below.
			adapter = new ViewPhotoPagerAdapter(getSupportFragmentManager(), photos);
		}
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	        @Override
	        public void onPageScrollStateChanged(int state) {
	            // ignore pager state
	        }

	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            // ignore scroll position
	        }

	        @Override
	        public void onPageSelected(int position) {
	            // show the selected photo when the page changes
	            showPhoto(position);
	        }
	    });
		
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentPhoto);
		// The pager reports no change for the page it starts on, so the first photo's label and
		// buttons are set here.
		if (adapter != null) {
			showPhoto(currentPhoto);
		}
	}
	
	@Override
	public void cacheViewHandles() {
		pager = (ViewPager) findViewById(R.id.pager);
		prevPhoto = (Button) findViewById(R.id.prev_photo);
		nextPhoto = (Button) findViewById(R.id.next_photo);
		exit = (TextView) findViewById(R.id.exit);
		photoCount = (TextView) findViewById(R.id.photo_count);
		
	}

	@Override
	protected int getViewId() {
		return R.layout.viewphoto;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}
	
	@Override
	protected void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		prevPhoto.setOnClickListener(this);
		nextPhoto.setOnClickListener(this);
		exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev_photo:
			prevPhoto();
			break;
		case R.id.next_photo:
			nextPhoto();
			break;
		case R.id.exit:
			// Exit always returns RESULT_CANCELED to the caller.
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	private void prevPhoto() {
		// Clamped at the first page. At position 0, setCurrentItem(0) leaves the page as it is.
		pager.setCurrentItem(Math.max(0, currentPhoto-1));
	}
	
	private void nextPhoto() {
		// Clamped at the last page. With 3 photos at position 2, min(3, 2) keeps position 2.
		pager.setCurrentItem(Math.min(currentPhoto+1, adapter.getCount()-1));
	}
	
	private void showPhoto(int position) {
		addView();
		FlurryAgent.onPageView();
		// Stored before the buttons are updated, so later prev and next clicks start from this
		// position.
		currentPhoto = position;
		// Position is zero-based, so the first of 3 photos shows "1 of 3".
		photoCount.setText((position+1)+" of "+adapter.getCount());
		if (position==0)
			prevPhoto.setVisibility(View.INVISIBLE);
		else
			prevPhoto.setVisibility(View.VISIBLE);
		// Next is hidden only on the last page. With 3 photos, positions 0 and 1 show it and
		// position 2 hides it.
		if (position<adapter.getCount()-1)
			nextPhoto.setVisibility(View.VISIBLE);
		else
			nextPhoto.setVisibility(View.INVISIBLE);
	}
}

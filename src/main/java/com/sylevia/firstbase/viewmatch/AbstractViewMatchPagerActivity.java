/*
 * Pages through the list of matches passed in the launching intent, one fragment per match, with
 * previous and next buttons and a grid button that closes the screen. handleExtras builds the
 * adapter and the starting index, and cacheViewHandles finds the pager and buttons. onCreate
 * connects them after super.onCreate, which must already have run both methods. Every page change,
 * by swipe or by button, goes through populateMatch, which refreshes the button visibility,
 * currentlyShownMatch and the username.
 */
package com.sylevia.firstbase.viewmatch;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.IProfileModel;
import com.sylevia.firstbase.db.ProfileFacade;

import java.util.ArrayList;

public class AbstractViewMatchPagerActivity extends AbstractViewMatchActivity
		implements View.OnClickListener {

	private ViewMatchPagerAdapter adapter;
	private ViewPager pager;
	/**
	 * Position of the page on screen; set from the "position" extra, then kept in step by
	 * onPageSelected and the prev/next buttons.
	 */
	private int index;
	private Button nextButton;
	private Button prevButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pager and adapter are only assigned in cacheViewHandles and handleExtras, so
		// super.onCreate must have called both before these lines run.
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				index = position;
				populateMatch(index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		this.pager.setAdapter(this.adapter);
		// Moving a fresh pager to page 0 selects nothing new and fires no onPageSelected, so the
		// check below populates the first match directly; any other start index reaches
		// populateMatch through the listener.
		this.pager.setCurrentItem(this.index);
		if (this.index == 0) {
			this.populateMatch(index);
		}
	}

	@Override
	protected void displayMatch() {
		// Nothing to do
	}

	@Override
	public void cacheViewHandles() {
		super.cacheViewHandles();
		this.pager = (ViewPager) findViewById(R.id.pager);
		this.prevButton = (Button) findViewById(R.id.prev_match);
		this.prevButton.setVisibility(Button.VISIBLE);
		this.nextButton = (Button) findViewById(R.id.next_match);
		this.nextButton.setVisibility(Button.VISIBLE);
	}

	@Override
	public void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		this.prevButton.setOnClickListener(this);
		this.nextButton.setOnClickListener(this);
		findViewById(R.id.grid_button).setOnClickListener(this);
	}

	@Override
	public void handleExtras() {
		// various other pieces of data we need
		Bundle extras = this.getIntent().getExtras();

		ArrayList<IProfileModel> matches = extras
				.getParcelableArrayList("matches");
		this.adapter = new ViewMatchPagerAdapter(getSupportFragmentManager(),
				matches);
		// the position of the initially-shown match
		this.index = extras.getInt("position");

		// Loads the stored profile for the starting match by user ID, so currentlyShownMatch is
		// set before any page is selected.
		currentlyShownMatch = ProfileFacade.findByUserID(this, matches.get(
				index).getProfile().getUserID());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.prev_match) {
			// The buttons only move the pager; onPageSelected then runs populateMatch for the new
			// page.
			index--;
			this.pager.setCurrentItem(index);
		} else if (v.getId() == R.id.next_match) {
			index++;
			this.pager.setCurrentItem(index);
		} else if (v.getId() == R.id.grid_button) {
			// Returns to the caller with RESULT_CANCELED.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * With three matches, index 0 hides prev, index 2 hides next, and index 1 shows both; a single
	 * match hides both.
	 */
	private void populateMatch(int index) {
		this.addViewWithUnique();
		// show the prev button if we're not at the beginning
		if (index == 0) {
			this.prevButton.setVisibility(Button.GONE);
		} else {
			this.prevButton.setVisibility(Button.VISIBLE);
		}
		// show the next button if we're not at the end
		if (index == this.adapter.getCount() - 1) {
			this.nextButton.setVisibility(Button.GONE);
		} else {
			this.nextButton.setVisibility(Button.VISIBLE);
		}
		// Replaces the match with the copy from getFreshMatch before its username is shown.
		currentlyShownMatch = this.adapter.getMatch(index).getFreshMatch(this);
		username
				.setText(currentlyShownMatch.getProfile()
						.getUsername());
	}
}

/*
 * Shows the lists of people the user has favorited, viewed or blocked, with three radio toggles
 * choosing which list is shown. Each ToggleType constant supplies the empty-list panel for its
 * list. The first time a panel is needed it is inflated from a ViewStub, and later calls find the
 * panel already inflated. Opening a panel hides the other constants' panels and wires a browse
 * button that records click stats and opens MatchesPagerActivity for a result. A toggle click
 * changes the inherited toggle field and refreshes the list through notifyToggleChanged.
 */
package com.sylevia.firstbase.connections;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RadioButton;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.util.StatsHelper;

public class VisitedPagerItem extends NonNowConnectionsPagerItem {
	
	/**
	 * Each constant pairs a ViewStub id with the id its inflated layout takes, and getView returns
	 * that panel with its browse button wired.
	 */
	public enum ToggleType implements IToggleType {
		Favorited {
			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				
				Button button = (Button) importPanel.findViewById(R.id.browse_button);
				// setOnClickListener replaces any earlier listener, so calling getView again does
				// not stack click handlers on the same button.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						browseProfiles(context);
					}
				});
				
				return importPanel;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_favorited_stub;
			}
			
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_favorited;
			}
		},
		
		Viewed {
			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				
				Button button = (Button) importPanel.findViewById(R.id.browse_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						browseProfiles(context);
					}
				});
				
				return importPanel;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_viewed_stub;
			}
			
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_viewed;
			}
		},
		
		Blocked {
			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				
				Button button = (Button) importPanel.findViewById(R.id.browse_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						browseProfiles(context);
					}
				});
				
				return importPanel;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_blocked_stub;
			}
			
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_blocked;
			}
		};

		public View inflateViewStubOrGetView(View parent) {
			View importPanel;
			// ViewStub.inflate removes the stub from the hierarchy, so the stub id only resolves
			// before the first inflation; after that, the inflated id is looked up instead.
			if (parent.findViewById(getViewStubId()) != null) {
				importPanel = ((ViewStub)parent.findViewById(getViewStubId())).inflate();
			} else {
				importPanel = parent.findViewById(getInflatedViewStubId());
			}
			
			// Runs on both the first inflation and later lookups, so switching toggles always
			// hides the panels left by the other constants.
			hideOtherViews(parent);
			return importPanel;
		}
		
		public void browseProfiles(Activity context) {
			Intent intent = new Intent(context, MatchesPagerActivity.class);
			// The request code lets ConnectionsPagerActivity tell this launch apart when the
			// result comes back.
			intent.putExtra("page", 1);
			context.startActivityForResult(intent, ConnectionsPagerActivity.BROWSE_PROFILES_RESULT);
		}
		
		@Override
		public void hideOtherViews(View parent) {
			//hide other views if displayed
			for (IToggleType type: ToggleType.values()) {
				if (this == type) continue;
				
				// A constant whose stub was never inflated has no view under its inflated id, so
				// it returns null and is skipped.
				View v = parent.findViewById(type.getInflatedViewStubId());
				if (v != null) v.setVisibility(View.GONE);
			}
		}
		
		public void addClickStat(Activity context) {
			// Enum toString returns the constant's name, so a click on the Viewed panel records
			// "Connections_NoMatches_Viewed_CLICK" and then the same key with "_UNIQUE".
			String statKey = "Connections_NoMatches_" + toString() + "_CLICK";
			// track total clicks
			StatsHelper.addStat(context, statKey);
			// track unique users who clicked
			StatsHelper.addStat(context, statKey + "_UNIQUE");
		}
	}

	private RadioButton favoritedToggle;
	private RadioButton viewedToggle;
	private RadioButton blockedToggle;
	
	/**
	 * toggleContainer and listView come from the superclass constructor, so the radio buttons can
	 * only be looked up after super returns.
	 */
	public VisitedPagerItem(ConnectionsPagerActivity context) {
		super(context, new VisitedAdapter(context), R.layout.connections_visited_item);
		
		favoritedToggle = (RadioButton) toggleContainer.findViewById(R.id.favorited_toggle_button);
		viewedToggle = (RadioButton) toggleContainer.findViewById(R.id.viewed_toggle_button);
		blockedToggle = (RadioButton) toggleContainer.findViewById(R.id.blocked_toggle_button);
		
		favoritedToggle.setOnClickListener(this);
		viewedToggle.setOnClickListener(this);
		blockedToggle.setOnClickListener(this);
		
		toggle = ToggleType.Favorited;
	}

	@Override
	public void onClick(View v) {
		// A click on any other view leaves toggle unchanged but still refreshes the list.
		if (v.equals(favoritedToggle)) {
			toggle = ToggleType.Favorited;
		} else if (v.equals(viewedToggle)) {
			toggle = ToggleType.Viewed;
		} else if (v.equals(blockedToggle)) {
			toggle = ToggleType.Blocked;
		}
		// The scroll listener is detached while notifyToggleChanged swaps the list, so scroll
		// callbacks raised during the swap do not reach this item. It is reattached afterwards.
		listView.setOnScrollListener(null);
		notifyToggleChanged();
		listView.setOnScrollListener(this);
	}
}

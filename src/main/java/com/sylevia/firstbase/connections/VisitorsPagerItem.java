/*
 * Shows the lists of people who favorited or viewed the user, switched by two radio toggles. The
 * two ToggleType constants follow the same pattern: each inflates its stub-backed empty panel
 * once, hides the other panel, and wires an edit-profile button. That button records click stats
 * and opens EditFullProfileActivity with the stored profile as JSON. Premium state controls an
 * upsell footer and the page number, and clearMatches empties stored data, page numbers and
 * adapter lists for both types.
 */
package com.sylevia.firstbase.connections;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RadioButton;

import com.sylevia.firstbase.EditFullProfileActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;

import org.json.JSONObject;

public class VisitorsPagerItem extends NonNowConnectionsPagerItem {
	
	/**
	 * Package-private, and its constants are passed to ConnectionFacade and the adapter as the
	 * connection types to act on.
	 */
	enum ToggleType implements IToggleType {
		FavoritedMe {
			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				
				Button button = (Button) importPanel.findViewById(R.id.edit_profile_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						editProfile(context);
					}
				});
				
				return importPanel;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_favoritedme_stub;
			}
			
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_favoritedme;
			}
		},
		ViewedMe {
			@Override
			public View getView(final Activity context, View parent) {
				View importPanel = inflateViewStubOrGetView(parent);
				
				Button button = (Button) importPanel.findViewById(R.id.edit_profile_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addClickStat(context);
						editProfile(context);
					}
				});
				
				return importPanel;
			}

			@Override
			public int getViewStubId() {
				return R.id.no_matches_viewedme_stub;
			}
			
			@Override
			public int getInflatedViewStubId() {
				return R.id.no_matches_viewedme;
			}
		};

		public View inflateViewStubOrGetView(View parent) {
			View importPanel;
			if (parent.findViewById(getViewStubId()) != null) {
				// ViewStub.inflate removes the stub, so the stub id resolves only before the first
				// inflation; later calls find the panel by its inflated id.
				importPanel = ((ViewStub)parent.findViewById(getViewStubId())).inflate();
			} else {
				importPanel = parent.findViewById(getInflatedViewStubId());
			}
			
			hideOtherViews(parent);
			return importPanel;
		}
		
		/**
		 * Builds the JSON from every entry in the private "profile" preferences file.
		 * startActivity is used instead of startActivityForResult, so no result returns to this
		 * screen.
		 */
		static void editProfile(Activity context) {
			Intent intent = new Intent(context, EditFullProfileActivity.class);
			SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
			intent.putExtra("json", new JSONObject(prefs.getAll()).toString());
			intent.putExtra("profile", true);
			context.startActivity(intent);
		}
		
		@Override
		public void hideOtherViews(View parent) {
			//hide other views if displayed
			for (IToggleType type: ToggleType.values()) {
				if (this == type) continue;
				
				// Null for a constant whose stub was never inflated, which is then skipped.
				View v = parent.findViewById(type.getInflatedViewStubId());
				if (v != null) v.setVisibility(View.GONE);
			}
		}
		
		public void addClickStat(Activity context) {
			// The name comes from the enum constant, for example
			// "Connections_NoMatches_FavoritedMe_CLICK", followed by the "_UNIQUE" variant.
			String statKey = "Connections_NoMatches_" + toString() + "_CLICK";
			// track total clicks
			StatsHelper.addStat(context, statKey);
			// track unique users who clicked
			StatsHelper.addStat(context, statKey + "_UNIQUE");
		}
	}
	
	private RadioButton favoritedToggle;
	private RadioButton viewedToggle;

	public VisitorsPagerItem(ConnectionsPagerActivity context) {
		super(context, new VisitorsAdapter(context), R.layout.connections_visitors_item);

		// Both lookups depend on toggleContainer, which the superclass constructor sets up.
		favoritedToggle = (RadioButton) toggleContainer.findViewById(R.id.favorited_toggle_button);
		viewedToggle = (RadioButton) toggleContainer.findViewById(R.id.viewed_toggle_button);

		favoritedToggle.setOnClickListener(this);
		viewedToggle.setOnClickListener(this);
		
		toggle = ToggleType.FavoritedMe;
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(favoritedToggle)) {
			toggle = ToggleType.FavoritedMe;
			// Detached so scroll callbacks raised while notifyToggleChanged swaps the list do not
			// reach this item, then reattached.
			listView.setOnScrollListener(null);
			notifyToggleChanged();
			listView.setOnScrollListener(this);
		} else if (v.equals(viewedToggle)) {
			toggle = ToggleType.ViewedMe;
			listView.setOnScrollListener(null);
			notifyToggleChanged();
			listView.setOnScrollListener(this);
		} else if (v.equals(subscribeButton)) {
			// subscribeButton comes from the superclass, and the upgrade path receives the current
			// toggle's name in lower case, for example "viewedme".
			mContext.startUpgradePath(null, toggle.toString().toLowerCase(), false);
		}
	}
	
	@Override
	protected void setUpsellFooter(boolean isPremium, boolean enoughMatches) {
		// The footer shows only for a non-premium user with enough matches. For example, (false,
		// true) shows it, while (true, true) and (false, false) hide it.
		if (isPremium || !enoughMatches) {
			MyLogger.info("HIDING UPSELL FOOTER");
			hideUpsellFooter();
		} else {
			MyLogger.info("SHOWING UPSELL FOOTER");
			showUpsellFooter();
		}		
	}
	
	@Override
	protected void handlePremium(boolean isPremium, boolean enoughMatches) {
		super.handlePremium(isPremium, enoughMatches);
		if (!isPremium) {
			// Runs after super.handlePremium, so for non-premium users the page number is -1 once
			// this method returns.
			setPageNum(-1);
		}
	}
	
	public void clearMatches() {
		// Stored connections of both types are deleted first, then each type's page number is
		// reset to 0, and then the adapter's in-memory lists are emptied.
		ConnectionFacade.deleteConnectionsOfType(mContext, ToggleType.FavoritedMe);
		ConnectionFacade.deleteConnectionsOfType(mContext, ToggleType.ViewedMe);
		setPageNum(ToggleType.FavoritedMe, 0);
		setPageNum(ToggleType.ViewedMe, 0);
		getAdapter().clearMatches(ToggleType.FavoritedMe);
		getAdapter().clearMatches(ToggleType.ViewedMe);
	}
}

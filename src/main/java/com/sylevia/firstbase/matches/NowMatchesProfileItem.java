/*
 * Shows the current user's matches in a swipeable pager, or one of several "no matches" panels
 * when there are none. getMatches starts an asynchronous GetMatchesTask. Its reply comes back
 * through handleUrlSuccess or handleUrlError. A success is parsed into NowMatchModel objects and
 * given to the shared NowMatchAdapterHelper, or, when the list is empty, a NoMatchesScreenType is
 * picked by evaluating the enum constants in order. The mState field records whether the empty
 * view is showing, and the last parsed response is kept so the missed-match panel can read its
 * counts and profile.
 */
package com.sylevia.firstbase.matches;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.browsing.BrowsingProfileInterstitialActivity;
import com.sylevia.firstbase.connections.ConnectionsPagerActivity;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.GetMatchesTask;
import com.sylevia.firstbase.util.AnimationHelper;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;
import com.sylevia.firstbase.ViewMissedMatchActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowMatchesProfileItem extends MatchesPagerItem {

	private TextView matchCount;
	private TextView username;
	private ViewPager flipper;
	/**
	 * Index of the page the ViewPager last reported as selected; prev and next navigation step
	 * from this value rather than querying the pager.
	 */
	private int currentPage = 0;
	private NowMatchAdapterHelper adapterHelper;

	/**
	 * 0 means loading or showing content, 1 means an empty panel is showing; setEmptyView sets it
	 * to 1 and refresh resets it to 0.
	 */
	public int mState;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	/**
	 * The panel setEmptyView shows after the last parsed response. handleGetMatchesSuccess clears
	 * it to null and then reselects it.
	 */
	public NoMatchesScreenType mNoMatchesScreen = NoMatchesScreenType.EditPreferences;
	/**
	 * Last successfully parsed matches response. If a later body fails to parse, the earlier
	 * object stays here and the missed-match panel reads from it.
	 */
	private JSONObject response;
	private View importPanel;

	NowMatchesProfileItem(MatchesPagerActivity context, NowMatchAdapterHelper adapterHelper) {
		super(context, R.layout.now_matches_profile_item);
		this.adapterHelper = adapterHelper;
		slideLeftIn = AnimationHelper.inFromRightAnimation();
		slideLeftOut = AnimationHelper.outToLeftAnimation();
		slideRightIn = AnimationHelper.inFromLeftAnimation();
		slideRightOut = AnimationHelper.outToRightAnimation();
		// flipper is only assigned in cacheViews, so that method must already have run by this
		// point or this line throws.
		flipper.setAdapter(adapterHelper.getPagerAdapter());
		setLoadingView();

	}

	@Override
	public void cacheViews() {
		super.cacheViews();
		emptyContainer = layout.findViewById(R.id.match_empty_container);
		emptyContainer.setVisibility(View.GONE);
		loadingContainer = layout.findViewById(R.id.match_loading_container);
		contentContainer = layout.findViewById(R.id.match_content_container);
		username = (TextView) layout.findViewById(R.id.username);
		matchCount = (TextView) layout.findViewById(R.id.match_count);
		flipper = (ViewPager) layout.findViewById(R.id.flipper);
		// Keeps currentPage in step with swipes as well as with button navigation, because prev
		// and next both read it.
		flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pageNum) {
				MyLogger.info("Current Page: " + pageNum);
				currentPage = pageNum;
			}
		});

	}

	@Override
	public void setupClickListeners() {
		super.setupClickListeners();

	}

	@Override
	public void showTab() {
		super.showTab();
		// Fetching is asynchronous, so this notify redraws the adapter's current list; the new
		// matches arrive later in handleGetMatchesSuccess.
		getMatches();
		adapterHelper.notifyDataSetChanged();
	}

	@Override
	public void hideTab() {
		super.hideTab();
	}

	@Override
	public void onClick(View view) {
		MyLogger.info("CLICK");
		MyLogger.info("PAGEBUTTONS", "on click hit");
		switch (view.getId()) {
		case R.id.prev_match:
			MyLogger.info("PAGEBUTTONS", "prev");
			// At page 0 the click does nothing; the Math.max is a second clamp for the same case.
			if(currentPage>0)
			flipper.setCurrentItem(Math.max(0, currentPage - 1));
			break;
		case R.id.next_match:
			MyLogger.info("PAGEBUTTONS", "next");
			// The upper bound is the number of matches, not the ViewPager's child count, which
			// holds only the pages built so far. On the last match the click does nothing.
			if(currentPage<adapterHelper.getMatches().size()-1)
			flipper.setCurrentItem(Math.min(adapterHelper.getMatches().size() - 1, currentPage + 1));
			break;
		}

	}

	/**
	 * Same bound check as the next_match click: with 5 matches the last index is 4, so from page 4
	 * nothing happens.
	 */
	public void nextClicked(){
		if(currentPage<adapterHelper.getMatches().size()-1)
		flipper.setCurrentItem(Math.min(adapterHelper.getMatches().size() - 1, currentPage + 1));
	}

	public void prevClicked(){
		if(currentPage>0)
		flipper.setCurrentItem(Math.max(0, currentPage - 1));
	}
	@Override
	public void refresh() {
		// Resetting to 0 lets handleGetMatchesError show the empty view again if the refetch
		// fails.
		mState = 0;
		setLoadingView();
		adapterHelper.clear();
		getMatches();
		adapterHelper.notifyDataSetChanged();
	}

	public NowMatchAdapterHelper getAdapterHelper() {
		return adapterHelper;
	}

	public ViewPager getFlipper() {
		return flipper;
	}


	@Override
	public void getMatches() {
		// The task delivers its result to the handleUrlSuccess or handleUrlError callbacks, tagged
		// with ResponseType.GetMatches so other response types are ignored here.
		GetMatchesTask task = new GetMatchesTask(mContext, FirstBaseActivity.ResponseType.GetMatches);
		task.setStates("NEARBY,WAITING_ON_ME");
		task.execute();
	}

	/*
	 * Event notifications
	 */
	@Override
	public boolean handleUrlSuccess(String response, FirstBaseActivity.ResponseType responseType) {
		// Returning true marks the response as handled; any other response type returns false and
		// is left for other handlers.
		if(responseType == FirstBaseActivity.ResponseType.GetMatches){
			try {
				this.response = new JSONObject(response);
			} catch (JSONException e) {
				MyLogger.error("ERROR", e.toString(), e);
			}
			// The raw string is passed on, not the parsed field, so a body that failed to parse
			// here fails again inside handleGetMatchesSuccess and is caught there.
			handleGetMatchesSuccess(response);
			return true;
		} else return false;
	}

	@Override
	public boolean handleUrlError(String response, int status, FirstBaseActivity.ResponseType responseType) {
		if(responseType == FirstBaseActivity.ResponseType.GetMatches){
			handleGetMatchesError(response, status);
			return true;
		} else return false;
	}

	public void handleGetMatchesError(String response, int status) {
		// Only a 400 with error code 1404 or 1406 gets the reauthentication path; any other
		// status, code or unparsable body falls through to the generic empty view and toast.
		if (status == 400) {
			try {
				JSONObject json = new JSONObject(response);
				if (json.getInt("errorCode") == 1404 || json.getInt("errorCode") == 1406) {	
					// Try to reauth the xmpp service, or recreate it if needed 
					if (mApp.reauthAndLoginToXMPPSafe(mContext)) { 
						// if we got this far we're good now, let's press on
						MyLogger.info("NowMatchesProfileItem", "reauthenticating...");
						// On a successful reauth the fetch is retried once from the start, and no
						// toast is shown.
						getMatches();
						return;
					} else {
						MyLogger.info("NowMatchesProfileItem", "showing bad password dialog");
						setEmptyView();
						Utils.showPasswordDialog(mContext);
						return;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The empty view is drawn only when it is not already up (mState 0), so a failed refresh
		// over an existing empty panel leaves it as is.
		if (mState == 0) setEmptyView();
		// The toast is skipped while the activity lacks window focus, for example behind a dialog.
		if (mContext.hasWindowFocus()) {
			Toast.makeText(mContext, "There was an error getting your matches", Toast.LENGTH_SHORT).show();
		}
	}


	private void handleGetMatchesSuccess(String response) {
		// Filled only from the "matches" array. If parsing throws part way, the entries added so
		// far are still handed to the adapter, unsorted.
		List<NowMatchModel> matches = new ArrayList<NowMatchModel>();
		boolean returnedMatches = false;
		try {
			JSONObject fullResponse = new JSONObject(response);
			JSONArray array = fullResponse.getJSONArray("matches");

			returnedMatches = (array.length() != 0); 

			if (!fullResponse.getBoolean("ctl_hasValidPhoto")) {
				mApp.showBadPhotoDialog(mContext);
			}

			if (fullResponse.has("ctl_premium")) {
				Utils.setUserPremium(mContext, fullResponse.getBoolean("ctl_premium"));
			}
			// Cleared so the loop below picks a fresh screen. If an exception happens before this
			// line, the previous choice survives, and a null here ends up as EditProfile in
			// setEmptyView.
			mNoMatchesScreen = null;


			if (!returnedMatches) {
				JSONObject counts = fullResponse.getJSONObject("counts");
				// Missed matches are the sum of three counters. For example EXPIRED_NEARBY 2,
				// YOURE_UNANSWERED 1 and REJECTED 0 give 3, which the evaluate checks receive.
				int totalMissedMatches = counts.getInt("EXPIRED_NEARBY")+counts.getInt("YOURE_UNANSWERED")
						+counts.getInt("REJECTED");

				SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.pref_file), Context.MODE_PRIVATE);
				boolean hasSeenNowMatch = prefs.getBoolean("hasSeenNowMatch", false);
				setEmptyView();

				// Declaration order is priority order: EditProfile, then EditPreferences, then
				// MatchHistory (whose evaluate always returns false), then MissedMatch. The first
				// constant returning true wins.
				for(NoMatchesScreenType screenType: NoMatchesScreenType.values()) {
					if (screenType.evaluate(mContext, hasSeenNowMatch, totalMissedMatches)) {
						mNoMatchesScreen = screenType;
						break;
					}
				}

				if (mNoMatchesScreen == null) {
					mNoMatchesScreen = NoMatchesScreenType.EditPreferences;
				}
			} else {
				MyLogger.debug(String.format("NEARBY matches response array contains %d entries", array.length()));
				for (int i = 0; i < array.length(); i++) {
					MyLogger.debug(String.format("*** entry %d", i));
					MyLogger.debug(array.getString(i));
					JSONObject object = new JSONObject(array.getString(i));
					NowMatchModel match = new NowMatchModel(object);
					matches.add(match);
					// Each match's profile is committed to the local store before the list is
					// sorted and shown.
					ProfileFacade.commit(mContext, match.getProfile());
				}
				// Sorted by the model's expiration comparator so the pager order follows expiry,
				// not server order.
				Collections.sort(matches, NowMatchModel.EXPIRATION_SORT_COMPARATOR);			
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		adapterHelper.setMatches(matches);
		adapterHelper.notifyDataSetChanged();
		if (matches.size() == 0) {
			setEmptyView(mNoMatchesScreen);
		} else {
			setShowContentView();
		}
		// The springboard callout shows the number of matches just parsed, so it drops to 0 on an
		// empty or failed response.
		SpringboardActivity.mMatchesCalloutCount = matches.size();
		SpringboardActivity.updateCalloutResultsInUi(mContext);
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void setShowContentView() {
		super.setShowContentView();
		layout.findViewById(R.id.match_bar).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.flipper).setVisibility(View.VISIBLE);
	}

	@Override
	public void setEmptyView() {
		setEmptyView(NoMatchesScreenType.EditPreferences);
	}
	/**
	 * The parameter shadows the field of the same name, so the null check below changes only the
	 * local value, not mNoMatchesScreen.
	 */
	public void setEmptyView(NoMatchesScreenType mNoMatchesScreen) {
		mContext.addView("Empty");
		if(mNoMatchesScreen == null){
			mNoMatchesScreen = NoMatchesScreenType.EditProfile;
		}
		// Only the chosen panel shows; one inflated by an earlier call is hidden.
		for (NoMatchesScreenType other : NoMatchesScreenType.values()) {
			// findViewById returns null for any panel whose stub was never inflated, so only
			// panels built earlier are toggled here.
			View panel = mContext.findViewById(other.getInflatedViewStubId());
			if (panel != null) panel.setVisibility(other == mNoMatchesScreen ? View.VISIBLE : View.GONE);
		}
		// response may still be null if no body has parsed yet; the missed-match panel then fails
		// inside its own try block and stays unfilled.
		mNoMatchesScreen.showNoMatchesScreen(mContext, importPanel, response);
		loadingContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.VISIBLE);
		layout.findViewById(R.id.match_bar).setVisibility(View.GONE);
		layout.findViewById(R.id.flipper).setVisibility(View.GONE);
		// Marks the empty view as showing so handleGetMatchesError does not redraw it.
		mState = 1;
	}
	/**
	 * Only changes the stored choice without redrawing. The next successful parse of a response
	 * clears and reselects it.
	 */
	public void setNoMatchesToMatchHistory(){
		mNoMatchesScreen=NoMatchesScreenType.MatchHistory;	
	}
	/**
	 * Each constant pairs a ViewStub id with the id its inflated layout is looked up by. evaluate
	 * decides eligibility from the same inputs for all constants, and showNoMatchesScreen fills
	 * and wires the panel.
	 */
	public enum NoMatchesScreenType {
		
		EditProfile(R.id.no_matches_viewstub_edit_profile, R.id.viewstub_scenario_one) {
			@Override
			public boolean evaluate(Context context, boolean hasSeenNowMatch, int totalMissedMatches) {
				return Utils.shouldSeeNoMatchesEditProfile(context, hasSeenNowMatch, totalMissedMatches); 
			}
			@Override
			public void showNoMatchesScreen(final MatchesPagerActivity context, View importpanel, JSONObject matchResponse) {
				context.addView("Empty_NoMatch");
				Button browseSuggestedProfiles = (Button) this.inflateViewStubOrGetView(context).findViewById(R.id.no_matches_browse_profiles);
				browseSuggestedProfiles.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.addClick("Empty_NoMatch_Browse");
						browseProfiles(context);
					}
				});
			}
		},EditPreferences(R.id.no_matches_viewstub_edit_preferences, R.id.viewstub_scenario_onehalf) {
			@Override
			public boolean evaluate(Context context, boolean hasSeenNowMatch, int totalMissedMatches) {
				return Utils.shouldSeeNoMatchesEditPreferences(context, hasSeenNowMatch, totalMissedMatches); 
			}
			@Override
			public void showNoMatchesScreen(final MatchesPagerActivity context, View importpanel, JSONObject matchResponse) {
				context.addView("Empty_NoMatch");
				Button browseSuggestedProfiles = (Button) this.inflateViewStubOrGetView(context).findViewById(R.id.no_matches_browse_profiles);
				browseSuggestedProfiles.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.addClick("Empty_NoMatch_Browse");
						browseProfiles(context);
					}
				});
			}
		},MatchHistory(R.id.no_matches_viewstub_match_history, R.id.viewstub_scenario_two) {
			@Override
			public boolean evaluate(Context context, boolean hasSeenNowMatch, int totalMissedMatches) {
				// Only reachable through setNoMatchesToMatchHistory or by passing it directly to
				// setEmptyView.
				return false;
			}
			
			@Override
			public void showNoMatchesScreen(final MatchesPagerActivity context, View importpanel, JSONObject matchResponse) {
				context.addView("Empty_NoMatch");
				Button browseSuggestedProfiles = (Button) this.inflateViewStubOrGetView(context).findViewById(R.id.no_matches_browse_profiles);
				browseSuggestedProfiles.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						context.addClick("Empty_NoMatch_Browse");
						browseProfiles(context);
					}
				});
			}
		},MissedMatch(R.id.no_matches_viewstub_user_profile, R.id.viewstub_scenario_three) {
			@Override
			public boolean evaluate(Context context, boolean hasSeenNowMatch, int totalMissedMatches) {
				return Utils.shouldSeeNoMatchesSeeMissedMatches(totalMissedMatches);
			}
			
			@Override
			public void showNoMatchesScreen(final MatchesPagerActivity context, View importpanel, JSONObject matchResponse) {
				context.addView("Empty_MissedMatch");
				View missedMatchPanel = this.inflateViewStubOrGetView(context);
				try {
					// The missed count is recomputed from the stored response rather than passed
					// in. It uses the same three counters as handleGetMatchesSuccess.
					JSONObject counts = matchResponse.getJSONObject("counts");
					int totalMissedMatches = counts.getInt("EXPIRED_NEARBY")+counts.getInt("YOURE_UNANSWERED")
							+counts.getInt("REJECTED");
					TextView missedCountText = (TextView) missedMatchPanel.findViewById(R.id.no_matches_users_profile_textview1);
					TextView bottomText = (TextView) missedMatchPanel.findViewById(R.id.bottom_text);
					final ImageView photoimage = (ImageView) missedMatchPanel.findViewById(R.id.photo);
					Button matchHistoryButton = (Button) missedMatchPanel.findViewById(R.id.no_matches_match_history);
					matchHistoryButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, ConnectionsPagerActivity.class);
							context.startActivity(intent);
						}
					});
					Button browseProfilesButton = (Button) missedMatchPanel.findViewById(R.id.no_matches_browse_profiles);
					browseProfilesButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							context.addClick("Empty_MissedMatch_Browse");
							browseProfiles(context);
						}
					});
					String missedText = "";
					// A total of 0 or 1 both give the singular sentence; 3 gives "Looks like you
					// missed 3 Intros."
					if (totalMissedMatches <= 1) {
						missedText = "Looks like you missed an Intro.";
					} else {
						missedText = "Looks like you missed " +totalMissedMatches +" Intros.";
					}
					missedCountText.setText(missedText , TextView.BufferType.SPANNABLE);
					// The missed match's profile comes from a top-level "profile" object in the
					// response and is committed locally so the launched activity can be given the
					// model.
					final ProfileModel missedMatchModel = new ProfileModel (matchResponse.getJSONObject("profile"));
					ProfileFacade.commit(context, missedMatchModel);
					// Every "them" in the layout's text becomes the lowercased pronoun. Once
					// replaced, a later call finds no "them" and leaves the text unchanged.
					bottomText.setText(bottomText.getText().toString().replace("them", missedMatchModel.getHimOrHer().toLowerCase()));
					String photoUrl = missedMatchModel.getPhotoURI();
					// A gendered silhouette is shown first, then the photo cache loads the real
					// photo from its URI into the same ImageView.
					photoimage.setImageDrawable(context.getResources().getDrawable(missedMatchModel.getGender().equalsIgnoreCase("male") ? R.drawable.silhouette_male : R.drawable.silhouette_female));
					((FirstBaseApplication) context.getApplication()).photoCache.populateImageViewFromUri(photoUrl, photoimage, context.findViewById(R.id.picture_loading));
					photoimage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								context.addClick("Empty_MissedMatch_Profile");
								Intent i = new Intent(context, ViewMissedMatchActivity.class);
								i.putExtra("match", missedMatchModel);
								context.startActivity(i);
							}catch(Exception e){
								MyLogger.debug("EditPreferences", "Error parsing json");
							}

						}
					});
				} catch (Exception e) {
					MyLogger.error("NEARBY", "Failed to instantiate a missed match", e);
				}
			}
		};
		public abstract void showNoMatchesScreen(MatchesPagerActivity context, View importpanel, JSONObject matchResponse);
		private int viewStubId;
		private int inflatedViewStubId;
		private NoMatchesScreenType(int viewStubId, int inflatedViewStubId) {
			this.viewStubId = viewStubId;
			this.inflatedViewStubId = inflatedViewStubId;
		}
		
		// Inflates the stub on first use; afterwards the stub is gone and the inflated view is looked up instead
		public View inflateViewStubOrGetView(MatchesPagerActivity context) {
			View panel;
			if (context.findViewById(this.viewStubId) != null) {
				ViewStub viewStub = (ViewStub) context.findViewById(this.viewStubId);
				panel = viewStub.inflate();
			} else {
				panel = context.findViewById(this.inflatedViewStubId);
			}
			return panel;
		}
		
		public void browseProfiles(MatchesPagerActivity context) {
			// When shouldSeeBrowseInterstitial returns true, the pager switches straight to the
			// browse page. Otherwise the interstitial activity starts, and its result returns
			// under RESULT_INTERSTITIAL.
			if (Utils.shouldSeeBrowseInterstitial(context)){
				context.changeToPage(MatchesPagerActivity.BROWSE_PAGE);
			} else {
				Intent intent = new Intent(context, BrowsingProfileInterstitialActivity.class);
				context.startActivityForResult(intent, MatchesPagerActivity.RESULT_INTERSTITIAL);
			}
		}
		
		/**
		 * Called in declaration order by handleGetMatchesSuccess. totalMissedMatches is the sum of
		 * the three missed counters from the response.
		 */
		public abstract boolean evaluate(Context context, boolean hasSeenNowMatch, int totalMissedMatches);
		public int getViewStubId() {
			return this.viewStubId;
		}
		public int getInflatedViewStubId() {
			return this.inflatedViewStubId;
		}
	}
	

}

/*
 * Binds one match's profile into a large profile view and adds actions for it: marking a favorite,
 * winking, messaging, opening the photo gallery, reporting and blocking. Clicks land in onClick,
 * which records a stat or click on the hosting AbstractViewMatchActivity and then runs the action.
 * Favorites are stored locally first and then handed to an UpdateConnectionTask. Photo lists
 * arrive as JSON through handlePhotoSuccess, are reordered so the primary photo leads, and are
 * saved on the profile. Subclasses can keep the message bar hidden by overriding
 * shouldShowMessageBar.
 */
package com.sylevia.firstbase.viewmatch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.HelpActivity;
import com.sylevia.firstbase.ProfileViewLarge;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.connections.VisitedPagerItem;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.db.IProfileModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.tasks.SendWinkTask;
import com.sylevia.firstbase.tasks.UpdateConnectionTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;
import com.sylevia.firstbase.viewphoto.ViewPhotoActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewMatch extends ProfileViewLarge {
	private static final String TAG = "ViewMatch";
	protected TextView matchInfo;
	protected Button matchInfoAction;
	protected ImageView favoriteButton;
	protected Button sendWinkButton;
	protected Button sendMessageButton;
	/**
	 * The last favorite update started; kept so a running one can be cancelled when the user
	 * toggles again.
	 */
	private UpdateConnectionTask favoriteUserTask;

	public ViewMatch(AbstractViewMatchActivity context, IProfileModel match) {
		super(context, match);
	}

	/**
	 * The cast assumes mContext holds the activity given to the constructor.
	 */
	public AbstractViewMatchActivity getActivity() {
		return (AbstractViewMatchActivity) mContext;
	}

	@Override
	protected void hideViews() {
		return;
	}

	@Override
	protected void cacheViewHandles(View v) {
		super.cacheViewHandles(v);
		this.matchInfo = (TextView) v.findViewById(R.id.match_info);
		this.matchInfoAction = (Button) v.findViewById(R.id.match_info_action);
		this.favoriteButton = (ImageView) v.findViewById(R.id.favorite_button);
		this.sendWinkButton = (Button) v.findViewById(R.id.send_wink_button);
		this.sendMessageButton = (Button) v
				.findViewById(R.id.send_message_button);
	}

	@Override
	protected void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		this.photoGalleryButton.setOnClickListener(this);
		this.favoriteButton.setOnClickListener(this);
		this.sendWinkButton.setOnClickListener(this);
		this.sendMessageButton.setOnClickListener(this);
	}

	@Override
	public void handlePhotoSuccess(String jsonResponse) {
		JSONArray photoURLArray;
		try {
			JSONObject jsonResp = new JSONObject(jsonResponse);
			photoURLArray = jsonResp.getJSONArray("image");
		} catch (JSONException e) {
			MyLogger.debug(getLogTag(), "could not parse photo list");
			e.printStackTrace();
			return;
		}
		MyLogger
				.debug(
						getLogTag(),
						String
								.format("Photos response array contains %d entries",
										photoURLArray.length()));

		ArrayList<String> photos = new ArrayList<String>(photoURLArray.length());

		// Entries that fail to parse are logged and skipped, so the list can be shorter than the
		// array. For entries B (not primary), A (primary), C (not primary) the result is A, B, C;
		// if several are primary, the last one read ends up first.
		for (int i = 0; i < photoURLArray.length(); i++) {
			try {
				JSONObject entry = photoURLArray.getJSONObject(i);
				String photoURL = entry.getString("imageURL");
				MyLogger.debug(getLogTag(), String.format("*** photo %d", i));
				MyLogger.debug(getLogTag(), photoURL);
				// always present primary photo first in list
				if (entry.getBoolean("primary")) {
					photos.add(0, photoURL);
					MyLogger.info("HEY", "primary added");
				}
				// just tack non-priority photos onto the end
				else {
					photos.add(photoURL);
					// Only non-primary photos are handed to the photo cache here.
					mApp.photoCache.cachePhoto(photoURL);
					MyLogger.info("HEY", "other photo added");
				}
			} catch (JSONException e) {
				MyLogger.debug(getLogTag(), "could not parse photo URL");
				e.printStackTrace();
			}
		}

		// Saves the new list on the profile and persists it, so the gallery button opens the
		// reordered list.
		getProfile().setPhotoList(photos);
		ProfileFacade.commit(mContext, getProfile());
		MyLogger.info("HEY", "after for loop");

		// show the "View Photos" button
		showPhotoButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite_button:
			// The stored flag picks the action, so each click toggles between ADD and REMOVE.
			if (getProfile().getFavorited()) {
				getActivity().addRawStatWithUnique("Favorite_REMOVE");
				this.favoriteUser("REMOVE");
			} else {
				getActivity().addRawStatWithUnique("Favorite_ADD");
				this.favoriteUser("ADD");
			}
			break;
		case R.id.photo_gallery:
			// view a gallery of all the match's photos
			Intent i = new Intent(this.mContext, ViewPhotoActivity.class);
			i.putStringArrayListExtra("photos", getProfile().getPhotoList());
			this.mContext.startActivity(i);
			break;
		case R.id.send_wink_button:
			getActivity().addClick("SendWink");
			this.sendWink();
			break;
		case R.id.send_message_button:
			getActivity().addClick("SendMessage");
			this.getActivity().sendMessage();
			break;
		case R.id.report_button:
			Intent helpIntent = new Intent(this.mContext, HelpActivity.class);
			// The report URL is the landing server plus "mmn/ru/myid/", the encrypted ID of the
			// signed-in user read from preferences, "/id/", and the encrypted ID of this match;
			// HelpActivity receives it as "externalPage".
			StringBuilder url = new StringBuilder(this.mContext
					.getString(R.string.landing_server)
					+ "mmn/ru/myid/");
			SharedPreferences prefs = this.mContext.getSharedPreferences(this.mContext.getString(R.string.pref_file), Context.MODE_PRIVATE);
			String userID = prefs.getString(this.mContext.getString(R.string.user_id), null);
			url.append(Utils.encrypt(userID));
			url.append("/id/");
			url.append(Utils.encrypt(getProfile().getUserID()));
			helpIntent.putExtra("externalPage", url.toString());
			this.mContext.startActivity(helpIntent);
			break;
		case R.id.block_button:
		// The current blocked flag decides whether this click unblocks or blocks.
		if (getProfile().getBlocked()) {
				this.getActivity().addClick("Unblock");
				unblockClicked();
			} else {
				this.getActivity().addClick("Block");
				blockClicked();
			}
		break;
		}
	}

	/**
	 * Updates local state before the request so the heart and toast respond at once: the flag and
	 * button change, and a Favorited connection is stored with the current time or deleted before
	 * the task starts. Any action other than a case-insensitive "ADD" is treated as a removal.
	 */
	private void favoriteUser(String action) {
		MyLogger.info(action);
		boolean favorite = action.equalsIgnoreCase("ADD");
		getProfile().setFavorited(favorite);
		this.setFavoriteButton();

		if (favorite) {
			ConnectionFacade.commit(this.mContext, getProfile().getUserID(),
					VisitedPagerItem.ToggleType.Favorited, System
							.currentTimeMillis());

			// make a toast notification saying that we've added the user to
			// favorites
			Toast.makeText(this.mContext,
					"Saved " + getProfile().getUsername() + " to Favorites!",
					Toast.LENGTH_LONG).show();
		} else {
			ConnectionFacade.delete(this.mContext, getProfile().getUserID(),
					VisitedPagerItem.ToggleType.Favorited);

			// make a toast notification saying that we've removed the user
			// from favorites
			Toast.makeText(
					this.mContext,
					"Removed " + getProfile().getUsername() + " from Favorites",
					Toast.LENGTH_LONG).show();
		}

		// An earlier request that is still running is cancelled before the new one starts, leaving
		// the latest action as the one in flight.
		if (this.favoriteUserTask != null
				&& this.favoriteUserTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.favoriteUserTask.cancel(true);
		}

		this.favoriteUserTask = new UpdateConnectionTask(this.mContext,
				FirstBaseActivity.ResponseType.FavoriteUser);
		this.favoriteUserTask.setConnectionType("Favorite");
		this.favoriteUserTask.setAction(action);
		this.favoriteUserTask.setToUserID(getProfile().getUserID());
		this.favoriteUserTask.execute();
	}

	private void sendWink() {
		// if this user has been winked recently, don't send again.
		if (mApp.winkedUsers.contains(getProfile().getUserID())) {
			Toast.makeText(this.mContext,
					"Sorry, you just recently winked this user.",
					Toast.LENGTH_LONG).show();
		} else {
			SendWinkTask sendWink = new SendWinkTask(this.mContext,
					FirstBaseActivity.ResponseType.SendWink);
			sendWink.setToUserID(getProfile().getUserID());
			sendWink.execute();
		}
	}

	@Override
	protected void showMatch() {
		super.showMatch();
		// set the button showing whether this is a "favorite"
		setFavoriteButton();

		// ensure that the message button bar is visible when it should be
		if (shouldShowMessageBar()) {
			findViewById(R.id.message_button_bar).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setFavoriteButton() {
		boolean favorite = getProfile().getFavorited();
		boolean blocked = getProfile().getBlocked();
		// A blocked profile hides the heart entirely; otherwise the drawable shows the on or off
		// heart for the favorite flag.
		if (blocked) {
			this.favoriteButton.setVisibility(ImageView.GONE);
		} else {
			this.favoriteButton.setVisibility(ImageView.VISIBLE);
			this.favoriteButton
					.setBackgroundDrawable(this.mContext
							.getResources()
							.getDrawable(
									favorite ? R.drawable.profile_favorite_heart_on
											: R.drawable.profile_favorite_heart_off));
		}
	}

	/**
	 * Always true here; ViewNowMatch narrows it by chat status.
	 */
	protected boolean shouldShowMessageBar() {
		return true;
	}

	private String getLogTag() {
		return "ViewMatch";
	}
}

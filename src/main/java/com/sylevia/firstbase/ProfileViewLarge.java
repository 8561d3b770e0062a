/*
 * Builds an abstract profile screen for another user, filling its own inflated layout from the
 * ProfileModel reached through currentlyShownMatch. Construction runs init, which inflates, caches
 * child views, wires clicks and calls showMatch: that method resets the row containers, fills the
 * text rows, hides the rows with no data, styles the block button, then starts a picture-list task
 * and shows the main photo. Subclasses supply the photo success handling, the extra hiding and the
 * click routing. Blocking and unblocking pass through a confirmation dialog into blockUser, which
 * updates the model, the local connection store and the server. A one-second Handler timer calls
 * updateText and then setExpiredText; the base setExpiredText stops it after one tick.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.connections.VisitedPagerItem;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.db.IProfileModel;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.tasks.ListPicturesTask;
import com.sylevia.firstbase.tasks.UpdateConnectionTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;
import com.sylevia.firstbase.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileViewLarge extends LinearLayout implements View.OnClickListener
{
	// User Interface
	protected TextView distanceText;
	protected TextView seekingText;
	protected TextView ageText;
	protected TextView lastActiveText;
	protected TextView descriptionText;
	protected TextView statusText;
	protected TextView bodyTypeText;
	protected TextView educationText;
	protected TextView religionText;
	protected TextView incomeText;
	protected TextView ethnicityText;
	protected TextView smokeText;
	protected TextView drinkText;
	protected TextView musicText;
	protected TextView politicsText;
	protected TextView heightText;
	protected TextView personalityText;
	protected TextView maritalStatusText;
	protected TextView childrenText;
	protected Button reportButton;
	protected Button blockButton;
	protected RelativeLayout photoGalleryButton;
	protected ImageView photo;
	protected TextView distanceLabel;

	/**
	 * The hosting Activity, used to inflate layouts, build dialogs, read preferences and start
	 * tasks; only the two-argument constructor sets it.
	 */
	protected Activity mContext;
	protected FirstBaseApplication mApp;

	/**
	 * Source of every value shown, reached through getProfile.
	 */
	protected IProfileModel currentlyShownMatch;
	protected int currentPhoto = 0;

	/**
	 * The most recent block or unblock request, kept so that a running one can be cancelled before
	 * a new one starts.
	 */
	private UpdateConnectionTask blockUserTask;

	private Handler timerHandler = new Handler();
	private Runnable updateTimer = new Runnable()
	{
		@Override
		public void run()
		{
			// The next tick is queued before the hooks run, so a setExpiredText that calls
			// turnOffTimer removes that queued tick and ends the loop.
			timerHandler.postDelayed(this, 1000L);
			updateText();
			setExpiredText();
		}
	};

	/**
	 * Only calls super, so mContext, mApp and currentlyShownMatch stay null and nothing is
	 * inflated; init and getProfile cannot run until a subclass sets them.
	 */
	public ProfileViewLarge(Activity context)
	{
		super(context);
	}

	public ProfileViewLarge(Activity context, IProfileModel match)
	{
		super(context);

		// These fields are assigned before init because init reaches showMatch, which calls
		// getProfile and inflates through mContext.
		mContext = context;
		currentlyShownMatch = match;
		mApp = (FirstBaseApplication) mContext.getApplication();

		init();
	}

	public void init()
	{
		// Inflation must come first: cacheViewHandles looks up children that exist only once this
		// layout is attached, and setUpResponseHandlers needs the cached buttons.
		LayoutInflater.from(mContext).inflate(R.layout.profile, this, true);

		cacheViewHandles(this);
		setUpResponseHandlers();

		showMatch();
	}

	/**
	 * Takes the root as a parameter, so the same lookups can run against any view that contains
	 * these ids; an id missing from that root leaves its field null.
	 */
	protected void cacheViewHandles(View v)
	{
		photo = (ImageView) v.findViewById(R.id.match_picture);
		statusText = (TextView) v.findViewById(R.id.status_text);
		seekingText = (TextView) v.findViewById(R.id.seeking_text);
		descriptionText = (TextView) v.findViewById(R.id.description_text);
		distanceText = (TextView) v.findViewById(R.id.distance_text);
		ageText = (TextView) v.findViewById(R.id.age_text);
		lastActiveText = (TextView) v.findViewById(R.id.last_active_text);
		bodyTypeText = (TextView) v.findViewById(R.id.body_type_text);
		educationText = (TextView) v.findViewById(R.id.education_text);
		religionText = (TextView) v.findViewById(R.id.religion_text);
		incomeText = (TextView) v.findViewById(R.id.income_text);
		ethnicityText = (TextView) v.findViewById(R.id.ethnicity_text);
		smokeText = (TextView) v.findViewById(R.id.smoke_text);
		drinkText = (TextView) v.findViewById(R.id.drink_text);
		musicText = (TextView) v.findViewById(R.id.music_text);
		politicsText = (TextView) v.findViewById(R.id.politics_text);
		heightText = (TextView) v.findViewById(R.id.height_text);
		personalityText = (TextView) v.findViewById(R.id.personality_text);
		maritalStatusText = (TextView) v.findViewById(R.id.marital_status_text);
		childrenText = (TextView) v.findViewById(R.id.children_text);
		reportButton = (Button) v.findViewById(R.id.report_button);
		blockButton = (Button) v.findViewById(R.id.block_button);
		photoGalleryButton = (RelativeLayout) v.findViewById(R.id.photo_gallery);
		distanceLabel = (TextView) v.findViewById(R.id.distance_label);
	}

	protected void setUpResponseHandlers()
	{
		reportButton.setOnClickListener(this);
		blockButton.setOnClickListener(this);
		photoGalleryButton.setOnClickListener(this);
	}

	/**
	 * The populate methods only ever set rows to GONE and never back to VISIBLE, so this must run
	 * before them, or rows hidden for an earlier profile would stay hidden.
	 */
	protected void resetAttributeContainers()
	{
		statusText.setVisibility(View.VISIBLE);
		findViewById(R.id.status_container).setVisibility(View.VISIBLE);
		findViewById(R.id.body_container).setVisibility(View.VISIBLE);
		findViewById(R.id.education_container).setVisibility(View.VISIBLE);
		findViewById(R.id.religion_container).setVisibility(View.VISIBLE);
		findViewById(R.id.income_container).setVisibility(View.VISIBLE);
		findViewById(R.id.ethnicity_container).setVisibility(View.VISIBLE);
		findViewById(R.id.smoke_container).setVisibility(View.VISIBLE);
		findViewById(R.id.drink_container).setVisibility(View.VISIBLE);
		findViewById(R.id.music_container).setVisibility(View.VISIBLE);
		findViewById(R.id.politics_container).setVisibility(View.VISIBLE);
		findViewById(R.id.height_container).setVisibility(View.VISIBLE);
		findViewById(R.id.personality_container).setVisibility(View.VISIBLE);
		findViewById(R.id.marital_status_container).setVisibility(View.VISIBLE);
		findViewById(R.id.children_container).setVisibility(View.VISIBLE);
	}

	/**
	 * Maps the two gender strings to a phrase, e.g. gender "male" with seeking "female" gives "Man
	 * seeking women". Any gender other than "male" reads as "Woman", and any seeking value other
	 * than "male" or "female" reads as "men and women". If a value is missing, the text is left
	 * untouched.
	 */
	private void populateSeekingText()
	{

		if (getProfile() == null || getProfile().getGender() == null
				|| getProfile().getSeekingGender() == null)
			return;

		String myGenderStr;
		if (getProfile().getGender().equalsIgnoreCase("male")) {
			myGenderStr = "Man";
		} else {
			myGenderStr = "Woman";
		}

		String seekingStr;
		if (getProfile().getSeekingGender().equalsIgnoreCase("male")) {
			seekingStr = "men";
		} else if (getProfile().getSeekingGender().equalsIgnoreCase("female")) {
			seekingStr = "women";
		} else {
			seekingStr = "men and women";
		}

		seekingText.setText(myGenderStr + " seeking " + seekingStr);
	}

	private void populateDistanceText()
	{
		String distanceStr = getProfile().getDisplayDistance();
		// The literal string "null" counts as missing along with null and empty, and in that case
		// the whole distance row is hidden.
		if (distanceStr == null || distanceStr.equals("null") || distanceStr.equals(""))
		{
			findViewById(R.id.distance_container).setVisibility(View.GONE);
		} else
		{
			// The label may be absent from a layout, so it is only set when the lookup found it;
			// its text comes from Utils based on the distance string.
			if (distanceLabel != null) {
				distanceLabel.setText(Utils.getDistanceOrLocationStr(distanceStr));
			}
			distanceText.setText(distanceStr);
		}
	}

	private void populateAgeText()
	{
		// Appending "" makes the text a String before it is passed to setText.
		ageText.setText(getProfile().getAge() + "");
	}

	private void populateLastActiveText()
	{
		String lastActiveStr = getProfile().getLastActiveString();
		MyLogger.info("asdf", "lastActive = " + lastActiveStr);
		// Only null hides the row here; an empty string is shown as blank text.
		if (lastActiveStr != null)
		{
			lastActiveText.setText(lastActiveStr);
		} else
		{
			findViewById(R.id.last_active_container).setVisibility(View.GONE);
		}
	}

	private void populateDescriptionText()
	{
		String description = getProfile().getDescription();
		Log.v("Match Profile", "DESC = " + description);
		// Uses the same three missing cases as the distance row: null, the literal "null", and
		// empty.
		if (description == null || description.equals("null") || description.equals(""))
		{
			MyLogger.info("Match Profile", "no description, hiding container");
			findViewById(R.id.description_container).setVisibility(View.GONE);
		} else
		{
			MyLogger.info("Match Profile", "setting description text...");
			descriptionText.setText(description);
		}
	}

	private void populateProfileBox()
	{
		// Starts as GONE and becomes VISIBLE as soon as any row below is filled. If every
		// attribute is unset, the whole detail box is hidden. For example, if only religion is
		// non-zero, the other rows go GONE and the box stays VISIBLE.
		int profileBoxVisibility = View.GONE;

		// Only the literal string "null" hides the status row; an empty message is still shown and
		// still makes the box visible.
		if (!getProfile().getStatusMessage().equals("null"))
		{
			statusText.setText(getProfile().getStatusMessage());
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.status_container).setVisibility(View.GONE);
		}

		// For each numeric attribute, code 0 means unset and hides its row; any other code is
		// looked up in that attribute's codes table to get the text shown.
		if (getProfile().getBodyType() != 0)
		{
			bodyTypeText.setText(ProfileDetailModel.ProfileOptionCodes.BODYTYPES.codes
					.get(getProfile().getBodyType()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.body_container).setVisibility(View.GONE);
		}

		if (getProfile().getEducation() != 0)
		{
			educationText.setText(ProfileDetailModel.ProfileOptionCodes.EDUCATION.codes
					.get(getProfile().getEducation()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.education_container).setVisibility(View.GONE);
		}

		if (getProfile().getReligion() != 0)
		{
			religionText.setText(ProfileDetailModel.ProfileOptionCodes.RELIGION.codes.get(getProfile()
					.getReligion()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.religion_container).setVisibility(View.GONE);
		}

		if (getProfile().getIncome() != 0)
		{
			incomeText.setText(ProfileDetailModel.ProfileOptionCodes.INCOME.codes.get(getProfile()
					.getIncome()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.income_container).setVisibility(View.GONE);
		}

		if (getProfile().getEthnicity() != 0)
		{
			ethnicityText.setText(ProfileDetailModel.ProfileOptionCodes.ETHNICITY.codes
					.get(getProfile().getEthnicity()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.ethnicity_container).setVisibility(View.GONE);
		}

		if (getProfile().getSmoke() != 0)
		{
			smokeText.setText(ProfileDetailModel.ProfileOptionCodes.SMOKE.codes.get(getProfile()
					.getSmoke()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.smoke_container).setVisibility(View.GONE);
		}

		if (getProfile().getDrink() != 0)
		{
			drinkText.setText(ProfileDetailModel.ProfileOptionCodes.DRINK.codes.get(getProfile()
					.getDrink()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.drink_container).setVisibility(View.GONE);
		}

		if (getProfile().getMusic() != 0)
		{
			musicText.setText(ProfileDetailModel.ProfileOptionCodes.MUSIC.codes.get(getProfile()
					.getMusic()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.music_container).setVisibility(View.GONE);
		}

		if (getProfile().getPolitics() != 0)
		{
			politicsText.setText(ProfileDetailModel.ProfileOptionCodes.POLITICS.codes.get(getProfile()
					.getPolitics()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.politics_container).setVisibility(View.GONE);
		}

		if (getProfile().getHeight() != 0)
		{
			heightText.setText(ProfileDetailModel.ProfileOptionCodes.HEIGHT.codes.get(getProfile()
					.getHeight()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.height_container).setVisibility(View.GONE);
		}

		if (getProfile().getPersonality() != 0)
		{
			personalityText.setText(ProfileDetailModel.ProfileOptionCodes.PERSONALITY.codes
					.get(getProfile().getPersonality()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.personality_container).setVisibility(View.GONE);
		}

		if (getProfile().getMaritalStatus() != 0)
		{
			maritalStatusText.setText(ProfileDetailModel.ProfileOptionCodes.MARITALSTATUS.codes
					.get(getProfile().getMaritalStatus()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.marital_status_container).setVisibility(View.GONE);
		}

		if (getProfile().getChildren() != 0)
		{
			childrenText.setText(ProfileDetailModel.ProfileOptionCodes.CHILDREN.codes.get(getProfile()
					.getChildren()));
			profileBoxVisibility = View.VISIBLE;
		} else
		{
			findViewById(R.id.children_container).setVisibility(View.GONE);
		}

		findViewById(R.id.profile_detail_container).setVisibility(profileBoxVisibility);
	}

	// ===========================================================================
	// DATA RETRIEVERS
	// ===========================================================================
	private void getPhotos()
	{
		// This view is handed to the task along with the user ID and the "NMEDIUM" size, so the
		// task can report back to it.
		ListPicturesTask task = new ListPicturesTask(mContext, this);
		task.setMatchID(getProfile().getUserID());
		task.setSize("NMEDIUM");
		task.execute();

		// Runs right after the task is started, not after it finishes, so the main photo does not
		// wait for the picture list.
		displayProfilePhoto();
	}

	protected void displayProfilePhoto()
	{
		// A usable URI is loaded through the app's photo cache, which is also given the loading
		// indicator; otherwise the spinner is hidden and a silhouette chosen by the profile's
		// gender is shown.
		if (Utils.isPhotoUriOk(getProfile().getPhotoURI()))
		{
			mApp.photoCache.populateImageViewFromUri(getProfile().getPhotoURI(), photo,
					findViewById(R.id.picture_loading));
		} else
		{
			findViewById(R.id.picture_loading).setVisibility(View.GONE);
			photo.setVisibility(View.VISIBLE);

			if (getProfile().isMale())
				photo.setImageDrawable(getResources().getDrawable(R.drawable.silhouette_male));
			else
				photo.setImageDrawable(getResources().getDrawable(R.drawable.silhouette_female));
		}
	}

	public void handlePhotoError(String jsonResponse, int errorCode)
	{
		// Only 400 responses are acted on, and their body must be JSON carrying an integer
		// "errorCode". Other status codes, other JSON codes and unparsable bodies change nothing,
		// apart from a printed stack trace.
		switch (errorCode)
		{
			case 400:
			{
				try
				{
					JSONObject json = new JSONObject(jsonResponse);
					int jsonErrorCode = json.getInt("errorCode");
					switch (jsonErrorCode)
					{
						// token or authentication problems: log in again
						case 1404:
						case 1406:
							mApp.reauthAndLoginToXMPPSafe(mContext);
							break;
						// Code 1409 hides the spinner, makes the photo visible and runs
						// displayProfilePhoto again.
						case 1409:
							findViewById(R.id.picture_loading).setVisibility(View.GONE);
							photo.setVisibility(View.VISIBLE);
							displayProfilePhoto();
							break;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
	}

	public abstract void handlePhotoSuccess(String response);

	/**
	 * Called by showMatch between the two resets, so any row container it hides is set VISIBLE
	 * again by the second reset.
	 */
	protected abstract void hideViews();

	protected void showMatch()
	{
		// The photo is hidden and the spinner shown before any data is filled, so an old picture
		// is never shown beside new text.
		resetAttributeContainers();
		photo.setVisibility(View.GONE);
		findViewById(R.id.picture_loading).setVisibility(View.VISIBLE);

		hideViews();

		resetAttributeContainers();

		populateSeekingText();
		populateDistanceText();
		populateAgeText();
		populateLastActiveText();
		populateDescriptionText();
		populateProfileBox();

		// The button starts from the stored blocked flag; blockUser later keeps the flag and the
		// button in step.
		setBlockButton(getProfile().getBlocked());

		// Comes last, so all the text is in place before the photo work starts.
		getPhotos();
	}

	/**
	 * Switches the background, label and text colour between the Unblock and Block styles. After
	 * each background change the current left and right padding is applied again and the top and
	 * bottom padding is set to zero.
	 */
	private void setBlockButton(boolean blocked)
	{
		if (blocked)
		{
			blockButton.setBackgroundResource(R.drawable.btn_unblock);
			blockButton.setPadding(blockButton.getPaddingLeft(), 0, blockButton.getPaddingRight(), 0);
			blockButton.setText("Unblock");
			blockButton.setTextColor(Color.WHITE);
		} else
		{
			blockButton.setBackgroundResource(R.drawable.btn_grey_xsmall);
			blockButton.setPadding(blockButton.getPaddingLeft(), 0, blockButton.getPaddingRight(), 0);
			blockButton.setText("Block");
			blockButton.setTextColor(Color.parseColor("#2055A0"));
		}
	}

	protected void showPhotoButton()
	{
		// The count shows the total number of photos, but the gallery button is only made visible
		// when there are at least two. It is never hidden here, so with a single photo it keeps
		// whatever visibility it already had.
		List<String> photos = getProfile().getPhotoList();

		TextView photoCount = (TextView) findViewById(R.id.photo_gallery_text);
		photoCount.setText(photos.size() + "");
		photoCount.setVisibility(View.VISIBLE);

		MyLogger.info("Photo", "has a profile photo");
		if (photos.size() > 1)
		{
			MyLogger.info("Photo", "has more than one photo");
			photoGalleryButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * All three buttons are registered with this listener in setUpResponseHandlers, yet the base
	 * class does nothing on a click; routing is left to subclasses.
	 */
	@Override
	public void onClick(View v)
	{
	}

	/**
	 * Hook run on every timer tick, before setExpiredText.
	 */
	protected void updateText()
	{

	}

	/**
	 * The base version stops the timer, so a subclass that wants repeated ticks has to override
	 * this.
	 */
	protected void setExpiredText()
	{
		turnOffTimer();
	}

	protected void turnOnTimer()
	{
		if (timerHandler != null)
		{
			// Removes any pending tick first, so calling this twice does not start two loops that
			// each fire every second.
			turnOffTimer();
			timerHandler.post(updateTimer);
		}
	}

	protected void turnOffTimer()
	{
		timerHandler.removeCallbacks(updateTimer);
	}

	protected void setFavoriteButton()
	{

	}

	/**
	 * Only an action of "ADD" (in any case) blocks; every other value unblocks. Two stats are
	 * recorded, e.g. "Block_ADD" and "Block_ADD_UNIQUE". The model, the button, the local
	 * connection store and the toast all change before the server request is sent, so the screen
	 * shows the new state while the request is still running.
	 */
	public void blockUser(String action)
	{
		MyLogger.info(action);
		String key = "Block_" + action;
		StatsHelper.addStat(mContext, key);
		StatsHelper.addStat(mContext, key + "_UNIQUE");
		boolean isBlocked = action.equalsIgnoreCase("ADD");
		getProfile().setBlocked(isBlocked);
		setBlockButton(isBlocked);
		setFavoriteButton();

		String username;
		if (getProfile().getUsername() == null)
			username = "User";
		else
			username = getProfile().getUsername();

		if (isBlocked)
		{
			// Blocking removes every stored connection with this user and then records a single
			// Blocked entry with the current time; unblocking deletes only that Blocked entry.
			ConnectionFacade.deleteConnectionsWithUser(mContext, getProfile().getUserID());
			ConnectionFacade.commit(mContext, getProfile().getUserID(), VisitedPagerItem.ToggleType.Blocked,
					System.currentTimeMillis());
			Toast.makeText(mContext, username + " has been blocked", Toast.LENGTH_LONG).show();
		} else
		{
			ConnectionFacade.delete(mContext, getProfile().getUserID(), VisitedPagerItem.ToggleType.Blocked);
			Toast.makeText(mContext, username + " has been unblocked", Toast.LENGTH_LONG).show();
		}

		// Only a task that is still running is cancelled; a pending or finished one is simply
		// replaced by the new request.
		if (blockUserTask != null && blockUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			blockUserTask.cancel(true);
		}

		blockUserTask = new UpdateConnectionTask(mContext, FirstBaseActivity.ResponseType.BlockUser);
		blockUserTask.setConnectionType("Block");
		blockUserTask.setAction(action);
		blockUserTask.setToUserID(getProfile().getUserID());
		blockUserTask.execute();
	}

	/**
	 * The dialog always appears when blocking. It reuses the help dialog layout with its checkbox
	 * hidden and unticked, so no choice to skip it is stored.
	 */
	public void blockClicked()
	{
		String title = "Block " + getProfile().getUsername() + "?";
		String message = "Blocking will prevent future Intros with this person. " + "It will also prevent "
				+ getProfile().getHimOrHer().toLowerCase()
				+ " from viewing your profile or sending you messages and winks.";

		View layout = LayoutInflater.from(mContext).inflate(R.layout.help_dialog, null);
		TextView text = (TextView) layout.findViewById(R.id.message);
		text.setText(message);
		CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
		checkbox.setChecked(false);
		checkbox.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setIcon(R.drawable.launch_icon);
		builder.setView(layout);
		builder.setPositiveButton("Block", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				blockUser("ADD");
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void unblockClicked()
	{
		String title = "Unblock " + getProfile().getUsername() + "?";
		String message = "Unblocking will reactivate Intros with this person. "
				+ "It will also allow " + getProfile().getHimOrHer().toLowerCase()
				+ " to view your profile and send you messages and winks.";

		// When the stored "unblock.dialog" flag is true, the dialog is skipped and the unblock
		// runs at once.
		final SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getString(R.string.pref_file), Context.MODE_PRIVATE);
		if (prefs.getBoolean("unblock.dialog", false) == false)
		{
			View layout = LayoutInflater.from(mContext).inflate(R.layout.help_dialog, null);
			TextView text = (TextView) layout.findViewById(R.id.message);
			text.setText(message);
			final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
			checkbox.setChecked(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(title);
			builder.setIcon(R.drawable.launch_icon);
			builder.setView(layout);
			builder.setPositiveButton("Unblock", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					blockUser("REMOVE");
					// The checkbox state is saved only on confirm; Cancel saves nothing. For
					// example, ticking the box and confirming stores true, so the next unblock
					// skips the dialog.
					prefs.edit().putBoolean("unblock.dialog", checkbox.isChecked()).commit();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		} else
		{
			blockUser("REMOVE");
		}
	}

	/**
	 * Called again each time a value is needed rather than cached, so each read goes through
	 * currentlyShownMatch and returns whatever profile it currently holds.
	 */
	public ProfileModel getProfile()
	{
		return currentlyShownMatch.getProfile();
	}
}

/*
 * Holds one time-limited match: a workflow id and status, a countdown in milliseconds, a
 * last-update stamp and the matched ProfileModel. Instances come from JSON, from stored values
 * with the countdown zeroed, or from a Parcel, and callers tick the countdown down through
 * decrementTimeLeft. Refresh and commit touch only the embedded profile, and the static comparator
 * is one instance shared by every caller sorting matches by expiry.
 */
package com.sylevia.firstbase.db;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.util.FirstBaseConstants;
import com.sylevia.firstbase.util.MatchExpiryComparator;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.viewmatch.ViewNowMatch;

import org.json.JSONObject;

/**
 * Class representing a "Now Happening" match model.
 * 
 */
public class NowMatchModel implements IProfileModel {
	public static MatchExpiryComparator EXPIRATION_SORT_COMPARATOR = new MatchExpiryComparator();
	private String workflowID;
	private String workflowStatus;
	/**
	 * Boxed Long; writeToParcel and decrementTimeLeft unbox it, so it must not be null when they
	 * run.
	 */
	private Long timeLeftInMillis;
	private Long lastUpdate;
	private ProfileModel profile;

	/**
	 * Only the 'profile' lookup can throw for a missing key, since the opt calls fall back to
	 * empty strings and 0. On failure the error is logged and profile stays null while the other
	 * fields keep their parsed values.
	 */
	public NowMatchModel(JSONObject json) {
		try {
			workflowID = json.optString("workflowID");
			workflowStatus = json.optString("workflowStatus");
			timeLeftInMillis = json.optLong("timeLeftInMillis");
			lastUpdate = json.optLong("lastUpdate");
			profile = new ProfileModel(json.getJSONObject("profile"));
		} catch (Exception e) {
			MyLogger.error("SyleViaMatch", "error parsing json", e);
		}
	}
	
	/**
	 * This constructor sets timeLeftInMillis to 0, since no time left is stored with the match.
	 */
	public NowMatchModel(ProfileModel model, String workflowID, String workflowStatus,
			long lastUpdate) {
		this.timeLeftInMillis = 0L;
		this.profile = model;
		this.workflowID = workflowID;
		this.workflowStatus = workflowStatus;
		this.lastUpdate = lastUpdate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Both Long fields are unboxed by writeLong, so they must be set; the write order must match
	 * the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(workflowID);
		out.writeString(workflowStatus);
		out.writeLong(timeLeftInMillis);
		out.writeLong(lastUpdate);
		out.writeParcelable(profile, flags);
	}

	public static final Parcelable.Creator<NowMatchModel> CREATOR = new Parcelable.Creator<NowMatchModel>() {
		public NowMatchModel createFromParcel(Parcel in) {
			return new NowMatchModel(in);
		}

		public NowMatchModel[] newArray(int size) {
			return new NowMatchModel[size];
		}
	};

	private NowMatchModel(Parcel in) {
		workflowID = in.readString();
		workflowStatus = in.readString();
		timeLeftInMillis = in.readLong();
		lastUpdate = in.readLong();
		profile = in.readParcelable(ProfileModel.class.getClassLoader());
	}

	/**
	 * Decrements the remaining time by one second.
	 */
	public void decrementTimeLeft() {
		this.decrementTimeLeft(FirstBaseConstants.ONE_SECOND);
	}

	/**
	 * No floor is applied: with 5000 ms left, decrementTimeLeft(1500) leaves 3500, and a further
	 * call with 4000 leaves -500.
	 */
	public void decrementTimeLeft(long time) {
		this.timeLeftInMillis -= time;
	}

	public String getWorkflowID() {
		return workflowID;
	}

	public void setWorkflowID(String workflowID) {
		this.workflowID = workflowID;
	}

	public String getWorkflowStatus() {
		return workflowStatus;
	}

	public void setWorkflowStatus(String workflowStatus) {
		this.workflowStatus = workflowStatus;
	}

	public Long getTimeLeftInMillis() {
		return timeLeftInMillis;
	}

	public void setTimeLeftInMillis(Long timeLeft) {
		this.timeLeftInMillis = timeLeft;
	}

	public Long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setProfile(ProfileModel profile) {
		this.profile = profile;
	}

	@Override
	public ProfileModel getProfile() {
		return profile;
	}

	@Override
	public View getScrollableView(AbstractViewMatchActivity viewMatchActivity) {
		return new ViewNowMatch(viewMatchActivity, this);
	}

	/**
	 * Keeps the old profile if the refresh yields null, and returns this match rather than the
	 * profile.
	 */
	@Override
	public IProfileModel getFreshMatch(Activity activity) {
		IProfileModel freshProfile = this.profile.getFreshMatch(activity);
		if (freshProfile != null) {
			this.profile = (ProfileModel) freshProfile;
		}
		return this;
	}
	
	/**
	 * Only the profile is saved; NowMatchFacade.commit also inserts the match row.
	 */
	@Override
	public void commit(Activity activity) {
		ProfileFacade.commit(activity, this.getProfile());
	}
}

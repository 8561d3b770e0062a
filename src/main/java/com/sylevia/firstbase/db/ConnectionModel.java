/*
 * Holds one connection record: a type string, a timestamp and the linked ProfileModel. It can be
 * built from a JSON object, from a database cursor row whose encrypted userId is resolved to a
 * profile through ProfileFacade, or directly, and it travels between components as a Parcelable.
 * Refreshing and committing act only on the embedded profile.
 */
package com.sylevia.firstbase.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.viewmatch.ViewMatch;

import org.json.JSONObject;

/**
 * Represents a connection of a given type to another user.
 * 
 */
public class ConnectionModel implements IProfileModel {
	private String type;
	private long timestamp;
	private ProfileModel profile;

	/**
	 * type and profile are required keys and timestamp defaults to 0; any exception is only
	 * printed, so a bad object yields a model whose later fields stay null or 0, e.g. a missing
	 * 'profile' key leaves profile null.
	 */
	public ConnectionModel(JSONObject json) {
		try {
			type = json.getString("type");
			timestamp = json.optLong("timestamp");
			profile = new ProfileModel(json.getJSONObject("profile"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The context must be an Activity because the profile lookup needs one; the userId column
	 * already holds the encrypted id, hence the Encrypted lookup.
	 */
	public ConnectionModel(Context activity, Cursor c) {
		profile = ProfileFacade.findByUserIDEncrypted((Activity) activity,
				c.getString(c.getColumnIndexOrThrow("userId")));
		timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
		type = c.getString(c.getColumnIndexOrThrow("type"));
	}

	public ConnectionModel(ProfileModel model, long timestamp, String connectionType) {
		this.profile = model;
		this.timestamp = timestamp;
		this.type = connectionType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ProfileModel getProfile() {
		return profile;
	}

	public void setProfile(ProfileModel profile) {
		this.profile = profile;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the private Parcel constructor, which reads type, timestamp,
	 * then profile.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeLong(timestamp);
		out.writeParcelable(profile, flags);
	}

	public static final Parcelable.Creator<ConnectionModel> CREATOR = new Parcelable.Creator<ConnectionModel>() {
		public ConnectionModel createFromParcel(Parcel in) {
			return new ConnectionModel(in);
		}

		public ConnectionModel[] newArray(int size) {
			return new ConnectionModel[size];
		}
	};

	private ConnectionModel(Parcel in) {
		type = in.readString();
		timestamp = in.readLong();
		profile = in.readParcelable(ProfileModel.class.getClassLoader());
	}

	@Override
	public View getScrollableView(AbstractViewMatchActivity viewMatchActivity) {
		return new ViewMatch(viewMatchActivity, this);
	}

	/**
	 * Reloads the embedded profile, keeping the old one when the refresh returns null; the
	 * connection itself is returned, not the new profile.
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
	 * Saves only the profile; the connection row is written by ConnectionFacade.commit.
	 */
	@Override
	public void commit(Activity activity) {
		ProfileFacade.commit(activity, this.profile);
	}
}

/*
 * Holds one member profile as a Parcelable model, built from a database cursor row, from a Parcel,
 * from a JSON object with short keys, or from a bare user ID. writeToParcel and the private Parcel
 * constructor mirror each other field by field, so a profile survives being passed between Android
 * components. Most attributes are Integer codes in which 0 means unset, and helpers derive
 * pronouns, a photo filename list, an activity label and filled-out checks from them. Through
 * IProfileModel it returns itself as the profile, builds a ViewMatch view, and reloads or saves
 * itself through ProfileFacade.
 */
package com.sylevia.firstbase.db;

import android.app.Activity;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.util.MatchAlphaComparator;
import com.sylevia.firstbase.util.MatchExpiryComparator;
import com.sylevia.firstbase.util.MatchLastUpdateComparator;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;
import com.sylevia.firstbase.viewmatch.ViewMatch;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileModel implements IProfileModel {
	
	public static MatchAlphaComparator ALPHABETIC_SORT_COMPARATOR = new MatchAlphaComparator();
	public static MatchExpiryComparator EXPIRATION_SORT_COMPARATOR = new MatchExpiryComparator();
	public static MatchLastUpdateComparator LAST_UPDATE_SORT_COMPARATOR = new MatchLastUpdateComparator();

	/**
	 * Returns 0 because the parceled data holds no file descriptors, only strings and primitives.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/** The code of an unset (null) attribute, as a database row gives it: 0. */
	private static int orZero(Integer value) {
		return value == null ? 0 : value;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here is the wire format: the Parcel constructor must read the same types in
		// exactly this order, so add, remove or reorder fields in both places together. A null
		// Integer is written as 0, the code for an unset attribute, as a database row gives it.
		out.writeString(username);
		out.writeString(photoURI);
		out.writeString(photoList);
		out.writeString(userID);
		out.writeString(statusMessage);
		out.writeString(gender);
		out.writeString(seekingGender);
		out.writeInt(orZero(age));
	    out.writeString(description);
	    out.writeInt(orZero(bodyType));
	    out.writeInt(orZero(education));
	    out.writeInt(orZero(religion));
	    out.writeInt(orZero(income));
	    out.writeInt(orZero(ethnicity));
	    out.writeInt(orZero(smoke));
	    out.writeInt(orZero(drink));
	    out.writeInt(orZero(music));
	    out.writeInt(orZero(politics));
	    out.writeInt(orZero(height));
	    out.writeInt(orZero(personality));
	    out.writeInt(orZero(maritalStatus));
	    out.writeInt(orZero(children));
	    out.writeString(distance);
	    out.writeInt(blocked ? 1 : 0);
	    out.writeInt(favorited ? 1 : 0);
	    out.writeString(displayDistance);
	    // A null lastActive is written as -1, so a profile read back from a Parcel has -1 there
	    // rather than null.
	    out.writeLong(lastActive == null ? -1 : lastActive);
	}
	
	/**
	 * The Parcelable framework uses this creator to rebuild instances, going through the private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ProfileModel> CREATOR = new Parcelable.Creator<ProfileModel>() {
		@Override
		public ProfileModel createFromParcel(Parcel in) {
			return new ProfileModel(in);
		}

		@Override
		public ProfileModel[] newArray(int size) {
			return new ProfileModel[size];
		}
	};
	
	/**
	 * Each column except favorited is fetched with getColumnIndexOrThrow, so a cursor lacking one
	 * of them throws IllegalArgumentException. lastActive is not read here and stays null, and
	 * needsProfile stays false.
	 */
	public ProfileModel(Cursor c) {
		// The stored userId passes through Utils.decryptForDB before use.
		userID = Utils.decryptForDB(c.getString(c.getColumnIndexOrThrow("userId")));
		username = c.getString(c.getColumnIndexOrThrow("username"));
		photoURI = c.getString(c.getColumnIndexOrThrow("photoUri"));
		photoList = c.getString(c.getColumnIndexOrThrow("photoList"));
		statusMessage = c.getString(c.getColumnIndexOrThrow("statusMessage"));
		gender = c.getString(c.getColumnIndexOrThrow("gender"));
		seekingGender = c.getString(c.getColumnIndexOrThrow("seekingGender"));
		age = c.getInt(c.getColumnIndexOrThrow("age"));
		description = c.getString(c.getColumnIndexOrThrow("description"));
		bodyType = c.getInt(c.getColumnIndexOrThrow("bodyType"));
		education = c.getInt(c.getColumnIndexOrThrow("education"));
		religion = c.getInt(c.getColumnIndexOrThrow("religion"));
		income = c.getInt(c.getColumnIndexOrThrow("income"));
		ethnicity = c.getInt(c.getColumnIndexOrThrow("ethnicity"));
		smoke = c.getInt(c.getColumnIndexOrThrow("smoke"));
		drink = c.getInt(c.getColumnIndexOrThrow("drink"));
		music = c.getInt(c.getColumnIndexOrThrow("music"));
		politics = c.getInt(c.getColumnIndexOrThrow("politics"));
		height = c.getInt(c.getColumnIndexOrThrow("height"));
		personality = c.getInt(c.getColumnIndexOrThrow("personality"));
		maritalStatus = c.getInt(c.getColumnIndexOrThrow("maritalStatus"));
		children = c.getInt(c.getColumnIndexOrThrow("children"));
		distance = c.getString(c.getColumnIndexOrThrow("distance"));
		blocked = c.getInt(c.getColumnIndexOrThrow("blocked")) == 1;
		favorited = c.getInt(c.getColumnIndex("favorited")) == 1;
		displayDistance = c.getString(c.getColumnIndexOrThrow("displayDistance"));
	}
	
	/**
	 * After this constructor every Integer field is non-null, because writeToParcel turned nulls
	 * into 0.
	 */
	private ProfileModel(Parcel in) {
		username = in.readString();
		photoURI = in.readString();
		photoList = in.readString();
		userID = in.readString();
		statusMessage = in.readString();
		gender = in.readString();
		seekingGender = in.readString();
		age = in.readInt();
	    description = in.readString();
	    bodyType = in.readInt();
	    education = in.readInt();
	    religion = in.readInt();
	    income = in.readInt();
	    ethnicity = in.readInt();
	    smoke = in.readInt();
	    drink = in.readInt();
	    music = in.readInt();
	    politics = in.readInt();
	    height = in.readInt();
	    personality = in.readInt();
	    maritalStatus = in.readInt();
	    children = in.readInt();
	    distance = in.readString();
	    blocked = in.readInt() == 1;
	    favorited = in.readInt() == 1;
	    displayDistance = in.readString();
	    lastActive = in.readLong();
	}

	/**
	 * Creates a placeholder that holds only the ID. Every other field is null, and needsProfile is
	 * set so that callers know the full profile must still be fetched.
	 */
	public ProfileModel(String userID) {
		this.userID = userID;
		needsProfile = true;
	}

	/**
	 * Keys are read with optInt, optString and optBoolean, which give 0, "" or false when a key is
	 * absent. "photo", "dd" and "active" use the throwing getters instead. A missing "photo" stops
	 * the parse at that point: description and every field after it stay null, and the exception
	 * is only logged.
	 */
	public ProfileModel(JSONObject json) {
		try {
			age = json.optInt("a");
			distance = json.optString("d");
			gender = json.optString("g");
			userID = json.optString("iuid");
			photoURI = json.getString("photo");
			description = json.optString("pd");
			bodyType = json.optInt("pb");
			children = json.optInt("pc");
			drink = json.optInt("pdr");
			education = json.optInt("ped");
			ethnicity = json.optInt("pet");
			height = json.optInt("ph");
			income = json.optInt("pi");
			music = json.optInt("pm");
			maritalStatus = json.optInt("pms");
			politics = json.optInt("pp");
			personality = json.optInt("ppe");
			religion = json.optInt("pr");
			smoke = json.optInt("ps");
			statusMessage = json.optString("s");
			seekingGender = json.optString("sg");
			username = json.optString("u");
			blocked = json.optBoolean("blocked");
			favorited = json.optBoolean("favorited");
			displayDistance = json.getString("dd");
			lastActive = json.getLong("active");
		} catch (Exception e) {
			MyLogger.error("SyleViaMatch", "error parsing json", e);
		}
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPhotoURI() {
		return photoURI;
	}
	
	public String getPhotoListString() {
		return photoList;
	}
	
	/**
	 * Splits the stored string on commas. For example, "a.jpg,b.jpg" gives two entries, while ""
	 * gives one empty entry. A null photoList throws inside the try, which leaves an empty list.
	 */
	public ArrayList<String> getPhotoList() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			String[] fields = photoList.split(",");
			for (String filename : fields) {
				list.add(filename);
			}
		} catch (Exception e) {
			
		}
		return list;
	}
	
	/**
	 * Joins the names with commas and no trailing separator, so an empty list stores "". A name
	 * that contains a comma would come back split by getPhotoList.
	 */
	public void setPhotoList(ArrayList<String> photos) {
		StringBuilder photoList = new StringBuilder();
		for (int i = 0; i < photos.size(); i++) {
			photoList.append(photos.get(i));
			if (i < photos.size() - 1) {
				photoList.append(",");
			}
		}
		this.photoList = photoList.toString();
	}
	
	public String getUserID() {
		return userID;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public String getGender() {
		return gender;
	}
	
	public String getHeOrShe() {
		return isMale() ? "He" : "She";
	}
	
	public String getHimOrHer() {
		return isMale() ? "him" : "her";
	}
	
	public boolean isMale() {
		// Any gender other than "male", ignoring case, gets the female pronouns, and so does a null
		// gender.
		return "male".equalsIgnoreCase(gender);
	}
	
	public String getSeekingGender() {
		return seekingGender;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Integer getBodyType() {
		return bodyType;
	}
	
	public Integer getEducation() {
		return education;
	}
	
	public Integer getReligion() {
		return religion;
	}
	
	public Integer getIncome() {
		return income;
	}
	
	public Integer getEthnicity() {
		return ethnicity;
	}
	
	public Integer getSmoke() {
		return smoke;
	}
	
	public Integer getDrink() {
		return drink;
	}
	
	public Integer getMusic() {
		return music;
	}
	
	public Integer getPolitics() {
		return politics;
	}
	
	public Integer getHeight() {
		return height;
	}
	
	public Integer getPersonality() {
		return personality;
	}
	
	public Integer getMaritalStatus() {
		return maritalStatus;
	}
	
	public Integer getChildren() {
		return children;
	}
	
	public void setAge(Integer age) {
		this.age = age;
	}
	
	public Integer getAge() {
		return age;
	}
	
	/**
	 * Throws NullPointerException when userID is null.
	 */
	public String getNormalizedUserID() {
		return userID.toLowerCase().trim();
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String getDistance() {
		return distance;
	}
	
	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	public String getDisplayDistance() {
		return displayDistance;
	}
	
	public void setDisplayDistance(String displayDistance) {
		this.displayDistance = displayDistance;
	}
	
	public boolean getBlocked() {
		return blocked;
	}
	
	/**
	 * Blocking also clears favorited. Unblocking leaves favorited false rather than restoring it.
	 */
	public void setBlocked(boolean value) {
		blocked = value;
		if (blocked) {
			setFavorited(false);
		}
	}
	
	public boolean getFavorited() {
		return favorited;
	}
	
	public void setFavorited(boolean value) {
		favorited = value;
	}
	
	public Long getLastActive() {
		return lastActive;
	}
	
	public void setLastActive(long value) {
		lastActive = value;
	}
	
	/**
	 * Maps lastActive to a label: [0, 2) gives "Online Now" and [2, 24) gives "Today". For
	 * example, 1 gives "Online Now", 5 gives "Today", and both 30 and -1 give null. A null
	 * lastActive throws on unboxing, the exception is caught, and the method returns null.
	 */
	public String getLastActiveString() {
		try {
			if (lastActive >= 0 && lastActive < 2) {
				return "Online Now";
			}
			if (lastActive >= 2 && lastActive < 24) {
				return "Today";
			}
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Returns true if there are at least 'acceptableAttributes' attributes
	 * that have been filled out.
	 */
	public boolean hasFilledOutProfileAttributes(int acceptableAttributes) {
		// Counts twelve coded attributes that are non-zero. Drink and age are not among them. For
		// example, with only height, income and children set, a threshold of 3 passes and 4 fails.
		// A threshold of 0 or less always passes. Each comparison unboxes its Integer, so a null
		// attribute, as left by the ID-only constructor or a failed JSON parse, throws
		// NullPointerException.
		int numFilledAttributes = 0;
		if (getHeight() != 0) {
			numFilledAttributes++;
		}
		if (getBodyType() != 0) {
			numFilledAttributes++;
		}
		if (getEducation() != 0) {
			numFilledAttributes++;
		}
		if (getReligion() != 0) {
			numFilledAttributes++;
		}
		if (getIncome() != 0) {
			numFilledAttributes++;
		}
		if (getEthnicity() != 0) {
			numFilledAttributes++;
		}
		if (getSmoke() != 0) {
			numFilledAttributes++;
		}
		if (getMusic() != 0) {
			numFilledAttributes++;
		}
		if (getPolitics() != 0) {
			numFilledAttributes++;
		}
		if (getPersonality() != 0) {
			numFilledAttributes++;
		}
		if (getMaritalStatus() != 0) {
			numFilledAttributes++;
		}
		if (getChildren() != 0) {
			numFilledAttributes++;
		}
		return numFilledAttributes >= acceptableAttributes;
	}
	
	public boolean hasFilledOutDescription() {
		// Throws NullPointerException when description is null, as after the ID-only constructor.
		return description.length() != 0;
	}
	
	
	private String username;
	private String photoURI;
	private String photoList;
	private String userID;
	/**
	 * The attribute fields are boxed, so they can be null until one of the constructors fills
	 * them.
	 */
	private Integer age;
	private String statusMessage;
	private String gender;
	private String seekingGender;
	private String description;
	private Integer bodyType;
	private Integer education;
	private Integer religion;
	private Integer income;
	private Integer ethnicity;
	private Integer smoke;
	private Integer drink;
	private Integer music;
	private Integer politics;
	private Integer height;
	private Integer personality;
	private Integer maritalStatus;
	private Integer children;
	private String distance;
	private boolean blocked;
	private boolean favorited;
	private String displayDistance;
	/**
	 * Null when the Cursor constructor built the profile, and -1 after a Parcel round trip of such
	 * a profile.
	 */
	private Long lastActive;
	
	// Check to see if we need to retrieve the full profile for this profile
	private boolean needsProfile = false;
	
	public boolean getNeedsProfile() {
		return needsProfile;
	}
	
	public void setNeedsProfile(boolean needsProfile) {
		this.needsProfile = needsProfile;
	}

	/**
	 * A ProfileModel is already a full profile, so it returns itself.
	 */
	@Override
	public ProfileModel getProfile() {
		return this;
	}

	@Override
	public View getScrollableView(AbstractViewMatchActivity context) {
		return new ViewMatch(context, this);
	}

	/**
	 * Looks the profile up again by userID through ProfileFacade. When nothing is found, it falls
	 * back to this instance, so the result is never null.
	 */
	@Override
	public IProfileModel getFreshMatch(Activity context) {
		IProfileModel full = ProfileFacade.findByUserID(context, userID);
		if (full == null) {
			full = this;
		}
		return full;
	}

	/**
	 * Hands this instance to ProfileFacade.commit to be stored.
	 */
	@Override
	public void commit(Activity context) {
		ProfileFacade.commit(context, this);
	}
}

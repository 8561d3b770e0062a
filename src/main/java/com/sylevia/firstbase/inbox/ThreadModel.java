package com.sylevia.firstbase.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.util.MyLogger;

import org.json.JSONObject;

/**
 * One inbox thread: the thread fields of MessageModel (threadID, type, subject, timestamp, unread,
 * profile) read from a ListInboxThreadsService entry. Two threads are equal when their threadIDs
 * are, so a thread stays the same list entry and map key when its unread flag changes.
 */
public class ThreadModel extends MessageModel implements Parcelable {

  public ThreadModel() {
  }

  /**
   * Reads {"threadID","type","subject","timestamp","unread","profile":{Profile}}. A missing key is
   * logged and the fields after it keep their defaults.
   */
  public ThreadModel(JSONObject model) {
    try {
      setThreadID(model.getString("threadID"));
      setType(model.getString("type"));
      setSubject(model.getString("subject"));
      setTimestamp(model.getLong("timestamp"));
      setUnread(model.getBoolean("unread"));
      setProfile(new ProfileModel(model.getJSONObject("profile")));
    } catch (Exception e) {
      MyLogger.error("ThreadModel", "error parsing json", e);
    }
  }

  private ThreadModel(Parcel in) {
    setThreadID(in.readString());
    setType(in.readString());
    setSubject(in.readString());
    setTimestamp(in.readLong());
    setUnread(in.readInt() == 1);
    setProfile((ProfileModel) in.readParcelable(ProfileModel.class.getClassLoader()));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(getThreadID());
    out.writeString(getType());
    out.writeString(getSubject());
    out.writeLong(getTimestamp());
    out.writeInt(isUnread() ? 1 : 0);
    out.writeParcelable(getProfile(), flags);
  }

  public static final Parcelable.Creator<ThreadModel> CREATOR = new Parcelable.Creator<ThreadModel>() {
    @Override
    public ThreadModel createFromParcel(Parcel in) {
      return new ThreadModel(in);
    }

    @Override
    public ThreadModel[] newArray(int size) {
      return new ThreadModel[size];
    }
  };

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ThreadModel)) {
      return false;
    }
    String otherID = ((ThreadModel) o).getThreadID();
    return getThreadID() == null ? otherID == null : getThreadID().equals(otherID);
  }

  @Override
  public int hashCode() {
    return getThreadID() == null ? 0 : getThreadID().hashCode();
  }

}

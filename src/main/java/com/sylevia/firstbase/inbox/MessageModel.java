/*
 * Holds one inbox message, either filled from a server JSON object plus a caller-supplied profile
 * or built empty and set field by field from the compose form. Callers read its status, type and
 * body to decide how to present it. getErrors checks that a form-built message names a recipient
 * with a user ID, a subject and a body before it is sent.
 */
package com.sylevia.firstbase.inbox;

import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageModel {

  // Fields parsed from the server's JSON
  private String threadID;
  private long messageID;
  private String type;
  private String subject;
  private String body;
  private long timestamp;
  private boolean unread;
  private boolean sentByMe;
  private String status;
  
  // Auxiliary info supplied by the caller
  private ProfileModel profile;

  public MessageModel() {
  }
  
  /**
   * The profile is stored before parsing, so it is kept even if reading the JSON fails; any field
   * not reached then stays null, 0 or false.
   */
  public MessageModel(JSONObject model, ProfileModel profile) {
    this.profile = profile;
    try {
      // A missing or wrongly typed field reads as empty, 0 or false
      threadID = model.optString("threadID");
      messageID = model.optLong("messageID");
      type = model.optString("type");
      subject = model.optString("subject");
      body = model.optString("body");
      timestamp = model.optLong("timestamp");
      unread = model.optBoolean("unread");
      sentByMe = model.optBoolean("sentByMe");
      status = model.optString("status");
    } catch (Exception e) {
      MyLogger.error("ThreadModel", "error parsing json", e);
    } 
  }

  public String getThreadID() {
    return threadID;
  }

  public void setThreadID(String threadID) {
    this.threadID = threadID;
  }

  public long getMessageID() {
    return messageID;
  }

  public void setMessageID(long messageID) {
    this.messageID = messageID;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public boolean isUnread() {
    return unread;
  }

  public void setUnread(boolean unread) {
    this.unread = unread;
  }

  public boolean isSentByMe() {
    return sentByMe;
  }

  public void setSentByMe(boolean sentByMe) {
    this.sentByMe = sentByMe;
  }

  public ProfileModel getProfile() {
    return profile;
  }

  public void setProfile(ProfileModel profile) {
    this.profile = profile;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
  
  /**
   * Matching ignores case, so "wink" and "WINK" also count; type must be non-null, which holds for
   * JSON-built messages because optString returns an empty string for a missing key.
   */
  public boolean isWink() {
    return type.equalsIgnoreCase("Wink");
  }
  
  public boolean shouldRedirectToWeb() {
    // True only when the body begins with the exact, case-sensitive prefix "goToWeb".
    return body.startsWith("goToWeb");
  }

  /**
   * Returns an empty list when the message is valid; each failing check adds one message, so a
   * missing subject plus an empty body gives two. A profile whose user ID is null counts as no
   * recipient.
   */
  public List<String> getErrors() {
    List<String> errors = new ArrayList<String>();
    if (profile == null || profile.getUserID() == null) {
      errors.add("Please choose a user to message.");
    }
    if (subject == null || subject.length() == 0) {
      errors.add("Please enter a subject.");
    }
    if (body == null || body.length() == 0) {
      errors.add("Please enter a message body.");
    }
    return errors;
  }

}

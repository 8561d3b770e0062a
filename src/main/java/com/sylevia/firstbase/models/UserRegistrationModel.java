/*
 * Holds the answers a user gives at sign-up, checks them field by field, and turns them into the
 * argument map for a web request. Each isXxxValid method reports a failure by adding a keyed
 * message through addToErrorMap. isQuickValid clears that map and then runs five of the checks, so
 * every failing field gets its message in one pass. getWebRequestArgs refuses an invalid model,
 * then maps fields to short keys and skips unset optional ones. The birthdate check can also open
 * a non-cancelable dialog on the model's context, so it should run where that context can show
 * one.
 */
package com.sylevia.firstbase.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.FirstBaseConstants;
import com.sylevia.firstbase.util.MyLogger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class UserRegistrationModel extends AbstractValidatingModel implements FirstBaseConstants {

	public static enum Gender { MALE, FEMALE };
	public static enum SeekingGender { MEN, WOMEN, BOTH };

	/**
	 * Uses the runtime class, so a subclass logs under its own simple name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	private String username;
	private String password;
	private String email;

	/**
	 * Expected as month-day-year joined by dashes, e.g. "03-15-2000"; isBirthdateValid parses the
	 * parts in that order.
	 */
	private String birthdate;
	private boolean agreed = false;

	private Gender gender;
	private SeekingGender seeking;
	private String ralnevanID;
	private String facebookID;

	// Tracking fields
	private String campaign;
	private String secondary;
	private String tertiary;
	private String quaternary;
	private String referrer;
	
	/**
	 * The two bounds may be set in either order; getSeekingAgeRange sorts them before sending.
	 */
	private Integer seekingMinAge;
	private Integer seekingMaxAge;

	// It never makes sense to construct a model with default context.
	protected UserRegistrationModel() {
		MyLogger.info(TAG, "Illegal model creation");
		// Always throws, so a subclass constructor that reaches this one implicitly fails; only
		// the Context constructor builds a model.
		throw new RuntimeException("Should never create a model object without a context.");
	}

	public UserRegistrationModel(Context context) {
		super(context);
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public SeekingGender getSeekingGender() {
		return seeking;
	}

	public String getSeekingGenderString() {
		String g;
		// Maps MEN/WOMEN onto the MALE/FEMALE wording used for the "g" arg, so both args share one
		// vocabulary. A null seeking value throws at the switch, which getWebRequestArgs avoids by
		// checking first.
		switch (getSeekingGender()) {
		case MEN:
			g = "MALE";
			break;
		case WOMEN:
			g = "FEMALE";
			break;
		case BOTH:
			g = "BOTH";
			break;
		default:
			g = null;
			break;
		}
		return g;
	}

	public void setSeekingGender(SeekingGender seekingGender) {
		this.seeking = seekingGender;
	}

	private boolean isStringPresent(String string) {
		return null != string && string.length() != 0;
	}

	private boolean isEmailAddressWellFormed(String email) {
		Pattern emailValidationPattern = Pattern
				.compile("^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
						Pattern.CASE_INSENSITIVE);
		return emailValidationPattern.matcher(email).matches();
	}

	@Override
	public Map<String, String> getWebRequestArgs() {
		// isValid comes from the parent class; an invalid model throws instead of yielding a
		// partial map.
		if (!isValid()) {
			throw new IllegalArgumentException(
					"UserRegistrationModel not valid");
		}
		Map<String, String> argsMap = new HashMap<String, String>();

		// Birthdate is put even when null; every other field below is added only when it is set.
		argsMap.put("b", getBirthdate());
		if (null != getGender())
			argsMap.put("g", getGender().toString().toUpperCase());
		if (null != getSeekingGender())
			argsMap.put("sg", getSeekingGenderString());
		if (null != getFacebookID())
			argsMap.put("fbid", getFacebookID());

		if (null != getCampaign())
			argsMap.put("campaign", getCampaign());
		if (null != getSecondary())
			argsMap.put("secondary", getSecondary());
		if (null != getTertiary())
			argsMap.put("tertiary", getTertiary());
		if (null != getQuaternary())
			argsMap.put("quaternary", getQuaternary());
		if (null != getReferrer())
			argsMap.put("referrer", getReferrer());
		
		// Sent as "min,max" when either bound is set; see getSeekingAgeRange.
		if(null != getSeekingMinAge() || null != getSeekingMaxAge())
			argsMap.put("sa", getSeekingAgeRange());

		return argsMap;

	}

	@Override
	protected boolean checkModelValidityConstraints() {
		// No model-level constraints at the moment.
		return true;
	}
	
	public boolean isUsernameValid() {
		if (!isStringPresent(username)) {
			addToErrorMap(R.string.username_tag, R.string.error_username_missing);
			return false;
		}
		return true;
	}

	
	public boolean isGenderValid() {
		if (null == gender) {
			// The key is the plain arg name "g" also used in getWebRequestArgs, whereas the
			// username, birthdate and terms checks key their messages by resource id.
			addToErrorMap("g", "Hey good-looking, are you a lady or a gent? Please select your gender.");
			return false;
		}
		return true;
	}

	public boolean isSeekingGenderValid() {
		if (null == seeking) {
			addToErrorMap("sg", "Don't forget to select which gender you're interested in.");
			return false;
		}
		return true;
	}

	public boolean isAgeRangeValid(){
		// Both bounds must be set; having just one still fails.
		if( (null == seekingMinAge) || (null == seekingMaxAge) ) {
			addToErrorMap("sa", "Don't forget to select an age range.");
			return false;
		}
		return true;
	}
	
	public boolean isBirthdateValid() {
		MyLogger.info(TAG, "bday = " + birthdate);
		if (!isStringPresent(birthdate)) {
			addToErrorMap(R.string.birthdate_tag, "Don't forget to enter your birthday.");
			return false;
		}
		else {

			// birthdate is month-day-year; shift the year to the 18th birthday
			StringTokenizer st = new StringTokenizer(birthdate, "-");
			// Calendar months are zero-based, hence the minus one. For "03-15-2000" this builds 15
			// March 2018 at midnight. A string with fewer than three dash-separated numbers makes
			// nextToken or parseInt throw.
			int month = Integer.parseInt(st.nextToken()) - 1;
			int day = Integer.parseInt(st.nextToken());
			int year = Integer.parseInt(st.nextToken()) + 18;
			MyLogger.info(birthdate);

			GregorianCalendar today = new GregorianCalendar();
			GregorianCalendar bday = new GregorianCalendar(year, month, day);

			MyLogger.info("today = " + today.get(Calendar.MONTH) + "/"
					+ today.get(Calendar.DAY_OF_MONTH) + "/"
					+ today.get(Calendar.YEAR));
			MyLogger.info("bday = " + bday.get(Calendar.MONTH) + "/"
					+ bday.get(Calendar.DAY_OF_MONTH) + "/"
					+ bday.get(Calendar.YEAR));
			MyLogger.info("checking bday");
			// today carries the current time of day, so on the 18th birthday itself it is later
			// than that midnight and the check passes; any earlier moment fails.
			if (today.compareTo(bday) <= 0) {
				// The dialog can only be closed with OK, whose handler restarts FirstBaseStart
				// with CLEAR_TOP and a "finish" action. The method returns false right away and
				// does not wait for the tap.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage("Can we see some I.D.? You must be over 18 to join SyleVia.")
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        		Intent finishIntent = new Intent(getContext(), FirstBaseStart.class);
				        		finishIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        		finishIntent.setAction("finish");
				        		getContext().startActivity(finishIntent);
				           }
				       }).setCancelable(false);
				builder.show();
				return false;
			}
		}

		return true;
	}

	public boolean isAgreed() {
		// Records the terms error but still returns the flag itself, so this also serves as the
		// getter for agreed.
		if (!agreed) {
			addToErrorMap(R.string.terms_tag, R.string.error_terms_not_agreed);
		}
		return agreed;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// Stores the trimmed value; a null argument throws.
		this.username = username.trim();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		// Trimmed like the username.
		this.email = email.trim();
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public void setAgreed(boolean agreed) {
		this.agreed = agreed;
	}

	public String getRalnevanID() {
		return ralnevanID;
	}

	public void setRalnevanID(String ralnevanID) {
		this.ralnevanID = ralnevanID;
	}

	public String getFacebookID() {
		return facebookID;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public boolean isQuickValid() {
		boolean isValid = true;
		// Clearing first drops messages from an earlier pass. Using &= rather than && keeps every
		// check running, so each failure is recorded.
		clearErrorMessageMap();
		isValid &= isGenderValid();
		isValid &= isSeekingGenderValid();
		isValid &= isAgeRangeValid();
		// May show the under-18 dialog, and a badly formed birthdate throws here before isAgreed
		// runs.
		isValid &= isBirthdateValid();
		isValid &= isAgreed();
		return isValid;
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public String getCampaign() {
		return campaign;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public String getTertiary() {
		return tertiary;
	}

	public void setTertiary(String tertiary) {
		this.tertiary = tertiary;
	}

	public String getQuaternary() {
		return quaternary;
	}

	public void setQuaternary(String quaternary) {
		this.quaternary = quaternary;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public Integer getSeekingMinAge() {
		return seekingMinAge;
	}

	public void setSeekingMinAge(Integer seekingMinAge) {
		this.seekingMinAge = seekingMinAge;
	}

	public Integer getSeekingMaxAge() {
		return seekingMaxAge;
	}

	public void setSeekingMaxAge(Integer seekingMaxAge) {
		this.seekingMaxAge = seekingMaxAge;
	}
	
	public String getSeekingAgeRange() {
		// Sorts the bounds, e.g. min 40 and max 25 give "25,40". Both must be set, since unboxing
		// a null throws.
		int min = Math.min(seekingMinAge, seekingMaxAge);
		int max = Math.max(seekingMinAge, seekingMaxAge);
		return new StringBuilder().append(min).append(",").append(max).toString();
	}
	
}

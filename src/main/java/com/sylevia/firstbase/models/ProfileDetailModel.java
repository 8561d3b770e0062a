/*
 * Holds a user's dating-profile fields and turns them into the flat string map used as web request
 * arguments and saved to the "profile" shared preferences. Validation methods put an error under a
 * short key into the inherited error map, mostly reusing the matching request key (for example
 * "sg" or "sa"), and return whether the field passed. checkModelValidityConstraints first swaps a
 * reversed age range, so a call to it can change the seeking ages before they are sent. The nested
 * ProfileOptionTypes enum maps option labels to integer codes, which the int fields hold, and
 * ProfileOptionCodes inverts those maps to find a label from a code.
 */
package com.sylevia.firstbase.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;
import com.sylevia.firstbase.util.Utils;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ProfileDetailModel extends AbstractValidatingModel {

	public static final String TAG_GENDER = "g";
	public static final String TAG_SEEKING_AGE = "sa";
	public static final String TAG_SEEKING_GENDER = "sg";
	
	/**
	 * Uses the runtime class's simple name, so a subclass instance logs under the subclass's name.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * All fields are boxed or reference types and start null; getWebRequestArgs treats null as
	 * "not set" and leaves that key out.
	 */
	private String username, email, birthdate, password, description, idealMatchDescription, browsingFilter;
	private Long pauseExpiresInMillis;
	private Boolean customSearchRadius;
	private Double searchRadius;
	/**
	 * These hold integer codes from the matching ProfileOptionTypes map (for example bodyType 30
	 * is "Average"), not free values.
	 */
	private Integer bodyType, children, drink, education, ethnicity, income,
		maritalStatus, music, personality, politics, religion, seekingMaxAge, seekingMinAge, smoke, seekingMaxHeightInches, seekingMinHeightInches, height;
	private List<Integer> seekingEducation, seekingBodyType, seekingEthnicity, receiveMatchesPreferences;
	private String facebookId;
	private Gender gender;
	private SeekingGender seekingGender;

	/**
	 * Gates addDelta; it starts false, and while it is false addDelta records nothing.
	 */
	private boolean recordDelta = false;
	
	/**
	 * Always throws, so a subclass can't get an instance without going through the Context
	 * constructor.
	 */
	protected ProfileDetailModel() {
		MyLogger.info(TAG, "Illegal model creation");
		throw new RuntimeException("Should never create a model object without a context.");
	}

	public ProfileDetailModel(Context c) {
		// The context handed to the superclass is the one addDelta later passes to StatsHelper.
		super(c);
	}

	public Integer getBodyType() {
		return bodyType;
	}

	public void setBodyType(Integer bodyType) {
		this.bodyType = bodyType;
	}

	public Integer getChildren() {
		return children;
	}

	public void setChildren(Integer children) {
		this.children = children;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIdealMatchDescription() {
		return idealMatchDescription;
	}

	public void setIdealMatchDescription(String idealMatchDescription) {
		this.idealMatchDescription = idealMatchDescription;
	}

	public Integer getDrink() {
		return drink;
	}

	public void setDrink(Integer drink) {
		this.drink = drink;
	}

	public Integer getEducation() {
		return education;
	}

	public void setEducation(Integer education) {
		this.education = education;
	}

	public Integer getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(Integer ethnicity) {
		this.ethnicity = ethnicity;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getIncome() {
		return income;
	}

	public void setIncome(Integer income) {
		this.income = income;
	}

	public Integer getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(Integer maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public Integer getMusic() {
		return music;
	}

	public void setMusic(Integer music) {
		this.music = music;
	}

	public Integer getPersonality() {
		return personality;
	}

	public void setPersonality(Integer personality) {
		this.personality = personality;
	}

	public Integer getPolitics() {
		return politics;
	}

	public void setPolitics(Integer politics) {
		this.politics = politics;
	}

	public Integer getReligion() {
		return religion;
	}

	public void setReligion(Integer religion) {
		this.religion = religion;
	}

	public Integer getSmoke() {
		return smoke;
	}

	public void setSmoke(Integer smoke) {
		this.smoke = smoke;
	}
	
	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public SeekingGender getSeekingGender() {
		return seekingGender;
	}
	
	/**
	 * Translates the enum to the request vocabulary: MEN gives "MALE", WOMEN gives "FEMALE", BOTH
	 * stays "BOTH". All three constants have a case, so the default branch only leaves s null.
	 */
	public String getSeekingGenderString() {
		String s = null;
		
		switch (getSeekingGender()) {
		case MEN: {s = "MALE"; break;}
		case WOMEN: {s = "FEMALE"; break;}
		case BOTH: {s = "BOTH"; break;}
		default: {break; } // handled by default "null" value above
		}
		
		return s;
	}

	public void setSeekingGender(SeekingGender seekingGender) {
		this.seekingGender = seekingGender;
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
	
	public List<Integer> getSeekingEthnicity() {
		return seekingEthnicity;
	}
	
	/**
	 * Passes the ethnicity codes to Utils.stringJoin with a comma separator to build the "set"
	 * request value.
	 */
	public String getSeekingEthnicityString() {
		return Utils.stringJoin(",", getSeekingEthnicity().toArray());
	}

	public void setSeekingEthnicity(List<Integer> seekingEthnicity) {
		this.seekingEthnicity = seekingEthnicity;
	}

	public List<Integer> getSeekingEducation() {
		return seekingEducation;
	}
	
	/**
	 * Builds the "sed" request value from the education codes in the same comma-joined way.
	 */
	public String getSeekingEducationString() {
		return Utils.stringJoin(",", getSeekingEducation().toArray());
	}

	public void setSeekingEducation(List<Integer> seekingEducation) {
		this.seekingEducation = seekingEducation;
	}

	public List<Integer> getSeekingBodyType() {
		return seekingBodyType;
	}
	
	/**
	 * Builds the "sb" request value from the body-type codes in the same comma-joined way.
	 */
	public String getSeekingBodyTypeString() {
		return Utils.stringJoin(",", getSeekingBodyType().toArray());
	}

	public void setSeekingBodyType(List<Integer> seekingBodyType) {
		this.seekingBodyType = seekingBodyType;
	}

	public Integer getSeekingMinHeightInches() {
		return seekingMinHeightInches;
	}

	public void setSeekingMinHeightInches(Integer seekingMinHeightInches) {
		this.seekingMinHeightInches = seekingMinHeightInches;
	}

	public Integer getSeekingMaxHeightInches() {
		return seekingMaxHeightInches;
	}

	public void setSeekingMaxHeightInches(Integer seekingMaxHeightInches) {
		this.seekingMaxHeightInches = seekingMaxHeightInches;
	}

	@Override
	public boolean checkModelValidityConstraints() {
		// Uses &= rather than &&, so every check runs and each failing field adds its own error,
		// even after an earlier failure. Username, email, birthdate and the seeking checkboxes are
		// not part of this check.
		boolean valid = true;
		valid &= isGenderValid();
		valid &= isSeekingGenderValid();
		// The swap has to run before the min-age check. Example: min 40 and max 16 become min 16
		// and max 40, then 16 < 18 adds the "sa" error.
		makeAgeRangeValid();
		return valid & isSeekingMinAgeValid();
	}
	
	/**
	 * Null and the empty string both fail; any other string, including one of only spaces, passes.
	 */
	public boolean isUsernameValid() {
		boolean valid = false;
		if (username == null || username.length() == 0) {
			addToErrorMap("u", "Please enter a username.");
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Only checks for presence: null or "" fails, and the format of the address is never examined.
	 */
	public boolean isEmailValid() {
		boolean valid = false;
		if (email == null || email.length() == 0) {
			addToErrorMap("e", "Please enter an email address.");
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * An unset minimum passes; 18 passes and 17 fails. The error value is a string resource id
	 * boxed as an Integer, not the message text.
	 */
	public boolean isSeekingMinAgeValid() {
		boolean valid = true;
		if (getSeekingMinAge() != null && getSeekingMinAge() < 18) {
			addToErrorMap(TAG_SEEKING_AGE, Integer.valueOf(R.string.error_seeking_min_age_invalid));
			valid = false;
		}
			
		return valid;
	}
	
	/**
	 * Each of the three lists is checked on its own, so an empty ethnicity, education and
	 * body-type selection gives three errors under "set", "sed" and "sb", which are also their
	 * request keys.
	 */
	public boolean areCheckboxesValid() {
		boolean valid = true;
		
		MyLogger.info("ethnicity checked = "+seekingEthnicity.size());
		if (seekingEthnicity.isEmpty()) {
			valid = false;
			addToErrorMap("set", "You must make at least one selection in Ethnicity to receive matches.");
		}
		
		MyLogger.info("education checked = "+seekingEducation.size());
		if (seekingEducation.isEmpty()) {
			valid = false;
			addToErrorMap("sed", "You must make at least one selection in Education to receive matches.");
		}
		
		MyLogger.info("body types checked = "+seekingBodyType.size());
		if (seekingBodyType.isEmpty()) {
			valid = false;
			addToErrorMap("sb", "You must make at least one selection in Body Type to receive matches.");
		}
		
		return valid;
	}
	
	/**
	 * Swaps the seeking min and max age when the max age is below the min age.
	 */
	private void makeAgeRangeValid() {
		// enforce an age range
		if (getSeekingMaxAge() != null && getSeekingMinAge() != null 
				&& getSeekingMaxAge() < getSeekingMinAge()) {
			// Unboxed into a local before the max is overwritten, so the original max survives to
			// become the new min.
			int badMaxAge = getSeekingMaxAge();
			setSeekingMaxAge(getSeekingMinAge());
			setSeekingMinAge(badMaxAge);
		}
	}
	
	/**
	 * Only checks that a choice was made; any of MEN, WOMEN or BOTH is valid.
	 */
	public boolean isSeekingGenderValid() {
		boolean valid = false;
		if (getSeekingGender() == null) {
			addToErrorMap("sg", Integer.valueOf(R.string.error_seeking_gender_invalid));
		} else {
			valid = true;
		}
		return valid;
	}
	
	public boolean isGenderValid() {
		boolean valid = false;
		if (getGender() == null) {
			addToErrorMap(TAG_GENDER, Integer.valueOf(R.string.error_gender_invalid));
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public Map<String, String> getWebRequestArgs() {
		// A HashMap, so the key order is unspecified; callers must look entries up by key.
		Map<String,String> args = new HashMap<String,String>();
		if (getFacebookId() != null) {
			args.put("fbid", getFacebookId());
		}
		if (getUsername() != null) {
			args.put("u", getUsername());
		}
		if (getEmail() != null) {
			args.put("e", getEmail());
		}
		if (getGender() != null) {
			// The enum names are already upper case, so this yields "MALE" or "FEMALE".
			args.put("g", getGender().toString().toUpperCase());
		}
		if (getBirthdate() != null) {
			args.put("b", getBirthdate());
		}
		if (getSeekingGender() != null) {
			args.put("sg", getSeekingGenderString());
		}
		// Sent only when both ends are set, as "min,max": 25 and 35 give "25,35". One end alone
		// sends nothing.
		if (getSeekingMinAge() != null && getSeekingMaxAge() != null) {
			args.put("sa", String.format("%d,%d",getSeekingMinAge(),getSeekingMaxAge()));
		}
		
		if (getDescription() != null) {
			args.put("pd", getDescription());
		}
		
		if (getIdealMatchDescription() != null) {
			args.put("pmm", getIdealMatchDescription());
		}
		
		if (getBodyType() != null) {
			args.put("pb", getBodyType().toString());
		}
		
		if (getEducation() != null) {
			args.put("ped", getEducation().toString());
		}
		
		if (getReligion() != null) {
			args.put("pr", getReligion().toString());
		}
		
		if (getIncome() != null) {
			args.put("pi", getIncome().toString());
		}
		
		if (getEthnicity() != null) {
			args.put("pet", getEthnicity().toString());
		}
		
		if (getSmoke() != null) {
			args.put("ps", getSmoke().toString());
		}
		
		if (getDrink() != null) {
			args.put("pdr", getDrink().toString());
		}
		
		if (getMusic() != null) {
			args.put("pm", getMusic().toString());
		}
		
		if (getPolitics() != null) {
			args.put("pp", getPolitics().toString());
		}
		
		if (getHeight() != null) {
			args.put("ph", getHeight().toString());
		}
		
		if (getPersonality() != null) {
			args.put("ppe", getPersonality().toString());
		}
		
		if (getMaritalStatus() != null) {
			args.put("pms", getMaritalStatus().toString());
		}
		
		if (getChildren() != null) {
			args.put("pc", getChildren().toString());
		}
		
		// An empty list is still sent, as the value joined from no elements; only a null list is
		// left out.
		if (getSeekingEthnicity() != null) {
			args.put("set", getSeekingEthnicityString());
		}
		
		if (getSeekingEducation() != null) {
			args.put("sed", getSeekingEducationString());
		}
		
		if (getSeekingBodyType() != null) {
			args.put("sb", getSeekingBodyTypeString());
		}
		
		// Like "sa", both bounds must be present and are sent as "min,max".
		if (getSeekingMinHeightInches() != null && getSeekingMaxHeightInches() != null) {
			args.put("sh", String.format("%d,%d",getSeekingMinHeightInches(),getSeekingMaxHeightInches()));
		}
		
		if (getSearchRadius() != null) {
			args.put("sr", getSearchRadius().toString());
		}
		
		// Boolean.toString, so the value is "true" or "false".
		if (isCustomSearchRadius() != null) {
			args.put("csr", isCustomSearchRadius().toString());
		}
		
		if (getPauseExpiresInMillis() != null) {
			args.put("pe", getPauseExpiresInMillis().toString());
		}
		
		if (getReceiveMatchesPreferences() != null) {
			args.put("rmp", getReceiveMatchesPreferencesString());
		}
		
		// The password goes into the request map; saveToPreferences strips it out again before
		// writing.
		if (getPassword() != null) {
			args.put("p", getPassword());
		}
		
		if (getBrowsingFilter() != null) {
			args.put("filter", getBrowsingFilter());
		}
		
		return args;
	}
	
	/**
	 * Save the web request args, but the password, to the "profile" shared preferences.
	 * 
	 * @param a the activity whose shared preferences are written
	 */
	public void saveToPreferences(Activity a) {
		// Every entry from getWebRequestArgs but the password ("p") is stored as a string under its
		// request key. The password is not kept here, and one saved earlier is removed.
		SharedPreferences sharedPrefs = a.getSharedPreferences("profile", Activity.MODE_PRIVATE);
		// All puts and removes go through one editor, so nothing is written until commit.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		// Rebuilt from the current fields on each call, so removing "p" here doesn't touch the
		// model's password.
		Map<String, String> profile = getWebRequestArgs();
		profile.remove("p");
		editor.remove("p");
		Set<String> keys = profile.keySet();
		
		// Other keys are only put, never removed, so a field that is now null keeps whatever value
		// was saved for it earlier.
		for (String key: keys) {
			editor.putString(key, profile.get(key));
		}
		
		// commit writes synchronously on the calling thread, so the preferences are on disk when
		// this method returns.
		editor.commit();
	}
	
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	
	public String getFacebookId() {
		return facebookId;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return this.username;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setBirthdate(String b) {
		birthdate = b;
	}

	public String getBirthdate() {
		return birthdate;
	}
	
	/**
	 * Expects month-day-year joined by "-", with the month one-based. The year gets 18 added, so
	 * bday is the 18th birthday. Example: "03-15-2000" gives month 2 (zero-based March), day 15
	 * and year 2018.
	 */
	public boolean isBirthdateValid() {
		boolean valid = false;
		
		// A null birthdate returns false without adding an error.
		if (birthdate != null) {
			// parse the birth date into its components
			StringTokenizer st = new StringTokenizer(birthdate, "-");
			int month = Integer.parseInt(st.nextToken()) - 1;
			int day = Integer.parseInt(st.nextToken());
			int year = Integer.parseInt(st.nextToken()) + 18;
			
			MyLogger.info(birthdate);
			
			GregorianCalendar today = new GregorianCalendar();
			// Built at midnight of the 18th birthday, while today carries the current time of day.
			GregorianCalendar bday = new GregorianCalendar(year, month, day);
			
			MyLogger.info("today = " + today.get(GregorianCalendar.MONTH)+"/"+today.get(GregorianCalendar.DATE)+"/"+today.get(GregorianCalendar.YEAR));
			MyLogger.info("bday = " + bday.get(GregorianCalendar.MONTH)+"/"+bday.get(GregorianCalendar.DATE)+"/"+bday.get(GregorianCalendar.YEAR));

			MyLogger.info("checking bday");
			// compareTo compares instants, so today at any moment after midnight on the 18th
			// birthday is later and valid. Only dates before that birthday add the error. Here the
			// error key is a resource id, not a short string.
			if (today.compareTo(bday) <= 0) {
				addToErrorMap(Integer.valueOf(R.string.birthdate_tag), Integer.valueOf(R.string.error_birthdate_missing));
			} else {
				valid = true;
			}
		}
		
		return valid;
	}
	
	public void setSearchRadius(Double searchRadius) {
		this.searchRadius = searchRadius;
	}
	
	public Double getSearchRadius() {
		return this.searchRadius;
	}
	
	public void setCustomSearchRadius(Boolean customSearchRadius) {
		this.customSearchRadius = customSearchRadius;
	}
	
	public Boolean isCustomSearchRadius() {
		return this.customSearchRadius;
	}
	
	public void setPauseExpiresInMillis(Long pauseExpiresInMillis) {
		this.pauseExpiresInMillis = pauseExpiresInMillis;
	}
	
	public Long getPauseExpiresInMillis() {
		return this.pauseExpiresInMillis;
	}
	
	public void setReceiveMatchesPreferences(List<Integer> receiveMatchesPreferences) {
		this.receiveMatchesPreferences = receiveMatchesPreferences;
	}
	
	public List<Integer> getReceiveMatchesPreferences() {
		return this.receiveMatchesPreferences;
	}
	
	/**
	 * Returns null when no preferences are set, instead of joining anything.
	 */
	public String getReceiveMatchesPreferencesString() {
		return receiveMatchesPreferences == null?
				null : Utils.stringJoin(",", receiveMatchesPreferences.toArray());
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getBrowsingFilter() {
		return browsingFilter;
	}
	
	public void setBrowsingFilter(String browsingFilter) {
		this.browsingFilter = browsingFilter;
	}
	
	/**
	 * The constant names double as request values; getWebRequestArgs upper-cases toString() for
	 * "g".
	 */
	public enum Gender {MALE, FEMALE}
	/**
	 * These names are not the request values; getSeekingGenderString maps them.
	 */
	public enum SeekingGender {MEN, WOMEN, BOTH}

	/**
	 * A change is counted when recording is on and the old value is null or differs from the new
	 * one, so setting null to null still counts. Any exception, from StatsHelper or elsewhere, is
	 * logged and swallowed so it can't break the caller.
	 */
	private void addDelta(String oldVal, String newVal, String field) {
		try {
			if (recordDelta && (oldVal == null || !oldVal.equals(newVal))) {
				StatsHelper.addStat(context, "Profile_"+field+"_CHANGE");
			}
		} catch (Exception e) {
			MyLogger.error("asdf", e.getMessage(), e);
		}
	}
	
	/**
	 * Each constant pairs with the ProfileOptionTypes constant of the same name and holds that
	 * option map inverted, so a stored code can be shown as its label.
	 */
	public static enum ProfileOptionCodes {
		BODYTYPES("Body Type", ProfileOptionTypes.BODYTYPES),
		EDUCATION("Education", ProfileOptionTypes.EDUCATION),
		RELIGION("Religion", ProfileOptionTypes.RELIGION), 
		INCOME("Income", ProfileOptionTypes.INCOME),
		ETHNICITY("Ethnicity", ProfileOptionTypes.ETHNICITY),
		SMOKE("Smoke", ProfileOptionTypes.SMOKE),
		DRINK("Drink", ProfileOptionTypes.DRINK),
		MUSIC("Music", ProfileOptionTypes.MUSIC),
		POLITICS("Politics", ProfileOptionTypes.POLITICS),
		HEIGHT("Height", ProfileOptionTypes.HEIGHT),
		PERSONALITY("Personality", ProfileOptionTypes.PERSONALITY),
		MARITALSTATUS("Marital Status", ProfileOptionTypes.MARITALSTATUS), 
		CHILDREN("Have Children?", ProfileOptionTypes.CHILDREN);
		
		/**
		 * Public and mutable, like codes; the enum doesn't guard either field.
		 */
		public String name;
		/**
		 * Maps code to label, in the same order as the source options map.
		 */
		public Map<Integer, String> codes;
		/**
		 * ProfileOptionTypes is a separate enum, so its maps are built by the time this
		 * constructor reads optionTypes.options.
		 */
		ProfileOptionCodes(String name, ProfileOptionTypes optionTypes) {
			this.name = name;
			this.codes =  reverseMap(optionTypes.options);
		}
		
		/**
		 * A LinkedHashMap keeps the display order of the options. If two labels shared a code, the
		 * later one would win. In the shown maps every code within a type is distinct, so the
		 * inversion loses nothing.
		 */
		private Map<Integer, String> reverseMap(Map<String, Integer> inMap) {
			Map<Integer, String> reversedMap = new LinkedHashMap<Integer, String>();
			for (String key: inMap.keySet()) {
				reversedMap.put(inMap.get(key), key);
			}
			return reversedMap;
		}
	}

	/**
	 * Each constant maps option labels to the integer codes stored in this model's fields and sent
	 * in the request (for example bodyType as "pb"). LinkedHashMap keeps the labels in the order
	 * written.
	 */
	public static enum ProfileOptionTypes {
		/**
		 * Each map is an anonymous LinkedHashMap subclass whose instance initializer puts the
		 * entries while the enum constant is built.
		 */
		BODYTYPES("Body Type", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Slim"				,10);
				put("Athletic"			,20);
				put("Average"			,30);
				put("Cuddly"			,40);
				put("Big & Beautiful"	,50);
			}}),
		EDUCATION("Education", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("High School"		,20);
				put("College"			,30);
				put("Post Grad"			,40);
			}}),
		RELIGION("Religion", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"		,0);
				put("Agnostic"				, 10);
				put("Atheist"				, 20);
				put("Buddhist"				, 30);
				put("Catholic"				, 40);
				put("Christian - Other"	, 50);
				put("Christian - Protestant"	, 60);
				put("Hindu"					, 80);
				put("Jewish"				, 90);
				put("Muslim"				, 100);
				put("Other"					, 500);
			}}),
		INCOME("Income", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Under 50K"		,20);
				put("50K to 100K"	,30);
				put("100K to 150K"	,40);
				put("150K to 200K"	,50);
				put("Over 200K"		,60);
			}}),
		ETHNICITY("Ethnicity", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"				,0);
				put("Asian"							,10);
				put("Black/African Descent"			,20);
				put("Hispanic/Latino"				,30);
				put("Middle Eastern"				,40);
				put("White/Caucasian"				,50);
				put("Other"							,60);
			}}),
		SMOKE("Smoke", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Never"				, 20);
				put("Socially"			, 30);
				put("I'm a smoker"		, 40);
			}}),
		DRINK("Drink", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Never"				, 10);
				put("Rarely"			, 20);
				put("Socially"			, 30);
			}}),
		MUSIC("Music", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Rock"				, 10);
				put("Rap/Hip-Hop"		, 20);
				put("Country"			, 30);
				put("Classical"			, 40);
				put("Dance/House"		, 50);
				put("Soul/R&B"			, 60);
				put("I love it all!"	, 70);
			}}),
		POLITICS("Politics", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Very Liberal"		, 10);
				put("Liberal"			, 20);
				put("Moderate"			, 30);
				put("Conservative"		, 40);
				put("Very Conservative"	, 50);
				put("Other"				, 60);
			}}), 
		/**
		 * Unlike the other types, HEIGHT has no "None Specified" entry with code 0. Its codes
		 * don't step evenly by 10: "5 ft 9 in" is 120 and "5 ft 11 in" is 135.
		 */
		HEIGHT("Height", new LinkedHashMap<String, Integer>(){
			{
				put("<5 ft (152 cm)",		10);
				put("5 ft (152 cm)",		20);
				put("5 ft 1 in (155 cm)",	30);
				put("5 ft 2 in (157 cm)",	40);
				put("5 ft 3 in (160 cm)",	50);
				put("5 ft 4 in (163 cm)",	60);
				put("5 ft 5 in (165 cm)",	70);
				put("5 ft 6 in (168 cm)",	80);
				put("5 ft 7 in (170 cm)",	90);
				put("5 ft 8 in (173 cm)",	100);
				put("5 ft 9 in (175 cm)",	120);
				put("5 ft 10 in (178 cm)",	130);
				put("5 ft 11 in (180 cm)",	135);
				put("6 ft (183 cm)",		140);
				put("6 ft 1 in (185 cm)",	150);
				put("6 ft 2 in (188 cm)",	160);
				put("6 ft 3 in (191 cm)",	170);
				put("6 ft 4 in (193 cm)",	180);
				put("6 ft 5 in (196 cm)",	190);
				put("6 ft 6 in (198 cm)",	200);
				put("6 ft 7 in (201 cm)",	210);
				put("6 ft 8 in (203 cm)",	220);
				put("6 ft 9 in (206 cm)",	230);
				put("6 ft 10 in (208 cm)",	240);
				put("6 ft 11 in (211 cm)",	250);
				put(">6 ft 11 in (211 cm)",	260);
			}}), 
		PERSONALITY("Personality", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"	, 0);
				put("Witty"				, 10);
				put("Intellectual"		, 20);
				put("Shy"				, 30);
				put("Talkative"			, 40);
				put("Wild & Crazy"		, 50);
			}}), 
		MARITALSTATUS("Marital Status", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"			, 0);
				put("Single"					, 10);
				put("Divorced"					, 20);
				put("Separated"					, 30);
				put("Widowed"					, 40);
				put("Married, Seeking Friends"	, 50);
			}}), 
		CHILDREN("Have Children?", new LinkedHashMap<String, Integer>(){
			{
				put("None Specified"  , 0);
				put("None"            , 10);
				put("Yes, at home"    , 20);
				put("Yes, live elsewhere", 30);
			}});
		
		public String name;
		public Map<String, Integer> options;
		/**
		 * Stores the given map as-is; since options is public, a caller can still change it after
		 * construction.
		 */
		ProfileOptionTypes(String name, Map<String, Integer> options) {
			this.name = name;
			this.options = options;
		}
	}
}

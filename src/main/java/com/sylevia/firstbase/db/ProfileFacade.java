/*
 * Saves and looks up profiles through the database helper owned by the application object. Plain
 * user ids are run through Utils.encryptForDB before lookup, while findByUserIDEncrypted takes the
 * stored encrypted form directly and logs how long the query took.
 */
package com.sylevia.firstbase.db;

import android.app.Activity;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

/**
 * Class representing the profile operations that can be run against our internal
 * SQlite database. Operation includes saving and finding.
 * 
 * 
 */
public class ProfileFacade {

	public static void commit(Activity activity, ProfileModel profile) {
		DbHelper db = getDatabase(activity);
		db.insertProfile(profile);
	}
	
	public static ProfileModel findByUserID(Activity activity, String userid) {
		return findByUserIDEncrypted(activity, Utils.encryptForDB(userid));
	}

	/**
	 * Callers holding a value read back from the userId column, such as ConnectionModel's cursor
	 * constructor, use this variant so the id is not encrypted a second time.
	 */
	public static ProfileModel findByUserIDEncrypted(Activity activity, String userid) {
		long start = System.currentTimeMillis();
		DbHelper db = getDatabase(activity);
		ProfileModel profile = db.getProfileByUserID(userid);
		MyLogger.info("Profile lookup: " + (System.currentTimeMillis() - start) + " ms");
		return profile;
	}

	/**
	 * Throws ClassCastException if the activity's application is not FirstBaseApplication.
	 */
	private static DbHelper getDatabase(Activity activity) {
		return ((FirstBaseApplication) activity.getApplication()).mDbHelper;
	}
}

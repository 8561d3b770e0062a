/*
 * Static helpers that store and query now-match history through the application's shared DbHelper.
 * Committing writes the profile first and then the match row; lookups filter by a caller-supplied
 * status string and log their duration. The delete and clear methods call the same DbHelper
 * connection-removal operations as ConnectionFacade.
 */
package com.sylevia.firstbase.db;

import android.app.Activity;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.connections.IToggleType;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.List;

/**
 * Class representing all the operations that can be run against our internal
 * SQlite database. Operation includes saving, finding, and deleting.
 * 
 * 
 */
public class NowMatchFacade {

	/**
	 * The profile goes in before the match row, mirroring ConnectionFacade.commit.
	 */
	public static void commit(Activity activity, NowMatchModel match) {
		ProfileFacade.commit(activity, match.getProfile());
		DbHelper db = getDatabase(activity);
		db.insertNowMatch(match);
	}

	/**
	 * The statuses string is handed to DbHelper unchanged, so it must already be in the form
	 * getNowHistoryWithStatusIn expects.
	 */
	public static List<NowMatchModel> findByStatuses(Activity activity, String statuses) {
		long start = System.currentTimeMillis();

		DbHelper db = getDatabase(activity);
		List<NowMatchModel> matches = db.getNowHistoryWithStatusIn(statuses);

		MyLogger.info("Now history list lookup: " + (System.currentTimeMillis() - start)
				+ " ms");

		return matches;
	}

	/**
	 * Encrypts the given user id so it matches the stored key before deleting.
	 */
	public static void delete(Activity activity, String userid, IToggleType type) {
		DbHelper db = getDatabase(activity);
		db.deleteConnection(Utils.encryptForDB(userid), type);
	}

	public static void deleteConnectionsWithUser(Activity activity, String userid) {
		DbHelper db = getDatabase(activity);
		db.deleteConnectionsWithUser(Utils.encryptForDB(userid));
	}
	
	public static void deleteConnectionsOfType(Activity activity, IToggleType type) {
		DbHelper db = getDatabase(activity);
		db.deleteConnectionsOfType(type);
	}
	
	/**
	 * Remove all cached connection data.
	 */
	public static void clearConnectionCache(Activity activity) {
		DbHelper db = getDatabase(activity);
		db.deleteAllConnections();
	}
	
	/**
	 * The activity's application must be FirstBaseApplication or the cast throws
	 * ClassCastException.
	 */
	private static DbHelper getDatabase(Activity activity) {
		return ((FirstBaseApplication) activity.getApplication()).mDbHelper;
	}
}

/*
 * Static entry points that save, list and delete connection rows through the DbHelper held by the
 * running application. Each call fetches that shared helper from the activity, so every method
 * needs an activity whose application is FirstBaseApplication. User ids given to the delete
 * methods are run through Utils.encryptForDB here, matching the encrypted form stored in the
 * userId column.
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
 * SQLite database that represent connections between the current user and other
 * users. Operation includes saving, finding, and deleting.
 */
public class ConnectionFacade {

	/**
	 * The profile is written before the connection row, so that reading the row back can resolve
	 * its profile by the stored user id.
	 */
	public static void commit(Activity activity, ConnectionModel conn) {
		ProfileFacade.commit(activity, conn.getProfile());
		DbHelper db = getDatabase(activity);
		db.insertConnection(conn);
	}

	/**
	 * Only the connection row is inserted; unlike the model overload, no profile is saved here.
	 */
	public static void commit(Activity activity, String userId, IToggleType type,
			long timestamp) {
		DbHelper db = getDatabase(activity);
		db.insertConnection(userId, type, timestamp);
	}

	/**
	 * The type is matched by its toString form, and the elapsed query time is logged in
	 * milliseconds.
	 */
	public static List<ConnectionModel> findByType(Activity activity, IToggleType type) {
		long start = System.currentTimeMillis();

		DbHelper db = getDatabase(activity);
		List<ConnectionModel> connections = db.getConnectionsOfType(activity,
				type.toString());

		MyLogger.info("Connection list lookup: " + (System.currentTimeMillis() - start)
				+ " ms");

		return connections;
	}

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
	 * All methods share the one DbHelper field on the application rather than opening their own.
	 */
	private static DbHelper getDatabase(Activity activity) {
		return ((FirstBaseApplication) activity.getApplication()).mDbHelper;
	}
}

/*
 * Keeps the app's local SQLite data in five tables: chat messages, user profiles, cached
 * match-search JSON, connection records and now-match history. Each public method opens the
 * database through SQLiteOpenHelper, runs one query or change, and calls close() in a finally
 * block, so the shared mDb field is open only for the length of one call. Failures are caught and
 * turned into a default result such as false, 0, null or an empty collection, so callers never see
 * an exception. Connection and now-history reads first collect up to 50 rows, then load the
 * matching profiles in one batch query and pair each row with its profile. User ids are passed
 * through Utils.encryptForDB before they are written to the profiles, connection and now-history
 * tables.
 */
package com.sylevia.firstbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylevia.firstbase.browsing.MatchCacheModel;
import com.sylevia.firstbase.connections.IToggleType;
import com.sylevia.firstbase.models.SyleViaMessage;
import com.sylevia.firstbase.util.FirstBaseConstants;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper{
	private static final String TAG = "DbHelper";
	/**
	 * Field initializers run after the super constructor, so the helper is already configured when
	 * this opens the file, and SQLiteOpenHelper runs onCreate or onUpgrade at this point if they
	 * are needed.
	 */
	private SQLiteDatabase mDb = getWritableDatabase();
	private Context mContext;
	private final static String DBName = "sylevia";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade the next time the file is opened,
	 * and onUpgrade drops and rebuilds the profiles and match cache tables.
	 */
	public final static int DBVersion = 12;	//update this when adding tables
	
	//CHATS table
	public final static String CHATS_TABLE = "chats";
	public final static String CHATS_MESSAGE = "message";
	public final static String CHATS_ISMINE = "isMine";
	public final static String CHATS_USERID = "userId";
	public final static String CHATS_TIMESTAMP = "timestamp";

	/**
	 * The chats table has no key, so the same message can be stored twice; rows are found by
	 * userId and ordered by the timestamp text.
	 */
	private static final String CREATE_CHATS_TABLE = "CREATE TABLE IF NOT EXISTS " + CHATS_TABLE + " ("+
			CHATS_MESSAGE + " text, "+ //index 0
			CHATS_ISMINE + " integer DEFAULT 0"+ //index 1
			", " + CHATS_USERID + " text" + //index 2
			", " + CHATS_TIMESTAMP + " text"+ //index 3
			");";

	//PROFILES table
	public final static String PROFILES_TABLE = "profiles";
	public final static String PROFILES_ID = "_id";
	public final static String PROFILES_USERID = "userId";
	public final static String PROFILES_USERNAME = "username";
	public final static String PROFILES_PHOTO = "photoUri";
	public final static String PROFILES_PHOTO_LIST = "photoList";
	public final static String PROFILES_STATUS_MESSAGE = "statusMessage";
	public final static String PROFILES_GENDER = "gender";
	public final static String PROFILES_SEEKING_GENDER = "seekingGender";
	public final static String PROFILES_AGE = "age";
	public final static String PROFILES_DESCRIPTION = "description";
	public final static String PROFILES_BODY_TYPE = "bodyType";
	public final static String PROFILES_EDUCATION = "education";
	public final static String PROFILES_RELIGION = "religion";
	public final static String PROFILES_INCOME = "income";
	public final static String PROFILES_ETHNICITY = "ethnicity";
	public final static String PROFILES_SMOKE = "smoke";
	public final static String PROFILES_DRINK = "drink";
	public final static String PROFILES_MUSIC = "music";
	public final static String PROFILES_POLITICS = "politics";
	public final static String PROFILES_HEIGHT = "height";
	public final static String PROFILES_PERSONALITY = "personality";
	public final static String PROFILES_MARITAL_STATUS = "maritalStatus";
	public final static String PROFILES_CHILDREN = "children";
	public final static String PROFILES_DISTANCE = "distance";
	public final static String PROFILES_BLOCKED = "blocked";
	public final static String PROFILES_FAVORITED = "favorited";
	public final static String PROFILES_DISPLAY_DISTANCE = "displayDistance";
	
	/**
	 * Because userId is unique with ON CONFLICT REPLACE, inserting a profile whose userId is
	 * already stored deletes the old row and adds a new one, so that profile gets a new _id.
	 */
	private static final String CREATE_PROFILES_TABLE = "CREATE TABLE IF NOT EXISTS " + PROFILES_TABLE + " ("+
			PROFILES_ID  + " integer primary key autoincrement, " +
			PROFILES_USERID  + " text unique on conflict replace, "+
			PROFILES_USERNAME  + " text, "+
			PROFILES_PHOTO  + " text, "+
			PROFILES_PHOTO_LIST  + " text, "+
			PROFILES_STATUS_MESSAGE  + " text, "+
			PROFILES_GENDER  + " text, "+
			PROFILES_SEEKING_GENDER  + " text, "+
			PROFILES_AGE  + " text, "+
			PROFILES_DESCRIPTION  + " text, "+
			PROFILES_BODY_TYPE  + " integer, "+
			PROFILES_EDUCATION  + " integer, "+
			PROFILES_RELIGION  + " integer, "+
			PROFILES_INCOME  + " integer, "+
			PROFILES_ETHNICITY  + " integer, "+
			PROFILES_SMOKE  + " integer, "+
			PROFILES_DRINK  + " integer, "+
			PROFILES_MUSIC  + " integer, "+
			PROFILES_POLITICS  + " integer, "+
			PROFILES_HEIGHT  + " integer, "+
			PROFILES_PERSONALITY  + " integer, "+
			PROFILES_MARITAL_STATUS  + " integer, "+
			PROFILES_CHILDREN  + " integer, "+
			PROFILES_DISTANCE  + " text, "+
			PROFILES_BLOCKED  + " integer, "+
			PROFILES_FAVORITED  + " integer, "+
			PROFILES_DISPLAY_DISTANCE   + " text "+
			");" +
			"CREATE INDEX IF NOT EXISTS profindex on " + PROFILES_TABLE + " (" + PROFILES_USERID + ");";
	
	
	//MATCHES CACHE table
	public final static String MATCHES_CACHE_TABLE = "matchcache";
	public final static String MATCHES_CACHE_ID = "_id";
	public final static String MATCHES_CACHE_JSON = "json";
	public final static String MATCHES_CACHE_LAST_UPDATE = "lastUpdate";
	public final static String MATCHES_CACHE_SEARCH_TYPE = "searchType";
	public final static String MATCHES_CACHE_REACHED_END = "reachedEnd";
	
	/**
	 * One row is added per search result page set; lastUpdate holds epoch milliseconds, and
	 * reachedEnd is 0 or 1.
	 */
	private static final String CREATE_MATCHES_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + MATCHES_CACHE_TABLE + " ("+
			MATCHES_CACHE_ID  + " integer primary key autoincrement, " +
			MATCHES_CACHE_SEARCH_TYPE  + " integer, "+
			MATCHES_CACHE_JSON  + " text, "+
			MATCHES_CACHE_LAST_UPDATE + " text, "+
			MATCHES_CACHE_REACHED_END +" integer default 0"+
			");";
	
	//CONNECTION CACHE TABLE
	public final static String CONNECTION_CACHE_TABLE = "connectioncache";
	public final static String CONNECTION_CACHE_ID = "_id";
	public final static String CONNECTION_CACHE_USERID = "userId";
	public final static String CONNECTION_CACHE_TYPE = "type";
	public final static String CONNECTION_CACHE_TIMESTAMP = "timestamp";
	
	/**
	 * The unique pair with ON CONFLICT REPLACE means a second insert for the same user and type
	 * replaces the first one rather than adding a row.
	 */
	private static final String CREATE_CONNECTION_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + CONNECTION_CACHE_TABLE + " ("+
			CONNECTION_CACHE_ID  + " integer primary key autoincrement, " +
			CONNECTION_CACHE_USERID  + " text, "+
			CONNECTION_CACHE_TYPE  + " text, "+
			CONNECTION_CACHE_TIMESTAMP + " text, unique("+ CONNECTION_CACHE_USERID + "," + CONNECTION_CACHE_TYPE + ") on conflict replace"+ //only one of the same type should exist per connection per user
			");" +
			"CREATE INDEX IF NOT EXISTS connindex on " + CONNECTION_CACHE_TABLE + " (" + CONNECTION_CACHE_USERID + ", " + CONNECTION_CACHE_TYPE + ");";
	
	//NOW HISTORY TABLE
	public final static String NOW_HISTORY_TABLE = "nowhistory";
	public final static String NOW_HISTORY_ID = "_id";
	public final static String NOW_HISTORY_USERID = "userId";
	public final static String NOW_HISTORY_WORKFLOW_ID = "workflowId";
	public final static String NOW_HISTORY_WORKFLOW_STATUS = "workflowStatus";
	public final static String NOW_HISTORY_LAST_UPDATE = "lastUpdate";
	
	/**
	 * Each workflowId appears at most once; inserting an existing workflowId replaces its row,
	 * which is how a status change for a workflow is stored.
	 */
	private static final String CREATE_NOW_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " + NOW_HISTORY_TABLE + " ("+
			NOW_HISTORY_ID  + " integer primary key autoincrement, " +
			NOW_HISTORY_USERID  + " text, "+
			NOW_HISTORY_WORKFLOW_ID  + " text, "+
			NOW_HISTORY_WORKFLOW_STATUS + " text, "+
			NOW_HISTORY_LAST_UPDATE +" text, unique("+NOW_HISTORY_WORKFLOW_ID+") on conflict replace"+
			");" +
			"CREATE INDEX IF NOT EXISTS userindex on " + NOW_HISTORY_TABLE + " (" + NOW_HISTORY_USERID + ");";
			
	//USERS table
			public final static String USERS_EXPIRE_TIMESTAMP = "expireTimestamp";
	public final static String USERS_WORKFLOW_STATUS = "workflowStatus";
	public final static String USERS_WORKFLOW_ID = "workflowId";
	

	/**
	 * All create statements use IF NOT EXISTS, so calling onCreate again here changes nothing for
	 * tables that already exist, but it does create any table that is missing from an existing
	 * file even when the version number is unchanged. close() then releases the connection that
	 * the field initializer opened.
	 */
	public DbHelper(Context context) {
		super(context, DBName, null, DBVersion);
		//the database was opened by the field initializer, so it gets created/upgraded here
		onCreate(mDb);
		mContext = context;
		close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each string is run whole, but only its first statement, the CREATE TABLE, takes effect,
		// which is why the loop below runs the index statements.
		db.execSQL(CREATE_CHATS_TABLE);
		db.execSQL(CREATE_PROFILES_TABLE);
		db.execSQL(CREATE_MATCHES_CACHE_TABLE);
		db.execSQL(CREATE_CONNECTION_CACHE_TABLE);
		db.execSQL(CREATE_NOW_HISTORY_TABLE);
		// execSQL runs only the first statement of a string, so each index, the second statement
		// of these create strings, is run on its own.
		for (String create : new String[] {CREATE_PROFILES_TABLE, CREATE_CONNECTION_CACHE_TABLE, CREATE_NOW_HISTORY_TABLE}) {
			// For CREATE_PROFILES_TABLE, the text after the first ';' is "CREATE INDEX IF NOT
			// EXISTS profindex on profiles (userId);".
			db.execSQL(create.substring(create.indexOf(';') + 1));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the profiles and match cache tables are dropped; the other tables keep their rows,
		// and onCreate then recreates the two dropped tables.
		MyLogger.warn(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + PROFILES_TABLE);	
		db.execSQL("DROP TABLE IF EXISTS " + MATCHES_CACHE_TABLE);
		onCreate(db);
	}
	
	@Override
	public synchronized void close(){
		super.close();
		if (mDb!= null && mDb.isOpen()){
			mDb.close();
		}
	}

	//if an exception happens within here, we just ignore it and return false
	public boolean insertMessage(SyleViaMessage message, String userId){
		ContentValues args = new ContentValues();
		// The timestamp is stored as epoch milliseconds from Date.getTime(); getMessagesByUser
		// sorts on this column.
		args.put(CHATS_MESSAGE, message.message);
		args.put(CHATS_ISMINE, message.isMine);
		args.put(CHATS_USERID, userId);
		args.put(CHATS_TIMESTAMP, message.timestamp.getTime());
		return insertMessage(args);
	}

	/**
	 * Returns true only when insert gives a row id; insert returns -1 on a constraint failure, and
	 * any thrown exception is also turned into false.
	 */
	private boolean insertMessage(ContentValues args){
		boolean result = false;
		try{
			MyLogger.info(TAG, "inserting...");
			mDb = this.getWritableDatabase();
			result = mDb.insert(CHATS_TABLE, null, args) != -1 ? true:false;
		} catch (Exception e){
			result = false;
		} finally {
			close();
		}
		return result;
	}

	public void deleteOldMessagesByUser(String userId){
		try{
			mDb = this.getWritableDatabase();
			// The cutoff is the current time minus FirstBaseConstants.ONE_HOUR, in the same
			// millisecond units that insertMessage stores.
			long time = new Date().getTime() -  FirstBaseConstants.ONE_HOUR;
			MyLogger.info("Database", "Delete all chats with a timestamp before " + time);
			// The cutoff is a long joined into the WHERE text, while the user id is passed as a
			// bound argument; messages of other users are left alone.
			mDb.delete(CHATS_TABLE,
					"userId=? AND timestamp<" + time,
					new String[]{userId});
		} catch (Exception e){

		} finally {
			close();
		}		

	}

	/**
	 * Returns the user's messages oldest first; if an exception is thrown partway, the messages
	 * read so far are returned, and an unknown user gives an empty list.
	 */
	public List<SyleViaMessage> getMessagesByUser(String userId){
		List<SyleViaMessage> messages = new ArrayList<SyleViaMessage>();
		Cursor c = null;
		try{
			mDb = this.getReadableDatabase();
			c = mDb.query(CHATS_TABLE,
					new String[]{CHATS_MESSAGE, CHATS_ISMINE, CHATS_TIMESTAMP},
					CHATS_USERID + "=?",
					new String[]{userId},
					null, 
					null,
					CHATS_TIMESTAMP + " asc");
			c.moveToFirst();
			//add message to list
			while (c.getCount() > 0 && !c.isAfterLast()){
				messages.add(new SyleViaMessage(
						c.getString(c.getColumnIndexOrThrow(CHATS_MESSAGE)), 
						c.getInt(c.getColumnIndexOrThrow(CHATS_ISMINE)),
						c.getString(c.getColumnIndexOrThrow(CHATS_TIMESTAMP))
						));
				c.moveToNext();
			}
		} 
		catch (Exception e){			
		}
		finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return messages;
	}


	public boolean insertProfile(ProfileModel profile){
		ContentValues args = new ContentValues();
		// The userId is stored in its encrypted form, so lookups by user id must pass the
		// encrypted value as well.
		args.put(PROFILES_USERID, Utils.encryptForDB(profile.getUserID()));
		args.put(PROFILES_USERNAME, profile.getUsername());
		args.put(PROFILES_PHOTO, profile.getPhotoURI());
		args.put(PROFILES_PHOTO_LIST, profile.getPhotoListString());
		args.put(PROFILES_STATUS_MESSAGE, profile.getStatusMessage());
		args.put(PROFILES_GENDER, profile.getGender());
		args.put(PROFILES_SEEKING_GENDER, profile.getSeekingGender());
		args.put(PROFILES_AGE, profile.getAge());
		args.put(PROFILES_DESCRIPTION, profile.getDescription());
		args.put(PROFILES_BODY_TYPE, profile.getBodyType());
		args.put(PROFILES_EDUCATION, profile.getEducation());
		args.put(PROFILES_RELIGION, profile.getReligion());
		args.put(PROFILES_INCOME, profile.getIncome());
		args.put(PROFILES_ETHNICITY, profile.getEthnicity());
		args.put(PROFILES_SMOKE, profile.getSmoke());
		args.put(PROFILES_DRINK, profile.getDrink());
		args.put(PROFILES_MUSIC, profile.getMusic());
		args.put(PROFILES_POLITICS, profile.getPolitics());
		args.put(PROFILES_HEIGHT, profile.getHeight());
		args.put(PROFILES_PERSONALITY, profile.getPersonality());
		args.put(PROFILES_MARITAL_STATUS, profile.getMaritalStatus());
		args.put(PROFILES_CHILDREN, profile.getChildren());
		args.put(PROFILES_DISTANCE, profile.getDistance());
		args.put(PROFILES_BLOCKED, profile.getBlocked());
		args.put(PROFILES_FAVORITED, profile.getFavorited());
		args.put(PROFILES_DISPLAY_DISTANCE, profile.getDisplayDistance());
		return insertProfile(args);	
	}
	
	/**
	 * Because of the unique userId column, this insert also acts as an update for a profile that
	 * is already stored.
	 */
	private boolean insertProfile(ContentValues args){
		boolean result = false;
		try{
			mDb = this.getWritableDatabase();
			result = mDb.insert(PROFILES_TABLE, null, args) != -1 ? true:false;
		} catch (Exception e){
			result = false;
		} 
		finally{
			close();
		}		
		return result;
	}


	/**
	 * Returns profiles that are not blocked, sorted by username; a non-null name keeps only
	 * usernames that start with it, for example "Al" matches "Alex". The cursor is left open for
	 * the caller to close, and it is null if the query threw.
	 */
	public Cursor getProfileCursor(String name){
		Cursor c = null;
		try{			
			mDb = this.getReadableDatabase();
			String constraint = PROFILES_BLOCKED + "= 0" + (name != null ? " and " + PROFILES_USERNAME + " like ?" : "");
			// The '%' is added after the value is bound, so any '%' or '_' inside name also acts
			// as a LIKE wildcard.
			String[] constraintArgs = name != null ? new String[]{name + "%"} : null;

			c = mDb.query(PROFILES_TABLE,
					null, 
					constraint,
					constraintArgs,
					null, 
					null,
					PROFILES_USERNAME + " ASC");
		} catch (Exception e){
		}
		return c;
	}

	/**
	 * Same as getProfileCursor(null): every profile that is not blocked, with no name filter.
	 */
	public Cursor getProfileCursor(){
		return getProfileCursor(null);
	}

	/**
	 * Returns the profile whose _id equals rowID, or null when there is no such row or the query
	 * throws.
	 */
	public ProfileModel getProfileByRowID(long rowID){
		Cursor c = null;
		ProfileModel match = null;
		try{
			mDb = this.getReadableDatabase();
			c = mDb.query(PROFILES_TABLE,null,PROFILES_ID + "=" + rowID,null,null,null,null);
			if (c.moveToFirst()){
				match = new ProfileModel(c);
			}
		} 
		catch (Exception e){
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return match;
	}

	/**
	 * The userID is compared with the stored column exactly as given, so it must already be in the
	 * form that encryptForDB produced when the profile was saved.
	 */
	public ProfileModel getProfileByUserID(String userID) {
		Cursor c = null;
		ProfileModel match = null;
		try {
			mDb = this.getReadableDatabase();
			c = mDb.query(PROFILES_TABLE,
					null,
					PROFILES_USERID + "=?",
					new String[]{userID},
					null,
					null, 
					null);
			if (c.moveToFirst()) {
				match = new ProfileModel(c);
			}
		} catch (Exception e) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return match;
	}
	
	// Builds a SQL "in" list such as ('a','b') from the given values
	private static String getInStringFromList(List<String> list) {
		StringBuilder inString = new StringBuilder("(");
		for (String item : list) {
			inString.append("'").append(item.replace("'", "''")).append("',");
		}
		inString.replace(inString.length()-1, inString.length(), ")");
		return inString.toString();
	}
	
	/**
	 * Returns profiles keyed by ProfileModel.getUserID(); ids with no stored profile have no entry
	 * in the map. An empty list returns an empty map without opening the database.
	 */
	public Map<String, ProfileModel> getProfilesFromUserIDList(List<String> userIDList) {
		Cursor c = null;
		Map<String, ProfileModel> usersMap;
		
		if (userIDList.isEmpty()) {
			usersMap = new HashMap<String, ProfileModel>();
			return usersMap;
		}
		
		usersMap = new HashMap<String, ProfileModel>();
		try {
			mDb = getReadableDatabase();
			// The ids are written into the SQL as a quoted IN list rather than bound arguments,
			// which is why getInStringFromList escapes quotes.
			String userIDs = getInStringFromList(userIDList);
			MyLogger.info(userIDs);
			c = mDb.query(	PROFILES_TABLE,
							null,
							PROFILES_USERID + " in " + userIDs,
							null,
							null,
							null,
							null);
			while (c.moveToNext()) {
				ProfileModel match = new ProfileModel(c);
				usersMap.put(match.getUserID(), match);
			}
			MyLogger.info("list size = " + userIDList.size());
			MyLogger.info("map size = " + usersMap.size());
		}
		catch (Exception e) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return usersMap;
	}
	
	/**
	 * Returns the new row id, -1 if insert fails, or 0 if an exception is thrown first. Each call
	 * adds a new row, and getCachedMatches reads the newest one.
	 */
	public long insertMatchesCache(Integer searchType, String json){
		long result = 0;
		try{
			mDb = this.getWritableDatabase();
			ContentValues vals = new ContentValues();
			vals.put(MATCHES_CACHE_JSON, json);
			vals.put(MATCHES_CACHE_LAST_UPDATE, System.currentTimeMillis());
			vals.put(MATCHES_CACHE_SEARCH_TYPE, searchType);
			vals.put(MATCHES_CACHE_REACHED_END, 0);
			result = mDb.insert(MATCHES_CACHE_TABLE, null, vals);				
		}catch (Exception e){			
		} finally{
			close();
		}

		return result;
	}

	//return json from the last cached results if within 90 minutes
	public MatchCacheModel getCachedMatches(Integer searchType){
		Cursor c = null;		
		MatchCacheModel result = null;

		try{
			mDb = this.getReadableDatabase();
			// 90 * 60 * 1000 = 5,400,000 ms, so only rows written or refreshed in the last 90
			// minutes are returned.
			String expiryDate = new Long(System.currentTimeMillis() - (90 * 60 * 1000)).toString();

			c = mDb.query(MATCHES_CACHE_TABLE,
					new String[]{MATCHES_CACHE_ID, MATCHES_CACHE_JSON, MATCHES_CACHE_REACHED_END},
					MATCHES_CACHE_LAST_UPDATE + " > ? and " + MATCHES_CACHE_SEARCH_TYPE + " = ?",
					new String[]{expiryDate, searchType.toString()},
					null, 
					null,
					MATCHES_CACHE_LAST_UPDATE + " DESC");

			c.moveToFirst();
			// The loop runs at most once because of the break, so it works as an if that reads
			// only the first row, the most recent one.
			while (c.getCount() > 0 ){
				result = new MatchCacheModel(
						c.getLong(c.getColumnIndexOrThrow(MATCHES_CACHE_ID)), 
						c.getString(c.getColumnIndexOrThrow(MATCHES_CACHE_JSON)),
						c.getInt(c.getColumnIndex(MATCHES_CACHE_REACHED_END)) == 1 ? true:false
						);
				break;
			}
		}
		catch (Exception e){		
		}
		finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return result;
	}
	
	/**
	 * Appends json to the row's existing json with SQLite's || operator, so stored "[a]" plus
	 * "[b]" becomes "[a][b]". It also sets reachedEnd and moves lastUpdate to now, which restarts
	 * the 90-minute window checked by getCachedMatches. The return value is 1 in every case.
	 */
	public long updateLatestCache(long id, String json, boolean reachedEndOfMatches){
		try{
			mDb = this.getWritableDatabase();
			mDb.execSQL("update " + MATCHES_CACHE_TABLE  + " set " +
					MATCHES_CACHE_JSON + "=" + MATCHES_CACHE_JSON + "||?, " +
					MATCHES_CACHE_LAST_UPDATE + "=?, " + 
					MATCHES_CACHE_REACHED_END + "=?" +
					" where " + MATCHES_CACHE_ID + "=?;",
					new Object[]{
					json,
					System.currentTimeMillis(),
					reachedEndOfMatches ? 1 : 0, //convert boolean into int
							id});
			
			
		} catch (Exception e){
			return 1;
		} finally{
			close();
		}
		return 1;
	}
	

	/**
	 * Empties the row's json and sets lastUpdate to now, so getCachedMatches still finds the row,
	 * with empty json; reachedEnd keeps its old value.
	 */
	public void clearLatestCache(long id){
		try{
			mDb = this.getWritableDatabase();
			mDb.execSQL("update " + MATCHES_CACHE_TABLE  + " set " +
					MATCHES_CACHE_JSON + "='', " +
					MATCHES_CACHE_LAST_UPDATE + "=? " + 
					"where " + MATCHES_CACHE_ID + "=?;",
					new Object[]{
					System.currentTimeMillis(),
							id});

		} catch (Exception e){
		} finally{
			close();
		}
	}

	/**
	 * Removes every cached row for all search types.
	 */
	public void deleteAllMatchCache(){
		try{
			mDb = this.getWritableDatabase();
			mDb.delete(MATCHES_CACHE_TABLE,
					null,
					null);
		} catch (Exception e){
		} finally {
			close();
		}		
	}
	
	/**
	 * Takes the user id from the connection's profile and encrypts it; the type is stored as
	 * returned by getType().
	 */
	public boolean insertConnection(ConnectionModel connection) {
		ContentValues values = new ContentValues();
		values.put(CONNECTION_CACHE_USERID, Utils.encryptForDB(connection.getProfile().getUserID()));
		values.put(CONNECTION_CACHE_TYPE, connection.getType());
		values.put(CONNECTION_CACHE_TIMESTAMP, connection.getTimestamp());
		return insertConnection(values);
	}
	
	/**
	 * type.toString() is what gets stored, so deleteConnection and getConnectionsOfType must be
	 * given the same string to find the row.
	 */
	public boolean insertConnection(String userID, IToggleType type, long timestamp) {
		ContentValues values = new ContentValues();
		values.put(CONNECTION_CACHE_USERID, Utils.encryptForDB(userID));
		values.put(CONNECTION_CACHE_TYPE, type.toString());
		values.put(CONNECTION_CACHE_TIMESTAMP, timestamp);
		return insertConnection(values);
	}
	
	/**
	 * Because of the unique (userId, type) pair, this replaces an existing record of the same type
	 * for the same user, which gives it the new timestamp.
	 */
	private synchronized boolean insertConnection(ContentValues values) {
		boolean result = false;
		try {
			mDb = this.getWritableDatabase();
			result = mDb.insert(CONNECTION_CACHE_TABLE, null, values) != -1 ? true : false;
		} catch (Exception e) {
			result = false;
		} 
		finally{
			close();
		}		
		return result;
	}
	
	/**
	 * The caller passes the already encrypted user id, unlike the insert methods, which encrypt it
	 * themselves. Returns the number of rows deleted, 0 on failure.
	 */
	public synchronized int deleteConnection(String encryptedUserID, IToggleType type) {
		int result = 0;
		try {
			mDb = getWritableDatabase();
			result = mDb.delete(DbHelper.CONNECTION_CACHE_TABLE,
								CONNECTION_CACHE_USERID + " = ? AND " + CONNECTION_CACHE_TYPE + " = ?",
								new String[] {encryptedUserID, type.toString()});
		} catch (Exception e) {
		} finally {
			close();
		}
		return result;
	}
	
	/**
	 * Deletes every connection type recorded for one user; the id must already be encrypted.
	 */
	public synchronized int deleteConnectionsWithUser(String encryptedUserID) {
		int result = 0;
		try {
			mDb = getWritableDatabase();
			result = mDb.delete(DbHelper.CONNECTION_CACHE_TABLE,
								CONNECTION_CACHE_USERID + " = ?",
								new String[] {encryptedUserID});
		} catch (Exception e) {
		} finally {
			close();
		}
		return result;
	}
	
	/**
	 * Deletes that type for all users and returns the number of rows removed.
	 */
	public synchronized int deleteConnectionsOfType(IToggleType type) {
		int result = 0;
		try {
			mDb = getWritableDatabase();
			result = mDb.delete(DbHelper.CONNECTION_CACHE_TABLE,
								CONNECTION_CACHE_TYPE + " = ?",
								new String[] {type.toString()});
		} catch (Exception e) {
		} finally {
			close();
		}
		return result;
	}
	
	/**
	 * Returns up to 50 connections of the given type, newest first, each paired with its stored
	 * profile, or with null when no profile matches.
	 */
	public synchronized List<ConnectionModel> getConnectionsOfType(Context context, String type) {
		Cursor c = null;
		List<ConnectionModel> connections = new ArrayList<ConnectionModel>();
		try {
			mDb = this.getReadableDatabase();
			
			c = mDb.query (	CONNECTION_CACHE_TABLE,
							new String[]{CONNECTION_CACHE_USERID, CONNECTION_CACHE_TYPE, CONNECTION_CACHE_TIMESTAMP},
							CONNECTION_CACHE_TYPE + " = ?",
							new String[]{type},
							null,
							null,
							"cast(" + CONNECTION_CACHE_TIMESTAMP + " as integer) DESC" );
			
			// Fetch the list of most recent connections
			int limit = Math.min(c.getCount(), 50);
			// Example: 120 matching rows give limit = 50, so only the 50 newest ids are sent to
			// the profile lookup below.
			List<String> userIDList = new ArrayList<String>(limit);
			int count = 0;
			while (c.moveToNext() && count < limit) {
				userIDList.add(c.getString(c.getColumnIndexOrThrow(DbHelper.CONNECTION_CACHE_USERID)));
				count++;
			}
			Map<String, ProfileModel> profiles = getProfilesFromUserIDList(userIDList);
			
			// Create the connection models
			if (c.moveToFirst()) {
				count = 0;
				for (String key : profiles.keySet()) {
					MyLogger.info("Map contains: "+key);
				}
				do {
					String userID = c.getString(c.getColumnIndexOrThrow(DbHelper.CONNECTION_CACHE_USERID));
					// Each stored id is decrypted before the lookup, because the map is keyed by
					// ProfileModel.getUserID().
					ProfileModel profile = profiles.get(Utils.decryptForDB(userID));
					if (profile == null) {
						MyLogger.info("Could not find map entry for userID = " + userID);
					}
					else {
						MyLogger.info("Found map entry for userID = " + userID);
					}
					// A connection is added even when no profile was found, so callers must allow
					// a null profile.
					connections.add(new ConnectionModel(profile,
														c.getLong(c.getColumnIndexOrThrow(DbHelper.CONNECTION_CACHE_TIMESTAMP)),
														c.getString(c.getColumnIndexOrThrow(DbHelper.CONNECTION_CACHE_TYPE))));
					count++;
				} while(c.moveToNext() && count < limit);
			}
		} 
		catch (Exception e){		
		}
		finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return connections;
	}
	
	/**
	 * Clears the whole connection table and returns the number of rows removed, 0 on failure.
	 */
	public int deleteAllConnections(){
		int result = 0;
		try{
			mDb = this.getWritableDatabase();
			result = mDb.delete(CONNECTION_CACHE_TABLE,
					null,
					null);
		} catch (Exception e){
		} finally {
			close();
		}		
		return result;
	}
	
	public boolean insertNowMatch(NowMatchModel match){
		ContentValues args = new ContentValues();
		// The workflow id is unique in this table, so inserting a match whose workflow is already
		// stored replaces that row.
		args.put(NOW_HISTORY_USERID, Utils.encryptForDB(match.getProfile().getUserID()));
		args.put(NOW_HISTORY_WORKFLOW_ID, match.getWorkflowID());		
		args.put(NOW_HISTORY_WORKFLOW_STATUS, match.getWorkflowStatus());
		args.put(NOW_HISTORY_LAST_UPDATE, match.getLastUpdate());
		return insertNowMatch(args);
	}

	//if an exception happens within here, we just ignore it and return false
	private boolean insertNowMatch(ContentValues args){
		boolean result = false;
		try{
			mDb = this.getWritableDatabase();
			result = mDb.insert(NOW_HISTORY_TABLE, null, args) != -1 ? true:false;
		} catch (Exception e){
			result = false;
		} finally{
			close();
		}		
		return result;
	}
	
	/**
	 * statuses is one comma-separated string; "A,B" is turned into the IN list ('A','B'). Spaces
	 * are kept, so "A, B" looks for " B". Returns up to 50 matches, newest lastUpdate first.
	 */
	public synchronized List<NowMatchModel> getNowHistoryWithStatusIn(String statuses){
		Cursor c = null;

		List<NowMatchModel> matches = new ArrayList<NowMatchModel>();
		try{
			// Fetch the list of most recent now matches
			mDb = this.getReadableDatabase();
			
			String inString = getInStringFromList(Arrays.asList(statuses.split(",")));
			
			c = mDb.query(NOW_HISTORY_TABLE,
						  new String[]{NOW_HISTORY_USERID, NOW_HISTORY_WORKFLOW_ID, NOW_HISTORY_WORKFLOW_STATUS, NOW_HISTORY_LAST_UPDATE},
						  DbHelper.NOW_HISTORY_WORKFLOW_STATUS + " in " + inString,
						  null, 
						  null,
						  null,
						  NOW_HISTORY_LAST_UPDATE + " DESC"
						 );
			
			// Works in the same two passes as getConnectionsOfType: collect up to 50 ids, load
			// their profiles in one query, then build the models from the same rows.
			int limit = Math.min(c.getCount(), 50);
			List<String> userIDList = new ArrayList<String>(limit);
			int count = 0;
			while (c.moveToNext() && count < limit) {
				userIDList.add(c.getString(c.getColumnIndexOrThrow(DbHelper.NOW_HISTORY_USERID)));
				count++;
			}
			Map<String, ProfileModel> profiles = getProfilesFromUserIDList(userIDList);
			
			// Create the now match models
			if (c.moveToFirst()) {
				count = 0;
				for (String key : profiles.keySet()) {
					MyLogger.info("Map contains: "+key);
				}
				do {
					String userID = c.getString(c.getColumnIndexOrThrow(DbHelper.NOW_HISTORY_USERID));
					// If no profile is found, the lookup gives null and the model is still added
					// with a null profile.
					ProfileModel profile = profiles.get(Utils.decryptForDB(userID));	
					if (profile == null) {
						MyLogger.info("Could not find map entry for userID = " + userID);
					}
					else {
						MyLogger.info("Found map entry for userID = " + userID);
					}
					matches.add(
							new NowMatchModel(	profile,
												c.getString(c.getColumnIndexOrThrow(DbHelper.NOW_HISTORY_WORKFLOW_ID)), 
												c.getString(c.getColumnIndexOrThrow(DbHelper.NOW_HISTORY_WORKFLOW_STATUS)),
												c.getLong(c.getColumnIndexOrThrow(DbHelper.NOW_HISTORY_LAST_UPDATE))
									)
							);
					count++;
				} while(c.moveToNext() && count < limit);
			}
		} 
		catch (Exception e){
		}
		finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
			close();
		}
		return matches;
	}
	
	
}

/*
 * Holds app-wide constants: the DEBUG switch that MyLogger checks, millisecond time units and a
 * stats interval built from them, a feature key, and a group of UPGRADE string tags with a request
 * code.
 */
package com.sylevia.firstbase.util;

public interface FirstBaseConstants {
	
	/**
	 * This is a compile-time constant false, so the compiler can drop the logging branch inside
	 * every MyLogger method.
	 */
	public static final boolean DEBUG = false;
	
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	
	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms.
	 */
	public static final long STATS_INTERVAL = 5 * ONE_MINUTE;
		
	public static final String FEATURE_CONNECTIONS = "feature_connections";

	
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	public static final String UPGRADE_ORIGIN_MESSAGE = "message";
	public static final String UPGRADE_ORIGIN_PROFILE = "profile";
	public static final String UPGRADE_ORIGIN_MENU = "menu";
	public static final String UPGRADE_ORIGIN_COMPOSE = "compose";
	public static final String UPGRADE_ORIGIN_FAVORITEDME = "favoritedme";
	public static final String UPGRADE_ORIGIN_VIEWEDME = "viewedme";
	public static final String UPGRADE_ORIGIN_WINK = "wink";
	public static final String UPGRADE_ORIGIN_GOOGLECHECKOUT_PUSH = "googlecheckoutpush";
	public static final String UPGRADE_ORIGIN_GOOGLECHECKOUT_RENEW = "googlecheckoutrenew";
	public static final int UPGRADE_REQUEST = 9999;
	
	
}

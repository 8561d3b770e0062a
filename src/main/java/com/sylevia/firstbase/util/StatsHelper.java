/*
 * Keeps per-key counters in the stats shared preferences, each stored under the given key prefixed
 * with "Android_".
 */
package com.sylevia.firstbase.util;

import android.content.Context;
import android.content.SharedPreferences;

public class StatsHelper {	
	
	public static final String APP_OPEN = "AppOpen";
	public static final String _ERROR = "_ERROR";
	public static final String _CLICK = "_CLICK";
	public static final String _VIEW = "_VIEW";
	public static final String _UNIQUE = "_UNIQUE";
	
	public static final void addStat(Context ctx, String statKey) {
		SharedPreferences stats = Utils.getStatsPrefs(ctx);
		String key = "Android_" + statKey;
		int currentVal = stats.getInt(key, 0);
		stats.edit().putInt(key, currentVal+1).commit();
	}
	
	/**
	 * Bumps two counters: for "Login" they are Android_Login and Android_Login_UNIQUE, each read,
	 * incremented and committed separately.
	 */
	public static final void addStatWithUnique(Context ctx, String statKey) {
		addStat(ctx, statKey);
		addStat(ctx, statKey + _UNIQUE);
	}
}

/*
 * Wraps android.util.Log at the verbose, debug, info, warn and error levels, and each method
 * forwards only when FirstBaseConstants.DEBUG is true, so with it false every call does nothing.
 * The one-argument overloads pass DEFAULT_TAG, and the warn and error overloads that take a
 * Throwable pass it on so its stack trace is logged.
 */
package com.sylevia.firstbase.util;

import android.util.Log;

public class MyLogger {
	
	/**
	 * The tag used by every overload that takes no tag argument.
	 */
	private static final String DEFAULT_TAG = "Tag";
	public static final void verbose(String tag, String message) {
		if (FirstBaseConstants.DEBUG) {
			Log.v(tag, message);
		}
	}
	public static final void verbose(String message) {
		verbose(DEFAULT_TAG, message);
	}
	public static final void debug(String tag, String message) {
		if (FirstBaseConstants.DEBUG) {
			Log.d(tag, message);
		}
	}
	public static final void debug(String message) {
		debug(DEFAULT_TAG, message);
	}

	public static final void info(String tag, String message) {
		if (FirstBaseConstants.DEBUG) {
			Log.i(tag, message);
		}
	}
	public static final void info(String message) {
		info(DEFAULT_TAG, message);
	}
	public static final void warn(String tag, String message) {
		if (FirstBaseConstants.DEBUG) {
			Log.w(tag, message);
		}
	}
	public static final void warn(String message) {
		warn(DEFAULT_TAG, message);
	}
	
	public static final void warn(String tag, String message, Throwable t) {
		if (FirstBaseConstants.DEBUG) {
			Log.w(tag, message, t);
		}
	}
	
	public static final void error(String tag, String message) {
		if (FirstBaseConstants.DEBUG) {
			Log.e(tag, message);
		}
	}
	public static final void error(String message) {
		error(DEFAULT_TAG, message);
	}
	
	public static final void error(String tag, String message, Throwable t) {
		if (FirstBaseConstants.DEBUG) {
			Log.e(tag, message, t);
		}
	}
}

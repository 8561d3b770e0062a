package com.talleria.connect;

/**
 * Helpers for Talleria.
 */
public class Utils {

	/** True for null or blank text. */
	public static boolean testEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}

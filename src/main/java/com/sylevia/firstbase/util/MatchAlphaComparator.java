/*
 * Orders profiles by username alphabetically, ignoring case, so "alice" and "Alice" compare equal
 * and both sort before "Bob".
 */
package com.sylevia.firstbase.util;

import com.sylevia.firstbase.db.ProfileModel;

import java.util.Comparator;

public class MatchAlphaComparator implements Comparator<ProfileModel> {

	@Override
	public int compare(ProfileModel lhs, ProfileModel rhs) {
		return String.CASE_INSENSITIVE_ORDER.compare(lhs.getUsername(), rhs.getUsername());
	}

}

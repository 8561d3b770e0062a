/*
 * Sorts matches by remaining time in milliseconds, smallest first; for example, 5000 ms left sorts
 * before 60000 ms.
 */
package com.sylevia.firstbase.util;

import com.sylevia.firstbase.db.NowMatchModel;

import java.util.Comparator;

public class MatchExpiryComparator implements Comparator<NowMatchModel> {

	@Override
	public int compare(NowMatchModel lhs, NowMatchModel rhs) {
		return Long.compare(lhs.getTimeLeftInMillis(), rhs.getTimeLeftInMillis());
	}

}

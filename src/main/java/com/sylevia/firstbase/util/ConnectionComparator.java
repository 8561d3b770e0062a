/*
 * Orders matches by the time left before they expire, ascending, so the one expiring soonest sorts
 * first.
 */
package com.sylevia.firstbase.util;

import com.sylevia.firstbase.db.NowMatchModel;

import java.util.Comparator;

public class ConnectionComparator implements Comparator<NowMatchModel> {

	@Override
	public int compare(NowMatchModel lhs, NowMatchModel rhs) {
		return Long.compare(lhs.getTimeLeftInMillis(), rhs.getTimeLeftInMillis());
	}

}

/*
 * Sorts matches newest update first: with lhs at 100 and rhs at 200, signum(100) = 1, which places
 * rhs first.
 */
package com.sylevia.firstbase.util;

import com.sylevia.firstbase.db.NowMatchModel;

import java.util.Comparator;

public class MatchLastUpdateComparator implements Comparator<NowMatchModel> {

	@Override
	public int compare(NowMatchModel lhs, NowMatchModel rhs) {
		return Long.signum(rhs.getLastUpdate() - lhs.getLastUpdate());
	}

}

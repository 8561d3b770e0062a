/*
 * Declares one method, getMatches, for implementing activities.
 */
package com.sylevia.firstbase;

public interface IGetMatchesActivity {
	public void getMatches();
}

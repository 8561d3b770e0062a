/*
 * Read-only holder for one cached match record: its id, raw JSON text and a flag telling whether
 * the end of the matches was reached.
 */
package com.sylevia.firstbase.browsing;

public class MatchCacheModel {
	private Long id;
	private String json;
	private Boolean reachedEndOfMatches;

	public MatchCacheModel(final Long id, final String json, final Boolean reachedEndOfMatches) {
		this.id = id;
		this.json = json;
		this.reachedEndOfMatches = reachedEndOfMatches;
	}
	
	public Long getId() {
		return id;
	}

	public String getJson() {
		return json;
	}
	
	public Boolean getReachedEndOfMatches() {
		return reachedEndOfMatches;
	}
}

/*
 * A match-viewing screen whose behavior comes entirely from AbstractViewMatchActivity.
 */
package com.sylevia.firstbase;

public class ViewMissedMatchActivity extends AbstractViewMatchActivity {
}

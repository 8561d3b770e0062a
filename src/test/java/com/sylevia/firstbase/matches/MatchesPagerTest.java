/*
 * Opens the Matches screen with one nearby woman, so the Now list holds a single intro. It checks
 * that the screen starts on the Now page and that each tab click shows its own page, hides the
 * other and recolours both tab labels. It also checks that the options menu offers Upgrade and
 * that Help opens the built-in help page.
 */
package com.sylevia.firstbase.matches;

import static com.sylevia.firstbase.TestSupport.nextStarted;
import static com.sylevia.firstbase.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.HelpActivity;
import com.sylevia.firstbase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
public class MatchesPagerTest {

	@Test
	public void matchesOpensOnNowItsTabsSwitchPagesAndItsMenuWorks() {
		new Places().woman("pia", 30, 2, 0, 1);
		MatchesPagerActivity matches = Places.openMatches();

		View now = matches.getNowMatchesItem().getLayout();
		// The Browse page has no id of its own, so it is reached as the grid's grandparent; that
		// view's visibility is what the tabs toggle.
		View browse = ((View) matches.findViewById(R.id.browse_content_container).getParent().getParent());
		TextView nowTab = (TextView) matches.findViewById(R.id.now_tab_button);
		TextView browseTab = (TextView) matches.findViewById(R.id.browse_tab_button);
		assertTrue(now.isShown());
		assertEquals(View.GONE, browse.getVisibility());
		assertEquals(Color.WHITE, nowTab.getCurrentTextColor());
		// Waiting for the one intro lets the Now list finish loading before the tabs are clicked.
		waitFor("the intro", () -> matches.getNowMatchesItem().getAdapterHelper().getMatches().size() == 1);

		browseTab.performClick();
		assertTrue(browse.isShown());
		assertEquals(View.GONE, now.getVisibility());
		assertEquals(Color.WHITE, browseTab.getCurrentTextColor());
		assertEquals(Color.parseColor("#999999"), nowTab.getCurrentTextColor());
		nowTab.performClick();
		assertTrue(now.isShown());
		assertEquals(View.GONE, browse.getVisibility());

		// Both menu callbacks are run by hand on a RoboMenu, so the visibility they set can be
		// read back before an item is clicked.
		Menu menu = new RoboMenu(matches);
		matches.onCreateOptionsMenu(menu);
		matches.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_upgrade).isVisible());
		shadowOf(matches).clickMenuItem(R.id.menu_help);
		Intent help = nextStarted(matches);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// A missing extra would read as the default 0 and fail against the help resource id.
		assertEquals(R.raw.help, help.getIntExtra("internalPage", 0));
	}
}

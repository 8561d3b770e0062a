/*
 * Checks three outcomes of the splash screen under Robolectric. With the default network it shows
 * the logo and then opens FirstBaseStart. With no mobile network info but a connected Wi-Fi it
 * still opens the start screen. With both networks disconnected it shows a connection error whose
 * OK button finishes the activity. Network states are set on the shadow ConnectivityManager before
 * the activity is built, since the error dialog is already up when setup returns.
 */
package com.sylevia.firstbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {

	@Test
	public void splashShowsTheLogoThenOpensTheStartScreen() throws Exception {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(c.get().findViewById(R.id.splash_bubble).isShown());
		// Waits 1.5 s and then runs the work queued on the main looper; the switch to the start
		// screen has to have happened by then.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(FirstBaseStart.class.getName(), next.getComponent().getClassName());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void onATabletWithoutAMobileRadioTheSplashOpensTheStartScreenOverWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry is how a device without a mobile radio appears; the splash must not
		// treat it as a missing connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		// Polls with peek, which leaves the intent queued for the check on the next line.
		TestSupport.waitFor("the start screen", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
		assertEquals(FirstBaseStart.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutANetworkTheSplashShowsAnErrorAndClosesOnOk() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are marked disconnected, so no connection is available.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click queued, so the finish has happened before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
	}
}

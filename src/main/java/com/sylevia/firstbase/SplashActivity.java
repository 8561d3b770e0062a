/*
 * Shows an animated splash screen and then moves on to FirstBaseStart, or stops at an error dialog
 * when no mobile, Wi-Fi or WiMAX network is connected. With a connection, a background thread
 * waits in 100 ms steps and then starts the next activity and finishes, and a finally block makes
 * that happen even if the wait throws. The static splashActive flag is cleared by that thread and
 * set back to true when it ends. onStart attaches scale and appear animations to views from the
 * layout named by getViewId, and the back key ends the whole process.
 */
package com.sylevia.firstbase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SplashActivity extends AbstractFirstBaseActivity {

	private Thread splashThread;
	private Thread rotateThread;
	/**
	 * Minimum wait in milliseconds for the loop below.
	 */
	private int splashTime = 1200;
	/**
	 * Static, so its value is shared by every instance of this activity for the life of the
	 * process.
	 */
	public static boolean splashActive = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addView();
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// A device may lack any of these networks (a Wi-Fi-only tablet has no mobile one), so each
		// lookup is checked for null. With no mobile, Wi-Fi or WiMAX connection, the app shows an
		// error and closes.
		if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null || !cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected())
				&& (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null || !cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
				&& (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) == null || !cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)
						.isConnected())) {
			new AlertDialog.Builder(this)
					.setTitle("Connection error")
					.setIcon(R.drawable.launch_icon)
					.setMessage(
							"You must be connected to the internet to use IntroApp.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The activity closes only once the user dismisses the error
									// dialog.
									finish();
								}
							}).show();
		} else {
			/** Start a new thread that will pause the splash screen logo */
			splashThread = new Thread() {
				@Override
				public void run() {
					try {
						int waitSoFar = 0;
						if (isLoggedIn()) {
							splashActive = false;
						} else {
							splashActive = false;
						}

						// Pause Loop
						while (splashActive || waitSoFar <= splashTime) {
							sleep(100); // sleep a little bit so we don't mash
										// CPU
							waitSoFar += 100;
						}
					} catch (Exception e) {

					} finally {
						// Restored to true so a later splash starts from the same state.
						splashActive = true;

						Intent beginning = new Intent(SplashActivity.this,
								FirstBaseStart.class);

						startActivity(beginning);

						finish();
					}
				}
			};
			splashThread.start();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		ImageView bubble = ((ImageView) findViewById(R.id.splash_bubble));
		bubble.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.bubble_scale));

		ImageView quad1 = ((ImageView) findViewById(R.id.splash_quad1));
		ImageView quad2 = ((ImageView) findViewById(R.id.splash_quad2));
		ImageView quad3 = ((ImageView) findViewById(R.id.splash_quad3));

		quad1.setAnimation(AnimationUtils.loadAnimation(this, R.anim.quad1_appear));
		quad2.setAnimation(AnimationUtils.loadAnimation(this, R.anim.quad2_appear));
		quad3.setAnimation(AnimationUtils.loadAnimation(this, R.anim.quad3_appear));
	}

	public static int lookupHost(String hostname) {

		InetAddress inetAddress;
		try {
			// A failed lookup returns -1 instead of throwing.
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on the splash screen ends the process immediately, instead of leaving a
			// background thread to start FirstBaseStart later.
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return false;
	}

	@Override
	protected int getViewId() {
		return R.layout.splash;
	}

	@Override
	protected void cacheViewHandles() {
		// do nothing
	}


	@Override
	protected void setUpResponseHandlers() {
		// do nothing
	}

}

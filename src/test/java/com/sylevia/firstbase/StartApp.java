/*
 * Starts the app through its manifest launcher entry, lets the launcher activity hand off, then
 * builds the activity it started and dumps that screen as text and as a PNG. The launcher class is
 * found by reflection from the launcher intent, so this follows whatever the manifest names rather
 * than a fixed class. The servers are started before any activity is built.
 */
package com.sylevia.firstbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would (README: the start command): SplashActivity from the launcher
 * intent, with the stand-in backend and XMPP server running, then the screen that it opens, whose
 * texts and buttons are printed and drawn to target/start-screen.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.backend();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.sylevia.firstbase");
		// The class comes from the manifest's launcher entry, so replacing the launcher activity
		// needs no change here.
		Class<?> splashClass = Class.forName(launcher.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(splashClass.asSubclass(Activity.class), launcher).setup().get();
		System.out.println("Launcher screen: " + splash.getClass().getSimpleName());
		// The real sleep gives background threads wall-clock time to post their results. idle()
		// then runs what the main looper holds, so the hand-off is recorded before
		// getNextStartedActivity reads it.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// Robolectric records started activities but does not launch them, so the screen is built
		// from the recorded intent with its extras.
		Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("It opened: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		print(root);
		// No real window lays out the decor view, so EXACTLY 480x800 fixes its size. layout() then
		// places it at the origin so draw fills the whole bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order. isShown checks the view and all its ancestors, so
	 * a hidden group drops its whole subtree. Button is tested before TextView because Button
	 * extends TextView, and otherwise buttons would print without their tag. Empty text views and
	 * other leaves print nothing.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof Button) {
			System.out.println("  [button] " + ((Button) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

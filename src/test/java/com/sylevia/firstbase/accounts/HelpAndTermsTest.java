/*
 * Opens HelpActivity and TermsActivity with different extras and checks what each one's WebView
 * was asked to load. For an internal page that is raw HTML data, and for an external, terms or
 * privacy page it is a URL. Robolectric's WebView shadow records the last load instead of
 * rendering it.
 */
package com.sylevia.firstbase.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sylevia.firstbase.AppTestRunner;
import com.sylevia.firstbase.HelpActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HelpAndTermsTest {

	private static WebView webViewOf(Class<? extends Activity> screen, Intent intent) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The WebView is expected as the first child of the layout_root group. A layout with
		// anything before it fails this cast.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.layout_root)).getChildAt(0);
	}

	@Test
	public void helpShowsTheRawPageOrTheUrlItIsGiven() {
		Context app = RuntimeEnvironment.getApplication();
		// internalPage carries a raw resource id, and its contents are loaded as text/html data.
		// So the check looks for text in the HTML, not for a URL.
		WebView help = webViewOf(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("internalPage", R.raw.help));
		assertTrue(shadowOf(help).getLastLoadData().data.contains("FirstBase help"));
		assertEquals("text/html", shadowOf(help).getLastLoadData().mimeType);

		String page = app.getString(R.string.landing_server) + "help";
		// The external address built from landing_server must reach loadUrl unchanged.
		WebView external = webViewOf(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("externalPage", page));
		assertEquals(page, shadowOf(external).getLastLoadedUrl());
	}

	@Test
	public void termsShowsTheTermsOrThePrivacyPage() {
		Context app = RuntimeEnvironment.getApplication();
		WebView terms = webViewOf(TermsActivity.class, new Intent(app, TermsActivity.class).putExtra("terms", true));
		assertEquals("http://m.app.example/app_terms", shadowOf(terms).getLastLoadedUrl());
		// A fresh activity is built for each flag, so the terms load cannot mask the privacy one.
		WebView privacy = webViewOf(TermsActivity.class, new Intent(app, TermsActivity.class).putExtra("privacy", true));
		assertEquals("http://m.app.example/app_privacy", shadowOf(privacy).getLastLoadedUrl());
	}
}

/*
 * Shows help content in a WebView added under layout_root of terms_dialog, chosen by the launching
 * intent's extras. An int "internalPage" is treated as a raw resource and loaded as HTML. A String
 * "externalPage" is loaded as a URL. Both paths give the view full width and two thirds of the
 * display height, and links open inside the same view.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

public class HelpActivity extends Activity {
	/**
	 * Returning true after loadUrl keeps link navigation inside this WebView instead of handing it
	 * to another app.
	 */
	private class HelpWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			view.loadUrl(url);
			return true;
		}
	}

	private WebView mWebView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_dialog);
		if (getIntent().getExtras() != null) {
			MyLogger.info("", getIntent().getExtras().keySet().size()+"");
			// -1 marks the int extra as absent. internalPage is checked first, so it wins when
			// both extras are set. With neither set, no WebView is added.
			if (getIntent().getExtras().getInt("internalPage", -1) != -1) {
				showInternalDialog(getIntent().getExtras().getInt("internalPage"));
			} else if (getIntent().getExtras().getString("externalPage") != null) {
				showExternalDialog(getIntent().getExtras().getString("externalPage"));
			}
		}
	}

	private void showExternalDialog(final String url) {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		LinearLayout llMain = (LinearLayout) findViewById(R.id.layout_root);
		mWebView = new WebView(this);
		// Height is floor(displayHeight × 0.66), for example 1280 px gives 844.
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (Math.floor(display.getHeight() * .66))));
		mWebView.setWebViewClient(new HelpWebViewClient());
		MyLogger.info("Page", url);
		mWebView.loadUrl(url);
		llMain.addView(mWebView);
	}

	private void showInternalDialog(final Integer rawPage) {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		LinearLayout llMain = (LinearLayout) findViewById(R.id.layout_root);
		mWebView = new WebView(this);
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (Math.floor(display.getHeight() * .66))));
		mWebView.setWebViewClient(new HelpWebViewClient());
		// The raw resource text is read into a string and then loaded as UTF-8 text/html.
		String data = Utils.loadResToString(rawPage, HelpActivity.this);
		mWebView.loadData(data, "text/html", "UTF-8");
		llMain.addView(mWebView);
	}
}

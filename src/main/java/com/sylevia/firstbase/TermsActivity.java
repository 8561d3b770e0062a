/*
 * Shows the terms of service or the privacy policy, depending on the boolean "terms" extra, in a
 * web view added to the layout root. The web view is half the display height and fills the width.
 * Links tapped inside the page open in the same web view.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class TermsActivity extends Activity {

	private WebView mWebView;
	private static final String TERMS_OF_SERVICE = "http://m.app.example/app_terms";
	private static final String PRIVACY_POLICY = "http://m.app.example/app_privacy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_dialog);
		// The intent must carry extras; if getExtras() is null, this throws. A missing "terms" key
		// reads as false, which loads the privacy policy.
		ensureUi(getIntent().getExtras().getBoolean("terms"));
	}

	

	private void ensureUi(boolean loadTerms) {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		LinearLayout llMain = (LinearLayout) findViewById(R.id.layout_root);
		

		mWebView = new WebView(this);
		// The height is floor(display height × 0.5); for example, an 800-pixel display gives 400.
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int) Math
						.floor(display.getHeight() * .5)));
		mWebView.setWebViewClient(new TermsWebViewClient());
		if (loadTerms) {
			mWebView.loadUrl(TERMS_OF_SERVICE);
		}
		else {
			mWebView.loadUrl(PRIVACY_POLICY);
		}
		
		llMain.addView(mWebView);
		
	}
	
	
	private class TermsWebViewClient extends WebViewClient {

		/**
		 * Returning true after loading the URL keeps every link inside this web view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}

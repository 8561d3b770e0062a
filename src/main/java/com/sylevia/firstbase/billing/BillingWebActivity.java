/*
 * Shows a server-hosted billing page in a WebView and lets the page's scripts control the native
 * screen around it. onCreate reads the intent extras and the stored user id, builds one of four
 * URL shapes and loads it. BillingWebViewClient shows the spinners and disables the continue
 * button while a page loads. The page then calls back through the android bridge to reveal itself,
 * relabel or hide the button, mark the user premium, set a result or close the screen. The
 * continue button calls into the page, and Back steps through page history unless finishOverride
 * is set.
 */
package com.sylevia.firstbase.billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

public class BillingWebActivity extends AbstractFirstBaseActivity implements View.OnClickListener {
	private WebView webView;
	private Button continueButton;
	private View loadingContainer;
	private ProgressBar inlineLoading;
	private Handler handler;
	/**
	 * Path segments used only in the upgrade URL; each stays empty unless handleExtras finds its
	 * extra with a non-null value.
	 */
	private String otherUserStr = "";
	private String originStr = "";
	/**
	 * When true, Back closes the activity even if the page has history; markAsPremium,
	 * onLoad(boolean) and setFinishOverride set it.
	 */
	private boolean finishOverride = false;
	/**
	 * Starts true, so the first completed load leaves the page hidden until it calls onLoad.
	 */
	private boolean firstRequest = true;
	private boolean canResize = false;
	private boolean directToBrowse = false;

	/**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	System.gc();
        super.onCreate(savedInstanceState);
        // Created during onCreate so that bridge methods, which WebView calls off the UI thread,
        // can post their view changes back to the thread that made it.
        handler = new Handler();
        handleExtras();
        
        // Relies on cacheViewHandles having already set webView, since it is dereferenced here
        // without a null check.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Appends a marker to the default user agent, so every request from this WebView carries
        // it.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "; noupsell");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new BillingWebViewClient());
        webView.setWebChromeClient(new BillingWebChromeClient());
        // Exposes JavascriptInterface to page scripts as the global object android, e.g.
        // android.onLoad().
        webView.addJavascriptInterface(new JavascriptInterface(), "android");
        webView.requestFocus(View.FOCUS_DOWN);
        // Takes focus on press or release so the page can receive key input; returning false still
        // lets WebView handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        
        // Build the billing page URL
        SharedPreferences userPrefs = getSharedPreferences(getString(R.string.pref_file), 0);
        String urlStr = getString(R.string.landing_server);
        // Checked in the order w, tt, ft, upgrade, so only the first extra found counts; e.g. tt=x
        // gives landing_server + appfreetrial/uid/<encrypted id>/tt/x. A missing user id is sent
        // as the encrypted string NULL.
        if(getIntent().hasExtra("w")){
        	urlStr += "appfreetrial/uid/" + Utils.encrypt(userPrefs.getString(getString(R.string.user_id), "NULL")) +
            		"/w/" + getIntent().getExtras().getString("w");
        } else if(getIntent().hasExtra("tt")){
        	urlStr += "appfreetrial/uid/" + Utils.encrypt(userPrefs.getString(getString(R.string.user_id), "NULL")) +
    				"/tt/" + getIntent().getExtras().getString("tt");
        } else if(getIntent().hasExtra("ft")){
        	urlStr += "appfreetrial/uid/" + Utils.encrypt(userPrefs.getString(getString(R.string.user_id), "NULL"));
        } else {
        	// With iuid=7 and origin=menu this appends /iuid/<encrypted 7>/o/menu after the uid
        	// segment.
        	urlStr += "appupgrade/uid/" + Utils.encrypt(userPrefs.getString(getString(R.string.user_id), "NULL")) + otherUserStr + originStr;
        }
    	
    	// The timestamp makes each URL unique, so no cache can serve an old copy even beside
    	// LOAD_NO_CACHE.
    	urlStr += "?" + System.currentTimeMillis(); //Anti-cache
        webView.loadUrl(urlStr);
    }
    
    /**
     * Fills otherUserStr and originStr from the intent; it must run before the URL is built in
     * onCreate.
     */
    private void handleExtras(){
    	// Get extras
        if(getIntent().hasExtra("iuid")){
            String iUserId = getIntent().getExtras().getString("iuid");
            if(iUserId!=null){
            	otherUserStr = "/iuid/" + Utils.encrypt(iUserId);
            }
        }
        if(getIntent().hasExtra("origin")){
            String origin = getIntent().getExtras().getString("origin");
            if(origin!=null){
            	originStr = "/o/" + origin;
            }
        }
    }
    
    public void setUpResponseHandlers(){
    	super.setUpResponseHandlers();
    	continueButton.setOnClickListener(this);
    }
    
    public void cacheViewHandles(){
		super.cacheViewHandles();
		webView = (WebView) findViewById(R.id.webview);
		continueButton = (Button) findViewById(R.id.continue_button);
		loadingContainer = findViewById(R.id.loading_container);
		inlineLoading = (ProgressBar) findViewById(R.id.inline_loading);
    }
    
    protected int getViewId(){
    	return R.layout.billing_web;
    }
    
    protected boolean needToBeLoggedIn(){
    	return true;
    }
    
    public void onClick(View view) {
        if (view == continueButton) {
        	// Passes the step to the page; the button is disabled during loads, so this only fires
        	// once a load has finished or the page has called onLoad.
        	canResize = true;
			runJavascript("javascript:advance();");
        }
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is always consumed here, so the superclass never receives it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	goBack();
            handled = true;
        }

        return handled || super.onKeyDown(keyCode, event);
    }
    
    private void goBack(){
    	// The page can force closing by setting finishOverride, e.g. after a purchase, so Back
    	// cannot return to a payment step.
    	if(webView.canGoBack() && !finishOverride){
			webView.goBack();
    	} else {
    		finish();
    	}
    }
    
    private void finishActivity(){
    	finish();
    }
    
    private void runJavascript(String js){
    	webView.loadUrl("javascript:" + js);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    private class BillingWebViewClient extends WebViewClient {

    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Loads every link in this same WebView rather than handing it to another app.
    		view.loadUrl(url);
    		return true;
    	}
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode,
    			String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    	}
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
    		super.onLoadResource(view, url);
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		inlineLoading.setVisibility(View.VISIBLE);
    		// The full-screen loader is shown only while the page itself is hidden; once visible,
    		// only the inline spinner signals a load.
    		if(webView.getVisibility()==View.GONE){
    			loadingContainer.setVisibility(View.VISIBLE);
    		}
    		continueButton.setText("Please wait...");
    		// Stays disabled until a revealing onPageFinished or a page call to onLoad enables it
    		// again.
    		continueButton.setEnabled(false);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		MyLogger.info("finishing", "url : " + url);
    		// The first finished load is skipped; the page shows itself via onLoad()
    		if(url!=null){
    			if(!firstRequest){
    				webView.setVisibility(View.VISIBLE);
    				loadingContainer.setVisibility(View.GONE);
    				inlineLoading.setVisibility(View.GONE);
    				continueButton.setEnabled(true);
    			}
        	}
    		// Flips on every finish: the first finish is skipped and sets it false, the second
    		// reveals the page and sets it true, and the third is skipped again.
    		firstRequest = !firstRequest;
    	}
    }
    
    private class BillingWebChromeClient extends WebChromeClient {

    	@Override
    	public void onProgressChanged(WebView view, int newProgress) {
    		super.onProgressChanged(view, newProgress);
    	}
    }

    /**
     * Each method posts to handler so that its view changes run on the UI thread.
     */
    private class JavascriptInterface {
        /**
         * Display a toast notification.  (Called from JavaScript.)
         */
        @android.webkit.JavascriptInterface
        public void showToast(final String message) {
        	handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			});
        }
        
        // Make JS finish the activity
        @android.webkit.JavascriptInterface
        public void finish(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					finishActivity();
				}
			});
        }
        
        // Finish the activity and directly display browse
        @android.webkit.JavascriptInterface
        public void finishAndBrowse(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes this screen and opens MatchesPagerActivity on page 1.
					finishActivity();
					Intent intent = new Intent(mContext, MatchesPagerActivity.class);
		        	intent.putExtra("page", 1);
		        	startActivity(intent);
				}
			});
        }
        
        @android.webkit.JavascriptInterface
        public void finishWithPremium(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					// Sets result code 1 before closing, so the caller can tell this exit from a
					// plain Back.
					setResult(1);
					finishActivity();
				}
			});
        }
        
        // Change the button's text
        @android.webkit.JavascriptInterface
        public void setContinueButtonText(final String text){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					continueButton.setText(text);
				}
			});
        }
        
        
        // Disable continue
        @android.webkit.JavascriptInterface
        public void disableContinueButton(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					continueButton.setEnabled(false);
				}
			});
        }
        
        // Make invisible
        @android.webkit.JavascriptInterface
        public void hideContinueButton(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					continueButton.setVisibility(View.INVISIBLE);
				}
			});
        }
        
        // Display the activity
        @android.webkit.JavascriptInterface
        public void onLoad(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.VISIBLE);
					loadingContainer.setVisibility(View.GONE);
					inlineLoading.setVisibility(View.GONE);
					continueButton.setEnabled(true);
					continueButton.setVisibility(View.VISIBLE);
					// Clears any earlier override, so Back goes through page history again after
					// each reveal.
					finishOverride = false;
					canResize = false;
				}
			});
        }
        
        // Display the activity
        @android.webkit.JavascriptInterface
        public void onLoad(final boolean canFinish){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.VISIBLE);
					loadingContainer.setVisibility(View.GONE);
					inlineLoading.setVisibility(View.GONE);
					continueButton.setEnabled(true);
					continueButton.setVisibility(View.VISIBLE);
					// Lets the page choose whether Back should close the screen once it is shown.
					finishOverride = canFinish;
					canResize = false;
				}
			});
        }
        
        @android.webkit.JavascriptInterface
        public void hideCancelButton(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
        }
        
        @android.webkit.JavascriptInterface
        public void markAsPremium(){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					// Records premium status and result code 2 but leaves the screen open; Back
					// then closes it instead of returning through history.
					finishOverride = true;
					Utils.setUserPremium(mContext, true);
					setResult(2);
				}
			});
        }
        
        @android.webkit.JavascriptInterface
        public void setCanResize(final boolean canResize){
        	handler.post(new Runnable() {
				@Override
				public void run() {
					BillingWebActivity.this.canResize = canResize;
				}
			});
        }
        
        @android.webkit.JavascriptInterface
        public void setFinishOverride(boolean finishOverride){
        	// Written directly rather than posted, so it takes effect without waiting for the UI
        	// thread.
        	BillingWebActivity.this.finishOverride = finishOverride;
        }
        
        @android.webkit.JavascriptInterface
        public void setDirectToBrowse(){
        }
    }

}

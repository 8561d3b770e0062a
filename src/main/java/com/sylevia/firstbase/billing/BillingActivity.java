/*
 * Shows a paywall of three premium products from one offer catalog and sends purchases through
 * BillingController. onCreate reads the intent extras (resubscribe flag, "match" profile, origin,
 * productID) to pick the banner text and the active catalog. It then fills the three radio
 * options, registers an observer whose callbacks forward to this activity's methods, asks whether
 * billing is supported, and fetches the user's profile to decide between closing and revealing the
 * offers. The statKey prefix built in onCreate starts every stat recorded later, and the observer
 * registered there is unregistered in onDestroy.
 */
package com.sylevia.firstbase.billing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.AbstractFirstBaseActivity;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.billing.helper.AbstractBillingObserver;
import com.sylevia.firstbase.billing.model.CatalogEntry;
import com.sylevia.firstbase.billing.model.Transaction;
import com.sylevia.firstbase.billing.request.ResponseCode;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.WebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class BillingActivity extends AbstractFirstBaseActivity implements View.OnClickListener {
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	private RadioGroup radioGroup;
	private RadioButton option1;
	private RadioButton option2;
	private RadioButton option3;
	private Button buyButton;
	private Button returnButton;
	private TextView topBoxText;
	private TextView upgradeNowText;
	private TextView bottomText;
	private TextView bottomText2;
	
	/**
	 * Catalog whose entries fill option1 to option3; populateOffers and onClick index its list at
	 * 0, 1 and 2, so it needs at least three entries.
	 */
	private CatalogEntry.GoogleCheckoutOfferType activeCatalog;
	
	/**
	 * Sku of the product last sent to requestPurchase from the buy button.
	 */
	private String mSku;
	private AbstractBillingObserver mBillingObserver;
	
	/**
	 * Maps each radio button id to the catalog position it shows, so onClick can turn the checked
	 * button into a list index; for example option2 checked gives index 1, the second entry.
	 */
	private HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>() {{
		put(R.id.option1, 0);
		put(R.id.option2, 1);
		put(R.id.option3, 2);
	}};
	
	/**
	 * Profile passed in the "match" extra, used only for its name and photo in the banner.
	 */
	private ProfileModel otherUser;
	private boolean renewal = false;
	
	/**
	 * onCreate appends "Renewal_" for a resubscription or "_" otherwise, and each stat adds its
	 * own suffix, so a renewal paywall view is named prefix + "Renewal_Paywall_<modifier>_VIEW".
	 */
	private String statKey = "GoogleCheckout";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		// The "resubscribe" extra switches both the wording and the stat prefix to the renewal
		// form.
		renewal = getIntent().getBooleanExtra("resubscribe", false);
		
		if(renewal)
		{
			statKey += "Renewal_";
		}
		else
		{
			statKey += "_";
		}
        
		if(getIntent().hasExtra("match"))
		{
			otherUser = getIntent().getParcelableExtra("match");
		}
		
        // origin chooses the banner message; an absent or unrecognised origin leaves the layout's
        // own text in topBoxText.
        String origin = null;
        if(getIntent().hasExtra("origin"))
	        origin = getIntent().getExtras().getString("origin");
        
        if(origin != null)
        {
            if(origin.equals("profile"))
            {
            	ImageView profilePic = (ImageView) findViewById(R.id.top_box_icon);
            	mApp.photoCache.populateImageViewFromUri(otherUser.getPhotoURI(), profilePic);
            	
            	String message = "To send a message to " + otherUser.getUsername() + 
            			" you must become a Premium Member.";
            	// The bold span runs from the phrase's index to index plus its length; if "Premium
            	// Member" starts at 40, characters 40 to 54 are bolded, and a -1 index skips the
            	// styling.
            	int index = message.indexOf("Premium Member");
            	
            	SpannableString spanStr = new SpannableString(message);
            	
            	if(index != -1) {
            		spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
            				index, index + "Premium Member".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	}
            	
            	topBoxText.setText(spanStr);
            }
            else if(origin.equals("compose"))
            {
            	String message = "To send a message";
            	// The compose path allows a missing match or username by leaving the name out of
            	// the sentence.
            	if(otherUser == null || otherUser.getUsername() == null) message += " you must be a Premium Member.";
            	else message += " to " + otherUser.getUsername() + " you must be a Premium Member.";

            	int index = message.indexOf("Premium Member");
            	SpannableString spanStr = new SpannableString(message);
            	
            	if(index != -1) {
            		spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
            				index, index + "Premium Member".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	}
            	
            	topBoxText.setText(spanStr);
            } else if(origin.equals("favoritedme") || origin.equals("viewedme"))
            {
            	String message = "To see everyone who's viewed and favorited your profile, you must be a Premium Member.";
            	int index = message.indexOf("Premium Member");
            	
            	SpannableString spanStr = new SpannableString(message);
            	
            	if(index != -1) {
            		spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
            				index, index + "Premium Member".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	}
            	
            	topBoxText.setText(spanStr);
            }
        }
        
        // Starts from the offer type Utils picks; a matching productID extra below can replace it.
        activeCatalog = Utils.getGoogleCheckoutOfferType(mContext);
        
        // With the credit-card offer type active, this screen closes and sets "force_creditcard";
        // finish() only schedules the close, so the preference write after it still runs.
        if(activeCatalog == CatalogEntry.GoogleCheckoutOfferType.CreditCard)
        {
        	// credit card offers are active, close this activity
        	finish();
        	
			SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), 0);
			prefs.edit().putBoolean("force_creditcard", true).commit();
        }
        else
        {
	        // find the catalog that contains the requested product
	        if(getIntent().hasExtra("productID"))
	        {
	            String productID = getIntent().getExtras().getString("productID");
	            MyLogger.info(getLogTag(), "productID " + productID);
	            // Scans every offer type's catalog for an entry whose sku equals productID; a
	            // match makes that catalog active and starts the purchase at once, without waiting
	            // for the buy button.
	            for(CatalogEntry.GoogleCheckoutOfferType catalog : CatalogEntry.GoogleCheckoutOfferType.values())
	            	for(CatalogEntry item : catalog.getCatalog())
		            {
	            		MyLogger.info(getLogTag(), item.sku);
		                if(item.sku.equals(productID))
		                {
		                	MyLogger.info(getLogTag(), "activeCatalog changed");
		                	activeCatalog = catalog;
		                	// start the purchase of the requested product directly
		                	BillingController.requestPurchase(mContext, productID, true);
		                    break;
		                }
		            }
	        }
	        
	        // Without a catalog there is nothing to offer, so the activity closes.
	        if(activeCatalog == null)
	        	finish();
	        else
	        {
        		if(renewal)
        		{
        			String top = getString(R.string.billing_renewal_top_box_text);
        			// Same bolding as the origin banners, applied to "Premium Membership" in the
        			// renewal string resource.
        			int index = top.indexOf("Premium Membership");
                	
                	SpannableString spanStr = new SpannableString(top);
                	
                	if(index != -1) {
                		spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                				index, index + "Premium Membership".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                	}
                	
        			topBoxText.setText(spanStr);
        			
        			upgradeNowText.setText("Meet More with Premium");
        			
        			// Appends to the layout's existing bottom text instead of replacing it.
        			bottomText.setText(bottomText.getText() + " Premium Membership renewal will be added to any remaining days in current plan.");
        		}
	        	
		        populateOffers();
		        
		        // The anonymous observer only forwards the three billing callbacks, so all
		        // reaction logic stays in this activity's public methods.
		        mBillingObserver = new AbstractBillingObserver(this) {
		            @Override public void onBillingChecked(boolean supported) {
		                BillingActivity.this.onBillingChecked(supported);
		            }
		            @Override public void onPurchaseStateChanged(String orderId, String productId, Transaction.PurchaseState state) {
		                BillingActivity.this.onPurchaseStateChanged(orderId, productId, state);
		            }
		            @Override public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
		                BillingActivity.this.onRequestPurchaseResponse(itemId, response);
		            }
		        };
		        
		        // Registering before checkBillingSupported lets the support result reach
		        // onBillingChecked through the observer.
		        BillingController.registerObserver(mBillingObserver);
		        BillingController.checkBillingSupported(this);
	        	
	        	// The content is revealed by showOffers once the profile request answers, unless
	        	// the user turns out to be premium.
	        	checkIfPremium();
	        }
        }
    }

    /**
     * Unsupported billing records a stat, sets "force_creditcard", closes and tells the user to
     * pay by card; supported billing restores earlier transactions and records a paywall view
     * tagged with the catalog's stat modifier.
     */
    public void onBillingChecked(boolean supported) {
        if (!supported) {
        	SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), 0);
			prefs.edit().putBoolean("force_creditcard", true).commit();
			
			addRawStatWithUnique("BILLING_UNSUPPORTED");
			finish();
			Toast.makeText(mContext, "Google Checkout is currently unavailable. " +
					"Please try again using Credit Card.", Toast.LENGTH_LONG).show();
        } else {
			restoreTransactions();
			
			addRawStatWithUnique(statKey + "Paywall_" + activeCatalog.getStatModifier() + "_VIEW");
        }
    }
    
    private void restoreTransactions() {
    	// Restores only while the observer reports no restore yet, so repeated support checks do
    	// not resend the request.
    	if (!mBillingObserver.isTransactionsRestored()) {
    		BillingController.restoreTransactions(this);
    	}
    }

    public void onPurchaseStateChanged(String orderId, String productId, Transaction.PurchaseState state) {
        MyLogger.info("onPurchaseStateChanged() itemId: " + productId);
        
        if(state == Transaction.PurchaseState.PURCHASED)
        {
			// Result 2 tells the caller a purchase completed; checkIfPremium uses 1 for an already
			// premium user.
			setResult(2);
			
			Toast.makeText(mContext, "Your order was successful. Easy meeting.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Requests the profile from "/GetProfileService". The background step parses the JSON, saves
     * it through Utils and keeps the premium flag; the UI step then closes with result 1 when
     * premium and no resubscription upsell may be shown, and otherwise reveals the offers.
     */
    public void checkIfPremium() {
		WebRequestTask task = new WebRequestTask(this) {
			private boolean premium = false;
			
			@Override
			protected void handleBackgroundSuccess(String jsonResponse, FirstBaseActivity.ResponseType response) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					
					// optBoolean yields false when "premium" is missing, and a parse exception
					// also leaves premium false, so both cases end in showOffers.
					premium = json.optBoolean("premium");
					Utils.saveProfile(BillingActivity.this.mContext, json);
					
				} catch (Exception e) {
					MyLogger.error(e.toString(), e.getMessage(), e);
				}
			}
			
			@Override
			protected void handleSuccess(String jsonResponse) {
				if(premium && !Utils.canShowResubscriptionUpsell(BillingActivity.this.mContext))
				{
					BillingActivity.this.setResult(1);
					BillingActivity.this.finish();
				}
				else
				{
					BillingActivity.this.showOffers();
				}
			}
			
			@Override
			protected void onPostExecute(Integer status) {
				super.onPostExecute(status);
				// An error answer, or none, shows the offers as well, so the paywall does not keep loading.
				if (status == null || status != 200) BillingActivity.this.showOffers();
			}
		};
		
		task.setUrlStubService("/GetProfileService");
		task.setLoadingMessage(null);
		task.addArg("iuid", Utils.getUserID(this));
		task.addArg("psize", "NLARGE");
		
		task.execute();
    }
    
    private void populateOffers() {
    	// The three options take labels from catalog entries 0, 1 and 2, in the same order
    	// indexMap uses to map buttons back to entries.
    	option1.setText(activeCatalog.getCatalog().get(0).label);
    	option2.setText(activeCatalog.getCatalog().get(1).label);
    	option3.setText(activeCatalog.getCatalog().get(2).label);
    	// The leading newline puts a blank line between this catalog text and what precedes it.
    	bottomText2.setText("\n" + activeCatalog.getBottomTextString(mContext));
    }
    
    private void showOffers() {
    	findViewById(R.id.content).setVisibility(View.VISIBLE);
    	findViewById(R.id.loading_container).setVisibility(View.GONE);
    }
    
    private void showLoading() {
    	showLoading("Loading...");
    }
    
    /**
     * Loading replaces the content, sets its message and hides the success panel.
     */
    private void showLoading(String message) {
    	findViewById(R.id.content).setVisibility(View.GONE);
    	findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
    	((TextView) findViewById(R.id.loading_message)).setText(message);
    	findViewById(R.id.success).setVisibility(View.GONE);
    }

    /**
     * Success reuses the loading container's visibility with the success panel shown and the
     * offers hidden.
     */
    private void showSuccess() {
    	findViewById(R.id.content).setVisibility(View.GONE);
    	findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
    	findViewById(R.id.success).setVisibility(View.VISIBLE);
    }
    
    /**
     * Records one stat per response, for example prefix + "REQUEST_PURCHASE_RESULT_OK_" + sku,
     * with the sku part dropped when itemId is null. RESULT_OK stores the request time as
     * "pendingPurchase" and shows success, a user cancel stays silent, and any other code shows an
     * error toast.
     */
    public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
        // The initiated purchase request was completed.
    	
    	addRawStatWithUnique(statKey + "REQUEST_PURCHASE_" + response.toString() + 
    			(itemId != null ? "_" + itemId : ""));
    	if (response == ResponseCode.RESULT_OK) {
    		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), 0);
    		
    		prefs.edit().putLong("pendingPurchase", System.currentTimeMillis()).commit();
            showSuccess();
        } else if (response != ResponseCode.RESULT_USER_CANCELED) {
        	Toast.makeText(mContext, "There was an error completing your purchase.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks up every view field; the buttons found here are the ones setUpResponseHandlers gives
     * listeners.
     */
    protected void cacheViewHandles()
    {
    	super.cacheViewHandles();
    	
    	radioGroup = (RadioGroup)findViewById(R.id.radio_group);
    	
    	option1 = (RadioButton)findViewById(R.id.option1);
    	option2 = (RadioButton)findViewById(R.id.option2);
    	option3 = (RadioButton)findViewById(R.id.option3);
    	
    	buyButton = (Button)findViewById(R.id.buy_button);
    	returnButton = (Button)findViewById(R.id.return_button);
    	topBoxText = (TextView)findViewById(R.id.top_box_text);
    	upgradeNowText = (TextView)findViewById(R.id.upgrade_now_text);
    	
    	bottomText = (TextView)findViewById(R.id.bottom_text);
    	bottomText2 = (TextView)findViewById(R.id.bottom_text2);
    }
    
    protected void setUpResponseHandlers()
    {
    	super.setUpResponseHandlers();
    	
    	buyButton.setOnClickListener(this);
    	returnButton.setOnClickListener(this);
    }

    protected int getViewId() {return R.layout.billing;}
    protected boolean needToBeLoggedIn() {return true;}

    @Override
	public void onClick(View v) {
    	if(v == buyButton)
    	{
        	MyLogger.debug("Click");
        	
        	// The checked button id goes through indexMap to a catalog position; option3 gives 2,
        	// the third entry's sku.
        	int indexSelected = indexMap.get(radioGroup.getCheckedRadioButtonId());
        	
        	mSku = activeCatalog.getCatalog().get(indexSelected).sku;
			
			addRawStatWithUnique(statKey + "ProductView_" + mSku);
    		// The outcome arrives later through onRequestPurchaseResponse and
    		// onPurchaseStateChanged.
    		BillingController.requestPurchase(mContext, mSku, true);
    	}
    	else if(v == returnButton)
    	{
    		finish();
    	}
	}
    
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the controller calling into this activity
        // after it is destroyed.
        BillingController.unregisterObserver(mBillingObserver); 
        super.onDestroy();
    }
}

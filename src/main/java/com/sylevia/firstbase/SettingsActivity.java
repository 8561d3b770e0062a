/*
 * Builds the settings screen from a preferences resource and wires each entry to a click handler
 * that records a usage stat through addClick and then opens a dialog, another activity or a
 * browser. Profile values are read as strings from the "profile" shared preferences under the keys
 * csr, sr, pe and rmp, while credentials live in the file named by R.string.pref_file. Changes to
 * radius, pause state and delivery windows are copied into a new ProfileDetailModel and passed to
 * PauseMatchesTask together with a mode constant and the clicked Preference. showRadiusDialog
 * holds the seek bar and checkbox logic, and the stat helpers prefix every stat name with the
 * runtime class name.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.tasks.PauseMatchesTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;
import com.sylevia.firstbase.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

   
	/**
	 * Alias for the activity, used inside anonymous listeners, where a bare this would refer to
	 * the listener instead.
	 */
	final Activity context = this;
	FirstBaseApplication app = null;
	/**
	 * Set once in onCreate from the stored pause expiry. Click handling decides by the preference
	 * title, not by this field.
	 */
	boolean paused;
    /**
     * Formats radii with at least one integer digit and one decimal, for example 2 becomes "2.0"
     * and 12.34 becomes "12.3".
     */
    final DecimalFormat formatter = new DecimalFormat("#0.0");
    /**
     * Held so the background task started from the Proceed button can close this dialog once the
     * browser has been launched.
     */
    Dialog manageAccountDialog;
    
    ProgressDialog waitDialog;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Records the "SettingsActivity_VIEW" stat before any preferences are loaded.
		addView();
		
        addPreferencesFromResource(R.layout.firstbase_preferences);
        app = (FirstBaseApplication)this.getApplication();
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Activity.MODE_PRIVATE);  
        // The profile file stores every value as a string, so booleans, doubles and longs below
        // are parsed from text with defaults.
        final SharedPreferences profile = getSharedPreferences("profile", Activity.MODE_PRIVATE);
        

        PreferenceCategory generalCat = (PreferenceCategory)findPreference("GEN_CAT");
        final Preference locationPref = findPreference("LOCATION");
        
        locationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		addClick("RalnevanSettings");
        		app.persistentLocationManager.showSettingsActivity(SettingsActivity.this, false);
        	   
        		return true;
        	}
        });
        
        final Preference manageAccountPref = findPreference("MANAGE_ACCOUNT");
        manageAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
             	   
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.manage_account_dialog, null);
                
                Button proceed = (Button)layout.findViewById(R.id.proceed);
                // The proceed button's static text is replaced with a fixed label.
                proceed.setText("Proceed to introapp.example");
                
                proceed.setOnClickListener(new Button.OnClickListener() {
	            	   public void onClick(View view) {
	            		   addClick("ManageAccount");
	            		   // Shows an indeterminate spinner for two seconds on a background
	            		   // thread, then opens the account link on the UI thread in
	            		   // onPostExecute.
	            		   new AsyncTask<Void, Void, Void>() {
	            			   ProgressDialog progress;
	            				@Override
	            				protected void onPreExecute() {
	            					progress = new ProgressDialog(context);
	            					progress.setIndeterminate(true);
	            					progress.setMessage("Loading introapp.example...");
	            					progress.show();
	            				}
	
	            				@Override
	            				protected Void doInBackground(Void... params) {
	            					try {
	            						Thread.sleep(2000);
	            					} catch (Exception e) {
	            						
	            					}
	            					return null;
	            				}

	            				@Override
	            				protected void onPostExecute(Void result) {
	            					// The link opens only if the spinner is still up. If the user
	            					// has closed the spinner during the wait, nothing is launched
	            					// and the account dialog stays open.
	            					if (progress.isShowing()) {
		            					progress.dismiss();
		            					Uri uri = Uri.parse(Utils.getManageAccountLink(context));
		            				    startActivity(new Intent(Intent.ACTION_VIEW, uri));
		            				    if (manageAccountDialog != null){
		            				    	manageAccountDialog.dismiss();
		            				    }
	            					}
	            				}
	            			}.execute();
	                 	   }
                	});
                
                TextView msg = (TextView)layout.findViewById(R.id.message);
                msg.setText("To manage your account, please access our website at introapp.example.");
                
        		builder.setTitle("Manage Account");
        		builder.setView(layout);
            	   
        		// builder.show() returns the dialog, which is kept so the task above can dismiss
        		// it.
        		manageAccountDialog = builder.show();
        		
        		return true;
        	}
        });
        
        // The account entry is removed from the general category for non-premium users, so its
        // listener above never fires for them.
        if (!Utils.isUserPremium(context)){
        	generalCat.removePreference(manageAccountPref);
        }
        
        final Preference nowRadiusPref = findPreference("NOW_RADIUS"); 
        nowRadiusPref.setTitle("Intro Radius");
        //set summary
        nowRadiusPref.setSummary(Utils.getNowRadiusSummaryString(Boolean.valueOf(profile.getString("csr", "false")), Double.valueOf(profile.getString("sr", "1"))));
        
        nowRadiusPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		addClick("Now_Radius");
        		showRadiusDialog(preference);
        		return true;
        	}
        });
        
        final Preference pauseMatchesPref = findPreference("PAUSE_MATCHES");
        // pe holds a pause expiry in epoch milliseconds. The default "0" is always in the past, so
        // a profile without a value counts as not paused.
        paused = Long.parseLong(profile.getString("pe","0")) > new Date().getTime();
      //set title
  		pauseMatchesPref.setTitle(paused ? getString(R.string.unpause_matches) : getString(R.string.pause_matches));
  		pauseMatchesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// The branch is chosen by comparing the current title with the unpause string, so
        		// the title must reflect the real pause state for this to work.
        		if (pauseMatchesPref.getTitle().equals(context.getString(R.string.unpause_matches))) {
        			addClick("Unpause_Now");
        			ProfileDetailModel profile = new ProfileDetailModel(context);
        			// An expiry of epoch zero lies in the past, which the compare above reads as
        			// not paused.
        			profile.setPauseExpiresInMillis(new Date(0).getTime());
        			new PauseMatchesTask(context, PauseMatchesTask.MODE_NOTIF_UNPAUSE).setPreference(preference).execute(profile);
        		} else {
        			addClick("Pause_Now");
        			Utils.showPauseTimeDialog(context, preference);
        		}
        		return true;
        	}
		});
        
        final Preference receiveMatchesPref = findPreference("RECEIVE_MATCHES");
        // The summary uses rmp, or "7" when nothing is saved, converted to text by Utils.
        receiveMatchesPref.setSummary(Utils.matchPrefValuesInEnglish(profile.getString("rmp", "7")));
        receiveMatchesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		addClick("ManageNotifs");
        		CharSequence[] choices = {"Day (9 AM to 6 PM)", "Night (6 PM to midnight)", "Late Night (midnight to 9 AM)"};
        		// Re-read on every click, with an empty default, so the checkboxes show the latest
        		// saved value rather than what was loaded in onCreate.
        		String checkedChoicesString = getSharedPreferences("profile", MODE_PRIVATE).getString("rmp", "");
        		
        		final boolean[] checkedChoices = new boolean[3];
        		
            	// Saved values are multiples of ten, one per window. For example "10,30" gives 1
            	// and 3, which checks Day and Late Night. An empty string splits to one empty
            	// token, which fails to parse and is skipped.
            	String[] savedChoices = checkedChoicesString.split(",");
            	for (String choice : savedChoices) {
            		try {
            			int choiceNum = Integer.parseInt(choice) / 10;
            			checkedChoices[choiceNum - 1] = true;
            		} catch (NumberFormatException e){
            		}
        		}
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	builder.setTitle("When do you want to receive Intros?")
            	       .setMultiChoiceItems(choices, checkedChoices,
            	               new DialogInterface.OnMultiChoiceClickListener() {
            	           
            	        public void onClick(DialogInterface dialog, int which,
            	                        boolean isChecked) {
            	        	if (isChecked){
            	        		// Only a newly checked window is counted as a click. Unchecking
            	        		// records nothing.
            	        		addStat(which);
            	        	}
            	        	
            	            // Kept in step with the dialog so the Save handler below can read the
            	            // final selection.
            	            checkedChoices[which] = isChecked;
            	            
            	        }
            	        
            	        private void addStat(int which) {
            	        	if (which == 0){
            	        		addClick("ManageNotifs_Day");
            	        	}else if(which == 1){
            	        		addClick("ManageNotifs_Night");
            	        	}else if(which == 2){
            	        		addClick("ManageNotifs_LateNight");
            	        	}
            	        }
            	   }).setPositiveButton("Save", new DialogInterface.OnClickListener() {		
					// Left empty because a positive button must exist for getButton to return it.
					// Its real click behaviour is set after show().
					public void onClick(DialogInterface dialog, int which) {
						}				
				        })
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
            	
            	final AlertDialog dialog = builder.show();
            	// BUTTON1 is the positive "Save" button. Replacing the listener on the button view
            	// stops the dialog from closing on its own, so an empty selection can be rejected
            	// with a toast.
            	final Button okButton = dialog.getButton(Dialog.BUTTON1);
            	okButton.setOnClickListener(new View.OnClickListener() {
           	    @Override
           	    public void onClick(View view) {
           	    	ProfileDetailModel profile = new ProfileDetailModel(context);
           	    	List<Integer> optionsList = new ArrayList<Integer>();
           	    	for (int i = 0; i<checkedChoices.length; i++){
           	    		if (checkedChoices[i]){
           	    			// Turns checked index i back into the stored code (i+1)*10, so index 0
           	    			// becomes 10 and index 2 becomes 30.
           	    			optionsList.add((i+1) * 10);
           	    		}
           	    	}
           	    	// At least one window is required. Otherwise nothing is sent and the dialog
           	    	// stays open.
           	    	if (optionsList.size() > 0){
           	    	profile.setReceiveMatchesPreferences(optionsList);
           	    	new PauseMatchesTask(context, PauseMatchesTask.MODE_NOTIF_SCHEDULE).setPreference(receiveMatchesPref).execute(profile);
           	    	dialog.dismiss();
           	    	}else{
           	    		Toast.makeText(context, "Please make at least one selection", Toast.LENGTH_SHORT).show();
           	    	}
           	     }
           	 });
            	 
        		return true;
        	}
		});
        
        final Preference help = findPreference("HELP"); 
        help.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		addClick("Help");
        		Intent myIntent = new Intent(context,HelpActivity.class);
        		// HelpActivity receives a raw resource id under "internalPage". The feedback entry
        		// below passes a URL under "externalPage" instead.
        		myIntent.putExtra("internalPage",R.raw.help);
        		startActivity(myIntent);
        		return true;
        	}

		});
        
        final Preference feedback = findPreference("FEEDBACK"); 
        feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		StringBuilder feedbackPage = new StringBuilder();
        		// The feedback URL is the landing server, the fixed path "mmn/fb/myid/", and the
        		// user id as returned by Utils.encrypt.
        		feedbackPage.append(getString(R.string.landing_server) + "mmn/fb/myid/");
        		feedbackPage.append(Utils.encrypt(prefs.getString(getString(R.string.user_id), null)));
        		Intent myIntent = new Intent(context,HelpActivity.class);
        		myIntent.putExtra("externalPage", feedbackPage.toString());
        		startActivity(myIntent);
        		return true;
        	}
        	
		});
        
	}
	
	
	/**
	 * Writes all five credential and onboarding flags only when both authToken and userId are
	 * non-null. If either is null, it removes the same five keys, which logs the user out.
	 */
	protected void setAuthTokenAndAccountInfoFlag(String authToken, String userId, boolean selfInfo, boolean seekingInfo, boolean photoInfo) {
		
		final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		
		if (authToken != null && userId != null) {
			MyLogger.debug(getLogTag(), "Saving credentials: userId" + userId);
			// Save auth token
			prefs.edit()
				 .putString(getString(R.string.auth_token), authToken)
				 .putString(getString(R.string.user_id), userId)
				 .putBoolean(getString(R.string.need_self_info), selfInfo)
				 .putBoolean(getString(R.string.need_seeking_info), seekingInfo)
				 .putBoolean(getString(R.string.need_photo), photoInfo)
				 .commit();
		} else {
			// LOG OUT
			MyLogger.debug(getLogTag(), "!!! Logging out");
			// The removal covers exactly the keys written above, so no partial session state
			// remains. commit() writes synchronously.
			prefs.edit()
				 .remove(getString(R.string.auth_token))
				 .remove(getString(R.string.user_id))
				 .remove(getString(R.string.need_self_info))
				 .remove(getString(R.string.need_seeking_info))
				 .remove(getString(R.string.need_photo))
				 .commit();
		}
		
	}
	
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	protected String getLogTag() {
		return getClass().getSimpleName();
	}
	
	private void showRadiusDialog(final Preference pref) {
    	SeekBar seekBar;
    	TextView text; 
    	CheckBox box;
    	final SharedPreferences profile = getSharedPreferences("profile", MODE_PRIVATE);
        
    	// Read fresh from the profile file each time the dialog opens, with the same defaults as
    	// the summary in onCreate.
    	boolean useCustomRadius = Boolean.valueOf(profile.getString("csr", "false"));
    	double searchRadius = Double.valueOf(profile.getString("sr", "1"));
    	
    	LayoutInflater inflater = (LayoutInflater)SettingsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	       final View layout = inflater.inflate(R.layout.search_radius_dialog, null);
	       text = (TextView)layout.findViewById(R.id.message);
	       text.setText("Search Radius : " + formatter.format(searchRadius) + " miles");
	       
	       seekBar = (SeekBar)layout.findViewById(R.id.customSearchRadius);
	       
	       // The seek bar accepts input only when the custom radius is on, which matches the
	       // checkbox being unchecked below.
	       seekBar.setEnabled(useCustomRadius);
	       
	       // The bar holds whole miles, so a saved 2.5 starts the bar at 2, while the label above
	       // still shows "2.5".
	       seekBar.setProgress((int) searchRadius);
	       
	        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() 
	        {         
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar)  
	            { 
	              MyLogger.info( "seekbar", "value = " +seekBar.getProgress());
	              // A progress of 0 leaves the label at its previous value. The OK handler maps 0
	              // to 1.0.
	              if (seekBar.getProgress() > 0){
	              	text.setText("Search Radius : " + formatter.format(seekBar.getProgress()) + " miles");
	              }
	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar){}

	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	            {
	              MyLogger.info( "seekbar", "value = " +seekBar.getProgress());
	              if (seekBar.getProgress() > 0){
	              	text.setText("Search Radius : " + formatter.format(seekBar.getProgress()) + " miles");
	              }
	            }        
	        });
	       
	       box = (CheckBox)layout.findViewById(R.id.checkbox);
	       // Checked means the automatic radius, so it is the inverse of csr. setChecked runs
	       // before the listener is attached, so no text change fires here.
	       box.setChecked(!useCustomRadius);
	       box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking shows "Auto" and locks the bar. Unchecking restores the numeric label
				// from the bar's current progress.
				if (isChecked){
					text.setText("Auto");
				}else{
					text.setText("Search Radius : " + formatter.format(seekBar.getProgress()) + " miles");
				}
				seekBar.setEnabled(!isChecked);
			}
		});
	       
	       
       final AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle("Intro Search Radius");
       builder.setIcon(R.drawable.launch_icon);
       builder.setView(layout);
       builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
   		public void onClick(DialogInterface dialog, int whichButton) {

       		ProfileDetailModel profile = new ProfileDetailModel(context);
       		// The radius sent is the bar value as a double, with a floor of 1.0 when the bar sits
       		// at 0.
       		if (seekBar.getProgress() > 0){
           		profile.setSearchRadius(seekBar.getProgress() * 1.0);
           	}else{
           		profile.setSearchRadius(1.0);
           	}
           	// The saved custom flag is the opposite of the Auto checkbox.
           	profile.setCustomSearchRadius(!box.isChecked());
           	// Saving goes through PauseMatchesTask in radius mode, with the preference passed
           	// along.
           	new PauseMatchesTask(context, PauseMatchesTask.MODE_NOTIF_RADIUS).setPreference(pref).execute(profile);
   			dialog.dismiss();
   		}
       });

       builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

   		public void onClick(DialogInterface dialog, int whichButton) {
   			dialog.dismiss();

   		}
       });

       builder.show();
		
	}
	
	/**
	 * Returns the runtime simple class name, which the three stat helpers use as the prefix.
	 */
	public String getClassName() {
		return this.getClass().getSimpleName();
	}
	
	public void addView(String viewName) {
		// For example, addView("List") records "SettingsActivity_List_VIEW".
		StatsHelper.addStat(this, getClassName()+ "_" + viewName + "_VIEW");
	}
	public void addView() {
		StatsHelper.addStat(this, getClassName()+ "_VIEW");
	}
	public void addClick(String clickName) {
		// For example, addClick("Help") records "SettingsActivity_Help_CLICK".
		StatsHelper.addStat(this, getClassName()+ "_" + clickName + "_CLICK");
	}
}

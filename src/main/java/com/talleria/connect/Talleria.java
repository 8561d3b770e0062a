/*
 * Tells a remote exchange service that this app was opened after being promoted from another
 * installed app. requestConnection stores the context and a device identifier, then starts a
 * background thread that posts the identifier and receives a comma-separated list of package
 * names. For each package it reads that app's "PREFS_READ" preferences for an entry keyed by this
 * app's package name. On finding an ID it calls a second endpoint and, on HTTP 200, deletes the
 * entry. The working state lives in fields written by that thread, and context is static, so the
 * last call's context is used.
 */
package com.talleria.connect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Talleria extends Activity {
	private String exchangeResults;
	private String GamerShotsAppUserID = "";
	private String packageName = "";
	private SharedPreferences sharedPreferences;
	private String UDID;
	   
	private static Context context = null;
	
	final String GamerShots = "Talleria";
	Context otherAppsContext = null;
	ActivityInfo activityInfo = null;
	
	InputStream inputStream;	
	
	Activity activity;
	
	  /**
	   * Uses the telephony device ID, falling back to ANDROID_ID when Utils.testEmpty reports it
	   * empty.
	   */
	  public void requestConnection(Context applicationContext) {
		  context = applicationContext;
		  TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(
	                Context.TELEPHONY_SERVICE); 
		  UDID = mTelephonyMgr.getDeviceId();
		
		  if(Utils.testEmpty(UDID)) {
			  UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		  }
		  // The network work runs on a new thread, not on the caller's.
		  new Thread(checkExchange).start();
	  }
	  
	
		private Runnable checkExchange = new Runnable() {
			public void run() {
				
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("https://www.exchange-service.example/android/exchange/check-for-current-flags.php");
					
					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
						// The only form field sent is "udid".
						nameValuePairs.add(new BasicNameValuePair("udid", UDID));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));			
						HttpResponse response = httpclient.execute(httppost);
						StringBuffer buffer = new StringBuffer();
						try {
							inputStream = response.getEntity().getContent();
						} catch (IllegalStateException e) {
							Log.e(GamerShots, e.getMessage());
						}
						
						// Reads 512 bytes at a time, turning each chunk into a String with the
						// platform default charset.
						byte[] data = new byte[512];
						int len = 0;
						try {
							while (-1 != (len = inputStream.read(data)) ) {
								buffer.append(new String(data, 0, len));
							}
						} catch (IOException e) {
							Log.e(GamerShots, e.getMessage());
						}
						
						try {
							inputStream.close();				
						} catch (IOException e) {
							Log.e(GamerShots, e.getMessage());
						}						
						// The trimmed reply, such as "com.a,com.b", is split on commas; individual
						// entries are not trimmed.
						exchangeResults =  buffer.toString().trim();
						
						if(!Utils.testEmpty(exchangeResults)) {
							List<String> items = Arrays.asList(exchangeResults.split(","));
							
							for(int i=0; i<items.size(); i++) {
								try {
									String referrerPN = items.get(i);
									// Throws NameNotFoundException when the package is not
									// installed; the catch below logs it and the loop moves to the
									// next name.
									otherAppsContext = context.createPackageContext(referrerPN,0);
									
									//Fetch the application ID and update the database
									sharedPreferences = otherAppsContext.getSharedPreferences("PREFS_READ", Context.MODE_PRIVATE);
									packageName = context.getPackageName();									
									GamerShotsAppUserID = sharedPreferences.getString(packageName, "");
																		
									if(!Utils.testEmpty(GamerShotsAppUserID)) {
										//Update the server...
										try {								
											// The ID is URL-encoded as UTF-8 before being put into
											// the query string.
											URL url = new URL("https://exchange-service.example/android/android_offerwall_mark_opened_tblAppUser.php?gsauID="+URLEncoder.encode(GamerShotsAppUserID, "UTF-8")+"&exchange=1");
											HttpURLConnection conn = (HttpURLConnection) url.openConnection();	
											
											int result = conn.getResponseCode();
											// The entry is removed only on 200, so a failed call
											// leaves it in place for a later run.
											if(result == 200) {
												//Remove the entry so we are not posting again...
												SharedPreferences.Editor editor = sharedPreferences.edit();
												editor.remove(packageName);
												editor.commit();
											}										
											
										} catch(Exception e) {
											Log.e(GamerShots, e.getMessage());
										}
										// Stops after the first package with a non-empty ID,
										// whatever the server returned.
										i = items.size()+1; //Force the loop to end...										
									} 
								} catch(PackageManager.NameNotFoundException e) {
									Log.e(GamerShots, e.getMessage());
								}
							}							
						}
					} catch (ClientProtocolException e) {
						Log.e(GamerShots, e.getMessage());
					} catch (IOException e) {
						Log.e(GamerShots, e.getMessage());
					}			
				} catch (Exception e) {
					Log.e(GamerShots, e.getMessage());
				}
			}
		};
	}

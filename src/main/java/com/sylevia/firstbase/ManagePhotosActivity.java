/*
 * Lets a signed-in user browse their photos, mark one as primary and delete others. onCreate shows
 * a wait dialog and starts ListPhotosTask, whose JSON reply fills the shared photos list and picks
 * the starting and primary indexes. It then shows one photo and binds a Gallery of thumbnails to
 * that list. The currentPhoto and primaryPhoto indexes into photos are shared by the buttons, the
 * delete task, the primary-photo thread and the adapter. The delete and set-primary requests both
 * call UploadPhotoService, and each action adjusts these indexes so that they keep pointing at the
 * same entries.
 */
package com.sylevia.firstbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagePhotosActivity extends AbstractFirstBaseActivity 
	implements View.OnClickListener {

    protected ImageView photo;
    protected Button setPrimaryButton;
    protected Button deleteButton;

    
    /**
     * Filled only by ListPhotosTask and shrunk only by a successful delete; the adapter's count
     * reads its size.
     */
    protected List<ImageData> photos = new ArrayList<ImageData>();
    /**
     * Index of the photo in the large view, kept within the list's bounds by showPhoto.
     */
    protected int currentPhoto = 0;
    /**
     * Index of the primary photo; the buttons compare it with currentPhoto to block deleting it or
     * setting it again.
     */
    protected int primaryPhoto = 0;
    /**
     * Image ID from the "newPhotoGUID" extra; when set, the list opens on that photo instead of
     * the primary one.
     */
    private String firstPhoto = null;
    
    
    private Gallery gallery;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
				
		MyLogger.info(getLogTag(), "started");
		
		if (getIntent() != null && 
				getIntent().getExtras() != null &&
				getIntent().getExtras().getString("newPhotoGUID") != null) {
			firstPhoto = getIntent().getExtras().getString("newPhotoGUID");
		}
		
		// Emptied before the listing request so that the list holds only entries from the new
		// reply.
		photos.clear();
		
       
		// add dialog to show fetching photos
		mWaitDialog = new ProgressDialog(ManagePhotosActivity.this);
		// Dismissed in ListPhotosTask.onPostExecute.
		mWaitDialog.setMessage("Loading...");
		mWaitDialog.show();
		 
	     // get the url stub from string resource file
		 String apiServer = getString(R.string.api_server);
	      
	     // get the stored auth token
	     SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
	      
	     Map<String, String> args = new HashMap<String, String>();
	     args.put("s", "NLARGE");
	     // When no token or user ID is stored, the literal text "NULL" is sent.
	     args.put("tok", sharedPrefs.getString(getString(R.string.auth_token), "NULL"));
	     args.put("uid", sharedPrefs.getString(getString(R.string.user_id), "NULL"));
	     args.put("iuid", sharedPrefs.getString(getString(R.string.user_id), "NULL"));
	     args.put("aid", mApp.APP_API_ID);
	     args.put("rf", "JSON");
	    	      
		 ListPhotosTask listPhotosTask = new ListPhotosTask("https://" + apiServer + "/ListPicturesService", args);
	     listPhotosTask.execute();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
    
    @Override
	protected void cacheViewHandles() {

		super.cacheViewHandles();

		photo = (ImageView) findViewById(R.id.photo);

		setPrimaryButton = (Button) findViewById(R.id.set_primary_photo);
		deleteButton = (Button) findViewById(R.id.delete_photo);
	}

	@Override
	protected int getViewId() {
		return R.layout.manage_photos;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}
	
	@Override
	protected void setUpResponseHandlers() {
		super.setUpResponseHandlers();

		findViewById(R.id.set_primary_photo).setOnClickListener(this);
		findViewById(R.id.delete_photo).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_primary_photo:

			addClick("SetPrimary");
			
			// Setting the current photo as primary only runs when it is not already primary.
			if (currentPhoto == primaryPhoto) {
				Toast.makeText(mContext, "This is already your primary photo!", Toast.LENGTH_LONG).show();
			} else {
				setCurrentPhotoPrimary();
			}
			
			break;

		case R.id.delete_photo:
			
			addClick("Delete");
			
			// Because of this guard, a delete always removes a photo other than the primary one,
			// which DeletePhotoTask's index updates rely on.
			if (currentPhoto == primaryPhoto) {
				Toast.makeText(this, "You cannot delete your primary photo!", Toast.LENGTH_LONG).show();
			} else {
				mWaitDialog = new ProgressDialog(ManagePhotosActivity.this);
				mWaitDialog.setMessage("Deleting...");
				mWaitDialog.show();
				DeletePhotoTask task = new DeletePhotoTask();
				task.execute();
			}
			
			break;
		}
	}
	
	/**
	 * Runs the delete request off the UI thread, then updates the list and indexes on the UI
	 * thread.
	 */
	private class DeletePhotoTask extends AsyncTask<Void, Void, Boolean> {
				
		@Override
		protected Boolean doInBackground(Void... params) {
			
			StringBuilder commandBuilder = new StringBuilder("https://");
			commandBuilder.append(getString(R.string.api_server));
			commandBuilder.append("/UploadPhotoService");

			SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
			
			commandBuilder.append("?s=NSMALL");
			commandBuilder.append("&tok=")
						  .append(sharedPrefs.getString(getString(R.string.auth_token), "NULL"));
			commandBuilder.append("&uid=")
						  .append(sharedPrefs.getString(getString(R.string.user_id), "NULL"));
			// The ID is read when the request is built, so it targets the photo that is current at
			// that point.
			commandBuilder.append("&del=").append(photos.get(currentPhoto).id);
			commandBuilder.append("&aid=").append(mApp.APP_API_ID);
			commandBuilder.append("&rf=JSON");
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(commandBuilder.toString());
			try {
				HttpResponse response = client.execute(request);

				// Only status 200 counts as success; any other status, and any exception below,
				// returns false and leads to the error toast.
				if (200 == response.getStatusLine().getStatusCode()) {
					return true;
				}
				
				return false;
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mWaitDialog.dismiss();
			if (result) {
				// Worked example: with five photos, primary 2 and current 4 deleted, size becomes
				// 4, so current moves back to 3 and primary stays 2; deleting index 1 with primary
				// 3 leaves current 1 and moves primary down to 2.
				photos.remove(currentPhoto);
				if (currentPhoto >= photos.size()) {
					currentPhoto--;
				}
				if (currentPhoto < primaryPhoto) {
					primaryPhoto--;
				}
				showPhoto(currentPhoto);
				ImageAdapter ia = (ImageAdapter)gallery.getAdapter();
				ia.notifyDataSetChanged();
			} else {
				Toast.makeText(mContext, "There was an error deleting your photo.", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the set-primary request on a plain thread and applies a 200 reply back on the UI
	 * thread.
	 */
	private void setCurrentPhotoPrimary() {
		
		StringBuilder commandBuilder = new StringBuilder("https://");
		commandBuilder.append(getString(R.string.api_server));
		commandBuilder.append("/UploadPhotoService");

		SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		
		commandBuilder.append("?s=NSMALL");
		commandBuilder.append("&tok=")
					  .append(sharedPrefs.getString(getString(R.string.auth_token), "NULL"));
		commandBuilder.append("&uid=")
					  .append(sharedPrefs.getString(getString(R.string.user_id), "NULL"));
		commandBuilder.append("&pri=").append(photos.get(currentPhoto).id);
		commandBuilder.append("&aid=").append(mApp.APP_API_ID);
		commandBuilder.append("&rf=JSON");
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		final DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		final HttpGet request = new HttpGet(commandBuilder.toString());
		// The request runs off the UI thread; the answer is handled back on it, for the photo that
		// was current when the button was tapped.
		final int requestedPhoto = currentPhoto;
		new Thread() {
			@Override
			public void run() {
				try {
					final HttpResponse response = client.execute(request);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (200 == response.getStatusLine().getStatusCode()) {
								
								// Uses the index captured before the thread started, not whatever
								// is current when the reply arrives.
								primaryPhoto = requestedPhoto;
								
								ImageAdapter ia = (ImageAdapter)gallery.getAdapter();
								
								ia.notifyDataSetChanged();
								
								showPhoto(currentPhoto);
								
								// Returns the new primary photo's URL and the shown photo's URL to
								// the calling activity.
								Intent i = new Intent();
								
								i.putExtra("primaryPhotoUrl", photos.get(primaryPhoto).url);
								i.putExtra("currentPhotoUrl", photos.get(currentPhoto).url);
								
								setResult(RESULT_OK, i);
								
								Toast.makeText(mContext, "You've successfully changed your primary photo", Toast.LENGTH_LONG).show();
								
							} else {
								// A non-200 reply is only logged; the user sees no message and
								// primaryPhoto stays unchanged.
								MyLogger.debug(
										getLogTag(),
										"Bad status code on setting primary photo: "
												+ response.getStatusLine().getStatusCode()
												+ " "
												+ response.getStatusLine().getReasonPhrase());
							}
						}
					});
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	
    
    /**
     * Fetches the photo list and fills the photos list from its "image" array, then shows one
     * photo and builds the gallery.
     */
    private class ListPhotosTask extends AbstractWebRequestTask {

        public ListPhotosTask(String getUrl, Map<String, String> getQueryStringValues) {
    		super(getUrl, getQueryStringValues);
    	}
         
        @Override
         protected void handleError(String jsonResponse, int errorCode) {
        }
         
        @Override
        protected void handleSuccess(String jsonResponse) {
            // Stays 0, the first photo, when no entry matches the requested ID or is marked
            // primary.
            int photoToShow = 0;
            
         	// parse the user's images and save their URLs
        	JSONArray photoURLArray;
            try {
                JSONObject response = new JSONObject(jsonResponse);
                // If the reply or its "image" array cannot be read, nothing is added and the
                // gallery is not built.
                photoURLArray = response.getJSONArray("image");
            } catch (JSONException e) {
                MyLogger.debug(getLogTag(), "could not parse photo list");
                e.printStackTrace();
                return;
            }
            
            MyLogger.debug(getLogTag(), String.format("Photos response array contains %d entries", photoURLArray.length()));
            // A bad entry is logged and skipped, and the loop goes on with the next one.
            for (int i = 0; i < photoURLArray.length(); i++) {
            	try {
            		// extract the photo URL string
            		JSONObject image = photoURLArray.getJSONObject(i);
            		String photoURL = image.getString("imageURL");
            		
            		MyLogger.debug(getLogTag(), String.format("*** photo %d", i));
            		MyLogger.debug(getLogTag(), photoURL);
            		photos.add(new ImageData(photoURL, image.getString("imageID")));

            		if (firstPhoto != null) {
                    	// show the newly added photo first
                    	if (firstPhoto.equals(image.getString("imageID"))) {
                    		photoToShow = photos.size() - 1;
                    	}
                    	// The "primary" value is compared case-insensitively as text, so "TRUE"
                    	// and "true" both match.
                    	if ("true".equals(image.getString("primary").toLowerCase())) {
                    		primaryPhoto = photos.size() - 1;
                    	}
            		} else {
                    	// show the primary photo first
                    	if (!image.isNull("primary") && "true".equals(image.getString("primary").toLowerCase())) {
                    		primaryPhoto = photos.size() - 1;
                    		photoToShow = primaryPhoto;
                    	}
            		}
            		
            	} catch (JSONException e) {
            		MyLogger.debug(getLogTag(), "could not parse photo URL");
            		e.printStackTrace();
            	}
            }
            
    		showPhoto(photoToShow);
            initExistingImageGrid();
             
        }
		
		@Override
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);

			// Closes the loading dialog opened in onCreate.
			mWaitDialog.dismiss();
			
		}
    }
    
	private void notifyNoImages() {
		Toast toast = Toast.makeText(this, R.string.no_existing_photos,
				Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void initExistingImageGrid() {

		// An empty list still gets a gallery with an empty adapter after the toast.
		if (photos.size() == 0) {
			notifyNoImages();
		}

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Requests garbage collection before loading the tapped photo.
				System.gc();
				
				showPhoto(position);
			}
		});
	}
	
	/**
	 * Shows one photo in the large view and records its index as currentPhoto.
	 */
	protected void showPhoto(int photoNumber) {
	    
	    // With no photos, a placeholder drawable is shown and currentPhoto is left unchanged.
	    if (photos == null || photos.size() == 0) {
	    	photo.setImageDrawable(getResources().getDrawable(R.drawable.silhouette_male));
	        return;
	    }
	    
	    // Clamps the index into range; with three photos, 7 becomes 2 and -1 becomes 0.
	    currentPhoto = Math.max(photoNumber, 0);
	    currentPhoto = Math.min(currentPhoto, (photos.size()-1));
	  	String photoURL = photos.get(currentPhoto).url;
	        
	    mApp.photoCache.populateImageViewFromUri(photoURL, photo, null);
	}
	
    /**
     * Gallery adapter over the shared photos list, so notifyDataSetChanged after a delete or
     * primary change redraws it.
     */
    public class ImageAdapter extends BaseAdapter {
    	
        int mGalleryItemBackground;
        private Context mContext;
        WindowManager wm;
        Display display;

        public ImageAdapter(Context c) {
            mContext = c;
            TypedArray a = obtainStyledAttributes(R.styleable.HelloGallery);
            // Reads the first attribute of the HelloGallery styleable as the background for each
            // item, with 0 if it is not set.
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
            
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, which is also used as the item ID.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Attempt to clean up memory
        	System.gc();

            // A new ImageView is built for each call; convertView is not reused.
            ImageView i = new ImageView(mContext);
        	
            // Each thumbnail is a square 35% of the display width, rounded down; a 720-pixel-wide
            // display gives 252 by 252.
            Gallery.LayoutParams params = new Gallery.LayoutParams((int)Math.floor(display.getWidth()*0.35), (int)Math.floor(display.getWidth()*0.35));
            i.setLayoutParams(params);
            i.setScaleType(ImageView.ScaleType.CENTER_CROP);
            i.setBackgroundResource(mGalleryItemBackground);
            mApp.photoCache.populateImageViewFromUri(photos.get(position).url, i, null);
            
            return i;
        }
    }
	
    /**
     * Pairs a photo's URL, used to load it, with its server ID, which the delete and set-primary
     * requests send.
     */
    private class ImageData {
    	String url;
    	String id;
    	
    	public ImageData (String url, String id) {
    		this.url = url;
    		this.id = id;
    	}
    }
}

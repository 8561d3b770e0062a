/*
 * Collects the first registration page (gender, seeking gender, age range, birthday, terms consent
 * and a required photo), then registers the user and uploads the photo in one background call.
 * Intent extras can pre-fill gender, seeking and birthday, and whenever extras are present it also
 * tries to download a stored profile-picture URL. Photo capture runs as a chain of activity
 * results: the camera, the gallery or that download feeds the crop activity, and only a successful
 * crop sets photoFile, which the register button requires. mYear, mMonth, mDay and bdaySet are
 * shared by the extras parser, the date picker and buildRegistrationObject, and mMonth is
 * zero-based throughout.
 */
package com.sylevia.firstbase;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.sylevia.firstbase.cropimage.CropImage;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.models.UserRegistrationModel;
import com.sylevia.firstbase.util.ApsalarUtils;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.PhotoUploader;
import com.sylevia.firstbase.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickRegistrationActivity extends AbstractFirstBaseActivity implements View.OnClickListener {
	
	/**
	 * Initial texts of the age-range fields, set in cacheViewHandles and parsed as integers when
	 * the registration object is built.
	 */
	private static final String DEFAULT_MIN_AGE = "22";
	private static final String DEFAULT_MAX_AGE = "35";
	
	private EditText birthdayEdit;
	private CheckBox termsCheckbox;
	private TextView terms;
	private TextView privacy;
	
	/**
	 * True only after a birthday came from the extras in exactly three slash-separated parts or
	 * from the date picker; while false, no birthdate is sent.
	 */
	private boolean bdaySet = false;
	
    /**
     * The single in-flight registration: completeRegistration cancels it before replacing it, and
     * onStop cancels it.
     */
    private RegistrationTask task;
	
	private Facebook mFacebook;
	
	// radio groups
	private RadioGroup genderGroup;
	private CheckBox seekingMale, seekingFemale;
	public static final int BIRTHDAY_DIALOG = 0;
	/**
	 * Date the picker opens on. It starts at today and is replaced by a parsed or picked birthday;
	 * the month is zero-based as in Calendar.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * TAKE_NEW_PHOTO, PICK_FROM_GALLERY and UPLOAD_FROM_FACEBOOK match item positions in the photo
	 * source dialog. PICK_FROM_GALLERY and the last two constants are also activity request codes,
	 * so the camera result uses 3 rather than 0.
	 */
	public static final int TAKE_NEW_PHOTO = 0;
	public static final int PICK_FROM_GALLERY = 1;
	public static final int UPLOAD_FROM_FACEBOOK = 2;
	public static final int TAKE_NEW_PHOTO_NATIVE = 3;
	public static final int CROP_IMAGE_ACTIVITY = 4;
    private View photoContainer;
    private ImageView photo;
    /**
     * Path of the cropped photo. It stays null until a crop returns RESULT_OK, and registration is
     * refused while it is null.
     */
    private String photoFile;

    protected EditText minAgeValue;
    protected EditText maxAgeValue;
	
	@Override
	protected int getViewId() {
		return R.layout.quick_reg;
	}
	
	@Override
	protected boolean needToBeLoggedIn() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras handling below dereferences genderGroup and the seeking checkboxes, so their
		// handles must already be cached when super.onCreate returns.
		super.onCreate(savedInstanceState);

		// get the current date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	String gender = extras.getString("com.sylevia.firstbase.gender");
        	if (gender != null) {
	        	if (gender.equals("male")) {
	        		genderGroup.check(R.id.gender_male);
	        	} else if (gender.equals("female")) {
	        		genderGroup.check(R.id.gender_female);
	        	}
        	}
        	
        	String seeking = extras.getString("com.sylevia.firstbase.seeking");
        	if (seeking != null) {
	        	if (seeking.equals("male")) {
	        		seekingMale.setChecked(true);
	        		seekingFemale.setChecked(false);
	        	} else if (seeking.equals("female")) {
	        		seekingMale.setChecked(false);
	        		seekingFemale.setChecked(true);
	        	} else if (seeking.equals("both")) {
	        		seekingMale.setChecked(true);
	        		seekingFemale.setChecked(true);
	        	}
        	}
        	
        	String bday = extras.getString("com.sylevia.firstbase.birthday");
        	if (bday != null) {
	        	// Example: "07/04/1990" splits into three parts, giving mYear 1990, mMonth 6
	        	// (zero-based) and mDay 4. Any other shape is still shown in the field but leaves
	        	// bdaySet false.
	        	String[] bdayArr = bday.split("/");
	        	birthdayEdit.setText(bday);
	        	// parse from MM/dd/yyyy
	        	if (bdayArr.length == 3) {
	        		mYear = Integer.parseInt(bdayArr[2]);
	        		mMonth = Integer.parseInt(bdayArr[0]) - 1;
	        		mDay = Integer.parseInt(bdayArr[1]);
	        		bdaySet = true;
	        	}
        	}
        	// Runs whenever any extras exist. It downloads the stored profile-picture URL into the
        	// crop flow, or shows an error toast when none is stored.
        	retrieveFromFacebook();
        }
        
        ApsalarUtils.regPage1View(mContext);

		addView();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case BIRTHDAY_DIALOG:
			// Opens on the current mYear, mMonth and mDay, so a pre-filled birthday is
			// preselected.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay); 
			break;
		}
		return dialog;
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Marks the birthday as set so buildRegistrationObject includes it.
			bdaySet = true;
			updateDisplay();
		}
		
	};

	private void updateDisplay() {
		// Converts back to a one-based month. Example: mMonth 6, mDay 4, mYear 1990 shows
		// "7-4-1990 " with a trailing space.
		birthdayEdit.setText(new StringBuilder()
			.append(mMonth + 1).append("-")
		    .append(mDay).append("-")
		    .append(mYear).append(" "));
	}
	
	@Override
	protected void cacheViewHandles() {
		birthdayEdit = (EditText) findViewById(R.id.birthday_text);
		termsCheckbox = (CheckBox) findViewById(R.id.terms_checkbox);
		terms = (TextView) findViewById(R.id.terms);
		privacy = (TextView) findViewById(R.id.privacy);
		genderGroup = (RadioGroup) findViewById(R.id.gender_group);
		seekingMale = (CheckBox) findViewById(R.id.seeking_gender_male);
		seekingFemale = (CheckBox) findViewById(R.id.seeking_gender_female);
		photoContainer = findViewById(R.id.photo_container);
        photo = (ImageView) findViewById(R.id.photo);
        
        minAgeValue = (EditText)findViewById(R.id.age_min);
    	minAgeValue.setText(DEFAULT_MIN_AGE);
    	
    	maxAgeValue = (EditText)findViewById(R.id.age_max);
    	maxAgeValue.setText(DEFAULT_MAX_AGE);
	}

	@Override
	protected void setUpResponseHandlers() {
		View registerButton = findViewById(R.id.register_button);
		registerButton.setOnClickListener(this);
		birthdayEdit.setOnClickListener(this);
		terms.setOnClickListener(this);
		privacy.setOnClickListener(this);
		photoContainer.setOnClickListener(this);
		
		// Clicking an age field opens the 18–99 list from buildAgeDialog.
		minAgeValue.setOnClickListener(this);
		maxAgeValue.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.age_min:
			buildAgeDialog(minAgeValue);
			break;
		case R.id.age_max:
			buildAgeDialog(maxAgeValue);
			break;
		case R.id.birthday_text:
			showDialog(BIRTHDAY_DIALOG);
			break;
		case R.id.photo_container:
			addClick("AddPhoto");
			showPhotoSourceDialog();
			break;
		case R.id.terms:
			addClick("Terms");
			Intent intent = new Intent(this, TermsActivity.class);
            intent.putExtra("terms", true);
            startActivity(intent);
			break;
		case R.id.privacy:
			addClick("Privacy");
			intent = new Intent(this, TermsActivity.class);
			intent.putExtra("privacy", true);
			startActivity(intent);
			break;
		case R.id.register_button:
			addClick("Register");
			InputMethodManager inputManager = (InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE); 

			// Hides the soft keyboard using the clicked button's window token before any
			// validation toast appears.
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			UserRegistrationModel reg = buildRegistrationObject();

			// validate user without photo
			if (reg.isQuickValid()) {
				MyLogger.info("Reg", "reg is valid");
				if (photoFile != null) {
					completeRegistration(reg);
				} else {
					Toast.makeText(this, "Are you ready for your close-up? Please upload a photo.", Toast.LENGTH_LONG).show();
				}
			} else {
				warnUserAboutInvalidFields(reg.getErrorMessageMap());
			}
			
			break;
		}
	}
	
	private UserRegistrationModel buildRegistrationObject() {
		UserRegistrationModel reg = new UserRegistrationModel(this);
		if (bdaySet) {
			// Unpadded month-day-year. Example: mMonth 6, mDay 4, mYear 1990 gives "7-4-1990".
			reg.setBirthdate(String.format("%d-%d-%d", (mMonth+1), mDay, mYear));
		}
		reg.setAgreed(termsCheckbox.isChecked());
		
		// populate with bundled fbid that was passed in
		String fbid;
        // The Facebook id is only set when the activity was started with extras.
        if (getIntent().getExtras() != null) {
        	fbid = getIntent().getExtras().getString("com.sylevia.firstbase.fbid");
			reg.setFacebookID(fbid);
        }
		
		// check gender
		switch (genderGroup.getCheckedRadioButtonId()) {
		case R.id.gender_male:
			reg.setGender(UserRegistrationModel.Gender.MALE);
			break;
		case R.id.gender_female:
			reg.setGender(UserRegistrationModel.Gender.FEMALE);
			break;
		default:
			// With no radio button checked, gender is left null for the validator to report.
			reg.setGender(null);
		}
		
		// check seeking gender
		if (seekingMale.isChecked() && !seekingFemale.isChecked()) {
			reg.setSeekingGender(UserRegistrationModel.SeekingGender.MEN);
		} else if (!seekingMale.isChecked() && seekingFemale.isChecked()) {
			reg.setSeekingGender(UserRegistrationModel.SeekingGender.WOMEN);
		} else if (seekingMale.isChecked() && seekingFemale.isChecked()) {
			reg.setSeekingGender(UserRegistrationModel.SeekingGender.BOTH);
		}
		
		// An empty field leaves the age unset; otherwise the text is parsed as an integer.
		if (minAgeValue.getText().length() != 0) {
			reg.setSeekingMinAge(Integer.parseInt(minAgeValue.getText().toString()));
		}
		if (maxAgeValue.getText().length() != 0) {
			reg.setSeekingMaxAge(Integer.parseInt(maxAgeValue.getText().toString()));
		}
		
		// Attribution values are copied from preferences and are null when absent.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		String campaign = prefs.getString("campaign", null);
		reg.setCampaign(campaign);
		String secondary = prefs.getString("secondary", null);
		reg.setSecondary(secondary);
		String tertiary = prefs.getString("tertiary", null);
		reg.setTertiary(tertiary);
		String quaternary = prefs.getString("quaternary", null);
		reg.setQuaternary(quaternary);
		String referrer = prefs.getString("referrer", null);
		reg.setReferrer(referrer);
						
		return reg;
	}
	
	private void warnUserAboutInvalidFields(Map<String, List<String>> errorMap) {
		// Each key that is present in the model's error map produces its own toast, in this order.
		displayErrorFor("g", errorMap);
		displayErrorFor("sg", errorMap);
		displayErrorFor("sa", errorMap);
		displayErrorFor(getString(R.string.birthdate_tag), errorMap);
		displayErrorFor(getString(R.string.terms_tag), errorMap);
		
	}
	
	private void displayErrorFor(String fieldTag, Map<String, List<String>> errorMap) {
		// A null map, or a field with no entry, shows nothing. For example, two messages for one
		// field show as one toast with two lines.
		if (errorMap == null) return;
		if (errorMap.containsKey(fieldTag)) {
			String[] errorMessages = errorMap.get(fieldTag).toArray(new String[]{});
			String errorString = Utils.stringJoin("\n", errorMessages);
			Toast.makeText(mContext, errorString, Toast.LENGTH_SHORT).show();
		}
	}
		
	private DialogInterface.OnClickListener photoSourceDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
            // item is the position in the list built by showPhotoSourceDialog, so these cases
            // follow that order.
            switch (item) {
            // So we have three cases here:
            case TAKE_NEW_PHOTO:
                // The easy case: Take a new photo if the user clicks this.
                // -- Fire the camera intent and we'll get a call to
            	// onActivityResult after the picture is taken
                addClick("TakeNewPhoto");
                MyLogger.info("Photo", "Take a new photo");
                System.gc();
                // EXTRA_OUTPUT makes the camera write the full image to the temp file, which the
                // TAKE_NEW_PHOTO_NATIVE result later hands to crop.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,          
                		Uri.fromFile(getTempFile(mContext)));
                startActivityForResult(intent, TAKE_NEW_PHOTO_NATIVE);
                break;

            case PICK_FROM_GALLERY:
                // Pick from gallery
                addClick("ChooseExistingPhoto");
                MyLogger.info("Photo", "Choose existing photo");
                System.gc();

                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The chosen image's URI comes back in onActivityResult under PICK_FROM_GALLERY.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_FROM_GALLERY);
                break;

            case UPLOAD_FROM_FACEBOOK:
                MyLogger.info("Photo", "Upload from Facebook");
            	addClick("UploadPhotoFromFacebook");
                // Reachable only when a valid session was found, because only then does the dialog
                // list a third item.
                retrieveFromFacebook();
                break;
            
            default:
            }            	
		}		
	};
	
	// method to get photo from fb
	private class PullFacebookPhotoTask extends AsyncTask<Void, Void, String> {
		ProgressDialog wait;
		private String pictureUrl;		
		PullFacebookPhotoTask(String pictureUrl) {
			this.pictureUrl = pictureUrl;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Returns null on success. Otherwise it returns this message, because both caught
			// exceptions leave err unchanged.
			String err = "There was an error pulling your picture from Facebook.";
			// do request to pull in photo
			try {
				InputStream is = Util.getPhotoInputStream(pictureUrl);
				Utils.storeImage(mContext, is, 100, "SyleViaPhoto");
				MyLogger.info(getLogTag(), "DONE");
				err = null;
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}				
			return err;
		} 

		@Override
		protected void onPreExecute() {
			wait = new ProgressDialog(mContext);
			wait.setMessage("Retrieving photo from Facebook...");
			wait.show();
		}

		@Override
		protected void onPostExecute(String error) {
			// Starts the crop with the files-dir photo as both input and save path and the camera
			// temp file as data. It then closes the progress dialog and toasts the error if there
			// is one.
			File tempFile = getTempFile(mContext);
			Intent intent = new Intent(mContext, CropImage.class);
			intent.putExtra("image-path", getFilesDir() + "/SyleViaPhoto.jpg");
			intent.putExtra("from camera", true);
			intent.putExtra("save-path", getFilesDir() + "/SyleViaPhoto.jpg");
			// set data to temp file
            intent.setData(Uri.fromFile(tempFile));
            startActivityForResult(intent, CROP_IMAGE_ACTIVITY);
			wait.dismiss();
			if (error != null) {
				Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();		
			}
		}
	}	
	
	private void showPhotoSourceDialog() {
		// Restores the saved session, which decides whether the third option is offered.
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionStore.restore(mFacebook, this);

		CharSequence[] items;
		// A valid session gives three items; otherwise only the camera and gallery options appear.
		if(mFacebook.isSessionValid()) {
			items = new CharSequence[] {"Take a New Photo", "Choose Existing Photo",
					"Upload from Facebook"};
		} else {
			items = new CharSequence[] {"Take a New Photo", "Choose Existing Photo"};
		}
		Utils.showPhotoSourceDialog(mContext, items, photoSourceDialogListener);
	}

	// method to retrieve photo from user's facebook profile
	private void retrieveFromFacebook() {
		String picUrl = null;
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		picUrl = prefs.getString("com.sylevia.firstbase.fbprofilepicture", null);
		
		MyLogger.info(getLogTag(), picUrl);

		// Without a stored URL nothing is downloaded and only the error toast shows.
		if (picUrl != null) {
			MyLogger.info(getLogTag(), "^^^ trying to show loading dialog");
			new PullFacebookPhotoTask(picUrl).execute();
		} else {
			Toast.makeText(mContext, "There was an error pulling your picture from Facebook.", Toast.LENGTH_SHORT).show();		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FROM_GALLERY:
			if (resultCode == RESULT_OK) {
				MyLogger.info("asdf", "result OK");
				// The gallery URI is passed as data with from camera set to false and no save-path
				// extra.
				Uri selectedImage = data.getData();				
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", getFilesDir() + "/SyleViaPhoto.jpg");
				intent.putExtra("from camera", false);
				intent.setData(selectedImage);
				startActivityForResult(intent, CROP_IMAGE_ACTIVITY);
			}
			break;
		case TAKE_NEW_PHOTO_NATIVE:
			// When we return from the camera, hand the temp file to the crop activity
			if (resultCode == RESULT_OK) {
				System.gc();
				// This is the same temp file the camera intent was told to write.
				File tempFile = getTempFile(mContext);
		        Intent intent = new Intent(this, CropImage.class);
		        intent.putExtra("image-path", tempFile.getPath());
		        intent.putExtra("from camera", true);
		        intent.putExtra("save-path", getFilesDir() + "/SyleViaPhoto.jpg");
		        // set data to temp file
		        intent.setData(Uri.fromFile(tempFile));
		        startActivityForResult(intent, CROP_IMAGE_ACTIVITY);
			}
			break;
		case CROP_IMAGE_ACTIVITY:
			if (resultCode == RESULT_OK) {
				// path of the cropped photo
				photoFile = getFilesDir() + "/SyleViaPhoto.jpg";
				
				// hard refresh on the bitmap
				setPhotoBitmap(null);
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
							Uri.fromFile(new File(photoFile)));
					setPhotoBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}
			break;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancelling the task triggers its onCancelled, which dismisses the progress dialog.
		if (task != null) task.cancel(true);
	}
	
	private void setPhotoBitmap(Bitmap bm) {
		// The photo_text placeholder is shown exactly when there is no bitmap.
		if (bm == null) {
			findViewById(R.id.photo_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.photo_text).setVisibility(View.GONE);
		}
		photo.setImageBitmap(bm);
		photo.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_border1));
	}
	
	/**
     * Background task that registers the user and uploads the user's photo.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog progress;
        private UserRegistrationModel userReg;
        private File pic;

    	public RegistrationTask(UserRegistrationModel userReg) {
    		this.userReg = userReg;
    		// Requires a non-null photoFile. The register click checks this, and the retry path
    		// reuses the same model after that check.
    		pic = new File(photoFile);
    	}
    	
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		MyLogger.info("HEY", "CANCEL");
    		progress.dismiss();
    	}

        @Override
        protected void onPostExecute(JSONObject resp) {
        	super.onPostExecute(resp);
        	// When the task is cancelled, AsyncTask calls onCancelled instead of this method, and
        	// onCancelled dismisses the dialog.
        	progress.dismiss();
        	
        	if (resp != null) {
        		try {
					// If either key is missing, the reg_version write is skipped but the success
					// handling below still runs.
					mApp.setAuthTokenAndAccountInfoFlag(resp.getString("authToken"), resp.getString("userId"), true, false, true);
					SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
					prefs.edit().putString("reg_version", mApp.APP_API_ID).commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	Toast.makeText(mContext, R.string.photo_uploaded, Toast.LENGTH_SHORT).show();
	        	// Deletes the cropped photo once the upload has succeeded.
	        	pic.delete();
	        	
                SharedPreferences privatePrefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
	        	privatePrefs.edit().putBoolean(getString(R.string.need_photo), false).putBoolean("needsToCreatePassword", true).putBoolean("feature_connections", true).commit();

                SharedPreferences profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
                // Any selection other than the male button, including none, is stored as "Female".
                profilePrefs.edit().putString("g", (genderGroup.getCheckedRadioButtonId() == R.id.gender_male) ? "Male" : "Female").commit();

                ApsalarUtils.regPage1Success(mContext);
	            finish();
        	} else {
        		ApsalarUtils.regPage1Error(mContext);

        		// show error, choice to retry
        		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        		alert.setTitle("Registration error");
        		alert.setMessage("There was an error uploading your photo. Would you like to try again?");
        		alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// retry
						completeRegistration(userReg);
					}
				});
        		alert.setNegativeButton("No thanks", null);
        		alert.show();
        	}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(mContext);
            progress.setMessage("We're almost there...");
            // Dismissing the dialog by cancel cancels the task, which routes completion to
            // onCancelled instead of onPostExecute.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

    			@Override
    			public void onCancel(DialogInterface dialog) {
    				cancel(true);
    			}
            	
            });
            progress.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Reads photoFile when the task runs rather than using pic, so the upload uses
            // whatever path is current at that moment.
            return PhotoUploader.registerAndUploadPhoto(userReg, photoFile, QuickRegistrationActivity.this);
        }
    }
    
    private void completeRegistration(UserRegistrationModel userReg) {
    	// spawn task
        if (task != null) task.cancel(true);
        task = new RegistrationTask(userReg);
        task.execute();
    }
    
    private File getTempFile(Context context) {
        // Resolves to external storage, then the package name, then sylevia_img.tmp. mkdir creates
        // only this one directory level.
        File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) {
            path.mkdir();
        }

        return new File(path, "sylevia_img.tmp");
    }
    
    protected void buildAgeDialog(final TextView value) {
		// 82 entries covering ages 18 to 99: i = 0 gives "18" and i = 81 gives "99".
		final String[] items = new String[82];
		
		for (int i=0; i<=81; i++) {
			items[i] = new StringBuilder().append(i+18).toString();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				// Writes the chosen age into whichever field opened the dialog.
				value.setText(items[item]);
		        dialog.dismiss();
		    }
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

}

/*
 * Lets a logged-in user pick a profile photo from the gallery, the camera or their stored Facebook
 * profile picture, and passes each one to CropImage for cropping and upload. Camera captures are
 * written to a temp file on external storage, and that same path is handed to CropImage as
 * "image-path". For Facebook, a background task first downloads the picture into the app's files
 * directory and then opens the crop screen. Every crop screen is started with CAMERA_ACTIVITY,
 * whose RESULT_OK finishes this activity with that result; onResume also finishes it when
 * CropImage's static finish flag is set.
 */
package com.sylevia.firstbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.sylevia.firstbase.cropimage.CropImage;
import com.sylevia.firstbase.facebook.BaseRequestListener;
import com.sylevia.firstbase.facebook.SessionStore;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class AddPhotosActivity extends AbstractFirstBaseActivity implements
		View.OnClickListener {

	/**
	 * getFilesDir()/SyleViaPhoto.jpg on a device; the Facebook photo is given to CropImage as
	 * "image-path" from getFilesDir(), while the Intent data points at the temp file.
	 */
	static final String PHOTO = "/data/data/com.sylevia.firstbase/files/SyleViaPhoto.jpg";

	/**
	 * Read only by a log message in the gallery branch.
	 */
	private boolean noHeader = false;

	/**
	 * Request codes for startActivityForResult, which onActivityResult switches on;
	 * CAMERA_ACTIVITY is the result code for every crop screen, whatever the photo source.
	 */
	static final int CAMERA_ACTIVITY = 0;

	static final int DISPLAY_ACTIVITY = 1;

	public static final int PICK_FROM_GALLERY = 3;

	public static final int CROP_FROM_CAMERA = 4;

	public static final int CAMERA_ACTIVITY_NATIVE = 5;

	/**
	 * Rebuilt on each onResume and used there only to decide whether the Facebook button is shown.
	 */
	private Facebook mFacebook;

	@Override
	protected int getViewId() {
		return R.layout.add_photos;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}

	@Override
	protected void setUpResponseHandlers() {
		super.setUpResponseHandlers();
		findViewById(R.id.add_photo_existing).setOnClickListener(this);
		findViewById(R.id.add_photo_new).setOnClickListener(this);
		findViewById(R.id.add_photo_facebook).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_photo_existing:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

			intent.setType("image/*");

			startActivityForResult(intent, PICK_FROM_GALLERY);
			break;
		case R.id.add_photo_new:
			Intent i = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image into the temp file; the
			// CAMERA_ACTIVITY_NATIVE branch then reads that same file.
			i.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(getTempFile(mContext)));
			startActivityForResult(i, CAMERA_ACTIVITY_NATIVE);
			break;
		case R.id.add_photo_facebook:
			SharedPreferences settings = this.getSharedPreferences(
					getString(R.string.pref_file), Context.MODE_PRIVATE);
			// The picture URL comes from shared preferences; when none is stored, the Facebook
			// button does nothing.
			String userPicture = settings.getString(
					"com.sylevia.firstbase.fbprofilepicture", null);
			MyLogger.info(getLogTag(), userPicture);
			if (userPicture != null) {
				new PullFacebookPhotoTask(userPicture).execute();
			}
			break;
		}
	}

	/**
	 * Each call gives the same path, so the capture, the crop and the Facebook flow agree on one
	 * file; mkdir creates only the last directory level.
	 */
	private File getTempFile(Context context) {
		// <external storage>/<package name>/sylevia_img.tmp

		final File path = new File(Environment.getExternalStorageDirectory(),
				context.getPackageName());

		if (!path.exists())
			path.mkdir();

		return new File(path, "sylevia_img.tmp");

	}

	/**
	 * Handles results from the crop screen, the camera and the image picker.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case DISPLAY_ACTIVITY:
			switch (resultCode) {
			case RESULT_OK:
				// A RESULT_OK from the display screen closes this screen as well.
				finish();
				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		case CAMERA_ACTIVITY:
			// The caller sees a cancel unless the crop returns RESULT_OK below.
			setResult(RESULT_CANCELED, intent);
			switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK, intent);
				finish();
				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		case CAMERA_ACTIVITY_NATIVE:
			switch (resultCode) {
			case RESULT_OK:
				// Memory is collected before the crop screen loads the full-size capture.
				System.gc();

				File temp = getTempFile(mContext);
				Uri photoUri = Uri.fromFile(temp);

				MyLogger.debug("image uri", "2" + photoUri);

				Intent cropIntent = new Intent(this, CropImage.class);
				cropIntent.putExtra("image-path", temp.getPath());
				// "from camera" is true here and false for gallery picks; the Facebook flow also
				// sends true.
				cropIntent.putExtra("from camera", true);
				cropIntent.putExtra("toUpload", true);
				cropIntent.setData(photoUri);
				startActivityForResult(cropIntent, CAMERA_ACTIVITY);

				break;
			}
			// Reached for both OK and cancel, so the superclass sees every camera result.
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		case PICK_FROM_GALLERY:
			switch (resultCode) {
			case RESULT_OK:
				// The picked image goes in as the Intent data, while "image-path" names the temp
				// file, so CropImage gets both a source and a file path.
				Uri selectedImage = intent.getData();
				MyLogger.info(getLogTag(), "before activity start = "
						+ noHeader);
				Intent uploadIntent = new Intent(this, CropImage.class);
				final File path = getTempFile(mContext);
				uploadIntent.putExtra("image-path", path.getPath());
				uploadIntent.putExtra("from camera", false);
				uploadIntent.putExtra("toUpload", true);
				uploadIntent.setData(selectedImage);
				this.startActivityForResult(uploadIntent, CAMERA_ACTIVITY);
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	/**
	 * Reads a bitmap from the "data" extra, inserts it into MediaStore and logs the row count that
	 * a query on the returned URI yields.
	 */
	protected void XonActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		MyLogger.info(getLogTag(), "Result code = " + resultCode);
		if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, R.string.new_photo_cancelled,
					Toast.LENGTH_SHORT).show();
		} else {
			switch (requestCode) {
			case CAMERA_ACTIVITY:
				Bundle b = intent.getExtras();
				Bitmap bm = (Bitmap) b.get("data");
				String newPhotoUrl;
				if (b.containsKey(MediaStore.EXTRA_OUTPUT)) {
					newPhotoUrl = MediaStore.Images.Media.insertImage(
							getContentResolver(), bm,
							getString(R.string.sylevia_photo),
							getString(R.string.sylevia_photo));
				} else {
					newPhotoUrl = MediaStore.Images.Media.insertImage(
							getContentResolver(), bm,
							getString(R.string.sylevia_photo),
							getString(R.string.sylevia_photo));
				}
				MyLogger.debug(getLogTag(),
						"***************************************************************");
				MyLogger.debug(getLogTag(), "New photo URL:  " + newPhotoUrl);
				int i = 0;
				String[] columns = { MediaStore.Images.Media.DATA };
				Cursor cursor = MediaStore.Images.Media.query(
						getContentResolver(), Uri.parse(newPhotoUrl), columns);
				i = cursor.getCount();
				MyLogger.debug(getLogTag(), "count:  " + i);
				break;
			}
		}
	}

	/**
	 * When started with the "move_to_back" extra set, Back sends the whole task to the background
	 * instead of closing it, and false is returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean didOnBack = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("move_to_back", false)) {
			moveTaskToBack(true);
		} else {
			didOnBack = super.onKeyDown(keyCode, event);
		}
		return didOnBack;
	}

	@Override
	public void onResume() {
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The session is restored from SessionStore; without a valid session the Facebook button
		// is hidden.
		SessionStore.restore(mFacebook, this);
		if (!mFacebook.isSessionValid()) {
			findViewById(R.id.add_photo_facebook).setVisibility(View.GONE);
		}
		if (CropImage.finish) {
			// The flag is cleared before finishing so that the next instance does not close itself
			// at once.
			CropImage.finish = false;
			finish();
		}
		super.onResume();
	}

	/**
	 * Downloads the picture on a worker thread; doInBackground returns null on success or an error
	 * message.
	 */
	private class PullFacebookPhotoTask extends AsyncTask<Void, Void, String> {

		private String pictureUrl;

		PullFacebookPhotoTask(String pictureUrl) {
			this.pictureUrl = pictureUrl;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String error = "There was an error pulling your picture from Facebook.";
			try {
				InputStream in = Util.getPhotoInputStream(pictureUrl);
				// onPostExecute expects the stored file at getFilesDir()/SyleViaPhoto.jpg.
				Utils.storeImage(mContext, in, 100, "SyleViaPhoto");
				// Reached only when both calls return without exception; a malformed URL or an I/O
				// error keeps the message.
				error = null;
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			mWaitDialog = new ProgressDialog(mContext);
			mWaitDialog.setMessage("Retrieving photo from Facebook...");
			mWaitDialog.show();
		}

		@Override
		protected void onPostExecute(String error) {
			System.gc();
			MyLogger.info("FacebookCrop", "post execution");
			File temp = getTempFile(mContext);
			MyLogger.info("FacebookCrop", "file path" + temp.getPath());
			Intent i = new Intent(mContext, CropImage.class);
			// "image-path" names the downloaded file, while the data URI names the temp file.
			i.putExtra("image-path", getFilesDir() + "/SyleViaPhoto.jpg");
			i.putExtra("from camera", true);
			i.putExtra("toUpload", true);
			i.setData(Uri.fromFile(temp));
			// The crop screen opens whether or not the download succeeded; any error toast is
			// shown after it starts.
			startActivityForResult(i, CAMERA_ACTIVITY);
			mWaitDialog.dismiss();
			if (error != null) {
				Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Both onComplete overloads log the response and show the same success toast.
	 */
	public class FBPhotoListener extends BaseRequestListener {

		public void onComplete(final String resp) {
			MyLogger.info(getLogTag(), resp);
			Toast toast = Toast.makeText(AddPhotosActivity.this,
					"Facebook profile picture upload successful",
					Toast.LENGTH_LONG);
			toast.show();
		}

		@Override
		public void onComplete(String response, Object state) {
			MyLogger.info(getLogTag(), response);
			Toast toast = Toast.makeText(AddPhotosActivity.this,
					"Facebook profile picture upload successful",
					Toast.LENGTH_LONG);
			toast.show();
		}

	}
}

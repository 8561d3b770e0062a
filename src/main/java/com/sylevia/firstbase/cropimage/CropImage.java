package com.sylevia.firstbase.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.sylevia.firstbase.AddPhotosActivity;
import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.PhotoUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Crops a photo to its centre square and saves it as a JPEG.
 * <p>
 * Intent: "from camera" true reads the file "image-path", otherwise the Intent's data Uri. The crop
 * is written to "save-path", or to "image-path" when there is no save-path. With "toUpload" the
 * saved file is then uploaded as a new photo of the logged-in user, and its id is added to
 * FirstBaseApplication.photosUploaded.
 * <p>
 * Results: RESULT_OK once saved (and uploaded), RESULT_CANCELED on Discard, RESULT_LOAD_ERROR when
 * the source image cannot be read.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private static final String TAG = "CropImage";

	/**
	 * Set after a successful upload started from AddPhotosActivity, which clears it and closes
	 * itself on its next resume.
	 */
	public static boolean finish = false;

	public static final int RESULT_LOAD_ERROR = 1;

	/**
	 * Side in pixels of the saved square. A smaller source keeps its own size.
	 */
	private static final int OUTPUT_SIZE = 640;

	private Bitmap mCropped;
	private String mSavePath;
	private boolean mToUpload;
	private ProgressDialog mWaitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		String imagePath = intent.getStringExtra("image-path");
		mSavePath = intent.getStringExtra("save-path");
		if (mSavePath == null) {
			mSavePath = imagePath;
		}
		mToUpload = intent.getBooleanExtra("toUpload", false);
		boolean fromCamera = intent.getBooleanExtra("from camera", false);

		Bitmap source = loadBitmap(fromCamera, imagePath);
		if (source == null || mSavePath == null) {
			MyLogger.warn(TAG, "could not load the image to crop");
			setResult(RESULT_LOAD_ERROR);
			finish();
			return;
		}
		mCropped = cropCentreSquare(source);

		((ImageView) findViewById(R.id.image)).setImageBitmap(mCropped);
		findViewById(R.id.cropsave).setOnClickListener(this);
		findViewById(R.id.cropdiscard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cropsave:
			try {
				saveBitmap(mCropped, mSavePath);
			} catch (IOException e) {
				MyLogger.error(TAG, "could not save the cropped image", e);
				Toast.makeText(this, "There was an error saving the photo.", Toast.LENGTH_LONG).show();
				return;
			}
			if (mToUpload) {
				new UploadPhotoTask().execute();
			} else {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case R.id.cropdiscard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Decodes the source, subsampled by a power of two while its shorter side stays at least
	 * OUTPUT_SIZE. Returns null when it cannot be read.
	 */
	private Bitmap loadBitmap(boolean fromCamera, String imagePath) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = openSource(fromCamera, imagePath);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			int shorter = Math.min(bounds.outWidth, bounds.outHeight);
			if (shorter <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (shorter / (options.inSampleSize * 2) >= OUTPUT_SIZE) {
				options.inSampleSize *= 2;
			}
			in = openSource(fromCamera, imagePath);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			MyLogger.error(TAG, "error reading the image", e);
			return null;
		}
	}

	private InputStream openSource(boolean fromCamera, String imagePath) throws IOException {
		if (fromCamera) {
			return new FileInputStream(imagePath);
		}
		InputStream in = getContentResolver().openInputStream(getIntent().getData());
		if (in == null) {
			throw new IOException("no image at " + getIntent().getData());
		}
		return in;
	}

	private static Bitmap cropCentreSquare(Bitmap source) {
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
				(source.getHeight() - side) / 2, side, side);
		if (side > OUTPUT_SIZE) {
			square = Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true);
		}
		return square;
	}

	private static void saveBitmap(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("JPEG compression failed");
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Uploads the saved file behind a wait dialog. On success the new photo id goes to
	 * photosUploaded, the need_photo flag is cleared and the screen closes with RESULT_OK; on
	 * failure the screen stays so that the user can try again or discard.
	 */
	private class UploadPhotoTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			mWaitDialog = new ProgressDialog(CropImage.this);
			mWaitDialog.setMessage("Uploading photo...");
			mWaitDialog.setIndeterminate(true);
			mWaitDialog.setCancelable(false);
			mWaitDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return PhotoUploader.uploadPhoto(mSavePath, CropImage.this);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mWaitDialog != null && mWaitDialog.isShowing()) {
				mWaitDialog.dismiss();
			}
			if (result == null) {
				Toast.makeText(CropImage.this, "There was a problem uploading your photo. Please try again.",
						Toast.LENGTH_LONG).show();
				return;
			}
			MyLogger.info(TAG, "uploaded photo " + result.optString("id"));
			((FirstBaseApplication) getApplication()).photosUploaded.add(result.optString("id"));
			getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE).edit()
					.putBoolean(getString(R.string.need_photo), false).commit();

			ComponentName caller = getCallingActivity();
			if (caller != null && caller.getClassName().equals(AddPhotosActivity.class.getName())) {
				finish = true;
			}
			setResult(RESULT_OK);
			finish();
		}
	}
}

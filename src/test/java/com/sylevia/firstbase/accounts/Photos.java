package com.sylevia.firstbase.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.TestSupport;
import com.sylevia.firstbase.cropimage.CropImage;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import backend.Store;

/** A photo as the gallery hands it over, and the crop screen the app opens for it. */
final class Photos {

	private Photos() {
	}

	/** Answers the gallery pick that the activity started with a content Uri holding a JPEG. */
	static void pickFromGallery(Activity activity, Color colour) {
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/" + colour.getRGB());
		byte[] jpeg = Store.solidJpeg(colour);
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/**
	 * Opens the crop screen that the activity started, saves the crop, waits until the screen has
	 * closed (after its upload, when it uploads) and hands its result back.
	 */
	static CropImage cropAndSave(Activity activity) {
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		CropImage crop = Robolectric.buildActivity(CropImage.class, next.intent).setup().get();
		crop.findViewById(R.id.cropsave).performClick();
		TestSupport.waitFor("the crop screen to close", crop::isFinishing);
		shadowOf(activity).receiveResult(next.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		return crop;
	}
}

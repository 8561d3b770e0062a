/*
 * A RelativeLayout that shows one photo, whose "url" comes from the args Bundle. The photo is
 * loaded through the application's photoCache into the inflated ImageView, together with the
 * loading_container view. The constructor inflates the layout first, then finds the ImageView,
 * then starts the load, because each step needs the one before it.
 */
package com.sylevia.firstbase.viewphoto;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;

public class ViewPhotoView extends RelativeLayout {
    private Activity mContext;
    private FirstBaseApplication mApp;
    private ImageView photo;
    private String url;

	public ViewPhotoView(Activity context, Bundle args) {
		super(context);
        mContext = context;
        mApp = (FirstBaseApplication)mContext.getApplication();
		url = args.getString("url");
		// Inflating with attachToRoot=true adds the children to this view, which findViewById in
		// cacheViewHandles needs.
		LayoutInflater.from(mContext).inflate(R.layout.photo_view, this, true);
		cacheViewHandles ();
        setUpResponseHandlers();
		showPhoto();
	}
	
    protected void setUpResponseHandlers() {
    }

	
    public void cacheViewHandles() {
    	photo = (ImageView) findViewById(R.id.photo);
    }	

	private final void showPhoto() {
		MyLogger.info("HEY", "getting from cache");
		// The url may be null when args has no "url" entry.
		mApp.photoCache.populateImageViewFromUri(url, photo, findViewById(R.id.loading_container), R.drawable.black_border1);
	}
}

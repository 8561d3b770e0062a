package com.sylevia.firstbase.db;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;

import com.sylevia.firstbase.AbstractViewMatchActivity;

/**
 * An interface representing any of our models that include profile information.
 * This interface defines any behaviours that is common to all these models.
 * 
 */
public interface IProfileModel extends Parcelable {

	public abstract ProfileModel getProfile();

	public abstract View getScrollableView(AbstractViewMatchActivity viewMatchActivity);

	/**
	 * Implementations here update their own profile and return themselves rather than a new
	 * object.
	 */
	public abstract IProfileModel getFreshMatch(Activity activity);

	/**
	 * Facade operation to commit this profile to the local database.
	 */
	public abstract void commit(Activity activity);

}

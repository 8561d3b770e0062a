package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;

/**
 * AsyncTask for saving the account settings
 * 
 */
public class SaveProfileTask extends WebRequestTask {

    /**
     * Constructor for saving a profile
     * 
     * @param context
     * @param response
     */
    public SaveProfileTask(Context context, FirstBaseActivity.ResponseType response) {
        super(context, response);
        setUrlStubService("/UpdateAccountService");
    }

}

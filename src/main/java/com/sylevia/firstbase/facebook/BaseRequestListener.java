/*
 * Gives Facebook asynchronous request listeners a shared fallback for the four failure callbacks.
 * Each one logs the exception message under the "Facebook" tag and prints the stack trace,
 * ignoring the state object passed with the request. Subclasses supply the remaining listener
 * callbacks and may override any of these to react to a failure.
 */
package com.sylevia.firstbase.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.sylevia.firstbase.util.MyLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Skeleton base class for RequestListeners, providing default error 
 * handling. Applications should handle these error conditions.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onFacebookError(FacebookError e, final Object state) {
        MyLogger.error("Facebook", e.getMessage());
        e.printStackTrace();
    }

    public void onFileNotFoundException(FileNotFoundException e,
                                        final Object state) {
        MyLogger.error("Facebook", e.getMessage());
        e.printStackTrace();
    }

    public void onIOException(IOException e, final Object state) {
        MyLogger.error("Facebook", e.getMessage());
        e.printStackTrace();
    }

    public void onMalformedURLException(MalformedURLException e,
                                        final Object state) {
        MyLogger.error("Facebook", e.getMessage());
        e.printStackTrace();
    }
}

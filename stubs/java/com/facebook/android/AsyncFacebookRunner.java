// Stand-in for the Facebook Android SDK's AsyncFacebookRunner (com.facebook.android.AsyncFacebookRunner):
// only its RequestListener interface, which the app's listeners implement.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    /** Told the outcome of a request; state is the object the request was made with. */
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}

// Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android.FacebookError): an
// error answer from the Graph stand-in. Unchecked, as the app's catches need.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}

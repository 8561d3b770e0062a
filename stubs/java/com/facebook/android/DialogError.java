// Stand-in for the Facebook Android SDK's DialogError (com.facebook.android.DialogError): the
// error a sign-in dialog reports to Facebook.DialogListener.onError.
package com.facebook.android;

public class DialogError extends Exception {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}

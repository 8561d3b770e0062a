// Stand-in for the ralnevan location SDK's InvalidFormatException: a missing or malformed app key
// in the manifest. Unchecked, since PersistentLocationManager.initialize does not declare it.
package com.ralnevan.android.sdk;

public class InvalidFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidFormatException(String message) {
        super(message);
    }
}

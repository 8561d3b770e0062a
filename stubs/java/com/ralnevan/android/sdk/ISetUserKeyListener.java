// Stand-in for the ralnevan location SDK's ISetUserKeyListener (an AIDL-style callback): told the
// user key MainService took and whether it is registered.
package com.ralnevan.android.sdk;

import android.os.RemoteException;

public interface ISetUserKeyListener {
    void onUserKeyRegistered(String userKey, boolean registered, String message) throws RemoteException;

    void onUserKeySet(String userKey) throws RemoteException;

    /** Base for listeners; MainService runs in the app's process, so no marshalling is needed. */
    abstract class Stub implements ISetUserKeyListener {
    }
}

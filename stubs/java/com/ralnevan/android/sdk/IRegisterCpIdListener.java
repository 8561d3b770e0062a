// Stand-in for the ralnevan location SDK's IRegisterCpIdListener (an AIDL-style callback): told
// the app key that MainService registered.
package com.ralnevan.android.sdk;

import android.os.RemoteException;

public interface IRegisterCpIdListener {
    void onCpIdRegistered(String cpId) throws RemoteException;

    /** Base for listeners; MainService runs in the app's process, so no marshalling is needed. */
    abstract class Stub implements IRegisterCpIdListener {
    }
}

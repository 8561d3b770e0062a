// Stand-in for the ralnevan location SDK's IMainService (an AIDL-style interface): the calls
// PersistentLocationManager makes on the bound MainService. cpId is the app key.
package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMainService {
    void changeCpId(String oldCpId, String cpId, String packageName, IRegisterCpIdListener listener) throws RemoteException;

    void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener) throws RemoteException;

    void setUserKey(String cpId, String userKey, ISetUserKeyListener listener) throws RemoteException;

    void setAppStatisticsSending(String cpId, boolean send) throws RemoteException;

    void setGpsUsage(String cpId, boolean use) throws RemoteException;

    void setGpsUsageFrequency(String cpId, int frequency) throws RemoteException;

    void setLocationTracking(String cpId, boolean doUpdates, int flags) throws RemoteException;

    void setLocationTrackingFrequency(String cpId, int frequency) throws RemoteException;

    void setNotificationsDelivery(String cpId, boolean deliver) throws RemoteException;

    /** The binder MainService hands out. It runs in the app's process, so it is used as is. */
    abstract class Stub extends Binder implements IMainService {
        /** The service behind a binder from MainService, or null for any other binder. */
        public static IMainService asInterface(IBinder binder) {
            return binder instanceof IMainService ? (IMainService) binder : null;
        }
    }
}

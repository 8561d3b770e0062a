// Stand-in for the ralnevan location SDK's MainServiceConnection: hands the bound MainService to
// PersistentLocationManager and runs the tasks it queued while unbound.
package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class MainServiceConnection implements ServiceConnection {
    private final PersistentLocationManager manager;

    MainServiceConnection(PersistentLocationManager manager) {
        this.manager = manager;
    }

    /**
     * The queued tasks run here, in their order, under connectionLock, so a task submitted later
     * through runWhenServiceReady waits for them. A binder that is not MainService's leaves the
     * manager unbound and the tasks queued.
     */
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (manager.connectionLock) {
            manager.mainService = IMainService.Stub.asInterface(binder);
            if (manager.mainService == null) {
                return;
            }
            Runnable task;
            while ((task = manager.pendingTasks.poll()) != null) {
                task.run();
            }
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        synchronized (manager.connectionLock) {
            manager.mainService = null;
        }
    }
}

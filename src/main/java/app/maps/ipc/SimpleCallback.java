/*
 * Binder callback contract with two argument-free notifications, onEvent and onEventDone.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface SimpleCallback extends IInterface {
    void onEvent() throws RemoteException;

    void onEventDone() throws RemoteException;
}

/*
 * Binder callback for the start of a camera move, with an int reason.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface OnCameraMoveStartedListener extends IInterface {
    void onCameraMoveStarted(int reason) throws RemoteException;
}

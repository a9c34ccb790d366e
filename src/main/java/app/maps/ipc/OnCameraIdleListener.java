package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Argument-free binder callback for the camera idle event.
 */
public interface OnCameraIdleListener extends IInterface {
    void onCameraIdle() throws RemoteException;
}

package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Argument-free binder callback for camera movement events.
 */
public interface OnCameraMoveListener extends IInterface {
    void onCameraMove() throws RemoteException;
}

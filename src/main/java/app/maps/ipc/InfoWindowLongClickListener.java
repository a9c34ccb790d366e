/*
 * Binder callback contract that delivers the marker whose info window was long-clicked.
 */
package app.maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import maps.model.delegate.MarkerDelegate;

public interface InfoWindowLongClickListener extends IInterface {
    void onInfoWindowLongClick(MarkerDelegate markerDelegate) throws RemoteException;
}
